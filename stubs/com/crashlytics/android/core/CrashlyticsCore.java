/* Stand-in for Crashlytics' core kit (crash reporting; not served by any registry here). Reports nothing. */
package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

public class CrashlyticsCore extends Kit {
	public static class Builder {
		public CrashlyticsCore build() {
			return new CrashlyticsCore();
		}
	}
}
