/*
 * Stand-in for the Market's licence service, which can't be had here. It always refuses: every
 * answer is "not licensed" (unsigned: no key is made).
 */
package com.android.vending.licensing;

class LicensingService {
	/** Returns the response code, the signed data and its signature. */
	static String[] checkLicense(int nonce, String packageName, String versionCode) {
		String signedData = Policy.NOT_LICENSED + "|" + nonce + "|" + packageName + "|" + versionCode + "||"
				+ System.currentTimeMillis();
		return new String[] { Integer.toString(Policy.NOT_LICENSED), signedData, "" };
	}
}
