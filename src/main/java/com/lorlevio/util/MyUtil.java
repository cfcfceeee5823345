/*
 * Static helpers: a gender code to Chinese text, empty checks for JSON fields and strings, regex
 * checks for input formats, and a short "w" form for scores of 10000 or more. Each check method
 * pairs isEmpty and a length range with a Format pattern, and every call compiles its pattern
 * anew.
 */
package com.lorlevio.util;

import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.kymjs.kjframe.utils.StringUtils;

public class MyUtil {
  public static String ImageBaseUrl="http://image-host.example/";
  public static String HEADPICDEF = "http://image-host.example/head_pic_def.png";
  public static String TEAMPICDEF = "http://image-host.example/zdmr.png";

	/**
	 * 1 gives male and 2 female in Chinese; every other number keeps the unknown text.
	 */
	public static String getSexy(int sexy) {
		String res = "未知";
		switch (sexy) {
		case 1:
			res = "男";
			break;
		case 2:
			res = "女";
			break;
		default:
			break;
		}
		return res;
	}
	
	public static boolean isJsonNull(JSONObject json,String key)
	{
		// True for a missing key, JSON null, an empty string or the literal text null, so "null"
		// sent as a string counts as absent.
		return json.isNull(key)||json.optString(key).equals("")||json.optString(key).equals("null");
	}
	
	public static boolean isEmpty(String s)
	{
		// Treats the literal text null the same as an empty string.
		return StringUtils.isEmpty(s)||s.equals("null");
	}
	//正则表达式验证邮箱
		public static boolean emailFormat(String email){
			//开始验证
									//获取正则表达式
					Pattern pattern = Pattern.compile("^[A-Za-z\\d]+(\\.[A-Za-z\\d]+)*@([\\dA-Za-z](-[\\dA-Za-z])?)+(\\.{1,2}[A-Za-z]+)+$");
					//获取验证匹配类
					Matcher mc = pattern.matcher(email);
			        //返回验证结果
					return mc.matches();
		}
		
		//密码格式正则表达式验证
		public static boolean passwordFormat(String password){
			//开始验证
								//获取正则表达式
				Pattern pattern = Pattern.compile("^[\\@A-Za-z0-9\\!\\#\\$\\%\\^\\&\\*\\.\\~]{6,15}$");
				//获取验证匹配类
				Matcher mc = pattern.matcher(password);
				// Accepts 6 to 15 characters from letters, digits and @!#$%^&*.~ only, and the
				// whole string must fit.
				return mc.matches();
		}
		
		/**
		 * Empty or "null" input fails first, then lengths outside 2 to 16, then the pattern; "a"
		 * fails, "ab_1" passes.
		 */
		public static boolean checkUserName(String name)
		{
			if(isEmpty(name)||name.length()<2||name.length()>16||!usernameFormat(name))
				return false;
			return true;
		}
		
		public static boolean checkName(String name)
		{
			if(isEmpty(name)||name.length()<2||name.length()>16||!nameFormat(name))
				return false;
			return true;
		}
		
		/**
		 * Same order of tests, but with a 2 to 6 range.
		 */
		public static boolean checkRealName(String name)
		{
			if(isEmpty(name)||name.length()<2||name.length()>6||!realnameFormat(name))
				return false;
			return true;
		}
		
