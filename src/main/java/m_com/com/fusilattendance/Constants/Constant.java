package m_com.com.fusilattendance.Constants;

public class Constant {

    /**
     * Host and port only, with no scheme; GetMasterInfo builds its URL from IpConstants instead.
     */
    public static String ServiceURL = "192.168.1.211:55123";

    public static String IMEI_NO = "";

    /**
     * The SMS gateway that SendSMS asks to text the parents of absentees.
     */
    public static String SmsGatewayURL = "http://203.0.113.10/spanelv2/api.php";
}
