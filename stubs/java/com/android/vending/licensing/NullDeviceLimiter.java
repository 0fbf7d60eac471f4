/*
 * Stand-in for the Market licensing library (LVL), which can't be had here: no limit on devices.
 */
package com.android.vending.licensing;

public class NullDeviceLimiter implements DeviceLimiter {
	public int isDeviceAllowed(String userId) {
		return Policy.LICENSED;
	}
}
