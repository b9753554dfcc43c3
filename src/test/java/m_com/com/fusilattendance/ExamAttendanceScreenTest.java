/*
 * Robolectric tests of ExamAttendanceScreen, using the server replacement and shared steps of
 * WithSchoolServer. The screen has four spinners (class, section, subject and exam) that are
 * filled from the server before Get can load students. Saving posts one transaction whose XML
 * names the exam as well as the subject, and texts the parents of absent students. The tests also
 * cover a slow server, deleting a row and the logout question on Back.
 */
package m_com.com.fusilattendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ExamAttendanceScreenTest extends WithSchoolServer {

    private ExamAttendanceScreen open() throws Exception {
        loggedIn();
        ExamAttendanceScreen screen = Robolectric.buildActivity(ExamAttendanceScreen.class).setup().get();
        // Only subject and exam are waited on; the tests then take class and section as filled
        // too.
        until(() -> count(screen.findViewById(R.id.examsubject)) > 0 && count(screen.findViewById(R.id.exam)) > 0);
        return screen;
    }

    @Test
    public void savesTheExamAttendanceAndTextsTheAbsenteesParents() throws Exception {
        ExamAttendanceScreen screen = open();
        assertEquals(2, count(screen.findViewById(R.id.examclass)));
        assertEquals(2, count(screen.findViewById(R.id.examsection)));
        assertEquals(2, count(screen.findViewById(R.id.examsubject)));
        assertEquals(2, count(screen.findViewById(R.id.exam)));
        ListView list = get(screen, R.id.listexamattendance);
        assertEquals("3", text(screen, R.id.txttotal));
        list.getChildAt(1).findViewById(R.id.row3).performClick();
        assertEquals("2", text(screen, R.id.txtpresent));
        assertEquals("1", text(screen, R.id.txtabsent));

        assertEquals(1, save(screen));
        String trans = server.transactions.get(0);
        assertTrue(trans.contains("<VoucherData TransId='100170000001'"));
        // The two spaces after ClassId are matched exactly, so any change to the screen's XML
        // spacing breaks this check.
        assertTrue(trans.contains("ClassId='11'  SectionId='21' TeacherId='5' ExamId='41' SubjectId='31'"));
        assertTrue(trans.contains("StudentId='101' AttendanceDate='" + today() + "' Attendance='P'"));
        assertTrue(trans.contains("StudentId='102' AttendanceDate='" + today() + "' Attendance='A'"));
        assertEquals(1, server.messages.size());
        assertEquals("9000000102", server.messages.get(0).get("to"));
        assertTrue(server.messages.get(0).get("message").contains("Bala Kumar is ABSENT for Maths"));
    }

    @Test
    public void opensBeforeASlowServerAnswers() throws Exception {
        loggedIn();
        // Setup returns while the latch is still closed, with the class spinner empty. This shows
        // the screen isn't waiting for the server on the main thread; the spinners fill only after
        // countDown.
        server.slow = new CountDownLatch(1);
        ExamAttendanceScreen screen = Robolectric.buildActivity(ExamAttendanceScreen.class).setup().get();
        assertEquals(0, count(screen.findViewById(R.id.examclass)));
        server.slow.countDown();
        until(() -> count(screen.findViewById(R.id.examsubject)) > 0 && count(screen.findViewById(R.id.exam)) > 0);
        assertEquals(2, count(screen.findViewById(R.id.examsection)));
    }

    @Test
    public void saveBeforeGetAsksForStudents() throws Exception {
        open().findViewById(R.id.btnsave).performClick();
        assertEquals("Please select the students", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteDropsAStudentFromTheSave() throws Exception {
        ExamAttendanceScreen screen = open();
        ListView list = get(screen, R.id.listexamattendance);
        // Row 0 is made absent before it is deleted. This shows the delete also removes it from
        // the absentees: none are listed and no SMS is sent.
        list.getChildAt(0).findViewById(R.id.row3).performClick();
        delete(list, 0);
        assertEquals("2", text(screen, R.id.txttotal));
        assertEquals("2", text(screen, R.id.txtpresent));
        assertEquals("0", text(screen, R.id.txtabsent));
        assertEquals(0, save(screen));
        assertFalse(server.transactions.get(0).contains("StudentId='101'"));
        assertEquals(0, server.messages.size());
    }

    @Test
    public void backAsksBeforeLoggingOut() throws Exception {
        ExamAttendanceScreen screen = open();
        // Back doesn't leave at once but asks in a dialog, and only OK opens LoginScreen.
        screen.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are You Want to Logout?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the OK handler run on the main looper before the started activity is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
