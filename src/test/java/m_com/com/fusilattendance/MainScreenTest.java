/*
 * Robolectric tests of navigation: MainScreen's two buttons, the home arrow on each attendance
 * screen, and NoInternetConnection's refresh. The intents captured from MainScreen are reused to
 * build the attendance screens, so each screen starts just as the app would start it.
 */
package m_com.com.fusilattendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

public class MainScreenTest extends WithSchoolServer {

    private static Intent next(Activity screen) {
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void opensEachAttendanceScreenAndHomeBringsItBack() throws Exception {
        loggedIn();
        MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
        main.findViewById(R.id.btnattendance).performClick();
        Intent attendance = next(main);
        assertEquals(AttendanceScreen.class.getName(), attendance.getComponent().getClassName());
        main.findViewById(R.id.btnexamattendance).performClick();
        Intent exam = next(main);
        assertEquals(ExamAttendanceScreen.class.getName(), exam.getComponent().getClassName());

        // Both screens must answer the home item by starting MainScreen.
        for (Activity screen : new Activity[] {
                Robolectric.buildActivity(AttendanceScreen.class, attendance).setup().get(),
                Robolectric.buildActivity(ExamAttendanceScreen.class, exam).setup().get()}) {
            screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            assertEquals(MainScreen.class.getName(), next(screen).getComponent().getClassName());
        }
    }

    @Test
    public void refreshOpensTheScreenOnceTheNetworkIsBack() {
        NoInternetConnection fromLogin = Robolectric.buildActivity(NoInternetConnection.class,
                new Intent().putExtra("islogin", false)).setup().get();
        ConnectivityManager cm = fromLogin.getSystemService(ConnectivityManager.class);
        // The current network is kept so it can be restored after simulating none.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        fromLogin.findViewById(R.id.btnrefresh).performClick();
        // With no network, refresh starts nothing; once the network is back, islogin false leads
        // to LoginScreen.
        assertNull(next(fromLogin));
        shadowOf(cm).setActiveNetworkInfo(network);
        fromLogin.findViewById(R.id.btnrefresh).performClick();
        assertEquals(LoginScreen.class.getName(), next(fromLogin).getComponent().getClassName());

        NoInternetConnection loggedIn = Robolectric.buildActivity(NoInternetConnection.class,
                new Intent().putExtra("islogin", true)).setup().get();
        // islogin true leads to MainScreen instead, with the network restored above still active.
        loggedIn.findViewById(R.id.btnrefresh).performClick();
        assertEquals(MainScreen.class.getName(), next(loggedIn).getComponent().getClassName());
    }
}
