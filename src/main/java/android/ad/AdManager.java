/*
 * Fronts the ad cache by pairing AdHelper's table with two version numbers kept in the AdConfig
 * preferences under the keys version and versionOffer. The getters reread the preferences on every
 * call. updateAdInfos replaces the cached list and then records its version.
 */
package android.ad;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

public class AdManager {
    private SharedPreferences mSharedPreferences;

    private int adVersion;

    private AdHelper mAdHelper;

    public AdManager(Context context) {
        this.mSharedPreferences = context.getSharedPreferences("AdConfig", Context.MODE_PRIVATE);
        adVersion = mSharedPreferences.getInt("version", -1);
        adVersion = mSharedPreferences.getInt("versionOffer", -1);
        mAdHelper = new AdHelper(context);
    }

    public List<AdInfo> getAdInfos() {
        return mAdHelper.getAdInfos();
    }

    public int getVersion() {
        // Rereading on each call picks up the -1 written by AdHelper.onUpgrade; -1 also means
        // nothing was stored.
        adVersion = mSharedPreferences.getInt("version", -1);
        return adVersion;
    }

    public int getOfferVersion() {
        adVersion = mSharedPreferences.getInt("versionOffer", -1);
        return adVersion;
    }

    /**
     * Clears before inserting so the cache holds only the new list; the version is written last,
     * and only when the rows are stored.
     */
    public void updateAdInfos(int newVersion, List<AdInfo> adInfos) {
        mAdHelper.deleteAll();
        if (mAdHelper.insert(adInfos)) {
            setVersion(newVersion);
        }
    }

    /**
     * Changes only rows already cached under the same package name; an ad whose package is not
     * cached yet is not added.
     */
    public void updateAdInfo(AdInfo adInfo) {
        mAdHelper.update(adInfo);
    }

    private void setVersion(int version) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt("version", version);
        // commit writes synchronously, so the version is on disk before updateAdInfos returns.
        editor.commit();
        adVersion = version;
    }

    public void setOfferVersion(int version) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt("versionOffer", version);
        editor.commit();
        adVersion = version;
    }

}
