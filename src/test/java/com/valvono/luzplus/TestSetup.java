/*
 * Replaces WorkManager's singleton with an instance whose configured executor, main-thread posts
 * and background tasks all run synchronously on the caller's thread. Enqueued work has therefore
 * finished when the enqueue call returns. It has to be called before the code that enqueues work,
 * as CalculatorFragmentTest.setUp and StartApp do.
 */
package com.valvono.luzplus;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.SerialExecutor;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import java.util.concurrent.Executor;

/** What several tests share: WorkManager running each piece of work inline, on the calling thread. */
public final class TestSetup {
	private TestSetup() {
	}

	public static void runWorkInline(Context context) {
		final Executor inline = Runnable::run;
		// The SerialExecutor wraps the same inline executor, so background tasks still run one
		// after another, in submission order.
		final SerialExecutor serial = new SerialExecutor(inline);
		Configuration configuration = new Configuration.Builder().setExecutor(inline)
				.setDefaultProcessName(context.getPackageName()).build();
		// After setDelegate, WorkManager.getInstance returns this instance for the rest of the
		// process.
		WorkManagerImpl.setDelegate(new WorkManagerImpl(context, configuration, new TaskExecutor() {
			@Override
			public void postToMainThread(Runnable runnable) {
				runnable.run();
			}

			@Override
			public Executor getMainThreadExecutor() {
				return inline;
			}

			@Override
			public void executeOnBackgroundThread(Runnable runnable) {
				runnable.run();
			}

			@Override
			public SerialExecutor getBackgroundExecutor() {
				return serial;
			}
		}, true));
	}
}
