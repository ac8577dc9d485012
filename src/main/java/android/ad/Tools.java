/*
 * Shared helpers for the ad code: reading ids from manifest meta-data, checking network state,
 * sending HTTP GETs (through a fixed proxy on wap access points), downloading files through a
 * temporary file, and hashing strings for file names. The two-argument connectToURL is the single
 * network entry point; the backup-host overload and downloadFile both build on it, and
 * downloadFile finishes with moveTo. Failures are logged and returned as null or false rather than
 * thrown.
 */
package android.ad;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Tools {
	private Tools(){
	}
	
	// 获取广告id
	public static String getADS_ID(Context context) {
		// Returns null for a null context, a missing package, or an absent meta-data bundle (the
		// NullPointerException catch). A missing key yields "0", since Bundle.getInt defaults to
		// 0.
		if (context == null) {
			Logger.e("getADS_ID context = null");
			return null;
		}

		String adid = "";
		try {
			ApplicationInfo appi = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			// The value is read as an int and turned into its decimal text, for example 1234
			// becomes "1234".
			Object value = appi.metaData.getInt("WABAO_ADS_ID");
			adid = "" + value;
			return adid;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Logger.e("Failed to load meta-data, NameNotFound: "
					+ e.getMessage());
		} catch (NullPointerException e) {
			e.printStackTrace();
			Logger.e("Failed to load meta-data, NullPointer: "
					+ e.getMessage());
		}

		return null;
	}
	// 获取应用id
	public static String getAPP_ID(Context context) {
		if (context == null) {
			Logger.e("getAPP_ID context = null");
			return null;
		}
		String appid = "";
		try {
			ApplicationInfo appi = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			// Same lookup as getADS_ID but for the WABAO_APP_ID key, with the same null and "0"
			// results.
			Object value = appi.metaData.getInt("WABAO_APP_ID");
			appid = "" + value;
			return appid;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Logger.e("Failed to load meta-data, NameNotFound: "
					+ e.getMessage());
		} catch (NullPointerException e) {
			e.printStackTrace();
			Logger.e("Failed to load meta-data, NullPointer: "
					+ e.getMessage());
		}
		return null;
	}
	
	public static String getADS_CHANNEL(Context context) {
		if (context == null) {
			Logger.e("getADS_CHANNEL context = null");
			return null;
		}
		String adch = "";
		try {
			ApplicationInfo appi = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			// Read as a string, so an absent key returns null rather than "0", and an
			// integer-typed value also gives null.
			String value = appi.metaData.getString("WABAO_ADS_CHANNEL");
			adch = value;
			return adch;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Logger.e("Failed to load meta-data, NameNotFound: "
					+ e.getMessage());
		} catch (NullPointerException e) {
			e.printStackTrace();
			Logger.e("Failed to load meta-data, NullPointer: "
					+ e.getMessage());
		}
		return null;
	}

	/**
	 * True only when the active network is not Wi-Fi and its extra info equals one of the three
	 * wap names exactly, with matching case. connectToURL then routes requests through the proxy.
	 */
	public static boolean isCmwap(Context context) {
		boolean isCmwap = false;
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if ((networkInfo != null) && (networkInfo.getType() != ConnectivityManager.TYPE_WIFI)) {
			String typeName = networkInfo.getExtraInfo();
			Logger.i("net type:" + typeName);
			isCmwap = (typeName != null)
					&& ((typeName.equals("cmwap"))
							|| (typeName.equals("3gwap"))
							|| (typeName.equals("uniwap")));
		}
		return isCmwap;
	}

	/**
	 * Checks mobile first, then Wi-Fi, and needs the CONNECTED state. A connecting or disconnected
	 * network, or a missing ConnectivityManager, gives false.
	 */
	public static boolean isConnect(Context context) {
		boolean resultId = false;
		ConnectivityManager connectivitymanager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivitymanager != null) {
			NetworkInfo mobileNetworkInfo = connectivitymanager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mobileNetworkInfo != null && mobileNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
				resultId = true;
			} else {
				NetworkInfo wifiNetworkInfo = connectivitymanager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (wifiNetworkInfo != null && wifiNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
					resultId = true;
				}
			}
		}
		return resultId;
	}

	/**
	 * Reports whether the Wi-Fi radio is on, not whether it is connected.
	 */
	public static boolean isWifiEnabled(Context context) {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		return wifiManager.isWifiEnabled();
	}
    /** 
     * @Description: 下载url文件到本地. 
     *
     * @return 是否下载成功
     */
	public static boolean downloadFile(Context context, String requestURL, File dstDir, String fileName){
		// Spaces are encoded before the request; other characters are left as they are.
		requestURL = requestURL.replace(" ", "%20");
		// Rejects names that would leave dstDir once resolved, for example "../x.jpg". Both the
		// target and its ".tmp" sibling are checked.
		if (fileName == null
				|| !isInsideDir(dstDir, new File(dstDir, fileName))
				|| !isInsideDir(dstDir, new File(dstDir, fileName + ".tmp"))) {
			Logger.e(Tools.class, "invalid file name: " + fileName);
			return false;
		}
		HttpEntity httpEntity = null;
		InputStream in = null;				
		FileOutputStream fos = null;
		try {
			httpEntity = connectToURL(context, requestURL);
			if(httpEntity != null){
				// A content length of 0, or an unknown length (-1), skips writing and returns
				// false.
				if(httpEntity.getContentLength() > 0){
					if (!dstDir.exists()) {
						dstDir.mkdirs();
					}

					// Data goes to a ".tmp" file first so a partial download never appears under
					// the final name. moveTo then copies it over and deletes the temporary file.
					fos = new FileOutputStream(new File(dstDir, fileName + ".tmp"));
					in = httpEntity.getContent();
					byte[] b = new byte[1024];
					int len;
					while ((len = in.read(b)) != -1) {
						fos.write(b, 0, len);
					}
					fos.flush();
					//move to fileName
					File file = new File(dstDir, fileName);
					return moveTo(file, new File(dstDir, fileName + ".tmp"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(Tools.class, e.getMessage());
		}
		finally
		{
			// Runs on every exit and removes any partial ".tmp" file left by a failure; after a
			// successful move the file is already gone.
			File file = new File(dstDir, fileName + ".tmp");
			file.delete();
			//关闭资源文件
			try
			{
				if (fos!=null) {
					fos.close();
				}
				if (in!=null) {
					in.close();
				}
			}
			catch (IOException e)
			{
				//关闭资源异常
			}
		}
		return false;
	}
	/**
	 * Compares canonical paths, so ".." and links are resolved first. The separator is appended so
	 * that a sibling such as /cache2/a is not taken as inside /cache. A path equal to dir itself
	 * also fails, and an IOException counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	/** 
     * @Description: 提交 url 请求并获取返回的HttpEntity, 失败时换用备用主机重试. 
     * 
     * @param url 请求地址, 备用主机 备用地址.
     * @return 请求返回的HttpEntity.
     */
	public static HttpEntity connectToURL(Context context, String requestURL, String backUpHost) {
		// Tries the URL as given, then once more with the first occurrence of
		// client.adserver.example replaced by backUpHost. A URL without that host is simply
		// requested twice.
		HttpEntity httpEntity = connectToURL(context, requestURL);
		if(httpEntity == null){
			requestURL = requestURL.replaceFirst("client.adserver.example", backUpHost);
			httpEntity = connectToURL(context, requestURL);
		}
		return httpEntity;
	}
	/** 
     * @Description: 提交 url 请求并获取返回的HttpEntity. 
     * 
     * @param url 请求地址. 
     * @return 请求返回的HttpEntity.
     */
	public static HttpEntity connectToURL(Context context, String requestURL) {
		// Returns the entity of a 200 response. It returns null when there is no connection, when
		// the status is anything else, or when any exception occurs. The caller reads and consumes
		// the entity.
		HttpEntity httpEntity = null;
		Logger.d(requestURL);
		//判断网络是否连接
		if(!isConnect(context)){
			Logger.w("no net");
			return null;
		}
		
		// Direct request with 10-second connect and read timeouts on non-wap networks.
		if (!Tools.isCmwap(context)) {
			try {
				requestURL = requestURL.replaceAll(" ", "%20");
				HttpGet httpGet = new HttpGet(requestURL);
				HttpParams httpParameters = new BasicHttpParams();
				// 设置连接超时和 Socket 超时
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						10000);
				HttpConnectionParams.setSoTimeout(httpParameters, 10000);
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				HttpResponse httpResponse = httpclient.execute(httpGet);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					httpEntity = httpResponse.getEntity();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.e(Tools.class, e.getMessage());
			}
		} else { // 使用10.0.0.172:80用于代理3gwap联网
			final String proxyHost = "10.0.0.172";
			try {
				// 第一次请求: 经代理访问主站地址
				long start = System.currentTimeMillis();
				// The first request through the proxy fetches the main host's root. Its response
				// is discarded and only its time is logged.
				String temprequestURL = "http://client.adserver.example/";
				URL address = new URL(temprequestURL);
				HttpHost target = new HttpHost(address.getHost(),
						address.getPort(), "http"); // 代理地址
				HttpHost proxy = new HttpHost(proxyHost, 80, "http");

				temprequestURL = temprequestURL.replaceFirst("http://"
						+ address.getHost(), "");
				HttpGet httpget = new HttpGet(temprequestURL);
				HttpParams httpParameters = new BasicHttpParams();
				// 设置连接超时和 Socket 超时
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						10000);
				HttpConnectionParams.setSoTimeout(httpParameters, 10000);
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				httpclient.getParams().setParameter(
						ConnRoutePNames.DEFAULT_PROXY, proxy);
				HttpClientParams.setRedirecting(httpParameters, false);
				httpclient.execute(target, httpget);
				long end = System.currentTimeMillis();
				Logger.i("first wap use:" + (end - start) + "ms");

				//第二次请求，经代理访问实际请求地址
				requestURL = requestURL.replaceAll(" ", "%20");
				URL address1 = new URL(requestURL);
				HttpHost target1 = new HttpHost(address1.getHost(),
						address1.getPort(), "http"); // 代理地址
				HttpHost proxy1 = new HttpHost(proxyHost, 80, "http");

				requestURL = requestURL.replaceFirst("http://"
						+ address1.getHost(), "");
				HttpGet httpget1 = new HttpGet(requestURL);
				HttpParams httpParameters1 = new BasicHttpParams();
				// 设置连接超时和 Socket 超时
				HttpConnectionParams.setConnectionTimeout(httpParameters1,
						10000);
				HttpConnectionParams.setSoTimeout(httpParameters1, 10000);
				HttpClient httpclient1 = new DefaultHttpClient(httpParameters1);
				httpclient1.getParams().setParameter(
						ConnRoutePNames.DEFAULT_PROXY, proxy1);
				HttpResponse httpResponse = httpclient1.execute(target1, httpget1); 
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					httpEntity = httpResponse.getEntity();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.e(Tools.class, e.getMessage());
			}
		}
		return httpEntity;
	}
	
    /** 
     * @Description: 读取输入流的内容.
     * 
     * @return 输入流的内容.
     */
	public static String toString(InputStream inputStream) {
		// Joins lines without their line breaks and returns null for a null stream or a read
		// error. The stream is not closed here.
		if(inputStream != null){
			BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
			StringBuffer buffer = new StringBuffer();
			String line = "";
			try {
				while((line = in.readLine()) != null){
					buffer.append(line);
				}
				return buffer.toString();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/** 
     * @Description: 移动文件.
     *
     * @return 是否移动成功
     */
	public static synchronized boolean moveTo(File dstFile, File srcFile) {
		// Copies srcFile into dstFile, overwriting it, then deletes srcFile; true is returned even
		// if that delete fails. The method is synchronized on the class, so moves run one at a
		// time.
		try (FileInputStream fis = new FileInputStream(srcFile);
				FileOutputStream fos = new FileOutputStream(dstFile)) {
			byte[] b = new byte[1024];
			 int len;   
			 while((len = fis.read(b)) != -1){   
			        fos.write(b, 0, len);   
			    }   
			 fos.flush();   
			 fos.close();   
			 fis.close();  
			 srcFile.delete();
			 return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	
    /** 
     * @Description: 计算 使用UTF-8编码的字符串的md5值Md5加密. 
     *
     * @param 要计算的字符串. 
     * @return md5值的16进制表示.
     */
	 public static String getMD5Str(String str) {
	        MessageDigest messageDigest = null;
	        try {
	            messageDigest = MessageDigest.getInstance("MD5");
	            messageDigest.reset();
	            messageDigest.update(str.getBytes("UTF-8"));
	        } catch (NoSuchAlgorithmException e) {
	            System.out.println("NoSuchAlgorithmException caught!");
	            System.exit(-1);
	        } catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
	        // Each byte is masked to 0..255 and written as two hex digits, with a single digit
	        // padded by "0" (10 becomes "0a"). The 32-character result is then cut.
	        byte[] byteArray = messageDigest.digest();
	        StringBuffer md5StrBuff = new StringBuffer();
	        for (int i = 0; i < byteArray.length; i++) {
	             if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
	                md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
	            else
	                md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
	        }
	        // Keeps characters 8 to 23, giving a 16-character uppercase string.
	        return md5StrBuff.substring(8,24).toUpperCase();
	    }
}
