/*
 * Fetches a list of name/id pairs from an HTTP service on a background thread and returns them as
 * SpinnerData entries. doInBackground builds a GET URL from the host and port in IpConstants plus
 * three caller strings, and on a 200 reply feeds the response stream to an XML pull parser handed
 * to parseMasterInfo. parseMasterInfo walks the parser events and, at each ClassData, Data,
 * SubjectData or ExamData end tag, reads the Name and MstId attributes into a new entry.
 */
package m_com.com.fusilattendance.Helpers;

import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import m_com.com.fusilattendance.Model.SpinnerData;

import myapplication.com.m_fusilsolutions.com.ipportlib.IpConstants;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GetMasterInfo extends AsyncTask<String, Integer, List<SpinnerData>> {
    public XmlPullParserFactory xmlFactoryObject;
    /**
     * Reassigned for each matched element, so after parsing it refers to the last entry added.
     */
    SpinnerData _data;


    @Override
    protected List<SpinnerData> doInBackground(String... values) {

        String	url="http://"+IpConstants.IpAddress+":"+IpConstants.PortNo+"/MobileServices.svc/GetAllReportsMethod?";
       	// Needs at least three arguments; this runs before the try, so a short array is not caught
       	// below. Example: values {"A","b c","T"} gives "spName=A&inputxele=b+c&transType=T".
       	String p = "spName="+URLEncoder.encode(values[0])+"&inputxele="+URLEncoder.encode(values[1])+"&transType="+URLEncoder.encode(values[2]);
         String  ur=url+p;

        URL uri =null;
        HttpURLConnection urlConnection=null;
        // Stays null unless a 200 reply is parsed, so callers get null, not an empty list, on a
        // non-200 code or an exception.
        List<SpinnerData> resultdata = null;

        try {

             uri = new URL(ur);
            urlConnection = (HttpURLConnection) uri.openConnection();
            urlConnection.setRequestMethod("GET");


            if(urlConnection.getResponseCode()==200)
            {

               InputStream instream = urlConnection.getInputStream();

                xmlFactoryObject = XmlPullParserFactory.newInstance();
                XmlPullParser xmlPullParser = xmlFactoryObject.newPullParser();
                // With namespaces off, tag names are matched exactly as written.
                xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser detect it from the stream.
                xmlPullParser.setInput(instream, null);
                resultdata = parseMasterInfo(xmlPullParser);

            }

        } catch (Exception   e) {
            e.printStackTrace();
        } finally {
            // Runs on success and on failure, releasing the connection either way.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return resultdata;
    }


    public List<SpinnerData> parseMasterInfo(XmlPullParser myParser) {
        int event;
        List<SpinnerData> parselist = new ArrayList<SpinnerData>();
        try {
            event = myParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                // Null for text events; it is only dereferenced on end tags.
                String name = myParser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        // The text is read but discarded.
                        myParser.getText();
                        break;
                    // Entries are read when their element closes
                    case XmlPullParser.END_TAG:
                        if (name.equals("ClassData")) {
                            _data = new SpinnerData();
                            _data.Name = myParser.getAttributeValue(null, "Name");
                            // A missing or non-numeric MstId throws NumberFormatException, caught
                            // below, so parsing stops and only earlier entries are returned; "12"
                            // becomes 12.
                            _data.MstId = Long.parseLong(myParser.getAttributeValue(null, "MstId"));
                            parselist.add(_data);

                        } else if (name.equals("Data")) {
                            _data = new SpinnerData();
                            _data.Name = myParser.getAttributeValue(null, "Name");
                            _data.MstId = Long.parseLong(myParser.getAttributeValue(null, "MstId"));
                            parselist.add(_data);

                        } else if (name.equals("SubjectData")) {

                            _data = new SpinnerData();
                            _data.Name = myParser.getAttributeValue(null, "Name");
                            _data.MstId = Long.parseLong(myParser.getAttributeValue(null, "MstId"));
                            parselist.add(_data);

                        }else if (name.equals("ExamData")) {

                            _data = new SpinnerData();
                            _data.Name = myParser.getAttributeValue(null, "Name");
                            _data.MstId = Long.parseLong(myParser.getAttributeValue(null, "MstId"));
                            parselist.add(_data);

                        }
                        break;
                }
                // Advances one event; the loop ends at END_DOCUMENT.
                event = myParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        // Never null; empty when no matching element was closed.
        return parselist;

    }
}
