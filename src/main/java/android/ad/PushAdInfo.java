/*
 * Holds one push ad parsed from JSON, adding id, push time, voice flag and open type to the fields
 * inherited from AdInfo.
 */
package android.ad;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与首页广告位信息相关的信息
 * 公告信息
 * 
 */

public class PushAdInfo extends AdInfo {
	
	/** 打开方式：下载*/
	public static final int TYPE_DOWNLOAD = 0;
	
	/** 打开方式:浏览器打开*/
	public static final int TYPE_BROWSER = 1;
	
	/** 广告id */
	public int id;
	
	/** 推广时间 */
	public String pushTime;

	/** 是否同时推送语音*/
	public Boolean voice;
	
	/** 打开方式*/
	public int pushType;
	
	protected  PushAdInfo(){}
	
	public static PushAdInfo create(JSONObject json) {
		
		PushAdInfo ad = null;
		
		if(null == json){
			ad = null;
		}else{
			ad = new PushAdInfo();
			// Every key is required: a missing or mistyped one throws JSONException and create
			// returns null. countLink fills link, picture fills logo and openType fills pushType.
			try {
					ad.id = json.getInt("id");
					ad.title = json.getString("title");
					ad.link = json.getString("countLink");
					ad.logo = json.getString("picture");
					ad.pushTime = json.getString("pushTime");
					ad.packageName = json.getString("appPackage");
					ad.memo = json.getString("memo");
					ad.voice = json.getBoolean("voice");
					ad.pushType = json.getInt("openType");
			} catch (JSONException e) {
				e.printStackTrace();
				Logger.e(e.getMessage());
				ad = null;
			}
		}
		
		return ad;
	}	
}
