/*
 * Builds the ad bar for an activity and lets the user remove it for good by spending points.
 * initAd shows the bar only when both the ad network's server switch and the locally stored showAd
 * flag are on. The bar's close icon opens a dialog whose first button spends deleteAdMoney points,
 * writes showAd=false through ConfigManager and hides the bar, so later initAd calls skip it. The
 * other buttons open the offer wall or do nothing.
 */
package com.selvatro.lovematch;

import android.ad.AppConnect;
import android.ad.UpdatePointsLinstener;
import android.ad.WabaoViewLayout;
import android.ad.appoffer.PointHelper;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

public class MyAD {
	private Context context;
	private int layoutId;
	/**
	 * Points shown in the removal dialog. It starts from the constructor argument and is refreshed
	 * by the point query in showNOADDialog.
	 */
	private int currentMoney;
	/**
	 * Price in points of removing ads, used both in the dialog text and in the spend call.
	 */
	private int deleteAdMoney = 10;
	private RelativeLayout adLayout; //广告 
	private ConfigManager configManager; //广告配置类
	
	//空构造函数
	public MyAD() {}
	
	//构造函数
	public MyAD(Context context, int layoutId, int currentMoney) {
		this.context = context;
		this.layoutId = layoutId;
		this.currentMoney = currentMoney;
		configManager = new ConfigManager(context);
	}
	
	//初始化广告条
	public void initAd() {
		// context must be the Activity whose layout holds layoutId, and initAd must run after
		// setContentView, because findViewById returns null before then.
		adLayout = (RelativeLayout) ((Activity) context).findViewById(layoutId);
		//开启关闭广告判断
		boolean showAd = AppConnect.getInstance(context).isShowAd();
		if (showAd && configManager.getShowAd()) {
			//开启消息广告
			WabaoViewLayout adViewLayout = new WabaoViewLayout((Activity) context);
			adViewLayout.setDelayTime(6);
			TextView titleTextView = (TextView) adViewLayout.findViewById(WabaoViewLayout.ID_TITLE);
			TextView detailTextView = (TextView) adViewLayout.findViewById(WabaoViewLayout.ID_DETAIL);
			titleTextView.setTextColor(Color.BLACK);
			detailTextView.setTextColor(Color.BLACK);
			LayoutParams adViewLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			adViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			// RelativeLayout treats any nonzero subject of ALIGN_PARENT_RIGHT as true, so the 10
			// below works like RelativeLayout.TRUE.
			LayoutParams closeIconParams = new LayoutParams(35, 60);
			closeIconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 10);
			closeIconParams.setMargins(8, 0, 8, 3);
			ImageView closeImg = new ImageView(context);
			closeImg.setBackgroundResource(R.drawable.delete_ad);
			closeImg.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showNOADDialog();
				}
			});
			adLayout.addView(adViewLayout, adViewLayoutParams);
			adLayout.addView(closeImg, closeIconParams);
			adLayout.setBackgroundColor(Color.WHITE);
		} else {
			// With ads off, the whole container collapses and frees its space in the parent
			// layout.
			adLayout.setVisibility(View.GONE);
		}
	}
	
	//显示一个无广告Dialog对话框
	private void showNOADDialog() {
		//获取当前积分
		PointHelper.getInstanse(context).getPoints(new UpdatePointsLinstener() {
			@Override
			public void getUpdatePoints(String currencyName, int pointTotal) {
				currentMoney = pointTotal;
			}
			@Override
			public void getUpdatePointsFailed(String error) {}
		});
		String title = "温馨提示";
		String message = "只需要<font color='red'><b>"
		                 + deleteAdMoney
		                 + "积分</b></font>即可<font color='red'><b>终身去除广告</b></font>！"
		                 + "<br /><font color='red'><b>免费下载安装</b></font>推荐软件即可获得积分，所有推荐软件均为<font color='red'><b>免费实用</b></font>软件，请放心下载！"
		                 + "<br />您当前积分为： <font color='red'><b>" + currentMoney + "</b></font>";
		String textLeftButton = "马上去广告";
		String textRightButton = "免费获积分";
		String textMiddleButton = "取消";
		AlertDialog noadDialog = new AlertDialog.Builder(context)
		                                        .setTitle(title)
		                                        .setMessage(Html.fromHtml(message))
		                                        .setPositiveButton(textLeftButton, new DialogInterface.OnClickListener() {
		                                        	public void onClick(DialogInterface dialog, int which) {
		                                        		// Points are spent under the "NOAD" label, and ads
		                                        		// are turned off only in the success callback, so
		                                        		// nothing changes locally unless the spend succeeds.
		                                        		PointHelper.getInstanse(context).spendPoints("NOAD", deleteAdMoney,
		                                        			new UpdatePointsLinstener() {
		                                                    	@Override
		                                                    	public void getUpdatePoints(String currencyName, int pointTotal) {
		                                                    		showToast("恭喜去除广告成功", Toast.LENGTH_SHORT);
		                                                    		// Persisting false makes initAd hide the bar on
		                                                    		// every later launch; the next line hides it now.
		                                                    		configManager.setShowAd(false);
		                                                    		adLayout.setVisibility(View.GONE);
		                                                    	}
				                                                @Override
				                                                public void getUpdatePointsFailed(String error) {
				                                                	//扣除积分失败时打开积分墙
				                                        			AppConnect.getInstance(context).showAppOffers(context);
				                                                }
				                                            });
		                                                }
		                                            })
		                                        .setNegativeButton(textRightButton, new DialogInterface.OnClickListener() {
		                                            public void onClick(DialogInterface dialog, int which) {
		                                            	// Opens the offer wall, where free installs earn the
		                                            	// points needed for removal.
		                                            	AppConnect.getInstance(context.getApplicationContext()).showAppOffers(context);
		                                            }
		                                        })
		                                        .setNeutralButton(textMiddleButton, new DialogInterface.OnClickListener() {
		                                            // Does nothing; the dialog closes by itself when any
		                                            // of its buttons is pressed.
		                                            public void onClick(DialogInterface dialog, int which) {}
		                                        })
		                                        .create();
		noadDialog.show();
	}
	
	//显示通知
	public void showToast(String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}
}
