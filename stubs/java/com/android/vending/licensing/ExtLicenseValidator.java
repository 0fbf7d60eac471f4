/*
 * Stand-in for the Market licensing library (LVL), which can't be had here: checks the licence
 * service's answer against the request. A licensed answer for this app's request is handed on to
 * processLogin; every other answer goes through the policy. No key is checked.
 */
package com.android.vending.licensing;

public class ExtLicenseValidator {
	private final Policy mPolicy;
	private final DeviceLimiter mDeviceLimiter;
	private final LicenseCheckerCallback mCallback;
	private final int mNonce;
	private final String mPackageName;
	private final String mVersionCode;

	public ExtLicenseValidator(Policy policy, DeviceLimiter deviceLimiter, LicenseCheckerCallback callback,
			int nonce, String packageName, String versionCode) {
		mPolicy = policy;
		mDeviceLimiter = deviceLimiter;
		mCallback = callback;
		mNonce = nonce;
		mPackageName = packageName;
		mVersionCode = versionCode;
	}

	int getNonce() {
		return mNonce;
	}

	String getPackageName() {
		return mPackageName;
	}

	String getVersionCode() {
		return mVersionCode;
	}

	/**
	 * signedData is "responseCode|nonce|packageName|versionCode|userId|timestamp".
	 */
	public void verify(int responseCode, String signedData, String signature) {
		String[] fields = signedData == null ? new String[0] : signedData.split("\\|");
		boolean bMatches = fields.length >= 5 && fields[1].equals(Integer.toString(mNonce))
				&& fields[2].equals(mPackageName) && fields[3].equals(mVersionCode);
		if (responseCode == Policy.LICENSED && bMatches
				&& mDeviceLimiter.isDeviceAllowed(fields[4]) == Policy.LICENSED) {
			mCallback.processLogin(responseCode, signature, mNonce);
			return;
		}
		mPolicy.processServerResponse(bMatches ? responseCode : Policy.NOT_LICENSED);
		if (mPolicy.allowAccess()) {
			mCallback.allow();
		} else {
			mCallback.dontAllow();
		}
	}
}
