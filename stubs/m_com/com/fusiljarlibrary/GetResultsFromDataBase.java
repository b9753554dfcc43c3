package m_com.com.fusiljarlibrary;

import android.os.AsyncTask;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Stand-in for the outside maker's jar, which can't be had here. Arguments: spName, inputxele,
 * transType and "host:port". It runs that report on the school's server and returns an
 * XmlPullParser over the whole answer, or null on a status other than 200 or a failure.
 */
public class GetResultsFromDataBase extends AsyncTask<String, Void, Object> {

    @Override
    protected Object doInBackground(String... values) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL("http://" + values[3] + "/MobileServices.svc/GetAllReportsMethod?spName="
                    + URLEncoder.encode(values[0], "UTF-8") + "&inputxele=" + URLEncoder.encode(values[1], "UTF-8")
                    + "&transType=" + URLEncoder.encode(values[2], "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();
            if (connection.getResponseCode() != 200)
                return null;
            String body = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(body));
            return parser;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
