/*
 * Robolectric tests of LoginScreen, the app's launcher activity, against the school server
 * replacement. start() launches it with a Mode extra and answers its phone-state permission
 * request, and logIn then fills the user and password and taps Login. A good login stores the
 * teacher's ids in the Attendance preferences and opens MainScreen. The other tests cover a wrong
 * password, an empty answer, the licence check on a device with an IMEI, no network and the
 * server-address dialog.
 */
package m_com.com.fusilattendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import myapplication.com.m_fusilsolutions.com.ipportlib.IpConstants;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginScreenTest extends WithSchoolServer {

    /** Starts the app as the launcher does, granting READ_PHONE_STATE when asked. */
    private static LoginScreen start(int mode) {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // This fails if the manifest's launcher activity is no longer LoginScreen.
        assertEquals(LoginScreen.class.getName(), launcher.getComponent().getClassName());
        LoginScreen screen = Robolectric.buildActivity(LoginScreen.class, launcher.putExtra("Mode", mode)).setup().get();
        // Whatever setup started is dropped, so later checks see only what the login starts.
        shadowOf(screen).clearNextStartedActivities();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The permission is granted in the shadow first, so any later permission check agrees with
        // the granted result passed here with request code 2.
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.READ_PHONE_STATE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        return screen;
    }

    private static void logIn(LoginScreen screen, String user, String password) {
        ((EditText) screen.findViewById(R.id.editusr)).setText(user);
        ((EditText) screen.findViewById(R.id.editpwd)).setText(password);
        screen.findViewById(R.id.btnlogin).performClick();
    }

    @Test
    public void rightPasswordStoresTheUserAndOpensMainScreen() throws Exception {
        LoginScreen screen = start(0);
        logIn(screen, "teacher", "teach123");
        until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(MainScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences spf = screen.getSharedPreferences("Attendance", Context.MODE_PRIVATE);
        // These are the values the server's default data holds for this user, the same ones
        // WithSchoolServer.loggedIn writes for the other tests.
        assertEquals("7", spf.getString("UserCodeId", ""));
        assertEquals("1", spf.getString("BranchCodeId", ""));
        assertEquals("1", spf.getString("Branch", ""));
        assertEquals("7", spf.getString("UserId", ""));
        assertEquals("teacher", spf.getString("UserName", ""));
        assertEquals("5", spf.getString("TeacherId", ""));
    }

    @Test
    public void wrongPasswordIsRefusedAndCleared() throws Exception {
        LoginScreen screen = start(0);
        // A quote in the password must still end in the refusal toast and an emptied password
        // field.
        logIn(screen, "teacher", "teach12'3");
        until(() -> "Please enter valid Credentials".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", ((EditText) screen.findViewById(R.id.editpwd)).getText().toString());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // With emptyDataSet the server answers with no rows, and that too must count as bad
        // credentials.
        server.emptyDataSet = true;
        ShadowToast.reset();
        logIn(screen, "teacher", "teach12");
        until(() -> "Please enter valid Credentials".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void deviceWithAnImeiIsStoppedByTheLicenceCheck() throws Exception {
        LoginScreen screen = start(0);
        // Setting a device id is what brings the licence refusal; the other tests leave it unset
        // and get through.
        shadowOf(screen.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        logIn(screen, "teacher", "teach123");
        until(() -> "InValid Lincense Or License DeActivated".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void noNetworkOpensNoInternetConnection() {
        LoginScreen screen = start(0);
        // The missing network is noticed before any request, so the next activity is already
        // started without waiting. islogin is false, so a refresh will lead back to login.
        shadowOf(screen.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        logIn(screen, "teacher", "teach123");
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(NoInternetConnection.class.getName(), next.getComponent().getClassName());
        assertEquals(false, next.getBooleanExtra("islogin", true));
    }

    @Test
    public void serverSettingKeepsTheAddressOnOkOnly() throws Exception {
        String port = IpConstants.PortNo;
        // Port 1 shows that the dialog displays what is in IpConstants and that Cancel leaves it
        // there; the real port comes back only through OK.
        IpConstants.PortNo = "1";
        // With Mode 1 the server button opens no dialog.
        start(1).findViewById(R.id.btnserver).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        LoginScreen screen = start(2);
        screen.findViewById(R.id.btnserver).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view is a LinearLayout with the address first and the port second.
        EditText portField = (EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(1);
        assertEquals("1", portField.getText().toString());
        portField.setText(port);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", IpConstants.PortNo);

        screen.findViewById(R.id.btnserver).performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(1)).setText(port);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A successful login proves that OK wrote the server's real port back.
        logIn(screen, "teacher", "teach123");
        until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(MainScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
