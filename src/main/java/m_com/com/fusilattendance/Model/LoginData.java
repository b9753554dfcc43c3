/*
 * Mutable string holder; fields default to their own names as text, but UserId starts empty.
 */
package m_com.com.fusilattendance.Model;

public class LoginData {
    public String UserCodeId = "UserCodeId";
    public String BranchCodeId = "BranchCodeId";
    public String BranchId = "BranchId";
    public String Location = "Location";
    public String UserId = "";
    public String TeacherId = "TeacherId";
}
