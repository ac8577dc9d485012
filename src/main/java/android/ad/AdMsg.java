/*
 * Parses an ad-list JSON message into two version numbers and a list of AdInfo entries, setting ok
 * only when the whole message parsed. The message must hold an adVer object with integers adVer
 * and adVer2. It also needs an adContent array whose objects each carry logo, caption, title,
 * link, memo, point and appPackage.
 */
package android.ad;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdMsg {
    public boolean ok = false;
    public int adVerion;
    public int adVerion2;
    public List<AdInfo> mAdInfos;

    public AdMsg(int adVerion) {
        this.adVerion = adVerion;
        mAdInfos = new ArrayList<AdInfo>(4);
    }

    public AdMsg() {
        this(0);
    }

    /**
     * A missing key or a wrong type throws JSONException and leaves ok false. Entries parsed
     * before the failure stay in mAdInfos, and the version fields may already be overwritten.
     * Repeated calls append to the same list.
     */
    public void parserJSON(String messageString) {
        ok = false;
        try {
            JSONObject jsonObject = new JSONObject(messageString);
            JSONObject adVers = jsonObject.getJSONObject("adVer");
            adVerion = adVers.getInt("adVer");
            adVerion2 = adVers.getInt("adVer2");
            JSONArray jsonArray = jsonObject.getJSONArray("adContent");
            int count = jsonArray.length();
            for (int i = 0; i < count; i++) {
                JSONObject adContent = jsonArray.getJSONObject(i);
                AdInfo adInfo = new AdInfo();
                adInfo.logo = adContent.getString("logo");
                adInfo.caption = adContent.getString("caption");
                adInfo.title = adContent.getString("title");
                adInfo.link = adContent.getString("link");
                adInfo.memo = adContent.getString("memo");
                adInfo.point = adContent.getInt("point");
                adInfo.packageName = adContent.getString("appPackage");
                // The file name is derived from the package, for example appPackage
                // com.example.app gives com.example.app.apk.
                adInfo.fileName = adInfo.packageName + ".apk";
                mAdInfos.add(adInfo);
            }
            ok = true;
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
        }
    }
}
