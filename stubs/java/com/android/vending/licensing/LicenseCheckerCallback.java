/*
 * Stand-in for the Market licensing library (LVL), which can't be had here: the callback that a
 * licence check ends in.
 */
package com.android.vending.licensing;

public interface LicenseCheckerCallback {
	/** The licence service answered that the app is licensed, and the policy allows it. */
	void allow();

	/** The policy refuses access. */
	void dontAllow();

	/** The check could not be made. */
	void applicationError(ApplicationErrorCode errorCode);

	/** A licensed answer, handed on for the app's own login with the account server. */
	void processLogin(long iTransResCode, String sSignature, int iNonce);

	public enum ApplicationErrorCode {
		INVALID_PACKAGE_NAME, NON_MATCHING_UID, NOT_MARKET_MANAGED, CHECK_IN_PROGRESS,
		INVALID_PUBLIC_KEY, MISSING_PERMISSION
	}
}
