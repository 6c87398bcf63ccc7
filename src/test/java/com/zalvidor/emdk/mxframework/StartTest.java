/*
 * Checks the framework's start-up: the two broadcasts its receiver handles and the process-wide
 * MxFrameworkHelper state that a started StandInDevice leaves behind. After each broadcast the
 * main looper is idled so that the receivers run before the assertions.
 */
package com.zalvidor.emdk.mxframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.zalvidor.emdk.stubs.StandInDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void registrationDoneStartsTheService() {
		// CSP_REGISTRATION_DONE must cause the receiver to start MxFrameworkService.
		app.sendBroadcast(new Intent("com.zalvidor.emdk.mxframework.intent.CSP_REGISTRATION_DONE"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(new ComponentName(app, MxFrameworkService.class), shadowOf(app).getNextStartedService().getComponent());
	}

	@Test
	public void accessRequestStartsTheCallersActivityWithTheFrameworkExtras() {
		// The PackageName and ClassName extras name the activity to start, and the framework's own
		// class names are added to it as extras.
		app.sendBroadcast(new Intent("REQUEST_TO_ACCESS_MX_MANAGEMENT_FRAMEWORK").putExtra("PackageName", "com.example.mdm").putExtra("ClassName", "com.example.mdm.Main"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(new ComponentName("com.example.mdm", "com.example.mdm.Main"), started.getComponent());
		assertEquals("com.zalvidor.emdk.mxframework", started.getStringExtra("MxFrameworkPkg"));
		assertEquals(MxFrameworkActivity.class.getName(), started.getStringExtra("MxFrameworkActivityCls"));
		assertEquals(MxFrameworkService.class.getName(), started.getStringExtra("MxFrameworkServiceCls"));
		// Only the fixed prefix of this extra is checked.
		assertTrue(started.getStringExtra("MxFrameworkServiceETV").startsWith("EC5ED862DEDDDCEC"));
	}

	@Test
	public void startUpCachesTheCspsLoadsTheAllowedListAndAnnouncesReadiness() throws Exception {
		StandInDevice device = new StandInDevice("com.example.startup");
		device.start();
		// Every TLC in the CspMgr registry must be known to the helper after start-up.
		for (String tlc : device.cspMgr.registry.keySet()) {
			assertTrue(tlc, MxFrameworkHelper.isTlcRegistered(tlc));
		}
		assertSame(device.cspMgr, MxFrameworkHelper.findCspServiceByTlc("CspMgr"));
		assertTrue(MxFrameworkHelper.isApplicationAllowed("com.example.startup"));
		assertEquals(1, device.broadcasts("com.zalvidor.emdk.mxframework.intent.READY_FOR_CSP_REGISTRATION"));
		assertEquals(1, device.broadcasts(StandInDevice.READY));

		// Starting the framework again on the same device: the registration announcement is not
		// sent a second time, while the ready broadcast goes out once per start.
		device.start();
		assertEquals(1, device.broadcasts("com.zalvidor.emdk.mxframework.intent.READY_FOR_CSP_REGISTRATION"));
		assertEquals(2, device.broadcasts(StandInDevice.READY));
	}

	@Test
	public void startUpAnnouncesReadinessWhenTheCspManagerCannotBeBound() throws Exception {
		StandInDevice device = new StandInDevice("com.example.unbound");
		// With CspMgr unbindable, start-up must still announce that it is ready, but no TLC gets
		// registered and the allowed list stays empty.
		shadowOf(app).declareComponentUnbindable(device.cspMgr.registry.get("CspMgr"));
		device.start();
		assertEquals(1, device.broadcasts(StandInDevice.READY));
		assertFalse(MxFrameworkHelper.isTlcRegistered("Clock"));
		assertFalse(MxFrameworkHelper.isApplicationAllowed("com.example.unbound"));
	}
}
