/*
 * Holds a user's profile in private fields behind set_/get_ pairs, which store and return values
 * exactly as given, with no checks or conversions. Strings start empty and most IDs and flags
 * start at -1, so a getter called before its setter returns those defaults rather than null;
 * score, recommCount and recommVerCount start at 0 instead.
 */
package com.lorlevio.data;

public class UserInfo {
	private String address = "";
	private String email = "";
	private String nickname = "";
	private String headimg_url = "";
	private String realName = "";
	private String userName = "";
	private String userPhone = "";
	private String idcard = "";
	private int school_id = -1;
	private int lolzone_id = -1;
	private int lock = -1;
	private int score = 0;
	private int sexy = -1;//性别
	private int province_id = -1;//省份ID
	
	/**
	 * Reached through set_team_id and get_team_id, whose names differ from this field's name.
	 */
	private int teamID = -1;
	private String QQ = "";
	private String checkinTime = "";
	
	private int isVerifyPhone = -1;
	
	private String recommCode = "";//推荐码
	private int recommCount = 0;//推荐人数
	private int recommVerCount = 0;//成功推荐人数
	
	private String zoneName = "";//专区名字
	private String schoolName = "";//学校名字
	/**
	 * Every setter stores its argument as is, so passing null replaces the empty default with
	 * null, and later get_ calls return that null.
	 */
	public void set_address(String add){
		address = add;
	}
	public String get_address(){
		return address;
	}
	public void set_email(String mail){
		email = mail;
	}
	public String get_email(){
		return email;
	}
	public void set_zoneName(String name){
		zoneName = name;
	}
	public String get_zoneName(){
		return zoneName;
	}
	public void set_schoolName(String name){
		schoolName = name;
	}
	public String get_schoolName(){
		return schoolName;
	}
	
	public void set_checkinTime(String ct){
		checkinTime = ct;
	}
	public String get_checkinTime(){
		return checkinTime;
	}
	
	public void set_nickname(String name){
		nickname = name;
	}
	public String get_nickname(){
		return nickname;
	}
	
	public void set_headimg_url(String photo_url){
		headimg_url = photo_url;
	}
	public String get_headimg_url(){
		return headimg_url;
	}
	
	public void set_realName(String realname){
		realName = realname;
	}
	public String get_realName(){
		return realName;
	}
	
	public void set_userName(String user){
		userName = user;
	}
	public String get_userName(){
		return userName;
	}
	
	public void set_userPhone(String userphone){
		userPhone = userphone;
	}
	public String get_userPhone(){
		return userPhone;
	}
	
	public void set_idcard(String id){
		idcard = id;
	}
	public String get_idcard(){
		return idcard;
	}
	
	public void set_QQ(String qq){
		QQ = qq;
	}
	public String get_QQ(){
		return QQ;
	}
	
	public void set_recommCode(String str){
		recommCode = str;
	}
	public String get_recommCode(){
		return recommCode;
	}
	
	/**
	 * school_id, lolzone_id and province_id are separate ints; nothing here ties them to
	 * schoolName or zoneName, so each pair must be set on its own.
	 */
	public void set_school_id(int id){
		school_id = id;
	}
	public int get_school_id(){
		return school_id;
	}
	
	public void set_team_id(int id){
		teamID = id;
	}
	public int get_team_id(){
		return teamID;
	}
	
	public void set_lock(int lo){
		lock = lo;
	}
	public int get_lock(){
		return lock;
	}
	
	public void set_lolzone_id(int id){
		lolzone_id = id;
	}
	public int get_lolzone_id(){
		return lolzone_id;
	}
	
	/**
	 * Overwrites the stored score; it does not add to it.
	 */
	public void set_score(int newScore){
		score = newScore;
	}
	public int get_score(){
		return score;
	}
	
	public void set_sexy(int sex){
		sexy = sex;
	}
	public int get_sexy(){
		return sexy;
	}
	public void set_province_id(int id){
		province_id = id;
	}
	public int get_province_id(){
		return province_id;
	}
	public void set_isVerifyPhone(int isVer){
		isVerifyPhone = isVer;
	}
	public int get_isVerifyPhone(){
		return isVerifyPhone;
	}
	
	/**
	 * The two recommendation counts are set independently; nothing here keeps recommVerCount at or
	 * below recommCount.
	 */
	public void set_recommCount(int count){
		recommCount = count;
	}
	public int get_recommCount(){
		return recommCount;
	}
	public void set_recommVerCount(int count){
		recommVerCount = count;
	}
	public int get_recommVerCount(){
		return recommVerCount;
	}
}
