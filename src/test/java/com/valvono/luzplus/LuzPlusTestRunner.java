/*
 * Extends Robolectric's runner to change each test's Android environment before that environment
 * is set up. It turns on content-provider installation and clears three static singletons in the
 * sandbox's class loader, so each test's application creates them afresh.
 */
package com.valvono.luzplus;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Robolectric as a device starts the app: the manifest's content providers (the data store, WorkManager's start-up
 * initialiser) are installed before Application.onCreate, and every test's application gets a WorkManager of its own.
 */
public class LuzPlusTestRunner extends RobolectricTestRunner {
	public LuzPlusTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
		Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
		// The setter is found by name on the environment's runtime class, not through a
		// compile-time type.
		environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
		ClassLoader loader = sandbox.getRobolectricClassLoader();
		for (String name : new String[] {"androidx.startup.AppInitializer.sInstance",
				"androidx.work.impl.WorkManagerImpl.sDelegatedInstance", "androidx.work.impl.WorkManagerImpl.sDefaultInstance"}) {
			int dot = name.lastIndexOf('.');
			// Each name splits at its last dot into a class and a static field. The class comes
			// from the sandbox's loader, the one the tests' code runs in.
			Field field = loader.loadClass(name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
			field.setAccessible(true);
			// Cleared so that nothing built for an earlier test's application is reused.
			field.set(null, null);
		}
		// Comes after the reset, because the parent's setup is what creates the application and
		// runs its onCreate.
		super.beforeTest(sandbox, method, bootstrappedMethod);
	}
}
