/*
 * Name/id pair built by GetMasterInfo from each parsed element's attributes.
 */
package m_com.com.fusilattendance.Model;

public class SpinnerData {
   public String Name="Name";
    public long MstId =0;
}
