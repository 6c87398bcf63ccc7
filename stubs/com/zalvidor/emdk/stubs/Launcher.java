/*
 * The start: plays the device for one request. Installs the stand-in CSPs (AccessMgr allowing the
 * caller), starts the framework, submits the request file through MxFrameworkActivity as the caller
 * app would and prints the XMLResponse. Run it with
 * mvn -q -B -Dstyle.color=never test -Dtest=Launcher -Drequest=examples/request.xml -Dcaller=com.example.mdm
 */
package com.zalvidor.emdk.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void submit() throws Exception {
		String caller = System.getProperty("caller", "com.example.mdm");
		String request = new String(Files.readAllBytes(Paths.get(System.getProperty("request", "examples/request.xml"))), StandardCharsets.UTF_8);
		StandInDevice device = new StandInDevice(caller);
		device.start();
		Activity activity = device.submit(request, caller);
		System.out.println(System.lineSeparator() + "XMLResponse: " + shadowOf(activity).getResultIntent().getStringExtra("XMLResponse"));
	}
}
