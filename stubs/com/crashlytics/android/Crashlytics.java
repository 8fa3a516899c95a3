/* Stand-in for the Crashlytics kit (crash reporting; not served by any registry here). Reports nothing. */
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
	public static class Builder {
		private CrashlyticsCore core;

		public Builder core(CrashlyticsCore core) {
			this.core = core;
			return this;
		}

		/**
		 * build() drops the core set above; the real Crashlytics kit uses it.
		 */
		public Crashlytics build() {
			return new Crashlytics();
		}
	}
}
