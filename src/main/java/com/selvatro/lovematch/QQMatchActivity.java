/*
 * Runs a screen where the user enters two QQ numbers and gets a match reading that is cut out of a
 * fetched web page. On submit, ClickEvent checks the inputs and the point gate, builds the query
 * URL, and hands a new Handler to HttpConnection. That handler shows a spinner on message 0 and a
 * toast on 1. On 2 it parses the page in analyResult and spends one point. analyResult makes two
 * texts: an HTML one for the result dialog, and a plain one kept in result_text for sharing.
 * Fields carry state between these steps: isCancel links the spinner's cancel to the success
 * branch, currentHandler marks the live request, and firstTest and currentMoney gate access.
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

public class QQMatchActivity extends Activity {

	private EditText userqq_text, taqq_text;
	private Button qq_submit;
	private ProgressDialog m_pDialog;

	private HttpConnection iHttpConnection;
	/** Handler of the latest request; replies to an earlier, cancelled one are dropped. */
	private Handler currentHandler;

	/**
	 * 下载是否被取消
	 */
	private boolean isCancel;

	private LoveMatchApplication mApplication;

	/**
	 * Plain-text form of the last parsed result, written by analyResult and sent by the share
	 * button in showResultDialog.
	 */
	private String result_text;
	private boolean isDowning;
	
	private	MyAD iMyAD;
	
	/**
	 * True until a non-cancelled reply has been handled; while true, a request is allowed even
	 * with zero points, and the value is mirrored in ConfigManager.
	 */
	private boolean firstTest;
	private ConfigManager configManager;
	/**
	 * Balance written by the getPoints callback, or forced to 1 when ads are off; a value above
	 * zero allows a request.
	 */
	private int currentMoney;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.page2);

		configManager = new ConfigManager(this);
		firstTest = configManager.getFirstTest();
		
		iMyAD = new MyAD(this, R.id.adlayout, 3);
        iMyAD.initAd();
        
		mApplication = (LoveMatchApplication) getApplication();
		qq_submit = (Button) findViewById(R.id.qq_submit);
		userqq_text =(EditText) findViewById(R.id.userQQ_edit);
		taqq_text = (EditText) findViewById(R.id.taQQ_edit);
		qq_submit.setOnClickListener(new ClickEvent());
		
		
		
	}

	/**
	 * 显示等待框
	 */
	private void showWaitDialog() {
		// A new dialog is built for each request, so m_pDialog refers to the spinner of the latest
		// started request. Both the cancel button and a back-key cancel set isCancel.
		m_pDialog = new ProgressDialog(this);
		m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		m_pDialog.setTitle(getString(R.string.note_title));
		m_pDialog.setMessage(getString(R.string.submiting_note));
		m_pDialog.setCancelable(true);
		m_pDialog.setButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						isCancel = true;
						dialog.cancel();
					}
				});
		m_pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				isCancel = true;
			}
		});
		m_pDialog.show();
	}
	
	 public void showGetIntegralDialog() {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setTitle(getString(R.string.note_title));
			builder.setMessage(R.string.integral_note);
			builder.setPositiveButton(getString(R.string.free_get), new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					
					// Opens the offer wall, where the user can earn the points needed for another
					// request.
					AppConnect.getInstance(getApplicationContext()).showAppOffers(QQMatchActivity.this);
				}
				
			});
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
			builder.create().show();
			
		}
		

	public void showResultDialog(String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.result_title));
		// Parsed as HTML so the red bold value and the line breaks built in analyResult render.
		builder.setMessage(Html.fromHtml(message));

		builder.setPositiveButton(getString(R.string.sure_text),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		// The negative button is reused as Share, and it sends the plain result_text rather than
		// the HTML message.
		builder.setNegativeButton(getString(R.string.share_text),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
						intent.putExtra(Intent.EXTRA_TEXT,
								result_text);
						startActivity(Intent.createChooser(intent, "分享方式"));

					}
				});
		builder.create().show();
	}

	
	private void analyResult(String result) {

		String head1, content1, head2, content2, head3, content3, head4, content4;
		String point;

		// The marker is 21 characters long, hence p + 21 below. A match at index 0 is treated the
		// same as not found.
		int p = result.indexOf("<div class=\"cdiv\"><b>");
		if (p > 0) {
			point = result.substring(p + 21);
			p = point.indexOf("</div>");
			// Everything after the first closing div is dropped, so the later searches only see
			// the result block. If any expected marker is missing, indexOf returns -1 and
			// substring throws; the caller then shows the failure toast.
			point = point.substring(0, p);
			p = point.indexOf("</b>");
			head1 = point.substring(0, p);
			// content1 runs from just after the first '">' up to the next </span>, the inner text
			// of a styled span.
			point = point.substring(point.indexOf("\">") + 2);
			p = point.indexOf("</span>");
			content1 = point.substring(0, p);

			// Each of head2 and head3 is the text between <b> and </b>, and its value runs from
			// after </b> (p + 4) to the next <br>.
			point = point.substring(point.indexOf("<b>") + 3);
			p = point.indexOf("</b>");
			head2 = point.substring(0, p);
			point = point.substring(p + 4);
			p = point.indexOf("<br>");
			content2 = point.substring(0, p);

			point = point.substring(point.indexOf("<b>") + 3);
			p = point.indexOf("</b>");
			head3 = point.substring(0, p);
			point = point.substring(p + 4);
			p = point.indexOf("<br>");
			content3 = point.substring(0, p);

			point = point.substring(point.indexOf("<b>") + 3);
			p = point.indexOf("</b>");
			head4 = point.substring(0, p);
			// head4 is followed by another bold part. content4 is that bold text plus everything
			// after the next </span> (7 characters), up to the end of the block.
			point = point.substring(point.indexOf("<b>") + 3);
			p = point.indexOf("</b>");
			content4 = point.substring(0, p);
			p = point.indexOf("</span>");
			content4 += point.substring(p + 7);

			 String space = "  ";
			 // The header reads, for example, "12345  and  67890  " followed by the result
			 // heading, and it is shared by both texts.
			 result_text =
			 userqq_text.getText().toString() + space + getString(R.string.and) + space
			 + taqq_text.getText().toString() + space;
			 result_text +=  getString(R.string.qq_result_head);
			 String message = result_text;
			 
			 result_text += "\r\n" +head1
			 +content1 + "\r\n---------------\r\n";
			
			 // The HTML text shows content1 in red bold; the plain text above uses \r\n where this
			 // uses <br/>.
			 message += "<br/>" +head1 +"<font color='red'><b>"
			 +content1 + "</b></font><br/>---------------<br/>";
			
			
			 result_text += head2 +content2 + "\r\n\r\n"+
			 head3 +content3 + "\r\n\r\n" +head4
			 +content4;
			
			 message +=  head2 +content2 + "<br/><br/>"+
			 head3 +content3 + "<br/><br/>" +head4
			 +content4 + "<br/>";

			showResultDialog(message);
		} else {
			Toast.makeText(QQMatchActivity.this, R.string.test_fail,
					Toast.LENGTH_LONG).show();
		}

	}

	class ClickEvent implements View.OnClickListener {

		public void onClick(View v) {
			String user_qq = userqq_text.getText().toString();
			String ta_qq = taqq_text.getText().toString();

			// Both fields must be non-empty, and the same number twice is rejected below.
			if (user_qq.length() > 0 && ta_qq.length() > 0) {

				if (!user_qq.equals(ta_qq)) {
					
					// The callback stores the balance into currentMoney, and the gate below reads
					// whatever currentMoney holds when it runs.
					PointHelper.getInstanse(QQMatchActivity.this).getPoints(new UpdatePointsLinstener() {
						
						public void getUpdatePoints(String name, int points) {
							currentMoney = points;			
						}
						
						public void getUpdatePointsFailed(String name) {
							
						}
					});
					
					boolean showAd = AppConnect.getInstance(QQMatchActivity.this).isShowAd();
					if(!showAd){
						currentMoney = 1;
					}
					
					firstTest = configManager.getFirstTest();
					// Reloaded from ConfigManager on each click so the stored first-use state
					// decides.
					if(firstTest || currentMoney > 0){
						
						// The two numbers are put into the query string as qq1 and qq2, exactly as
						// typed.
						final String url = "http://qqpei.supfree.net/hai.asp?qq1="
								+ user_qq + "&qq2=" + ta_qq;
						// A new handler per click; together with currentHandler this lets replies
						// from older requests be ignored.
						Handler handler = new Handler() {
	
							@Override
							public void handleMessage(Message msg) {
								// a reply to a request that was cancelled and replaced
								if (this != currentHandler) {
									return;
								}
	
								switch (msg.what) {
	
								// request started
								case 0: {
									 showWaitDialog();
	
									isDowning = true;
	
									break;
								}
	
								// request failed
								case 1: {
									m_pDialog.dismiss();
									Toast.makeText(QQMatchActivity.this,
											R.string.connect_fail, Toast.LENGTH_SHORT)
											.show();
									break;
								}
								
								// request succeeded
								case 2: {
									// A reply to a cancelled request changes nothing: no result,
									// no point spent, and firstTest is kept.
									if (!isCancel) {
										m_pDialog.dismiss();
										isDowning = false;
										String result = (String) msg.obj;
										try {
											analyResult(result);
										} catch (IndexOutOfBoundsException e) {
											Toast.makeText(QQMatchActivity.this, R.string.test_fail,
													Toast.LENGTH_LONG).show();
										}
										
										// Reached even when parsing failed, so a non-cancelled
										// reply always clears first use and spends one point.
										firstTest = false;
										configManager.setFirstTest(false);
										PointHelper.getInstanse(QQMatchActivity.this).spendPoints("消费一个积分", 1, new UpdatePointsLinstener() {
											
											public void getUpdatePoints(String name, int points) {
												
											}
											
											public void getUpdatePointsFailed(String name) {
												
											}
										});
										
									}
									break;
								}
	
								}
							}
						};
	
						currentHandler = handler;
						iHttpConnection = new HttpConnection(handler,QQMatchActivity.this);
	
						iHttpConnection.get(url);
						// Clears a cancel left over from the previous request so that this one's
						// success reply is handled.
						isCancel = false;
					}else{
						showGetIntegralDialog();
					}
					
					
				} else {
					Toast.makeText(QQMatchActivity.this, R.string.sameqq_ill,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(QQMatchActivity.this, R.string.input_right_qq,
						Toast.LENGTH_LONG).show();
			}
		}

	}

}