		public static boolean checkTeamName(String name)
		{
			if(isEmpty(name)||name.length()<2||name.length()>6||!teamNameFormat(name))
				return false;
			return true;
		}
		
		
	//正则表达式验证战队名
		public static boolean teamNameFormat(String name){
			//开始验证
				//获取正则表达式
			  Pattern pattern = Pattern.compile("^[\u4E00-\u9FA5A-Za-z0-9_]{2,6}$");
				//获取验证匹配类
				Matcher  mc = pattern.matcher(name);
				// Allows Chinese characters U+4E00 to U+9FA5, ASCII letters, digits and
				// underscore; each Chinese character counts once, so six pass and seven fail.
				return mc.matches();
		}
		public static boolean usernameFormat(String name){
			//开始验证
				//获取正则表达式
			  Pattern pattern = Pattern.compile("^[\u4E00-\u9FA5A-Za-z0-9_]{2,16}$");
				//获取验证匹配类
				Matcher  mc = pattern.matcher(name);
				return mc.matches();
		}
		
		
		//正则表达式验证真实姓名
				public static boolean realnameFormat(String name){
					//开始验证
						//获取正则表达式
					  Pattern pattern = Pattern.compile("^[\u4E00-\u9FA5A-Za-z0-9_]{2,6}$");
						//获取验证匹配类
						Matcher  mc = pattern.matcher(name);
						return mc.matches();
				}	
				
				//正则表达式验证昵称
				public static boolean nameFormat(String name){
					//开始验证
						//获取正则表达式
					  Pattern pattern = Pattern.compile("^[\u4E00-\u9FA5A-Za-z0-9_]{2,16}$");
						//获取验证匹配类
						Matcher  mc = pattern.matcher(name);
						return mc.matches();
				}		
				
				//正则表达式验证推荐码
				public static boolean recommCodeFormat(String code){
					//开始验证
						//获取正则表达式
					  Pattern pattern = Pattern.compile("^[A-Za-z0-9_]{8}$");
						//获取验证匹配类
						Matcher  mc = pattern.matcher(code);
						// Exactly eight letters, digits or underscores, with no Chinese
						// characters.
						return mc.matches();
				}		
				
				/**
				 * 电话号码的正则
				 * @param mobiles
				 * @return
				 */
				public static boolean isMobileNO(String mobiles) {
					String telRegex = "[1][34578]\\d{9}";//"[1]"代表第1位为数字1，"[34578]"代表第二位可以为3、4、5、7、8中的一个，"\\d{9}"代表后面是可以是0～9的数字，有9位。
					// Blank input fails before the pattern; matches needs the whole text to fit,
					// so 13800000000 passes and 12800000000 fails.
					if (isEmpty(mobiles))
						return false;
					else
						return mobiles.matches(telRegex);
				}
				
				/**
				 * qq和身份证号的正则
				 * @param s
				 * @return
				 */
				public static boolean isQQOrIdcard(String s) {
					// An empty string would match, but the isEmpty check above rejects it first.
					// Any number of digits is accepted, and an 18-character ID card number may end in
					// its check character X (or x).
					String regex = "^[0-9]*$|^[0-9]{17}[Xx]$";//数字组成，身份证末位可为X
					if (isEmpty(s))
						return false;
					else
						return s.matches(regex);
				}
				
				/**
				 * 格式化分数，大于等于10000时以"w"为单位
				 * @param score
				 * @return
				 */
				public static String getFormatScore(int score){
					String res = null;
					// Rounds half-even to one decimal: 12345 gives "1.2w", 12500 gives 1.25 and
					// "1.2w", 10000 gives "1.0w".
					DecimalFormat df1 = new DecimalFormat("###.0"); //格式化小数点 
					if(score<10000){
						res = score+"";
					}
					if(score>=10000){
						double d = (double)score/10000;
						res=df1.format(d)+"w";
					}
					
					return res;
				}
				
				/**
				 * 格式化分数，大于等于10000时以"w"为单位（舍去小数点）
				 * @param score
				 * @return
				 */
				public static String getFormatScore2(int score){
					String res = null;
					// No decimals, so the quotient is rounded half-even: 14999 gives "1w", 15000
					// gives "2w".
					DecimalFormat df1 = new DecimalFormat("###"); //格式化小数点 
					if(score<10000){
						res = score+"";
					}
					if(score>=10000){
						double d = (double)score/10000;
						res=df1.format(d)+"w";
					}
					
					return res;
				}
		

}
