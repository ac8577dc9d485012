/*
 * Screen where the user enters two mobile numbers and gets a compatibility result read from a web
 * page. A click validates both numbers and checks the point balance and the stored first-test
 * flag. It then starts an HttpConnection whose Handler gets code 0 (show spinner), code 1
 * (connection failed) or code 2 (page text). Code 2 turns the page into a result dialog, marks the
 * free first test as used and spends one point. currentHandler and isCancel make answers from
 * replaced or cancelled requests get ignored.
 */
package com.selvatro.lovematch;

import android.ad.AppConnect;
import android.ad.UpdatePointsLinstener;
import android.ad.appoffer.PointHelper;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class PhoneMatchActivity extends Activity {
	//全局变量
	private EditText user_text;
	private EditText ta_text;
	private Button phone_submit;
	
	private LoveMatchApplication apps; //全局变量
	private MyAD iMyAD; //AD类
	private HttpConnection iHttpConnection;
	private Handler currentHandler; //最近一次请求的Handler，取消后又提交时旧请求的结果不再处理
	/**
	 * Point balance, set by the asynchronous query in ClickEvent, or forced to 1 when the server
	 * turns ads off.
	 */
	private int currentMoney;
	private boolean firstTest;
	private ProgressDialog pDialog;
	/**
	 * Set when the wait dialog is cancelled by its button or by Back, after which code 2 drops the
	 * downloaded page. It is reset once each new request starts.
	 */
	private boolean isCancel;
	private boolean isDowning;
	private String result_text;
	private ConfigManager configManager; //广告配置类
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page1);
		
		//自动升级检测
		AppConnect.getInstance(this).update(this, new AppConnect.IUpdateListener() {
			public void onUpdateReturned(int updateStatus) {
				switch (updateStatus) {
					case AppConnect.UpdateStatus.Yes:
						AppConnect.getInstance(getParent()).showUpdateDialog(PhoneMatchActivity.this);
						break;
					default:
						break;
				}
			}
		});
		
		//广告初始化
		iMyAD = new MyAD(this, R.id.adlayout, 1);
		iMyAD.initAd();
		
		//生成广告配置类，存储一些信息
		configManager = new ConfigManager(this);
		
		//判断广告是否开启
		boolean showAd = AppConnect.getInstance(this).isShowAd();
		if (showAd) {
			//推送广告，2天后开启，1小时间隔
			AppConnect.getInstance(getApplicationContext()).getPushAd(172800000, 3600000);
		}
		
		//全局变量初始化
		apps = (LoveMatchApplication)getApplication();
		
		//页面初始化
		phone_submit = (Button)findViewById(R.id.phone_submit);
		user_text = (EditText)findViewById(R.id.userPhone_edit); 
		ta_text = (EditText)findViewById(R.id.taPhone_edit); 
	
		phone_submit.setOnClickListener(new ClickEvent());
	}
	
	//显示等待Dialog
	private void showWaitDialog() {
		pDialog = new ProgressDialog(this);
		pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pDialog.setTitle(R.string.note_title);
		pDialog.setMessage(getString(R.string.submiting_note));
		pDialog.setCancelable(true);
		pDialog.setButton(getString(R.string.cancel),
						  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				isCancel = true;
				// cancel() also fires the OnCancelListener below, so isCancel is set either way.
				dialog.cancel();
			}
		});
		pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		 	public void onCancel(DialogInterface dialog) {
		 		isCancel = true;
		 	}
		});
		pDialog.show();
	}
	
	//获取积分Dialog
	public void showGetIntegralDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(getString(R.string.note_title));
		builder.setMessage(R.string.integral_note);
		builder.setPositiveButton(getString(R.string.free_get),
								  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				//调用积分墙
				AppConnect.getInstance(getApplicationContext()).showAppOffers(PhoneMatchActivity.this); 
			}
		});
		builder.setNegativeButton(getString(R.string.cancel),
								  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
	}
	
	//显示结果Dialog对话框
	public void showResultDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.result_title));
		builder.setMessage(Html.fromHtml(message));
		builder.setPositiveButton(getString(R.string.sure_text),
								  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setNegativeButton(getString(R.string.share_text),
								  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				//发送消息
				Intent intent = new Intent(Intent.ACTION_SEND); 
				intent.setType("text/plain"); 
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_text));
				intent.putExtra(Intent.EXTRA_TEXT, result_text);
				startActivity(Intent.createChooser(intent, getString(R.string.share_title)));
			}
		});
		builder.create().show();
	}
	
	//结果分析
	private void analyResult(String result) {
		// Cuts the result out of the page by fixed markers. It skips the 18-character cdiv tag and
		// the 26-character title paragraph tag, keeps the text up to </div>, takes the title up to
		// the first </p>, and takes the text after the 17-character bblue tag up to its </p> as
		// the description.
		int p = result.indexOf("<div class=\"cdiv\">");
		// A marker at index 0 counts as absent, like -1, and leads to the failure toast.
		if (p > 0) {
			String result2 = result.substring(p + 18);
			p = result2.indexOf("<p class=\"bred botitle16\">") + 26;
			result2 = result2.substring(p);
			// A missing </div> or </p> makes indexOf return -1, and substring then throws
			// StringIndexOutOfBoundsException, which the caller catches as a failed test.
			p = result2.indexOf("</div>");
			result2 = result2.substring(0, p);
			p = result2.indexOf("</p>");
			String head = result2.substring(0, p);
			result2 = result2.substring(result2.indexOf("<p class=\"bblue\">") + 17);
			p = result2.indexOf("</p>");
			String description = result2.substring(0, p);
			result_text = user_text.getText().toString() + "  " +
					getString(R.string.and) + "  " +
					ta_text.getText().toString() + "  " + 
					getString(R.string.phone_result_head);
			// The same lead text is used twice: result_text gets CRLF lines for sharing, and
			// message gets HTML with the title in bold red for the dialog.
			String message = result_text;
			result_text += "\r\n" + head + 
						"\r\n---------------\r\n" + description;
			message += "<br/><font color='red'><b>" + head + 
				"</b></font><br/>---------------<br/>" + description;
			showResultDialog(message);
		} else {
			Toast.makeText(this, R.string.test_fail, Toast.LENGTH_LONG).show();
		}
	}
	
	//点击事件
	class ClickEvent implements View.OnClickListener {
		public void onClick(View v) {
			//电话
			String user_phone = user_text.getText().toString();
			String ta_phone = ta_text.getText().toString();
			//参数
			boolean isUserValid = true;
			boolean isTaValid = true;
			//检测用户电话
			if (user_phone.length() != 11) {
				isUserValid = false;
			} else {
				if (user_phone.charAt(0) != '1') {
					isUserValid = false;
				} else {
					if (user_phone.charAt(1) < '3' || user_phone.charAt(1) > '8') {
						isUserValid = false;
					}
				}
			}
			//检测TA电话
			if (ta_phone.length() != 11) {
				isTaValid = false;
			} else {
				if (ta_phone.charAt(0) != '1') {
					isTaValid = false;
				} else {
					if (ta_phone.charAt(1) < '3' || ta_phone.charAt(1) > '8') {
						isTaValid = false;
					}
				}
			}
			if (isUserValid && isTaValid) {
				if (!user_phone.equals(ta_phone)) {
					//获取当前的积分数
					PointHelper.getInstanse(PhoneMatchActivity.this).getPoints(new UpdatePointsLinstener() {
						@Override
						public void getUpdatePoints(String currencyName, int pointTotal) {
							currentMoney = pointTotal;
						}
						public void getUpdatePointsFailed(String error) {}
					});
					//若不开启后台积分墙，则默认赋值为1
					boolean showAd = AppConnect.getInstance(PhoneMatchActivity.this).isShowAd();
					if (!showAd) {
						currentMoney = 1;
					}
					//获取当前测试状态
					firstTest = configManager.getFirstTest();
					// The first test is free whatever the balance; after it, a balance of 0 or
					// less opens the points dialog. For example, firstTest false with currentMoney
					// 0 gives the dialog.
					if (!firstTest && currentMoney <= 0) {
						showGetIntegralDialog();
					} else {
						//计算电话结果
						String url = "http://phonepei.supfree.net/nick.asp?phone1=" + user_phone + "&phone2=" + ta_phone;
						// The no-argument Handler binds to the looper of the UI thread, where
						// onClick runs, so its messages run only after this onClick returns.
						Handler handler = new Handler() {
							public void handleMessage(Message msg) {
								//已被取消并被新请求取代的旧请求
								if (this != currentHandler) {
									return;
								}
								switch (msg.what) {
								case 0:
									showWaitDialog();
									isDowning = true;
									break;// 提示正在下载
								case 1:
									// Assumes that a code 0 message has already created pDialog.
									pDialog.dismiss();
									Toast.makeText(PhoneMatchActivity.this, R.string.connect_fail, Toast.LENGTH_SHORT).show();
									break;// 提示连接失败
								case 2:
									// A cancelled request's page is dropped, and then no point is
									// spent and the first-test flag is kept.
									if (!isCancel) {
										pDialog.dismiss();
										isDowning = false;
										//结果分析
								 		String result = (String)msg.obj;
								 		try {
								 			analyResult(result);
								 		} catch (IndexOutOfBoundsException e) {
								 			//页面缺少某个标记，同样提示测试失败
								 			Toast.makeText(PhoneMatchActivity.this, R.string.test_fail, Toast.LENGTH_LONG).show();
								 		}
								 		//标记首次测试已完成
								 		firstTest = false;
								 		// Runs after any parse outcome, including the failure
								 		// toast; both spend callbacks below ignore the result.
								 		configManager.setFirstTest(false);
								 		//消费一个积分
									 	PointHelper.getInstanse(PhoneMatchActivity.this).spendPoints("消费一个积分", 1, new UpdatePointsLinstener() {
											@Override
											public void getUpdatePoints(String currencyName, int pointTotal) {}
											@Override
											public void getUpdatePointsFailed(String error) {}
										});
									}
									break;
								}
							}
						};
						//建立连接，开启连接线程
						currentHandler = handler;
						iHttpConnection = new HttpConnection(handler, PhoneMatchActivity.this);
						iHttpConnection.get(url);
						// Resetting after get is still in time, since the handler's messages wait
						// for this onClick to return.
						isCancel = false;
					}
				} else {
					Toast.makeText(PhoneMatchActivity.this, R.string.samephone_ill, Toast.LENGTH_LONG).show();
				}
			} else {
				if (!isUserValid) {
					Toast.makeText(PhoneMatchActivity.this, R.string.input_right_userphone, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(PhoneMatchActivity.this, R.string.input_right_taphone, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
