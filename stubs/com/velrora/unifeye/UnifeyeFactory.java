// Stand-in for the AR SDK's creation with a licence key: no key is accepted unless a test's own call set it licensed.
package com.velrora.unifeye;

import android.app.Activity;

public final class UnifeyeFactory {

	private static boolean sLicensedForTest;

	private UnifeyeFactory() {
	}

	/** Never null; isLicensed() on the result says whether the key was accepted. */
	public static IUnifeyeMobileAndroid create(Activity activity, String licenceKey) {
		return new IUnifeyeMobileAndroid(sLicensedForTest);
	}

	/** For tests only (no app code calls it): SDK objects created afterwards accept their key. Reset it after the test. */
	public static void setLicensedForTest(boolean licensed) {
		sLicensedForTest = licensed;
	}
}
