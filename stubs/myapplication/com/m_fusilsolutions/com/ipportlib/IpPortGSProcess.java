package myapplication.com.m_fusilsolutions.com.ipportlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Stand-in for the outside maker's IP and port library, which can't be had here: the
 * server-address setting. Its dialog shows the address and port in IpConstants; OK keeps what was
 * typed there, Cancel changes nothing.
 */
public class IpPortGSProcess {
    private final Activity activity;

    public IpPortGSProcess(Activity activity, int mode) {
        this.activity = activity;
    }

    public void ProcessConfig() {
        final EditText address = new EditText(activity);
        address.setText(IpConstants.IpAddress);
        final EditText port = new EditText(activity);
        port.setInputType(InputType.TYPE_CLASS_NUMBER);
        port.setText(IpConstants.PortNo);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(address);
        layout.addView(port);
        new AlertDialog.Builder(activity)
                .setTitle("Server address and port")
                .setView(layout)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        IpConstants.IpAddress = address.getText().toString().trim();
                        IpConstants.PortNo = port.getText().toString().trim();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
