/*
 * Mutable holder: two empty-string fields and an int starting at zero.
 */
package m_com.com.fusilattendance.Model;

public class RegInfoData {

        public String  MachineId   = "";
        public String SystemName = "";
        public int Active = 0;
}
