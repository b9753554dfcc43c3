/*
 * Keeps the user on a no-connection screen until the refresh button finds an active, connected
 * network. It then opens MainScreen or LoginScreen, depending on the islogin extra (false when
 * absent). While still offline a tap does nothing.
 */
package m_com.com.fusilattendance;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class NoInternetConnection extends Activity {
    Button refresh=null;
    boolean access;
    boolean isLogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nointernetconnection);
        refresh=(Button)findViewById(R.id.btnrefresh);
        // A missing extra defaults to false, which routes the user back to LoginScreen.
        isLogin=getIntent().getBooleanExtra("islogin",false);

        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                access=isNetworkAvailable();
                if(access)
                {
                    if(isLogin)
                    {
                        // This activity is never finished, so it stays on the back stack beneath
                        // whichever screen is started.
                        Intent i = new Intent(NoInternetConnection.this,MainScreen.class);
                        startActivity(i);
                    }
                    else
                    {
                        Intent i = new Intent(NoInternetConnection.this,LoginScreen.class);
                        startActivity(i);
                    }
                }
            }
        });
    }

    /**
     * Uses the same test as LoginScreen's check: an active network must exist and report
     * connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm =(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected())
            return true;
        else
            return false;
    }
}
