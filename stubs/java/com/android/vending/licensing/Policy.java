/*
 * Stand-in for the Market licensing library (LVL), which can't be had here: what a policy decides
 * from the licence service's answers.
 */
package com.android.vending.licensing;

public interface Policy {
	int LICENSED = 0x0100;
	int NOT_LICENSED = 0x0231;
	int RETRY = 0x0123;

	void processServerResponse(int response);

	boolean allowAccess();
}
