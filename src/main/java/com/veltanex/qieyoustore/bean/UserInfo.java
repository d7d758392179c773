/*
 * Plain mutable record of the signed-in user's session token, location, role and profile fields.
 */
package com.veltanex.qieyoustore.bean;

public class UserInfo {

	public boolean isLogin ;
	public String userAccount;
	public String userMobile;
	public String token;
	public double latitude;
	public double longitude;
	public int loginErrCount;
	public String role;
	public String user_id;
	public String sex;
	

}
