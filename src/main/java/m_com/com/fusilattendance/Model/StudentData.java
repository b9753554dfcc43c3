/*
 * Mutable per-student record; strings start empty except TransId, which holds its own name, and
 * numbers start at zero.
 */
package m_com.com.fusilattendance.Model;

public class StudentData {
public int Rno=0;
public String StudentName="";
public String Attendance ="";
public String TransId ="TransId";
public String StudentId ="";
public String MobileNo ="";
public long   ClassId = 0;
public long   SectionId = 0;
public long   SubjectId = 0;
public int    PostId = 0;
public String SubjectName= "";
public long  ExamId = 0;
public long  AcademicYearId = 0;
}
