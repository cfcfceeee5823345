/*
 * Numbers the stages of a match from 1 to 8 in the order they occur, from not yet open through
 * sign-up and live play to replay; these fields are public and not final.
 */
package com.lorlevio.util;

public class LOLMatchStatus {

	public static int WAITOPEN = 1;				//赛事未开始
	public static int WAITOPENSIGNUP = 2;			//赛事即将开始报名
	public static int SIGNUPING = 3;		       //赛事报名ing
	public static int WAITPREMATCH = 4;			//赛事报名结束，赛事即将开始
	public static int PREMATCHING = 5;			//赛事报名结束，客户端本地计算得赛事开始
	public static int WAITMATCH = 6;               //赛事开始，比赛数据未上传
	public static int MATCHING = 7;				//比赛开始，数据已实时上传
	public static int SLEEP = 8;				//比赛复盘
}
