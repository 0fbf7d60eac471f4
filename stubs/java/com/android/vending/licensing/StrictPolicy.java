/*
 * Stand-in for the Market licensing library (LVL), which can't be had here: allows access only
 * after the licence service's last answer was "licensed".
 */
package com.android.vending.licensing;

public class StrictPolicy implements Policy {
	private int mLastResponse = RETRY;

	public void processServerResponse(int response) {
		mLastResponse = response;
	}

	public boolean allowAccess() {
		return mLastResponse == LICENSED;
	}
}
