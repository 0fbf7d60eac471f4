/*
 * Stand-in for the Market licensing library (LVL), which can't be had here: asks the licence
 * service (LicensingService, the refusing stand-in beside it) and hands its answer to the
 * validator.
 */
package com.android.vending.licensing;

import android.content.Context;
import android.content.pm.PackageManager;

import java.security.SecureRandom;

public class LicenseChecker {
	private static final SecureRandom RANDOM = new SecureRandom();
	private final Policy mPolicy;
	private final ExtLicenseValidator mValidator;

	public LicenseChecker(Context context, Policy policy, String encodedPublicKey, ExtLicenseValidator validator) {
		mPolicy = policy;
		mValidator = validator;
	}

	public synchronized void checkAccess(LicenseCheckerCallback callback) {
		if (mPolicy.allowAccess()) {
			callback.allow();
			return;
		}
		String[] answer = LicensingService.checkLicense(mValidator.getNonce(), mValidator.getPackageName(),
				mValidator.getVersionCode());
		mValidator.verify(Integer.parseInt(answer[0]), answer[1], answer[2]);
	}

	public synchronized void onDestroy() {
	}

	public static int generateNonce() {
		return RANDOM.nextInt();
	}

	public static String getVersionCode(Context context, String packageName) {
		try {
			return String.valueOf(context.getPackageManager().getPackageInfo(packageName, 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
