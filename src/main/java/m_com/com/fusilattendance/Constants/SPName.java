/*
 * Three constant names, with no fields, constructors or methods of their own.
 */
package m_com.com.fusilattendance.Constants;

public enum SPName {
    USP_MA_ExamMgmt, USP_MA_Helper, USP_MA_EduMgmt
}
