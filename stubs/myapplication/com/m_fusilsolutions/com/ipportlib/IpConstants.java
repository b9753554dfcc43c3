package myapplication.com.m_fusilsolutions.com.ipportlib;

/**
 * Stand-in for the outside maker's IP and port library, which can't be had here: the school's
 * server address that every request is built from. It points at this machine, where the server
 * replacement (stubs/schoolserver) listens by default.
 */
public class IpConstants {
    public static String IpAddress = "127.0.0.1";
    public static String PortNo = "55123";
    /** Set by LoginScreen from its launching intent; above 1 the server-address setting opens. */
    public static int Mode = 0;
}
