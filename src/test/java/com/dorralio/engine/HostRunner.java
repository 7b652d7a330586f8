package com.dorralio.engine;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric for runs that use Apache HttpClient 4.5: android-all carries old copies of a few
 * org.apache.http classes, which are left to the class path, where HttpClient's come first.
 */
public class HostRunner extends RobolectricTestRunner {
	private static final String[] ANDROID_ALL_COPIES = { "conn.ConnectTimeoutException", "conn.scheme.HostNameResolver",
			"conn.scheme.LayeredSocketFactory", "conn.scheme.SocketFactory", "conn.ssl.AbstractVerifier",
			"conn.ssl.AllowAllHostnameVerifier", "conn.ssl.BrowserCompatHostnameVerifier", "conn.ssl.SSLSocketFactory",
			"conn.ssl.StrictHostnameVerifier", "conn.ssl.X509HostnameVerifier", "params.CoreConnectionPNames",
			"params.HttpConnectionParams", "params.HttpParams" };

	public HostRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		InstrumentationConfiguration.Builder builder = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
		for (String name : ANDROID_ALL_COPIES) {
			builder.doNotAcquireClass("org.apache.http." + name);
		}
		return builder.build();
	}
}
