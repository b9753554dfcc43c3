/*
 * Home menu after login, with two buttons that each open one attendance screen. The activity
 * registers itself as the click listener for both and tells them apart by comparing the clicked
 * view with the saved button fields.
 */
package m_com.com.fusilattendance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class MainScreen extends Activity implements View.OnClickListener {

    Button attendance = null;
    Button examattendance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainscreen);
        attendance = (Button) findViewById(R.id.btnattendance);
        examattendance = (Button) findViewById(R.id.btnexamattendance);
        attendance.setOnClickListener(this);
        examattendance.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // This is an identity comparison, so the fields must be set in onCreate before any click
        // arrives; any other view does nothing.
        if (v == attendance) {
            startActivity(new Intent(this, AttendanceScreen.class));
        } else if (v == examattendance) {
            startActivity(new Intent(this, ExamAttendanceScreen.class));
        }
    }
}
