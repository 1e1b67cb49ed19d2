package com.galvitra.app;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import standin.StandInServer;

/**
 * Runner of the tests and the start: android-all carries a few old org.apache.http classes that
 * would shadow httpclient 4.5's inside the sandbox and break https, so that package is left to the
 * ordinary class path; so is the stand-in server, one copy of which serves every test.
 */
public class AppRunner extends RobolectricTestRunner {

	public AppRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		// Before any sandbox: the server's TLS set-up must precede Robolectric's providers.
		StandInServer.start();
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http").doNotAcquirePackage("standin").build();
	}
}
