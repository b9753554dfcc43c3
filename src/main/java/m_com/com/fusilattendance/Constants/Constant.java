package m_com.com.fusilattendance.Constants;

public class Constant {

    /**
     * Host and port only, with no scheme; GetMasterInfo builds its URL from IpConstants instead.
     */
    public static String ServiceURL = "192.168.1.211:55123";

    public static String IMEI_NO = "";
}
