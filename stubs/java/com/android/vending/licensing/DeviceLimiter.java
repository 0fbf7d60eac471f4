/*
 * Stand-in for the Market licensing library (LVL), which can't be had here: decides whether a
 * licensed user may use the app on this device.
 */
package com.android.vending.licensing;

public interface DeviceLimiter {
	int isDeviceAllowed(String userId);
}
