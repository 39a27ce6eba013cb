/*
 * The Robolectric runner used by every test here. It builds the usual sandbox class-loader
 * configuration, but tells it not to acquire org.apache.http classes. Those classes therefore come
 * from the normal class path and are not instrumented.
 */
package com.obdefen.ephone;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The one runner of every Robolectric test: the app's Apache HTTP client stays outside the sandbox.
 */
public class EphoneTestRunner extends RobolectricTestRunner {

	public EphoneTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.").build();
	}
}
