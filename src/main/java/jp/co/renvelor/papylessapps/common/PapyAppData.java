/*
 * Holds one user-agent string in memory, with a fixed default until setUA replaces it; no storage
 * is involved.
 */
package jp.co.renvelor.papylessapps.common;

/**
 * PAPY appデータクラス
 *
 */

public class PapyAppData {

	private final static String TAG = PapyAppData.class.getSimpleName();

	/* User Agent */
	private String UA = "RentaApp";

	public void setUA(String ua) {
		this.UA = ua;
	}

	public String getUA() {
		return this.UA;
	}
}
