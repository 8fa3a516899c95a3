/*
 * A single test method starts StandInServer, fakes a connected, validated and unmetered Wi-Fi
 * network, and switches WorkManager to inline execution. It then runs FeedUpdater.start, opens the
 * activity named by system properties, and writes a PNG of its window. The order matters: the
 * network state and TestSetup.runWorkInline must be in place before FeedUpdater.start, so the work
 * it enqueues runs at once on this thread under those network rules. The activity is built only
 * after a second of looper time has passed.
 */
package com.valvono.luzplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.view.View;

import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/**
 * The README's start command (not part of the test run): the app starts under Robolectric with the stand-in server,
 * lets its background downloads run, opens LuzPlusActivity (or -Dstart.activity=class name, with -Dstart.fragment=
 * drawer value as the `fragment` extra) and writes a picture of the window to -Dstart.png (target/start.png).
 */
@RunWith(LuzPlusTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartApp {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StandInServer.start();
		// Drops any work already queued on the current WorkManager instance before it is replaced
		// by the inline one.
		WorkManager.getInstance(app).cancelAllWork();
		// A validated, unmetered Wi-Fi network, as the downloads' rules ask for.
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The legacy NetworkInfo is set here, and NetworkCapabilities below, so checks made
		// through either API see the same Wi-Fi network.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
		for (int capability : new int[] {NetworkCapabilities.NET_CAPABILITY_INTERNET,
				NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_NOT_METERED}) {
			shadowOf(capabilities).addCapability(capability);
		}
		shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
		// The capabilities are attached to whatever network getActiveNetwork returns.
		shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
		TestSetup.runWorkInline(app);
		// The start-up downloads of LuzPlusApplication.onCreate, run now with the server answering.
		com.valvono.luzplus.feeds.FeedUpdater.start(app);
		// Advancing one second of looper time also runs posts delayed up to that long.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

		// Class.forName throws when the property names no class, and asSubclass below throws when
		// the class is not an Activity.
		Class<?> activityClass = Class.forName(System.getProperty("start.activity", LuzPlusActivity.class.getName()));
		Intent intent = new Intent(app, activityClass);
		String fragment = System.getProperty("start.fragment", "");
		// An empty property adds no extra, so the activity picks its start screen itself.
		if (!fragment.isEmpty()) {
			intent.putExtra("fragment", fragment);
		}
		Activity activity = Robolectric.buildActivity(activityClass.asSubclass(Activity.class), intent).setup().visible().get();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

		View window = activity.getWindow().getDecorView();
		// The decor view's size comes from the qualifiers. At xxhdpi, 3 px per dp, 411dp x 731dp
		// gives about 1233 x 2193 px.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		// getAbsoluteFile makes getParentFile non-null even for a bare name such as start.png, so
		// mkdirs always has a folder to create.
		File file = new File(System.getProperty("start.png", "target/start.png")).getAbsoluteFile();
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + activityClass.getSimpleName() + "; picture: " + file);
	}
}
