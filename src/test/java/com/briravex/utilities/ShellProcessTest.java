/*
 * Runs several commands in one execute call through a root ShellProcess and checks that standard
 * output and error output are collected apart. Each test opens a fresh connection in @Before and
 * closes it in @After.
 */
package com.briravex.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.briravex.utilities.ShellProcess.ShellProcessExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * ShellProcess through the phone stand-in's su (stubs/device, first on PATH under surefire). The
 * shell needs no app start, so a plain Application stands as the application.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShellProcessTest {
	private static final String GOVERNOR = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor";

	private ShellProcess iShellProcess;

	@Before
	public void connect() {
		// The test stops at once unless connect succeeds with root required.
		iShellProcess = new ShellProcess(RuntimeEnvironment.getApplication(), ShellProcess.RootMode.ROOT_REQUIRED);
		assertTrue(iShellProcess.connect());
	}

	@After
	public void disconnect() {
		iShellProcess.disconnect();
	}

	@Test
	public void standardAndErrorOutputComeBackApart() {
		ShellProcessExecutor shell = iShellProcess.getShellProcessExecutor();
		// The first echo is redirected into the file, so standard output holds only the cat result
		// and the last echo, joined by one newline with none at the end; the ls of a missing path
		// gives the single error line.
		assertTrue(shell.execute(Arrays.asList("echo 'performance' > " + GOVERNOR, "cat " + GOVERNOR, "ls -l /sys/devices/virtual/misc/multi_core/cores_on", "echo done")));
		assertEquals("performance\ndone", shell.getStandardOutput());
		String error = shell.getErrorOutput();
		assertTrue(error, error.contains("/sys/devices/virtual/misc/multi_core/cores_on") && error.contains("No such file"));
		assertEquals(1, error.split("\n").length);
	}
}
