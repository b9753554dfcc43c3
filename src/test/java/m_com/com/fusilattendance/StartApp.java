/*
 * This runs as a JUnit test only so that Robolectric supplies the Android runtime. It asserts
 * nothing and fails only on an exception.
 */
package m_com.com.fusilattendance;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import myapplication.com.m_fusilsolutions.com.ipportlib.IpConstants;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import schoolserver.SchoolServer;

/**
 * The README's start example, the host's part and no more: it starts the school's server
 * replacement on this machine, points the app at it through IpConstants, launches the manifest's
 * launcher activity as the launcher's intent does, and prints what the screen shows.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 lets the server take any free port, which is then read back through port() for
        // IpConstants.
        SchoolServer server = new SchoolServer(0, SchoolServer.DEFAULT_DATA);
        IpConstants.IpAddress = "127.0.0.1";
        IpConstants.PortNo = String.valueOf(server.port());
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        print(screen.findViewById(android.R.id.content));
        server.stop();
    }

    /**
     * Walks the view tree depth first and prints each visible TextView's text, or its hint in
     * brackets when the text is empty. A hidden group hides all its children. Buttons and
     * EditTexts print as well, because they extend TextView.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(view.getClass().getSimpleName() + ": "
                    + (text.getText().length() > 0 ? text.getText() : "(" + text.getHint() + ")"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
    }
}
