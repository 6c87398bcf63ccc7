/*
 * Stand-in for the Android device that hosts the framework, on Robolectric: it installs the
 * stand-in CSP apps, serves their binders to binds, delivers the framework's start broadcast,
 * creates the MxFrameworkService that the receiver asks to start, and submits requests through
 * MxFrameworkActivity as a calling app would.
 */
package com.zalvidor.emdk.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.zalvidor.emdk.mxframework.MxFrameworkActivity;
import com.zalvidor.emdk.mxframework.MxFrameworkHelper;
import com.zalvidor.emdk.mxframework.MxFrameworkService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;

public class StandInDevice {
	public static final String FRAMEWORK = "com.zalvidor.emdk.mxframework";
	public static final String READY = FRAMEWORK + ".intent.MX_FRAMEWORK_SERVICE_IS_READY";
	public final Application app = RuntimeEnvironment.getApplication();
	public final CspMgrCsp cspMgr = new CspMgrCsp();
	public final SettingsCsp accessMgr = new SettingsCsp();
	public final SettingsCsp xmlMgr = new SettingsCsp();
	public final SettingsCsp persistMgr = new SettingsCsp();
	public final SettingsCsp certMgr = new SettingsCsp();
	public final SettingsCsp clock = new SettingsCsp();
	public IBinder frameworkBinder;

	/** A device whose AccessMgr allows the given packages, with its CSP apps installed. */
	public StandInDevice(String allowedPackages) throws Exception {
		// Every start is a new framework process: the helper's process-wide caches begin empty.
		for (String cache : new String[] {"xmlCache", "cspServiceCache"}) {
			Field field = MxFrameworkHelper.class.getDeclaredField(cache);
			field.setAccessible(true);
			((Map) field.get(null)).clear();
		}
		shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
		accessMgr.values.put("AllowSubmitXMLPackageNames", allowedPackages);
		xmlMgr.values.put("ProcessingMode", "1");
		install("CspMgr", "mxcspmanager", cspMgr);
		install("AccessMgr", "accessmngr", accessMgr);
		install("XmlMgr", "mxxmlmgrcsp", xmlMgr);
		install("PersistMgr", "mxpersistcsp", persistMgr);
		install("CertMgr", "mxcertmanager", certMgr);
		install("Clock", "mxclockcsp", clock);
	}

	/** Installs a CSP app: binds to its component reach the binder, and CspMgr registers it. */
	public ComponentName install(String tlc, String app, IBinder binder) {
		ComponentName component = new ComponentName(FRAMEWORK + "." + app, FRAMEWORK + "." + app + "." + tlc + "Service");
		serve(component, binder);
		cspMgr.registry.put(tlc, component);
		return component;
	}

	public void serve(ComponentName component, IBinder binder) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component), component, binder);
	}

	/**
	 * Delivers CSP_REGISTRATION_DONE, creates the service that the receiver asked to start, serves
	 * its binder to binds and waits until it broadcasts that it is ready.
	 */
	public void start() throws InterruptedException {
		app.sendBroadcast(new Intent(FRAMEWORK + ".intent.CSP_REGISTRATION_DONE"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		int readyBefore = broadcasts(READY);
		MxFrameworkService service = Robolectric.buildService(MxFrameworkService.class, started).create().get();
		frameworkBinder = service.onBind(started);
		serve(started.getComponent(), frameworkBinder);
		for (int i = 0; i < 1000 && broadcasts(READY) == readyBefore; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** How many broadcasts with this action went out. */
	public int broadcasts(String action) {
		int count = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction()))
				count++;
		}
		return count;
	}

	/**
	 * Submits a request through MxFrameworkActivity as the calling package would, with
	 * startActivityForResult; the finished activity holds the result.
	 */
	public Activity submit(String request, String caller) {
		Intent intent = new Intent().setClassName(FRAMEWORK, FRAMEWORK + ".MxFrameworkActivity").putExtra("XMLRequest", request);
		ActivityController<MxFrameworkActivity> controller = Robolectric.buildActivity(MxFrameworkActivity.class, intent).create();
		if (caller != null)
			shadowOf(controller.get()).setCallingActivity(new ComponentName(caller, caller + ".Main"));
		controller.start();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}
}
