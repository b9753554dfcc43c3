/*
 * Handles the attendance app's login. A button press first checks connectivity and reads the
 * device ID, which needs READ_PHONE_STATE. It then fetches the registered-device list through
 * GetResultsFromDataBase and looks for an entry whose MachineId matches. On a match, or when the
 * device reports no ID, the LoginDetails task sends the typed credentials as an XML element over
 * an HTTP GET. A non-empty reply is written to the "Attendance" shared preferences before
 * MainScreen opens; otherwise a toast asks for valid credentials. The shared imei field is filled
 * in onStart, after a granted permission request and on each click; with no network the user is
 * sent to NoInternetConnection with islogin false.
 */
package m_com.com.fusilattendance;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import m_com.com.fusilattendance.Constants.SPName;
import m_com.com.fusilattendance.Constants.Transtype;
import m_com.com.fusilattendance.Model.LoginData;
import m_com.com.fusilattendance.Model.RegInfoData;
import m_com.com.fusiljarlibrary.GetResultsFromDataBase;

import myapplication.com.m_fusilsolutions.com.ipportlib.IpConstants;
import myapplication.com.m_fusilsolutions.com.ipportlib.IpPortGSProcess;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class LoginScreen extends Activity implements View.OnClickListener {

    Button btnlogin = null;
    EditText etuser = null;
    EditText etpwd = null;
    LoginData _data;
    ProgressDialog pd;
    /**
     * Device ID shared by onStart, the permission callback and onClick; it stays empty until
     * READ_PHONE_STATE is granted.
     */
    String imei = "";
    String user = "";
    String devicename = "";
    NetworkInfo activeNetworkInfo;
    public XmlPullParserFactory xmlFactoryObject;
    /**
     * Set to 1 once the phone-state permission is known to be held, or directly on SDK 22 and
     * lower.
     */
    private int PHONE_STATE = 0;
    /**
     * Filled by the outer parseXMLAndStoreIt and replaced with a fresh list on every click, so
     * entries from earlier clicks never pile up.
     */
    List<RegInfoData> clientRegInfoList = new ArrayList<>();
    /**
     * Set by the MachineId match in onClick and reset before the login task starts, so each later
     * click must match again.
     */
    boolean validimei = false;
    RegInfoData validReginfoData = new RegInfoData();
    boolean access = false;
    XmlPullParser myparser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loginscreen);
        // A zero or absent Mode extra leaves the global IpConstants.Mode as it is; any positive
        // value overwrites it for the whole process.
        int Mode = getIntent().getIntExtra("Mode", 0);
        if (Mode > 0) {
            IpConstants.Mode = Mode;
        }
        btnlogin = (Button) findViewById(R.id.btnlogin);
        etuser = (EditText) findViewById(R.id.editusr);
        etpwd = (EditText) findViewById(R.id.editpwd);

        btnlogin.setOnClickListener(this);

        // Runtime permission requests apply only from API 23 (SDK_INT > 22); below that the
        // permission is granted at install, so the flag is set directly.
        if (Build.VERSION.SDK_INT > 22)
            CheckPermission();
        else
            PHONE_STATE = 1;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-reads the device ID each time the activity becomes visible; without the permission
        // imei keeps its previous value.
        GetIMEINoOfCurrentDevice();
        devicename = Build.MODEL;
    }

    /**
     * Walks the pull-parser events until END_DOCUMENT, adding one RegInfoData per closing
     * ClientRegData element to the shared clientRegInfoList. Active goes through Integer.parseInt,
     * so a missing or non-numeric value throws and ends the walk; the error is printed and the
     * entries collected so far are returned.
     */
    public List<RegInfoData> parseXMLAndStoreIt(XmlPullParser myParser) {
        int event;
        try {
            event = myParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = myParser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        // Text content is not kept; only element attributes are read.
                        myParser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        if (name.equals("ClientRegData")) {
                            RegInfoData data = new RegInfoData();
                            data.MachineId = myParser.getAttributeValue("", "MachineId");
                            data.SystemName = myParser.getAttributeValue("", "SystemName");
                            data.Active = Integer.parseInt(myParser.getAttributeValue("", "Active"));
                            clientRegInfoList.add(data);
                        }
                        break;
                }
                event = myParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return clientRegInfoList;
    }

    @Override
    public void onClick(View v) {
        access = IsNetworkAvailable();
        if (access) {
            // An empty RegData element is sent as input; the transaction type names the query to
            // run.
            String inputxele = "<RegData />";
            TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // Without READ_PHONE_STATE the click does nothing at all: no license check, no login
            // and no message.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                imei = manager.getDeviceId();
                if (imei != null) {
                    // Devices without a real IMEI report all zeros
                    if (imei.equals("000000000000000"))
                        imei = "0";

                    try {
                        clientRegInfoList = new ArrayList<>();
                        // get() waits for the task's result before continuing, so the list is
                        // complete before the match below runs. The returned parser is consumed by
                        // the outer parseXMLAndStoreIt.
                        myparser = (XmlPullParser) new GetResultsFromDataBase().execute(SPName.USP_MA_Helper.toString(),
                                inputxele, Transtype.GetRegInfoData.toString(), IpConstants.IpAddress + ":"
                                        + IpConstants.PortNo).get();
                        // A null parser leaves the list empty, so no entry can match and the
                        // license toast is shown.
                        if (myparser != null)
                            parseXMLAndStoreIt(myparser);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }

                    if (clientRegInfoList != null) {
                        for (RegInfoData data : clientRegInfoList) {
                            if (data != null) {
                                // This is an exact string match. For example, an all-zero ID is
                                // first turned into "0", which then matches only an entry whose
                                // MachineId is "0".
                                if (data.MachineId.equals(imei)) {
                                    validimei = true;
                                    validReginfoData = data;
                                    break;
                                }
                            }
                        }
                    }

                    if (validimei) {
                        validimei = false;
                        LoginScreen.LoginDetails pt = new LoginScreen.LoginDetails();
                        pt.execute();
                    } else
                        Toast.makeText(this, "InValid Lincense Or License DeActivated", Toast.LENGTH_LONG).show();
                } else {
                    // When the device reports no ID at all, the license check is skipped and login
                    // runs directly.
                    validimei = false;
                    LoginScreen.LoginDetails pt = new LoginScreen.LoginDetails();
                    pt.execute();
                }
            }
        } else {
            // islogin false makes NoInternetConnection return here rather than to MainScreen once
            // the network is back.
            Intent internet = new Intent(this, NoInternetConnection.class);
            internet.putExtra("islogin", false);
            startActivity(internet);
        }
    }

    /**
     * Runs the credential check off the UI thread. execute is called with no arguments, and the
     * task yields the parsed Data rows, or null when the status isn't 200 or the request throws.
     */
    class LoginDetails extends AsyncTask<String, String, List<LoginData>> {

        @Override
        public void onPreExecute() {
            // The non-cancelable dialog blocks further taps until onPostExecute dismisses it.
            pd = new ProgressDialog(LoginScreen.this);
            pd.setMessage("Please wait....");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected List<LoginData> doInBackground(String... params) {
            String username = etuser.getText().toString();
            String password = etpwd.getText().toString();
            // Both values are escaped so a quote or ampersand cannot end the attribute early. For
            // example, password a'b is sent as UserPassword='a&apos;b'.
            String inputxele = "<LoginData UserName='" + escapeXmlAttribute(username) + "' UserPassword='"
                    + escapeXmlAttribute(password) + "' />";
            String sp = "USP_MA_EduMgmt";
            String tt = "GetMobileLoginDataForAttendance";
            List<LoginData> resultdata = null;
            String url = "http://" + IpConstants.IpAddress + ":"
                    + IpConstants.PortNo + "/MobileServices.svc/GetAllReportsMethod?";
            // Each value is URL-encoded so the XML's spaces, quotes and angle brackets survive
            // inside the query string.
            String parameters = "spName="
                    + URLEncoder.encode(sp)
                    + "&inputxele="
                    + URLEncoder.encode(inputxele)
                    + "&transType=" + URLEncoder.encode(tt);
            String ur = url + parameters;
            HttpURLConnection urlConnection = null;
            try {
                URL uri = new URL(ur);
                urlConnection = (HttpURLConnection) uri.openConnection();
                urlConnection.setRequestMethod("GET");

                int code = urlConnection.getResponseCode();
                // Any status other than 200 leaves resultdata null, and onPostExecute treats that
                // like bad credentials.
                if (code == 200) {
                    InputStream instream = urlConnection.getInputStream();
                    xmlFactoryObject = XmlPullParserFactory.newInstance();
                    XmlPullParser myparser = xmlFactoryObject.newPullParser();
                    myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    // A null encoding lets the parser detect the encoding from the stream itself.
                    myparser.setInput(instream, null);
                    resultdata = parseXMLAndStoreIt(myparser);
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    // Disconnecting in finally releases the connection on both the success path
                    // and the exception path.
                    urlConnection.disconnect();
                }
            }
            return resultdata;
        }

        // Escapes characters that would break out of a quoted XML attribute value
        private String escapeXmlAttribute(String value) {
            // The & must be replaced first; otherwise the ampersands added by the later entities
            // would be escaped again, turning < into &amp;lt;.
            return value.replace("&", "&amp;")
                    .replace("<", "&lt;")
                    .replace(">", "&gt;")
                    .replace("\"", "&quot;")
                    .replace("'", "&apos;");
        }

        /**
         * Turns each closing Data element into one LoginData, with the Branch attribute stored as
         * BranchId, and also leaves the last row in the outer _data field. Errors are printed and
         * the rows parsed so far are returned, so a partial reply with one row still counts as a
         * login.
         */
        public List<LoginData> parseXMLAndStoreIt(XmlPullParser myParser) {
            int event;
            List<LoginData> parselist = new ArrayList<>();
            try {
                event = myParser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    String name = myParser.getName();
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            break;
                        case XmlPullParser.TEXT:
                            myParser.getText();
                            break;
                        case XmlPullParser.END_TAG:
                            if (name.equals("Data")) {

                                _data = new LoginData();
                                _data.UserCodeId = myParser.getAttributeValue(null, "UserCodeId");
                                _data.BranchCodeId = myParser.getAttributeValue(null, "BranchCodeId");
                                _data.BranchId = myParser.getAttributeValue(null, "Branch");
                                _data.UserId = myParser.getAttributeValue(null, "UserId");
                                _data.TeacherId = myParser.getAttributeValue(null, "TeacherId");
                                parselist.add(_data);
                            }
                            break;
                    }
                    event = myParser.next();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return parselist;
        }

        @Override
        protected void onPostExecute(List<LoginData> result) {
            super.onPostExecute(result);
            if (pd != null) {
                // A null result (request failure) and an empty result (no matching user) both land
                // in the invalid-credentials branch.
                if (result != null && !result.isEmpty()) {
                    // Each row overwrites the same keys, so with several rows the last one wins.
                    // UserName is the typed text, not a server value.
                    for (LoginData data : result) {
                        String username = etuser.getText().toString();
                        SharedPreferences spf = getSharedPreferences("Attendance", Context.MODE_PRIVATE);
                        SharedPreferences.Editor e = spf.edit();
                        e.putString("UserCodeId", data.UserCodeId);
                        e.putString("BranchCodeId", data.BranchCodeId);
                        e.putString("Branch", data.BranchId);
                        e.putString("UserId", data.UserId);
                        e.putString("UserName", username);
                        e.putString("TeacherId", data.TeacherId);
                        // commit writes synchronously, so the MainScreen started below already
                        // sees the stored values.
                        e.commit();
                    }
                    pd.dismiss();
                    Intent i = new Intent(LoginScreen.this, MainScreen.class);
                    startActivity(i);
                    // The password is cleared so it isn't still shown when the user comes back to
                    // this screen.
                    etpwd.setText("");
                } else {
                    pd.dismiss();
                    Toast.makeText(LoginScreen.this, "Please enter valid Credentials", Toast.LENGTH_LONG).show();
                    etpwd.setText("");
                    etpwd.requestFocus();
                }
            }
        }
    }

    /**
     * Reports a connection only when an active network exists and is connected; the lookup is also
     * kept in activeNetworkInfo.
     */
    private boolean IsNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * The override is empty, so the back button does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
    }

    private void CheckPermission() {
        // Request code 2 must match the check in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 2);
        else
            PHONE_STATE = 1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, as when the request is interrupted, leaves the flag and
        // imei unchanged.
        if (requestCode == 2)
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                PHONE_STATE = 1;
                GetIMEINoOfCurrentDevice();
            }
    }

    private void GetIMEINoOfCurrentDevice() {
        TelephonyManager mngr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
            imei = mngr.getDeviceId();
    }

    public void IpPortConfigProcess(View view) {
        // The single & evaluates both comparisons, with the same result as &&. Configuration runs
        // only for modes 2 and above; Mode 0 or 1 does nothing.
        if (IpConstants.Mode > 0 & IpConstants.Mode != 1) {
            new IpPortGSProcess(this, IpConstants.Mode).ProcessConfig();
        }
    }
}
