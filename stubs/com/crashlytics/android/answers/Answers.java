/* Stand-in for Crashlytics' Answers kit (usage events; not served by any registry here). Reports nothing. */
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
}
