/*
 * Base class for the screen tests. JUnit runs startServer before each test and stopServer after
 * it, so every test gets a fresh server on its own port with the default data. The helpers drive
 * the screens through the UI as a user would. They use until to wait for background requests,
 * pumping the main looper meanwhile so the results can reach the screen.
 */
package m_com.com.fusilattendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import m_com.com.fusilattendance.Constants.Constant;
import myapplication.com.m_fusilsolutions.com.ipportlib.IpConstants;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import schoolserver.SchoolServer;

/**
 * Starts the school's server replacement on a free port and points the app and its SMS gateway at
 * it; steps that the attendance screens' tests share.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WithSchoolServer {
    protected SchoolServer server;

    @Before
    public void startServer() throws Exception {
        server = new SchoolServer(0, SchoolServer.DEFAULT_DATA);
        IpConstants.IpAddress = "127.0.0.1";
        IpConstants.PortNo = String.valueOf(server.port());
        // Mode is set on every start because LoginScreenTest launches screens with other modes.
        IpConstants.Mode = 0;
        // The SMS gateway points at the same server, which records each message in
        // server.messages.
        Constant.SmsGatewayURL = "http://127.0.0.1:" + server.port() + "/spanelv2/api.php";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** What LoginScreen stores for the data file's teacher after a login. */
    protected static void loggedIn() {
        // commit, not apply, so the values are written before the screen under test reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("Attendance", Context.MODE_PRIVATE).edit()
                .putString("UserCodeId", "7").putString("BranchCodeId", "1").putString("Branch", "1")
                .putString("UserId", "7").putString("UserName", "teacher").putString("TeacherId", "5").commit();
    }

    /** Runs the main looper until the condition holds, while AsyncTasks work on their own threads. */
    protected static void until(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10 seconds. Each round idles the main looper for 20 ms of its clock and
        // sleeps 10 ms of real time so the background threads can progress.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The date field's first value, as the screens send it. */
    protected static String today() {
        // Locale.US keeps the digits ASCII whatever the machine's locale is.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    protected static int count(Spinner spinner) {
        // A spinner with no adapter yet counts as empty.
        return spinner.getAdapter() == null ? 0 : spinner.getAdapter().getCount();
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps Get and waits for the students' rows. */
    protected static ListView get(Activity screen, int listId) throws Exception {
        ListView list = screen.findViewById(listId);
        // Clearing the adapter first makes the wait below see the adapter set by this Get, not one
        // left by an earlier Get or Add.
        list.setAdapter(null);
        screen.findViewById(R.id.btnget).performClick();
        until(() -> list.getAdapter() != null);
        // Robolectric doesn't lay out the rows by itself; this makes getChildAt return rows that
        // can be tapped.
        shadowOf(list).populateItems();
        return list;
    }

    /** Taps Save and the confirmation's OK, and waits for the SMS; returns how many absentees it listed. */
    protected static int save(Activity screen) throws Exception {
        ShadowToast.reset();
        screen.findViewById(R.id.btnsave).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView absentees = shadowOf(dialog).getView().findViewById(R.id.customdialoglistview);
        // A dialog list without an adapter means no absentees were listed.
        int listed = absentees.getAdapter() == null ? 0 : absentees.getAdapter().getCount();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The screens show this toast even when there was nobody to text, so the wait also ends
        // for a save with no absentees.
        until(() -> "Sms sent successfully".equals(ShadowToast.getTextOfLatestToast()));
        // The posted message is a custom toast whose text view has the id message.
        assertTrue(ShadowToast.showedCustomToast("Attendance Posted Successfully", R.id.message));
        return listed;
    }

    /** Long-presses a student's row and chooses Delete in its context menu. */
    protected static void delete(ListView list, int row) {
        // The context menu opens as a dialog, and only its first item is checked and chosen.
        list.showContextMenuForChild(list.getChildAt(row));
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Delete", menu.getAdapter().getItem(0).toString());
        menu.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
