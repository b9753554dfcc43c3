/*
 * Robolectric tests of AttendanceScreen against the school server replacement that
 * WithSchoolServer starts before each test. Each test writes a logged-in teacher into the
 * preferences, opens the screen and waits for its spinners to fill from the server. It then drives
 * the screen by taps: Get loads the students, a tap on a row's row3 view changes that student's
 * attendance, and Save posts the transaction and texts absentees' parents. The checks read back
 * the XML the server received in server.transactions and the SMS requests in server.messages.
 */
package m_com.com.fusilattendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;

import java.net.ServerSocket;

import m_com.com.fusilattendance.Constants.Constant;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AttendanceScreenTest extends WithSchoolServer {

    private AttendanceScreen open() throws Exception {
        loggedIn();
        AttendanceScreen screen = Robolectric.buildActivity(AttendanceScreen.class).setup().get();
        // The spinners are filled by requests that finish after setup, so the screen can only be
        // used once both adapters have items.
        until(() -> count(screen.findViewById(R.id.subject)) > 0 && count(screen.findViewById(R.id.section)) > 0);
        return screen;
    }

    @Test
    public void savesTheAttendanceAndTextsTheAbsenteesParents() throws Exception {
        AttendanceScreen screen = open();
        assertEquals(2, count(screen.findViewById(R.id.stdclass)));
        assertEquals(2, count(screen.findViewById(R.id.subject)));
        ListView list = get(screen, R.id.listattendance);
        // The server's default data gives three students for the first class and section, all
        // present until tapped.
        assertEquals("3", text(screen, R.id.txttotal));
        list.getChildAt(1).findViewById(R.id.row3).performClick();
        // A tap on row3 toggles between present and absent. Three taps on the third row give
        // present, absent, present, absent, the same as one tap on the second row, so the counts
        // end at 1 present and 2 absent.
        list.getChildAt(2).findViewById(R.id.row3).performClick();
        list.getChildAt(2).findViewById(R.id.row3).performClick();
        list.getChildAt(2).findViewById(R.id.row3).performClick();
        assertEquals("1", text(screen, R.id.txtpresent));
        assertEquals("2", text(screen, R.id.txtabsent));

        // The confirmation lists two absentees, yet only one SMS is sent below, to student 102's
        // number.
        assertEquals(2, save(screen));
        String trans = server.transactions.get(0);
        // The TransId is matched exactly: a fresh server gives 100170000001 to the first save, and
        // the second save below gets 100170000002.
        assertTrue(trans.contains("<HeaderData Date='" + today() + "' TransId='100170000001' BranchId='1' />"));
        assertTrue(trans.contains("ClassId='11' SectionId='21' TeacherId='5' SubjectId='31'"));
        assertTrue(trans.contains("TransId='100170000001' RNo='1' RollNo='1' StudentId='101' AttendanceDate='" + today() + "' Attendance='P'"));
        assertTrue(trans.contains("StudentId='102' AttendanceDate='" + today() + "' Attendance='A'"));
        assertTrue(trans.contains("StudentId='103' AttendanceDate='" + today() + "' Attendance='A'"));
        assertEquals(1, server.messages.size());
        assertEquals("9000000102", server.messages.get(0).get("to"));
        assertTrue(server.messages.get(0).get("message").contains("Bala Kumar is ABSENT for Maths"));

        get(screen, R.id.listattendance);
        // The new Get sets every row back to present, so this save lists nobody and sends no
        // further SMS, though it still posts its own transaction.
        assertEquals(0, save(screen));
        assertTrue(server.transactions.get(1).contains("<VoucherData TransId='100170000002'"));
        assertEquals(1, server.messages.size());
    }

    @Test
    public void aGatewayFailureIsNotReportedForTheNextSave() throws Exception {
        AttendanceScreen screen = open();
        String gateway = Constant.SmsGatewayURL;
        // Binding port 0 and then closing the socket leaves a port nothing listens on, so the SMS
        // request fails with a refused connection.
        try (ServerSocket closed = new ServerSocket(0)) {
            Constant.SmsGatewayURL = "http://127.0.0.1:" + closed.getLocalPort() + "/spanelv2/api.php";
        }
        get(screen, R.id.listattendance).getChildAt(1).findViewById(R.id.row3).performClick();
        // The toast is reset so the wait below sees only a toast from this save.
        ShadowToast.reset();
        screen.findViewById(R.id.btnsave).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // save() can't be used here because it waits for the success toast; the failure has its
        // own toast.
        until(() -> "Sms not sent".equals(ShadowToast.getTextOfLatestToast()));

        // With the gateway restored, the next save must report success and send exactly one
        // message.
        Constant.SmsGatewayURL = gateway;
        get(screen, R.id.listattendance).getChildAt(1).findViewById(R.id.row3).performClick();
        assertEquals(1, save(screen));
        // Two transactions mean the first save was posted even though its SMS failed.
        assertEquals(2, server.transactions.size());
        assertEquals(1, server.messages.size());
    }

    @Test
    public void saveNeedsStudents() throws Exception {
        AttendanceScreen screen = open();
        // Save with no rows loaded is refused with a toast.
        screen.findViewById(R.id.btnsave).performClick();
        assertEquals("Please select the students", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addCoversSeveralSectionsAndDeleteDropsAStudent() throws Exception {
        AttendanceScreen screen = open();
        // Add appends the current section's students instead of replacing them. After switching to
        // the second section and adding again, the list holds 3 + 2 = 5.
        screen.findViewById(R.id.btnadd).performClick();
        ((Spinner) screen.findViewById(R.id.section)).setSelection(1);
        // Idling lets the spinner's selection reach the screen before the second Add.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.btnadd).performClick();
        ListView list = get(screen, R.id.listattendance);
        assertEquals("5", text(screen, R.id.txttotal));
        // Row 3 is the first student of the second section.
        list.getChildAt(3).findViewById(R.id.row3).performClick();
        assertEquals("1", text(screen, R.id.txtabsent));

        // Deleting the only absentee brings the totals to 4 present and 0 absent, and the save
        // then leaves out 104 but keeps 105.
        delete(list, 3);
        assertEquals("4", text(screen, R.id.txttotal));
        assertEquals("4", text(screen, R.id.txtpresent));
        assertEquals("0", text(screen, R.id.txtabsent));

        save(screen);
        String trans = server.transactions.get(0);
        // A single save carries rows for both sections that were added.
        assertTrue(trans.contains("SectionId='21' TeacherId='5' SubjectId='31'"));
        assertTrue(trans.contains("SectionId='22' TeacherId='5' SubjectId='31'"));
        assertTrue(trans.contains("StudentId='105'"));
        assertFalse(trans.contains("StudentId='104'"));
        // save() still waited for the success toast, so the screen shows it even when there is
        // nobody to text.
        assertEquals(0, server.messages.size());
    }

    @Test
    public void dateLogoutAndNoNetwork() throws Exception {
        AttendanceScreen screen = open();
        screen.findViewById(R.id.date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        // The month is zero-based here, so month 0 is January; the field then shows
        // day-month-year.
        picker.updateDate(2026, 0, 5);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("05-01-2026", text(screen, R.id.date));

        // Logout sits in the action bar's custom view, not in the activity's layout, so it is
        // reached through getSupportActionBar.
        screen.getSupportActionBar().getCustomView().findViewById(R.id.logout).performClick();
        assertEquals(LoginScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // A null active network makes Get open NoInternetConnection instead of sending a request.
        // It passes islogin true, which NoInternetConnection uses to return to MainScreen rather
        // than LoginScreen.
        shadowOf(screen.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        screen.findViewById(R.id.btnget).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(NoInternetConnection.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("islogin", false));
    }
}
