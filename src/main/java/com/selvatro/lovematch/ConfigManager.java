/*
 * Stores two flags, firstTest and showAd, as lines such as "firstTest=0\r\nshowAd=1\r\n" in
 * config.txt, in a lovematch folder on external storage. Each getter rereads the whole file and
 * falls back to the in-memory field when reading fails. Each setter first reads the other flag
 * back from the file, then rewrites both lines, so neither setter loses the other flag's value.
 */
package com.selvatro.lovematch;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

//配置文件读写类
class ConfigManager {

	private Context context;
	private boolean sdcardExist;
	private File file;
	private FileInputStream inStream;
	private FileOutputStream outStream;
	private boolean showAd = true;
	private boolean firstTest = true;
	
	//验证sdcard是否启动，如果正常工作保存或者读取文件，如果发现文件不存在创建一个文件
	public ConfigManager(Context _context) {
		context = _context;
		//判断sd卡是否存在 
		sdcardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		// Without mounted storage, file stays null, so every read and write throws into its catch,
		// and the getters return the in-memory fields.
		if (sdcardExist) {
			String filename = "config.txt";
			String path = Environment.getExternalStorageDirectory() + "/lovematch/";
			File f = new File(path);
			if (!f.exists()) {
				f.mkdir();
			}
			file = new File(path, filename);
			//判断文件是否存在，如果不存在创建文件 
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (Exception e) {}
			}
		}
	}
	
	//读取失败时返回内存中的值
	public boolean getShowAd() {
		boolean value = true;
		try {
			inStream = new FileInputStream(file);
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			byte buffer[] = new byte[1024];
			for (int len = -1; (len = inStream.read(buffer)) != -1;) {
				outStream.write(buffer, 0, len);
			}
			byte data[] = outStream.toByteArray();
			String text = new String(data);
			// The flag is the single character after the 7-character key: "showAd=1" gives true
			// and any other character gives false. With no key the default true stands, and a key
			// at the very end makes substring throw.
			int p = text.indexOf("showAd=");
			if (p >= 0) {
				p += 7;
				if (text.substring(p, p + 1).equals("1")) {
					value = true;
				} else {
					value = false;
				}
			}
			inStream.close();
		} catch (Exception e) {
			value = showAd;
		}
		return value;
	}

	public void setShowAd(boolean _showAd) {
		showAd = _showAd;
		// Reading firstTest back first keeps its stored value when the whole file is overwritten
		// below.
		firstTest = getFirstTest();
		try {
			String content = "firstTest=";
			if (firstTest) {
				content += "1\r\n";
			} else {
				content += "0\r\n";
			}
			content += "showAd=";
			if (showAd) {
				content += "1\r\n";
			} else {
				content += "0\r\n";
			}
			outStream = new FileOutputStream(file);
			outStream.write(content.getBytes());
			outStream.close();
		} catch (Exception e) {}
	}

	//读取失败时返回内存中的值
	public boolean getFirstTest() {
		boolean value = true;
		try {
			inStream = new FileInputStream(file);
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			byte buffer[] = new byte[1024];
			for (int len = -1; (len = inStream.read(buffer)) != -1;) {
				outStream.write(buffer, 0, len);
			}
			byte data[] = outStream.toByteArray();
			String text = new String(data);
			int p = text.indexOf("firstTest=");
			if (p >= 0) {
				// 10 is the length of "firstTest=".
				p += 10;
				if (text.substring(p, p + 1).equals("1")) {
					value = true;
				} else {
					value = false;
				}
			}
			inStream.close();
		} catch (Exception e) {
			value = firstTest;
		}
		return value;
	}
	
	public void setFirstTest(boolean _firstTest) {
		firstTest = _firstTest;
		// This mirrors setShowAd: the stored showAd is reread so that it survives the rewrite.
		showAd = getShowAd();
		try {
			String content = "firstTest=";
			if (firstTest) {
				content += "1\r\n";
			} else {
				content += "0\r\n";
			}
			content += "showAd=";
			if (showAd) {
				content += "1\r\n";
			} else {
				content += "0\r\n";
			}
			outStream = new FileOutputStream(file);
			outStream.write(content.getBytes());
			outStream.close();
		} catch (Exception e) {}
	}
}
