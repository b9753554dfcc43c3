/*
 * Runs an exam attendance screen: the user picks a class, section, subject and exam from spinners
 * filled by GetMasterInfo requests, loads the students for that choice, marks each one present or
 * absent, and submits. Spinner choices are gathered into _headerdata. The loaded students live in
 * the shared list field, and absentids plus count track absentees so the total, present and absent
 * counters stay in step. Submitting runs a fixed chain: a dialog listing absentees, then
 * GetMaxTransId to derive transid, then SaveMechanism to post the payload, then SendSMS to message
 * parents of absentees. Each step starts the next from its onPostExecute, so each runs only after
 * the previous one has finished.
 */
package m_com.com.fusilattendance;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import m_com.com.fusilattendance.Adapters.CustomDialogAdapter;
import m_com.com.fusilattendance.Constants.Constant;
import m_com.com.fusilattendance.Constants.SPName;
import m_com.com.fusilattendance.Constants.Transtype;
import m_com.com.fusilattendance.Helpers.GetMasterInfo;
import m_com.com.fusilattendance.Model.SpinnerData;
import m_com.com.fusilattendance.Model.StudentData;

import myapplication.com.m_fusilsolutions.com.ipportlib.IpConstants;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONStringer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Acts as the click listener for the date field and both buttons, and as the selection listener
 * for all four spinners, telling them apart by view or view id.
 */
