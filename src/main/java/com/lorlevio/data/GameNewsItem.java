/*
 * Plain record of one news row; its strings start empty, so fields left unset read as blank, not
 * null, while the int fields start at zero.
 */
package com.lorlevio.data;

public class GameNewsItem {
	//---------以下是对服务器传递的字段---------
	public String title = "";
    public String url = "",addTime = "",image1 = "",image2 = "",image3 = "";
    public int school_id,news_id,newstype_id,isRecomm,isHot,likeCount,unlikeCount,isBigImage,news_count;
    public String isAd = "";
  //---------~ end ---------
}
