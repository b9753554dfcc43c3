/*
 * Eleven constant names in one enum; name() on each returns its exact spelling as text.
 */
package m_com.com.fusilattendance.Constants;

public enum Transtype {
    GetClassListForExams,
    GetClassApplicableSubjectsForExams,
    GetComboData,
    GetClassApplicableExams,
    StudentAttendanceExamWiseSave,
    GetStudentList, GetMaxTransId,
    GetClassList,
    GetSubjectList,
    StudentAttendancePeriodwiseSave,
    GetRegInfoData
}