public class ExamAttendanceScreen extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    EditText date = null;
    public DatePickerDialog datePickerDialog;
    public SimpleDateFormat dateFormatter;
    String username="";
    Spinner stdClass=null;
    public XmlPullParserFactory xmlFactoryObject;
    ArrayList<HashMap<String, String>> oslist = new ArrayList<HashMap<String, String>>();
    /**
     * Gets one row map per absentee while the confirmation dialog is built; it is cleared before
     * each student load and again after the dialog is confirmed.
     */
    ArrayList<HashMap<String, String>> mainoslist = new ArrayList<HashMap<String, String>>();
    ArrayList<HashMap<String, String>> dialogolist = new ArrayList<HashMap<String, String>>();
    SimpleAdapter  maindaAdapter=null;
    /**
     * StudentIds currently marked absent. The row adapter reads it to label each row, so it has to
     * stay consistent with each student's Attendance value and with count.
     */
    List<String> absentids = new ArrayList<String>();
    /**
     * Absent students shown in the confirmation dialog; it is rebuilt from list every time Submit
     * is confirmed.
     */
    List<StudentData> dialoglist = new ArrayList<StudentData>();
    List<SpinnerData> classlist;
    List<SpinnerData> sectionlist;
    List<SpinnerData> subjectlist;
    List<SpinnerData> examlist;
    String uid = "";
    String bid = "";
    String branch = "";
    String userid="";
    String teacherid="";
    SpinnerData _data;
    /**
     * Holds the current choice. ClassId, SectionId, SubjectId, SubjectName and ExamId come from
     * the spinners, and AcademicYearId comes from the last parsed student. Submit requires all
     * four ids to be above zero.
     */
    StudentData _stddata,_headerdata;
    StudentData maxdata;
    /**
     * Number of students marked absent. Present is shown as list.size() - count, so 40 students
     * with 3 absentees show 40, 37 and 3.
     */
    int count = 0;
    ProgressDialog pd;
    /**
     * list is the student list on display. CustomAdapter's constructor assigns it, and
     * SaveMechanism and SendSMS read it, so changing it between Submit and the end of the chain
     * changes what is saved and messaged. When classsecdata has more than one entry, loading and
     * saving use its entries instead of _headerdata.
     */
    List<StudentData> list,classsecdata;
    Button GetStudents,Submit;
    TextView total, present, absent;
    ListView listView,dialoglistview;
    CustomAdapter adapter;
    CustomDialogAdapter dialogadapter;
    Spinner stdSection,stdExam,stdSubject;
    String smsstatus="";
    /**
     * newdate is the attendance date in yyyy-MM-dd form. transid is set by GetMaxTransId before
     * SaveMechanism reads it.
     */
    String newdate="",transid="";
    String currenttime = "";
    boolean access=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.examattendancescreen);
        _headerdata=new StudentData();
        classlist=new ArrayList<SpinnerData>();
        sectionlist=new ArrayList<SpinnerData>();
        subjectlist=new ArrayList<SpinnerData>();
        classsecdata=new ArrayList<StudentData>();
        examlist=new ArrayList<SpinnerData>();
        date = (EditText) findViewById(R.id.date);
        // The field shows dd-MM-yyyy text, and SaveMechanism parses that text back with the same
        // pattern, so the two patterns must change together.
        dateFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        date.setText(dateFormatter.format(new Date()));

        stdClass = (Spinner) findViewById(R.id.examclass);
        stdSection = (Spinner) findViewById(R.id.examsection);
        stdExam = (Spinner) findViewById(R.id.exam);
        stdSubject = (Spinner) findViewById(R.id.examsubject);

        GetStudents = (Button) findViewById(R.id.btnget);
        total = (TextView) findViewById(R.id.txttotal);
        present = (TextView) findViewById(R.id.txtpresent);
        absent = (TextView) findViewById(R.id.txtabsent);
        Submit = (Button) findViewById(R.id.btnsave);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Session values stored under the Attendance preferences. bid and uid feed the transaction
        // id, branch goes into HeaderData, and teacherid goes into each EdumgmntHeaderData
        // element.
        SharedPreferences spf = getSharedPreferences("Attendance", Context.MODE_PRIVATE);
        View mCustomView = LayoutInflater.from(this).inflate(R.layout.customactionbar,null);
        TextView user = (TextView) mCustomView.findViewById(R.id.loginuser);
        Button logout = (Button) mCustomView.findViewById(R.id.logout);
        username = spf.getString("UserName", "");
        bid = spf.getString("BranchCodeId", "");
        uid = spf.getString("UserCodeId", "");
        branch = spf.getString("Branch", "");
        userid = spf.getString("UserId", "");
        teacherid = spf.getString("TeacherId", "");
        user.setText(username);
        actionBar.setCustomView(mCustomView);
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#1e90ff")));
        actionBar.setDisplayShowCustomEnabled(true);
        // Builds the picker once; it opens on the date it was created with.
        setDateTimeField();

        // Class and section lists load at start. Subject and exam lists wait for a class choice,
        // because their requests embed ClassId.
        GetClassList();
        GetSectionList();

        GetStudents.setOnClickListener(this);
        Submit.setOnClickListener(this);
        // Opens the login screen; this activity is not finished here.
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ExamAttendanceScreen.this, LoginScreen.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Registers the date field's click handler and builds the picker, whose chosen date replaces
     * the field text in dd-MM-yyyy form. The picker is seeded with today's date when it is built,
     * not with the field's current text.
     */
    private void setDateTimeField() {
        date.setOnClickListener(this);
        Calendar newCalendar = Calendar.getInstance();
        datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                // DatePicker hands over a zero-based month, which is the form Calendar.set
                // expects, so no adjustment is needed.
                newDate.set(year, monthOfYear, dayOfMonth);
                date.setText(dateFormatter.format(newDate.getTime()));
            }

        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

    }

    @Override
    public void onClick(View v) {
        // Connectivity is checked before any action. When offline, every click, including one on
        // the date field, opens NoInternetConnection instead.
        access=isNetworkAvailable();
        if (access) {
        if (v == date) {
            datePickerDialog.show();
        } else if (v == GetStudents) {
            // Clears the previous load's absentees before fetching. count itself is reset only
            // when the new list arrives in StudentList.onPostExecute.
            mainoslist.clear();
            absentids.clear();
            StudentList stdlist = new StudentList();
            stdlist.execute();
        } else if (v == Submit) {
            // Submit needs a loaded, non-empty list and all four header ids above zero; otherwise
            // a toast names what is missing.
            if (list != null && list.size() > 0) {
                if (_headerdata.ClassId > 0 && _headerdata.SectionId > 0 && _headerdata.SubjectId>0 && _headerdata.ExamId>0)
                {
                    savemechanism();
                } else
                    Toast.makeText(ExamAttendanceScreen.this, "PLease select all required fields", Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(ExamAttendanceScreen.this, "Please select the students", Toast.LENGTH_LONG).show();
        }
        }else{
            Intent internet=new Intent(this,NoInternetConnection.class);
            internet.putExtra("islogin",true);
            startActivity(internet);
        }

    }

    /**
     * Up navigation starts MainScreen. Every item reports true, whether or not it was handled.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent previousscreen = new Intent(this, MainScreen.class);
                startActivity(previousscreen);
                break;
        }
        return true;
    }

    /**
     * Fetches classes through GetMasterInfo, passing a procedure name, an XML input and a
     * transaction type. On arrival it fills the class spinner with names in the order returned, so
     * spinner position i matches classlist index i. The listener is attached only once data
     * arrives, so a null or empty result leaves the spinner empty and without a listener.
     */
    public void GetClassList() {
        List<String> finallist = new ArrayList<>();
        String inputxele = "<ClassData TypeId='1638' />";
        new GetMasterInfo() {
            @Override
            protected void onPostExecute(List<SpinnerData> result) {
                classlist = result;
                if (classlist != null && classlist.size() > 0) {
                    for (SpinnerData colldata : classlist) {
                        finallist.add(colldata.Name);
                    }
                    ArrayAdapter<String>  adapter = new ArrayAdapter<String>(ExamAttendanceScreen.this, R.layout.spinner_item,finallist);
                    stdClass.setAdapter(adapter);
                    stdClass.setOnItemSelectedListener(ExamAttendanceScreen.this);
                }
            }
        }.execute(SPName.USP_MA_ExamMgmt.toString(),inputxele, Transtype.GetClassListForExams.toString());
    }

    /**
     * Follows the same pattern as the class list but uses a different procedure and transaction
     * type. Section choices do not depend on the chosen class.
     */
    public void GetSectionList() {
        List<String> finallist = new ArrayList<>();
        String inputxele = "<Mst TypeId='1636' />";
        new GetMasterInfo() {
            @Override
            protected void onPostExecute(List<SpinnerData> result) {
                sectionlist = result;
                if (sectionlist != null && sectionlist.size() > 0) {
                    for (SpinnerData colldata : sectionlist) {
                        finallist.add(colldata.Name);
                    }
                    ArrayAdapter<String>  adapter = new ArrayAdapter<String>(ExamAttendanceScreen.this, R.layout.spinner_item,finallist);
                    stdSection.setAdapter(adapter);
                    stdSection.setOnItemSelectedListener(ExamAttendanceScreen.this);
                }
            }
        }.execute(SPName.USP_MA_Helper.toString(), inputxele, Transtype.GetComboData.toString());
    }

    /**
     * Runs on every class choice. The request embeds the current _headerdata.ClassId, so it has to
     * be called after that id is set. Each call builds a fresh adapter that replaces the previous
     * subjects.
     */
    public void GetSubjectList() {
        List<String> finallist = new ArrayList<>();
        String inputxele = "<SubjectData ClassId='" + _headerdata.ClassId + "' TypeId='1638'"+" />";
        new GetMasterInfo() {
            @Override
            protected void onPostExecute(List<SpinnerData> result) {
                subjectlist = result;
                if (subjectlist != null && subjectlist.size() > 0) {
                    for (SpinnerData colldata : subjectlist) {
                        finallist.add(colldata.Name);
                    }
                    ArrayAdapter<String>  adapter = new ArrayAdapter<String>(ExamAttendanceScreen.this, R.layout.spinner_item,finallist);
                    stdSubject.setAdapter(adapter);
                    stdSubject.setOnItemSelectedListener(ExamAttendanceScreen.this);
                }
            }
        }.execute(SPName.USP_MA_ExamMgmt.toString(), inputxele, Transtype.GetClassApplicableSubjectsForExams.toString());
    }

    /**
     * Like GetSubjectList, this is keyed only by ClassId and replaces the exam spinner's adapter
     * each time a class is chosen.
     */
    public void GetExamList() {
        List<String> finallist = new ArrayList<>();
        String inputxele = "<ExamData ClassId='" + _headerdata.ClassId + "'" + " />";
        new GetMasterInfo() {
            @Override
            protected void onPostExecute(List<SpinnerData> result) {
                examlist = result;
                if (examlist != null && examlist.size() > 0) {
                    for (SpinnerData colldata : examlist) {
                        finallist.add(colldata.Name);
                    }
                    ArrayAdapter<String>  adapter = new ArrayAdapter<String>(ExamAttendanceScreen.this, R.layout.spinner_item,finallist);
                    stdExam.setAdapter(adapter);
                    stdExam.setOnItemSelectedListener(ExamAttendanceScreen.this);
                }
            }
        }.execute(SPName.USP_MA_ExamMgmt.toString(), inputxele, Transtype.GetClassApplicableExams.toString());
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation. OK opens the login screen and Cancel only closes the dialog.
        // setCancelable(false) stops the dialog from being dismissed without a choice.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Are You Want to Logout?");
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(ExamAttendanceScreen.this, LoginScreen.class);
                        startActivity(intent);
                    }
                });
        alertDialogBuilder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Offers a single Delete entry whose item id is the id of the view the menu was opened on.
        menu.setHeaderTitle("Select the Action");
        menu.add(1, v.getId(), 1, "Delete");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The chosen item is not checked, so any context item removes the long-pressed student.
        int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        // Removes the row from list and, if that student was absent, also from absentids, lowering
        // count. For example, deleting one of 3 absentees out of 40 students leaves 39 total, 37
        // present and 2 absent.
        if (absentids.remove(list.remove(position).StudentId))
            count = count - 1;
        total.setText(String.valueOf(list.size()));
        present.setText(String.valueOf(list.size() - count));
        absent.setText(String.valueOf(count));
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
        return true;
    }

    // return a list of students parsed from the xml response
    public List<StudentData> parseStudentDetails(XmlPullParser myParser) {
        int event;
        // Builds one StudentData for each closing Data element by reading its attributes; start
        // tags and text events are skipped. Every student starts as present. AcademicYearId is
        // copied to _headerdata each time, so the last Data element's value wins.
        List<StudentData> parselist = new ArrayList<StudentData>();
        try {
            event = myParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                // getName is null for text events, but it is only dereferenced in the END_TAG
                // branch.
                String name = myParser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        break;
                    case XmlPullParser.END_TAG:
                        if (name.equals("Data")) {
                            _stddata = new StudentData();
                            // A missing or non-numeric RollNo, ClassId, SectionId or
                            // AcademicYearId throws, which ends parsing. The catch then returns
                            // only the students added before that element.
                            _stddata.Rno = Integer.parseInt(myParser.getAttributeValue(null, "RollNo"));
                            _stddata.StudentName = myParser.getAttributeValue(null, "StdName");
                            _stddata.StudentId = myParser.getAttributeValue(null, "StudentId");
                            _stddata.MobileNo = myParser.getAttributeValue(null, "MobileNo");
                            _stddata.ClassId = Long.parseLong(myParser.getAttributeValue(null, "ClassId"));
                            _stddata.SectionId = Long.parseLong(myParser.getAttributeValue(null, "SectionId"));
                            _headerdata.AcademicYearId = Long.parseLong(myParser.getAttributeValue(null, "AcademicYearId"));
                            _stddata.Attendance = "P";
                            parselist.add(_stddata);

                        }
                        break;
                    case XmlPullParser.TEXT:
                        myParser.getText();
                        break;
                }
                event = myParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return parselist;
    }

    // Shows the absent students and saves the attendance on confirmation
    public void savemechanism() {
        // Clearing first keeps absentees from an earlier cancelled dialog out of this one.
        dialoglist.clear();
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.customdialogwindow, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptsView);
        // Only students whose Attendance is A enter the dialog. The dialog adapter is rebuilt for
        // each absentee, so the last build covers the whole dialoglist. With no absentees the
        // dialog shows no rows but still offers OK.
        for (StudentData colldata : list) {
            if (colldata.Attendance.equals("A")) {
                dialoglist.add(colldata);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("Rno", String.valueOf(colldata.Rno));
                map.put("StudentName", colldata.StudentName);
                map.put("Attendance", colldata.Attendance);
                dialoglistview = (ListView) promptsView.findViewById(R.id.customdialoglistview);
                mainoslist.add(map);
                dialogadapter = new CustomDialogAdapter(this, dialoglist);
                dialoglistview.setAdapter(dialogadapter);
                adapter=null;
            }
        }
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    // OK starts the save chain with GetMaxTransId and blanks the counters right
                    // away. list itself is kept, because SaveMechanism and SendSMS still read it.
                    public void onClick(DialogInterface dialog, int id) {
                        GetMaxTransId maxtransid = new GetMaxTransId();
                        maxtransid.execute();
                        mainoslist.clear();
                        listView.setAdapter(maindaAdapter);
                        total.setText("");
                        present.setText("");
                        absent.setText("");
                        dialoglist.clear();
                    }
                });
        alertDialogBuilder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        switch (adapterView.getId())
        {
            case R.id.examclass:
                for(SpinnerData data : classlist){
                    if(data.Name==stdClass.getSelectedItem().toString()){
                        _headerdata.ClassId=data.MstId;
                    }
                }
                // Both requests read _headerdata.ClassId when they are built, which is why they
                // come after the loop.
                GetSubjectList();
                GetExamList();
                break;
            case R.id.examsection:
                for(SpinnerData data : sectionlist){
                    if(data.Name==stdSection.getSelectedItem().toString()){
                        _headerdata.SectionId=data.MstId;
                    }
                }
                break;
            case R.id.examsubject:
                for(SpinnerData data : subjectlist){
                    if(data.Name==stdSubject.getSelectedItem().toString()){
                        _headerdata.SubjectId=data.MstId;
                        _headerdata.SubjectName=data.Name;
                    }
                }
                break;
            case R.id.exam:
                for(SpinnerData data : examlist){
                    if(data.Name==stdExam.getSelectedItem().toString()){
                        _headerdata.ExamId=data.MstId;
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Renders the loaded students as rows, each with a roll number, a name and a Present/Absent
     * toggle button. Its constructor points the activity's list field at the given list, so the
     * adapter and the rest of the screen share one list.
     */
    public class CustomAdapter extends BaseAdapter {
        LayoutInflater mInflater;

        public CustomAdapter(Context context, List<StudentData> list1) {
            mInflater = LayoutInflater.from(context);
            list = list1;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // Rows are recycled through the ViewHolder. The label and colour are recomputed from
            // absentids on every bind, so a reused row does not keep another student's state.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.attendancelistview, null);
                holder = new ViewHolder();
                holder.b1 = (Button) convertView.findViewById(R.id.row3);
                holder.tv1 = (TextView) convertView.findViewById(R.id.row1);
                holder.tv2 = (TextView) convertView.findViewById(R.id.row2);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Even positions get one background colour and odd positions the other.
            if ((position % 2) == 0) {
                convertView.setBackgroundColor(Color.parseColor("#f5f5f5"));
            } else {
                convertView.setBackgroundColor(Color.parseColor("#afeeee"));
            }
            if (absentids.contains(list.get(position).StudentId)) {
                holder.tv1.setText(String.valueOf(list.get(position).Rno));
                holder.tv2.setText(list.get(position).StudentName);
                holder.b1.setText("Absent");
                holder.b1.setTextColor(Color.RED);
            }else {
                holder.tv1.setText(String.valueOf(list.get(position).Rno));
                holder.tv2.setText(list.get(position).StudentName);
                holder.b1.setText("Present");
                holder.b1.setTextColor(Color.parseColor("#008000"));
            }
            // The toggle reads the button's own text to decide which way to switch. Marking absent
            // adds the StudentId to absentids, sets Attendance to A and raises count; marking
            // present reverses each step. For example, with 40 students and count 2, one more
            // absentee shows 37 present and 3 absent.
            holder.b1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.b1.getText().equals("Present")) {
                        holder.b1.setText("Absent");
                        absentids.add(list.get(position).StudentId);
                        list.get(position).Attendance = "A";
                        holder.b1.setTextColor(Color.RED);
                        count = count + 1;
                        absent.setText(String.valueOf(count));
                        present.setText(String.valueOf(list.size() - count));
                    } else if (holder.b1.getText().equals("Absent")) {
                        holder.b1.setText("Present");
                        list.get(position).Attendance = "P";
                        String i=list.get(position).StudentId;
                        // The entry is found by StudentId; it was added when this row was switched
                        // to Absent.
                        int x=absentids.indexOf(i);
                        absentids.remove(x);
                        holder.b1.setTextColor(Color.parseColor("#008000"));
                        count = count - 1;
                        present.setText(String.valueOf(list.size() - count));
                        absent.setText(String.valueOf(count));
                    }

                }
            });
            return convertView;
        }

        class ViewHolder {
            TextView tv1;
            TextView tv2;
            TextView tv3;
            Button b1;
        }

    }

    /**
     * Loads the students for the current choice on a background thread and installs them in the
     * list view.
     */
    class StudentList extends AsyncTask<String, String, List<StudentData>> {
        @Override
        public void onPreExecute() {
            // A non-cancelable progress dialog blocks input until onPostExecute dismisses it.
            pd = new ProgressDialog(ExamAttendanceScreen.this);
            pd.setMessage("Loading....");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected List<StudentData> doInBackground(String... params) {
            String startxele = "<Student>";
            String endxele = "</Student>";
            String xele = "";
            // With more than one classsecdata entry, one StudentData element is sent per entry;
            // otherwise a single element is built from _headerdata. Either way the elements are
            // wrapped in a Student element.
            if (classsecdata.size() > 1) {
                for (StudentData data : classsecdata) {
                    xele += "<StudentData ClassId='" + data.ClassId + "'" + " SectionId='" + data.SectionId + "'"
                            + " MenuItemId='" + 2622 + "'" + " SubjectId='" + data.SubjectId + "'" + " />";
                }
            } else {
                xele += "<StudentData ClassId='" + _headerdata.ClassId + "'" + " SectionId='" + _headerdata.SectionId + "'"
                        + " MenuItemId='" + 2622 + "'" + " SubjectId='" + _headerdata.SubjectId + "'" + " />";
            }
            String inputxele = startxele + xele + endxele;
            String spname = SPName.USP_MA_EduMgmt.toString();
            String transtype = Transtype.GetStudentList.toString();
            // Server host and port come from IpConstants. The procedure name, XML and transaction
            // type are sent as URL-encoded query parameters of a GET.
            String url = "http://" + IpConstants.IpAddress + ":" + IpConstants.PortNo + "/MobileServices.svc/GetAllReportsMethod?";
            String parameters = "spName=" + URLEncoder.encode(spname) + "" +
                    "&inputxele=" + URLEncoder.encode(inputxele) +
                    "&transType=" + URLEncoder.encode(transtype);
            String ur = url + parameters;
            HttpURLConnection urlConnection = null;
            // Stays null on a non-200 response or any exception, which onPostExecute reports as No
            // data found.
            List<StudentData> resultdata = null;
            try {
                URL uri = new URL(ur);
                urlConnection = (HttpURLConnection) uri.openConnection();
                urlConnection.setRequestMethod("GET");
                int code = urlConnection.getResponseCode();
                if (code == 200) {
                    InputStream instream = urlConnection.getInputStream();
                    xmlFactoryObject = XmlPullParserFactory.newInstance();
                    XmlPullParser myparser = xmlFactoryObject.newPullParser();
                    myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    myparser.setInput(instream, null);
                    resultdata = parseStudentDetails(myparser);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return resultdata;
        }

        @Override
        protected void onPostExecute(List<StudentData> result) {
            super.onPostExecute(result);
            if (pd != null) {
                pd.dismiss();

                if (listView != null) {
                    // Detaches the old adapter first, so a failed load does not leave the previous
                    // students on screen.
                    listView.setAdapter(null);
                }
                if (result != null) {
                    // A non-null result resets the counters to all present with count 0 and binds
                    // a new CustomAdapter, which also replaces list. An empty but non-null result
                    // skips the loop, leaving the view empty and the counters unchanged.
                    for (StudentData colldata : result) {
                        total.setText(String.valueOf(result.size()));
                        present.setText(String.valueOf(result.size()));
                        absent.setText(String.valueOf(0));
                        count =0;

                        listView = (ListView) findViewById(R.id.listexamattendance);
                        adapter = new CustomAdapter(ExamAttendanceScreen.this, result);
                        listView.setAdapter(adapter);
                        // Enables the long-press Delete menu on the student rows.
                        registerForContextMenu(listView);
                        adapter=null;
                    }
                }
                else {
                        Toast.makeText(ExamAttendanceScreen.this, "No data found", Toast.LENGTH_LONG).show();
                        total.setText("");
                        present.setText("");
                        absent.setText("");
                    }

            }
        }
    }

    // Fetches the current max TransId and derives the next one
    class GetMaxTransId extends AsyncTask<String, String, List<StudentData>> {
        @Override
        protected List<StudentData> doInBackground(final String... params) {
            // Asks the server for the highest existing transaction id under the prefix 100
            // followed by bid and uid, with a trailing % inside the BranchCode attribute.
            String spname = SPName.USP_MA_Helper.toString();
            String transtype = Transtype.GetMaxTransId.toString();
            String branchcode="100" + bid + uid + "%";
            String inputxele = "<Trans BranchCode='" + branchcode+"' />";
            String url = "http://" + IpConstants.IpAddress + ":" + IpConstants.PortNo + "/MobileServices.svc/GetAllReportsMethod?";
            String parameters = "spName=" + URLEncoder.encode(spname) + "" +
                    "&inputxele=" + URLEncoder.encode(inputxele) +
                    "&transType=" + URLEncoder.encode(transtype);
            String ur = url + parameters;
            HttpURLConnection urlConnection = null;
            List<StudentData> resultdata = null;
            try {
                URL uri = new URL(ur);
                urlConnection = (HttpURLConnection) uri.openConnection();
                urlConnection.setRequestMethod("GET");
                if (urlConnection.getResponseCode() == 200) {
                    InputStream instream = urlConnection.getInputStream();
                    xmlFactoryObject = XmlPullParserFactory.newInstance();
                    XmlPullParser myparser = xmlFactoryObject.newPullParser();
                    myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    myparser.setInput(instream, null);
                    resultdata = TransIdParsing(myparser);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return resultdata;
        }

        /**
         * Collects the TransId attribute of each closing Data element. A parse error stops reading
         * and returns what was collected so far.
         */
        public List<StudentData> TransIdParsing(XmlPullParser myParser) {
            int event;
            List<StudentData> parselist = new ArrayList<StudentData>();
            try {
                event = myParser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    String name = myParser.getName();
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            break;
                        case XmlPullParser.END_TAG:
                            if (name.equals("Data")) {
                                maxdata = new StudentData();
                                maxdata.TransId = myParser.getAttributeValue(null, "TransId");
                                parselist.add(maxdata);
                            }
                            break;
                        case XmlPullParser.TEXT:
                            myParser.getText();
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
        protected void onPostExecute(List<StudentData> result) {
            super.onPostExecute(result);
            // Derives transid from the last TransId returned. No rows, a null TransId or zero
            // starts a new sequence; otherwise the value is incremented. For example, bid 2 and
            // uid 5 with no earlier id give 100250000001, and a returned 100250000007 gives
            // 100250000008.
            long tid = 0;
            if (result != null) {
                for (StudentData colldata : result) {
                    if (colldata.TransId == null)
                        tid=0;
                    else
                    tid=Long.parseLong(colldata.TransId);

                }
            }
            if (tid == 0)
                transid = "100" + bid + uid + "0000001";
            else
                transid = String.valueOf(1 + tid);
            // SaveMechanism starts only here, after transid is set, because its payload embeds
            // transid.
            SaveMechanism transave = new SaveMechanism();
            transave.execute();
        }

    }

    /**
     * Posts the whole attendance transaction as XML wrapped in JSON and reports success or failure
     * on the UI thread.
     */
    class SaveMechanism extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(final String... params) {
            // Converts the field text from dd-MM-yyyy to yyyy-MM-dd for the payload and stores it
            // in newdate. The current time is formatted as HH:mm:ss.
            String attndate = date.getText().toString();
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
            Date d = null;
            try {
                d = sdf.parse(attndate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            sdf.applyPattern("yyyy-MM-dd");
            newdate = sdf.format(d);
            SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm:ss");
            currenttime = dateFormatter.format(new Date());
            String attendance = "";
            String result = "";
            String spname = SPName.USP_MA_ExamMgmt.toString();
            String transtype = Transtype.StudentAttendanceExamWiseSave.toString();
            String sxele = "<Trans>";
            String exele = "</Trans>";
            String edheaderxele = "";
            // The payload is one Trans element holding VoucherData, HeaderData, the
            // EdumgmntHeaderData elements and one AttendanceData per student, all carrying the
            // same transid and date.
            String voucherxele = "<VoucherData TransId='" + transid + "'"+" CreatedDate='" +newdate + "'"+" CreatedTime='" +currenttime + "'"+" />";
            String headerxele = "<HeaderData Date='" + newdate + "' TransId='" + transid + "' BranchId='" + branch + "'" + " />";
            // As in StudentList, more than one classsecdata entry gives one EdumgmntHeaderData per
            // entry. Class, section and subject come from the entry, while AcademicYearId and
            // ExamId come from _headerdata.
            if(classsecdata.size()>1) {
                for(StudentData headerdata : classsecdata){
                    edheaderxele += "<EdumgmntHeaderData TransId='"+transid+"'"
                            +" AcademicYearId='"+_headerdata.AcademicYearId+"'  ClassId='"+headerdata.ClassId+"'"
                            +" SectionId='"+headerdata.SectionId+"' TeacherId='"+teacherid+"' ExamId='"+_headerdata.ExamId+"'" +" SubjectId='"+headerdata.SubjectId+"'"+
                            " ExamDate='"+ newdate+"'"+" AttendanceFor='"+ newdate+"'" +" />";
                }
            } else {
                edheaderxele += "<EdumgmntHeaderData TransId='"+transid+"'"
                        +" AcademicYearId='"+_headerdata.AcademicYearId+"' ClassId='"+_headerdata.ClassId+"'"
                        +"  SectionId='"+_headerdata.SectionId+"' TeacherId='"+teacherid+"' ExamId='"+_headerdata.ExamId+"'"+" SubjectId='"+_headerdata.SubjectId+"'"+
                        " ExamDate='"+ newdate+"'"+" AttendanceFor='"+ newdate+"'" + " />";
            }
            // Every student in list is sent with its A or P value, not only absentees. RNo and
            // RollNo both carry the roll number.
            for (StudentData bodydata : list) {
                attendance += "<AttendanceData TransId='" + transid + "' RNo='" + bodydata.Rno + "' RollNo='" + bodydata.Rno + "' StudentId='" + bodydata.StudentId + "' AttendanceDate='" + newdate + "' Attendance='" + bodydata.Attendance + "' />";
            }
            String  inputxele = sxele + voucherxele + headerxele + edheaderxele + attendance + exele;

            String url = "http://" + IpConstants.IpAddress + ":" + IpConstants.PortNo + "/MobileServices.svc/DataInsertionMethod?";
            int statusCode = 0;
            HttpResponse response = null;
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = null;
                try {
                    httppost = new HttpPost(url);
                    // The body is a JSON object whose savedata object holds spName, inputxele and
                    // transType. It is posted with JSON Accept and Content-type headers.
                    JSONStringer savedata = new JSONStringer()
                            .object()
                            .key("savedata")
                            .object()
                            .key("spName").value(spname)
                            .key("inputxele").value(inputxele)
                            .key("transType").value(transtype)
                            .endObject()
                            .endObject();
                    StringEntity se = new StringEntity(savedata.toString());
                    httppost.setEntity(se);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Content-type", "application/json");
                try {
                    response = httpclient.execute(httppost);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                statusCode = response.getStatusLine().getStatusCode();
                // Only HTTP 200 yields success. Any other status, or an exception caught by the
                // outer catch, leaves result empty, which onPostExecute reports as not saved.
                if (statusCode == 200){
                    result="success";
                }
                // Releases the client's connections once the status has been read.
                httpclient.getConnectionManager().shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // On success, shows a custom toast near the bottom and starts SendSMS; the student
            // list is still intact at that point.
            if(result=="success")
            {
                    LayoutInflater inflater = getLayoutInflater();
                    View layout = inflater.inflate(R.layout.customtoast,null);
                    TextView text = (TextView)layout.findViewById(R.id.message);
                    // Set the message
                    text.setText("Attendance Posted Successfully");

                    // Display the custom toast
                    Toast toast = new Toast(getApplicationContext());
                    toast.setGravity(Gravity.BOTTOM,0,80);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setView(layout);
                    toast.show();
                    new SendSMS().execute();
            }else{
                Toast.makeText(ExamAttendanceScreen.this,"Transaction Not Saved ",Toast.LENGTH_LONG).show();

            }
        }
    }

    /**
     * Sends one gateway request for each absent student who has a mobile number, then clears the
     * loaded data if no request failed.
     */
    class SendSMS extends AsyncTask<Void, String, String> {

        @Override
        protected String doInBackground(Void... params) {
            String attndate= date.getText().toString();
            // Reset, so an earlier failure does not carry over; an empty value means every request
            // was made without an exception.
            smsstatus="";
            String subjectname=_headerdata.SubjectName;
            String message="",mobileno;
            try {
                for(StudentData data : list){
                    // Any Attendance other than P counts as absent here. Students without a mobile
                    // number are skipped.
                    if(data.MobileNo != null && !data.Attendance.equals("P")){
                        // The text combines the student's name, the chosen subject name and the
                        // date as shown in the field.
                        message="Northwind Dear Parent,"+data.StudentName+" is ABSENT for "+subjectname+" Class on "+attndate;
                        mobileno=data.MobileNo;
                        // SMS gateway account credentials
                        String username = "SMS_USERNAME";

                        String password = "SMS_PASSWORD";

                        // Sender id shown to the recipient
                        String sender = "SMS_SENDER_ID";

                        // Build the gateway request url
                        String url1 = Constant.SmsGatewayURL + "?username="+URLEncoder.encode(username,"UTF-8")+"&password="+
                                URLEncoder.encode(password,"UTF-8")+"&to="+URLEncoder.encode(mobileno,"UTF-8")+"&from="+URLEncoder.encode(sender,"UTF-8")+"&message="+URLEncoder.encode(message,"UTF-8");

                        URL uri = new URL(url1);
                        HttpURLConnection uc = (HttpURLConnection)uri.openConnection();
                        // Asking for the response message makes the request go out. Only an
                        // exception marks failure; the response content is not examined.
                        uc.getResponseMessage();

                        uc.disconnect();
                    }
            }}catch(Exception ex)
            {
                System.out.println(ex.getMessage());
                // The loop sits inside the try, so the first exception stops the remaining
                // messages as well.
                smsstatus="fail";
            }

            return smsstatus;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // On success, list and classsecdata are cleared, so pressing Submit again shows Please
            // select the students until a new load. On failure the list is kept.
            if(!result.equals("fail"))
            {
                Toast.makeText(ExamAttendanceScreen.this,"Sms sent successfully",Toast.LENGTH_LONG).show();
                list.clear();
                classsecdata.clear();
            }else{
                Toast.makeText(ExamAttendanceScreen.this,"Sms not sent",Toast.LENGTH_LONG).show();
            }
        }
    }
    //Network Checking method
    public boolean isNetworkAvailable() {
        // Returns true only when an active network exists and is connected. onClick checks it
        // before every action.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
