/*
 * Plain holder of version numbers, a software URL and version, and a memo.
 */
package android.ad;

public class UpdateMsg {
	public int verId;
	public int adVer;
	public int pushVer;
	public String softUrl;
	public String softVer;
	public String memo;
}
