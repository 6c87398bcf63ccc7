/*
 * Drives the framework's request path end to end on a StandInDevice. Each test builds a
 * provisioning document from characteristic snippets and submits it under a chosen calling
 * package, either through the framework binder or through MxFrameworkActivity. It then checks the
 * merged reply by listing its TLC types with error marks. The @Before method builds a fresh device
 * for every test, which clears the helper's caches and binds the framework again, so tests share
 * no registry or stored values. The @After method resets the static debug flag that one test turns
 * on.
 */
package com.zalvidor.emdk.mxframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.DeadObjectException;
import android.os.Looper;
import android.os.RemoteException;

import com.zalvidor.emdk.stubs.CspMgrCsp;
import com.zalvidor.emdk.stubs.StandInDevice;
import com.zalvidor.emdk.xml.ConfigXmlUtil;
import com.zalvidor.emdk.xml.XmlDocument;
import com.zalvidor.emdk.xml.XmlRequestParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {
	/**
	 * Package that the device's AccessMgr allows unless a test changes the list.
	 */
	static final String MDM = "com.example.mdm";
	/**
	 * Package of the Clock CSP as StandInDevice.install builds it: FRAMEWORK + "." + "mxclockcsp".
	 * It serves as a caller that is a registered CSP.
	 */
	static final String CLOCK_CSP = "com.zalvidor.emdk.mxframework.mxclockcsp";
	StandInDevice device;
	CspService framework;

	/** A CSP app that answers every request with one reply, after throwing DeadObjectException a number of times. */
	static class ReplyCsp extends CspService.Stub {
		final String reply;
		/**
		 * Counts down once per call, and every call made while it is positive fails.
		 */
		int deaths;

		ReplyCsp(String reply, int deaths) {
			this.reply = reply;
			this.deaths = deaths;
		}

		@Override
		public String processXml(String sRequest) throws RemoteException {
			return processXmlRequest2(sRequest, null);
		}

		@Override
		public String processXmlRequest2(String sRequest, Map hmExtra) throws RemoteException {
			// Post-decrement: with deaths = 1 the first call sees 1, throws and leaves 0, so the
			// second call sees 0 and returns the reply.
			if (deaths-- > 0)
				throw new DeadObjectException();
			return reply;
		}

		@Override
		public String getValue(String sKey) {
			return null;
		}
	}

	@Before
	public void startDevice() throws Exception {
		device = new StandInDevice(MDM);
		device.start();
		// Client proxy over the binder that the started service returned from onBind, so calls go
		// through the framework's own binder entry points.
		framework = CspService.Stub.asInterface(device.frameworkBinder);
	}

	@After
	public void resetLogging() {
		LogFlags.debugLogging = false;
	}

	String process(String caller, String request) throws RemoteException {
		// Both steps must come before the call, so that the framework resolves the fixed uid to
		// caller as the requesting package.
		ShadowBinder.setCallingUid(10100);
		shadowOf(device.app.getPackageManager()).setNameForUid(10100, caller);
		return framework.processXml(request);
	}

	static String request(String... tlcs) {
		// Joining with a newline and indent puts white space between characteristics, which the
		// parser has to skip.
		return XmlDocument.openRoot() + String.join("\n  ", tlcs) + XmlDocument.closeRoot();
	}

	static String set(String type, String name, String value) {
		return XmlDocument.openCharacteristic(type) + XmlDocument.parmElement(name, value) + XmlDocument.closeCharacteristic();
	}

	static String query(String type, String name) {
		return XmlDocument.openCharacteristic(type) + XmlDocument.parmQueryElement(name) + XmlDocument.closeCharacteristic();
	}

	/** Each TLC of a reply: its type, followed by "!" where it holds an error. */
	static String[] tlcs(String reply) {
		XmlRequestParser parser = new XmlRequestParser(new XmlDocument(reply));
		String[] types = parser.getTlcs();
		String[] parts = parser.extractTlcStrings(parser.findTlcNodes());
		for (int i = 0; i < types.length; i++) {
			// types and parts come from the same parse in request order, so index i pairs a type
			// with its own TLC; a reply with a good Clock and a failed Unknown gives {"Clock",
			// "Unknown!"}.
			types[i] += ConfigXmlUtil.findError(new XmlDocument(parts[i])) == null ? "" : "!";
		}
		return types;
	}

	static String errorKind(String reply) {
		// For a rejected request this is the error kind, such as "Permission Error"; for a failed
		// TLC, findError reports the TLC type instead.
		return ConfigXmlUtil.findError(XmlDocument.parse(reply));
	}

	@Test
	public void requestIsSplitSentToEachCspAndMergedInRequestOrder() throws Exception {
		// The last Clock query is answered with the GMT set by the first Clock TLC, which shows
		// that TLCs run in request order, not grouped by CSP.
		String reply = process(MDM, request(set("Clock", "TimeZone", "GMT"), set("XmlMgr", "ProcessingMode", "1"), query("Clock", "TimeZone")));
		assertArrayEquals(new String[] {"Clock", "XmlMgr", "Clock"}, tlcs(reply));
		assertTrue(reply.endsWith("<characteristic type=\"Clock\"><parm name=\"TimeZone\" value=\"GMT\"/></characteristic></wap-provisioningdoc>"));
	}

	@Test
	public void rejectedRequestsGetOneErrorDocument() throws Exception {
		assertEquals("Permission Error", errorKind(process("com.example.other", request(set("Clock", "A", "1")))));
		// A null lastExtras shows the refused request never reached the Clock CSP.
		assertNull(device.clock.lastExtras);
		assertEquals("Syntax Error", errorKind(process(MDM, null)));
		assertEquals("Syntax Error", errorKind(process(MDM, "<wap-provisioningdoc><characteristic type=\"Clock\">")));
	}

	@Test
	public void eachFailingCspBecomesAnErrorForItsTlcAlone() throws Exception {
		// Four different failures: no CSP for Unknown, a component that cannot be bound, a null
		// reply and a reply that is not a provisioning document.
		device.install("Refused", "mxusbmgrcsp", new ReplyCsp("unused", 0));
		shadowOf(device.app).declareComponentUnbindable(device.cspMgr.registry.get("Refused"));
		device.install("Silent", "mxintentcsp", new ReplyCsp(null, 0));
		device.install("Garbled", "mxgprsmngr", new ReplyCsp("<reply>not a provisioning document</reply>", 0));
		// Started again so the framework picks up the CSPs installed after the @Before start.
		device.start();
		String reply = process(MDM, request(set("Unknown", "A", "1"), set("Refused", "A", "1"), set("Silent", "A", "1"), set("Garbled", "A", "1"), set("Clock", "A", "1")));
		assertArrayEquals(new String[] {"Unknown!", "Refused!", "Silent!", "Garbled!", "Clock"}, tlcs(reply));
		// The Clock TLC after all the failures is still applied, because in the default
		// ProcessingMode 1 a failure stops nothing.
		assertEquals("1", device.clock.values.get("A"));
	}

	@Test
	public void logDInTheExtrasSwitchesDebugLogging() throws Exception {
		Map<String, String> extras = new HashMap<String, String>();
		extras.put("LogD", "TRUE");
		// Only the LogD extra is varied; "TRUE" turns the flag on and "no" turns it off again.
		framework.processXmlRequest2(request(set("Clock", "A", "1")), extras);
		assertTrue(LogFlags.debugLogging);
		extras.put("LogD", "no");
		framework.processXmlRequest2(request(set("Clock", "A", "1")), extras);
		assertFalse(LogFlags.debugLogging);
	}

	@Test
	public void processingModeTwoStopsAtTheFirstFailure() throws Exception {
		// The query of a parm never set gets a parm-error from SettingsCsp, which is the first
		// failure; the following Clock TLC is dropped from the reply and never sent.
		String reply = process(MDM, request(set("XmlMgr", "ProcessingMode", "2"), query("Clock", "Unset"), set("Clock", "A", "1")));
		assertArrayEquals(new String[] {"XmlMgr", "Clock!"}, tlcs(reply));
		assertNull(device.clock.values.get("A"));
	}

	@Test
	public void processingModeThreeSkipsToAnXmlMgrReportingFour() throws Exception {
		// After the failure in mode 3, TLCs are skipped up to the next XmlMgr TLC setting mode 4;
		// that one and the Clock C after it run, so the reply holds four of the five TLCs.
		String reply = process(MDM, request(set("XmlMgr", "ProcessingMode", "3"), query("Clock", "Unset"), set("Clock", "B", "1"),
				set("XmlMgr", "ProcessingMode", "4"), set("Clock", "C", "1")));
		assertArrayEquals(new String[] {"XmlMgr", "Clock!", "XmlMgr", "Clock"}, tlcs(reply));
		assertNull(device.clock.values.get("B"));
		assertEquals("1", device.clock.values.get("C"));
	}

	@Test
	public void processingModeFourWithoutAFailureEndsTheRequest() throws Exception {
		// With no earlier failure, mode 4 ends the request right after the XmlMgr TLC.
		String reply = process(MDM, request(set("XmlMgr", "ProcessingMode", "4"), set("Clock", "D", "1")));
		assertArrayEquals(new String[] {"XmlMgr"}, tlcs(reply));
		assertNull(device.clock.values.get("D"));
	}

	@Test
	public void certMgrIsToldWhetherTheCallerIsARegisteredCsp() throws Exception {
		// The caller here is the Clock CSP's own package, so CertMgr gets "1"; MDM is not
		// registered as a CSP and gets "0".
		process(CLOCK_CSP, request(set("CertMgr", "A", "1")));
		assertEquals("1", device.certMgr.lastExtras.get("RegisteredCsp"));
		process(MDM, request(set("CertMgr", "A", "1")));
		assertEquals("0", device.certMgr.lastExtras.get("RegisteredCsp"));
	}

	@Test
	public void persistMgrGetsTheErrorsSoFarAndTheWholeRequest() throws Exception {
		// The failing query comes first, so PersistMgr sees "1" for ErrorInResults; only
		// PersistMgr receives the whole request as InputXML.
		String input = request(query("Clock", "Unset"), set("PersistMgr", "A", "1"), set("Clock", "B", "1"));
		process(MDM, input);
		assertEquals("1", device.persistMgr.lastExtras.get("ErrorInResults"));
		assertEquals(input, device.persistMgr.lastExtras.get("InputXML"));
		assertFalse(device.clock.lastExtras.containsKey("InputXML"));
	}

	@Test
	public void accessMgrDecidesWhoMayCallNext() throws Exception {
		// The AccessMgr setting replaces the allowed list for later requests, so MDM is then
		// refused and the new package accepted.
		process(MDM, request(set("AccessMgr", "AllowSubmitXMLPackageNames", "com.example.next")));
		assertEquals("Permission Error", errorKind(process(MDM, request(set("Clock", "A", "1")))));
		assertArrayEquals(new String[] {"Clock"}, tlcs(process("com.example.next", request(set("Clock", "A", "1")))));
	}

	@Test
	public void cspMgrAddAndRemoveChangeTheRegistryForLaterRequests() throws Exception {
		// The component is served but not registered, so the framework learns of it only through
		// the CspMgr Add.
		ComponentName component = new ComponentName("com.zalvidor.emdk.mxframework.uimanager", "com.zalvidor.emdk.mxframework.uimanager.UiMgrService");
		device.serve(component, new ReplyCsp(request(set("UiMgr", "A", "1")), 0));
		process(MDM, request(CspMgrCsp.registration("UiMgr", component, "Add")));
		// UiMgr becomes routable without another start once the Add has gone through CspMgr; after
		// the Remove it is an error again.
		assertArrayEquals(new String[] {"UiMgr"}, tlcs(process(MDM, request(set("UiMgr", "A", "1")))));
		process(MDM, request(CspMgrCsp.registration("UiMgr", component, "Remove")));
		assertArrayEquals(new String[] {"UiMgr!"}, tlcs(process(MDM, request(set("UiMgr", "A", "1")))));
	}

	@Test
	public void getValueAnswersWhetherAPackageMayUseTheFramework() throws Exception {
		assertEquals("true", framework.getValue(CLOCK_CSP));
		assertEquals("true", framework.getValue(MDM));
		// Answers are the strings "true" and "false": a registered CSP package, an allowed package
		// and this system uid key pass, while an unlisted package does not.
		assertEquals("true", framework.getValue("android.uid.system:1000"));
		assertEquals("false", framework.getValue("com.example.other"));
		// After "*.*" is added to the allowed list, the unlisted package passes too.
		MxFrameworkHelper.setAllowedApplications(MDM + ",*.*");
		assertEquals("true", framework.getValue("com.example.other"));
	}

	@Test
	public void activityReturnsTheMergedReplyToAnAllowedCaller() throws Exception {
		// Goes through the activity instead of the binder; the merged reply comes back in the
		// XMLResponse extra with RESULT_OK.
		Activity activity = device.submit(request(set("Clock", "A", "1"), query("Clock", "A")), MDM);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertArrayEquals(new String[] {"Clock", "Clock"}, tlcs(shadowOf(activity).getResultIntent().getStringExtra("XMLResponse")));
	}

	@Test
	public void activityRefusesAnUnknownCallerAndFinishesWithoutOne() throws Exception {
		Activity refused = device.submit(request(set("Clock", "A", "1")), "com.example.other");
		assertEquals("Permission Error", errorKind(shadowOf(refused).getResultIntent().getStringExtra("XMLResponse")));
		assertNull(device.clock.lastExtras);
		// With no calling activity the framework cannot identify the caller, and the activity
		// finishes without setting any result intent.
		Activity uncalled = device.submit(request(set("Clock", "A", "1")), null);
		assertTrue(uncalled.isFinishing());
		assertNull(shadowOf(uncalled).getResultIntent());
	}

	@Test
	public void oneHelperWaitsForTheServiceOfEachTlcItBinds() throws Exception {
		MxFrameworkHelper helper = new MxFrameworkHelper(device.app);
		// Binds are connected directly at first, so acquireCspService returns XmlMgr at once.
		assertTrue(helper.bindCsp("XmlMgr"));
		assertSame(device.xmlMgr, helper.acquireCspService("XmlMgr"));
		// As on a device, the connection arrives on the main thread after the bind returns.
		shadowOf(device.app).setBindServiceCallsOnServiceConnectedDirectly(false);
		assertTrue(helper.bindCsp("Clock"));
		// Acquired on another thread because it blocks until the connection is delivered, and that
		// delivery needs the main looper, which this thread drives.
		FutureTask<CspService> acquired = new FutureTask<CspService>(() -> helper.acquireCspService("Clock"));
		Thread binderThread = new Thread(acquired);
		binderThread.start();
		// Waits until the acquirer is in its timed wait or has ended, so the connection arrives
		// while acquireCspService is already waiting.
		while (binderThread.isAlive() && binderThread.getState() != Thread.State.TIMED_WAITING)
			Thread.yield();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(device.clock, acquired.get());
		// The acquired binding stays cached under its TLC.
		assertSame(device.clock, MxFrameworkHelper.findCspServiceByTlc("Clock"));
	}

	@Test
	public void deadCspIsDroppedAndBoundAgainByTheNextRequest() throws Exception {
		// Fails once, so only the first request meets a dead CSP.
		device.install("Flaky", "wificonfigcsp", new ReplyCsp(request(set("Flaky", "A", "1")), 1));
		device.start();
		assertArrayEquals(new String[] {"Flaky!", "Clock"}, tlcs(process(MDM, request(set("Flaky", "A", "1"), set("Clock", "A", "1")))));
		// The dead binding is dropped from the cache, so the next request must bind again and this
		// time gets the reply.
		assertNull(MxFrameworkHelper.findCspServiceByTlc("Flaky"));
		assertArrayEquals(new String[] {"Flaky"}, tlcs(process(MDM, request(set("Flaky", "A", "1")))));
	}
}
