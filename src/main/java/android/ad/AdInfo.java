/*
 * Holds one ad entry. AdMsg fills it from JSON and AdHelper fills it from the cache table.
 */
package android.ad;

import android.graphics.Bitmap;

public class AdInfo {
    /**
     * fileName is never written to the cache table, so entries read back by getAdInfos have it
     * null.
     */
    public String logo, link, title, packageName, fileName, memo, caption;
    public Bitmap logoBitmap = null;
    public Integer point = 0; //默认分数

    @Override
    public String toString() {
        return "AdInfo [packageName=" + packageName + ", title="
                + title + ", link=" + link + ", memo=" + memo + ", logo="
                + logo + "]";
    }
}
