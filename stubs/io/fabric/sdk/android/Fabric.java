/*
 * Stand-in for the Fabric SDK (crash reporting; not served by any registry here). It keeps the kits it is given
 * and reports nothing: only the members LuzPlusApplication calls.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {
	private static volatile Fabric singleton;

	private final Context context;
	private final List<Kit> kits;

	private Fabric(Context context, List<Kit> kits) {
		this.context = context;
		this.kits = kits;
	}

	/**
	 * Replaces the singleton on every call and starts no kit; the real Fabric keeps the first
	 * instance and initializes its kits.
	 */
	public static Fabric with(Fabric fabric) {
		singleton = fabric;
		return fabric;
	}

	public static class Builder {
		private final Context context;
		private List<Kit> kits = Collections.emptyList();

		public Builder(Context context) {
			this.context = context.getApplicationContext();
		}

		public Builder kits(Kit... kits) {
			this.kits = Arrays.asList(kits);
			return this;
		}

		public Fabric build() {
			return new Fabric(context, kits);
		}
	}
}
