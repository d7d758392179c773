/*
 * Starts one backend before a subclass's tests, runs trustBackend before each test and stops the
 * backend after them; all subclasses share the static handle.
 */
package com.veltanex.qieyoustore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import server.Backend;

/** A test class with a stand-in backend of its own, the app pointed at it. */
public abstract class BackendTest {

	protected static Backend backend;

	@BeforeClass
	public static void startBackend() throws Exception {
		backend = AppTestSupport.startBackend();
	}

	@Before
	public void trustBackend() {
		AppTestSupport.trustBackend();
	}

	@AfterClass
	public static void stopBackend() {
		backend.stop();
	}
}
