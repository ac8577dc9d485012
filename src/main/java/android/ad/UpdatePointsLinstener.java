/*
 * Callback pair: a currency name with the new total, or an error text.
 */
package android.ad;

/**
 * 积分查询、消费和奖励的结果回调
 */
public interface UpdatePointsLinstener {
	public void getUpdatePoints(String currencyName, int pointTotal);

	public void getUpdatePointsFailed(String error);
}
