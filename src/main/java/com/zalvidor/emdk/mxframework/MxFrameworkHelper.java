/*
 * Keeps process-wide registries of CSP services keyed by TLC, plus the package allow-list that
 * gates access to them. One registry holds each service's registration XML and the other holds the
 * bound service objects. A caller registers XML with addTlcXmlToCache and then calls bindCsp,
 * which reads the Package and Class from the first CspMgr element and asks Android to bind. The
 * connection callback stores the service and signals the condition that acquireCspService waits
 * on. The static maps are shared by every helper instance, while the per-instance lock only covers
 * the handoff of the bound service.
 */
package com.zalvidor.emdk.mxframework;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.util.Log;

import com.zalvidor.emdk.xml.ConfigXmlUtil;
import com.zalvidor.emdk.xml.XmlDocument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class MxFrameworkHelper {
	/**
	 * Maps a TLC to its bound CspService and is filled by acquireCspService; a value can be null
	 * when the wait ended without a service.
	 */
	private static Map cspServiceCache = new HashMap();
	/**
	 * Maps a TLC to its registration XML; a TLC counts as registered only if its value here is
	 * non-null.
	 */
	private static Map xmlCache = new HashMap();
	/**
	 * Configured allow-list from setAllowedApplications; while null, only the defaults below
	 * apply.
	 */
	private static List allowedApplicationList = null;
	/**
	 * Packages always allowed on KitKat and later, whatever the configured list holds.
	 */
	private final static List defaultAllowedApplicationList = Arrays.asList(
			"com.zalvidor.emdk.mxframework",
			"com.zalvidor.emdk.mxframework.mxcspmanager",
			"com.zalvidor.emdk.mxframework.mxcertmanager",
			"com.zalvidor.emdk.mxframework.mxintentcsp",
			"com.zalvidor.emdk.mxframework.mxpersistcsp",
			"com.zalvidor.emdk.mxframework.mxversioncsp",
			"com.zalvidor.emdk.mxframework.mxclockcsp",
			"com.zalvidor.emdk.mxframework.accessmngr",
			"com.zalvidor.emdk.mxframework.appmngr",
			"com.zalvidor.emdk.mxframework.mxpowermgr",
			"com.zalvidor.emdk.mxframework.settingsmanager",
			"com.zalvidor.emdk.mxframework.uimanager",
			"com.zalvidor.emdk.mxframework.wirelessmgr",
			"com.zalvidor.emdk.mxframework.mxxmlmgrcsp",
			"com.zalvidor.emdk.mxframework.mxusbmgrcsp",
			"com.zalvidor.emdk.mxframework.datawedgecsp",
			"com.zalvidor.emdk.mxframework.mxgprsmngr",
			"com.zalvidor.emdk.mxframework.wificonfigcsp",
			"com.zalvidor.emdk.mxframework.mxtouchmngr");
	private final static List defaultTestApplicationList = Arrays.asList(
			"com.zalvidor.emdk.test",
			"com.zalvidor.emdk.test2",
			"com.symbol.emdk.emdkservice"
	);

	/**
	 * Package-private so MxServiceConnection can take this same lock, set mxCspService and signal
	 * serviceConnected from the binding callback.
	 */
	ReentrantLock lock = new ReentrantLock();
	Condition serviceConnected = lock.newCondition();
	CspService mxCspService = null;
	private Context context;
	/**
	 * One connection per helper, so every bindCsp on this instance delivers its service into this
	 * helper's mxCspService.
	 */
	private ServiceConnection serviceConnection = new MxServiceConnection(this);

	public MxFrameworkHelper(Context context) {
		this.context = context;
		if (LogFlags.debugLogging) {
			Log.d("MxFrameworkHelper", "MxFrameworkHelper:  mContextMxFramework=" + this.context);
		}
	}

	public static int getDeviceApiLevel() {
		int nAPILevel = Build.VERSION.SDK_INT;
		if (LogFlags.debugLogging) {
			Log.d("MxFrameworkHelper", "getDeviceBuildVersion:  API LEVEL=" + nAPILevel);
		}
		return nAPILevel;
	}

	public static void addTlcXmlToCache(String tlc, String xml) {
		xmlCache.put(tlc, xml);
		if (LogFlags.debugLogging) {
			Log.d("MxFrameworkHelper", "addTlcXmlToCacheTable: sTLC=" + tlc + ", sXML=" + xml);
		}
	}

	/**
	 * Returns false and logs an error when no XML is cached for the TLC, including when a null
	 * value was stored for it.
	 */
	public static boolean isTlcRegistered(String sTLC) {
		boolean bStatus = true;
		String sXML = (String) xmlCache.get(sTLC);
		if (LogFlags.debugLogging) {
			Log.d("MxFrameworkHelper", "bindCSP: sTLC=" + sTLC + ", it is sXML: " + sXML);
		}
		if (sXML == null) {
			Log.e("MxFrameworkHelper", "bindCSP: sTLC=["
					+ sTLC
					+ "] is * NOT * in local registered CSP cache talble !");
			bStatus = false;
		}
		return bStatus;
	}

	/**
	 * Parses every cached XML, reads the Package of its first CspMgr element and stops at the
	 * first case-insensitive match; for example, a cached com.x.Csp matches a query of com.x.csp.
	 */
	public static boolean hasPackageInCache(String packageName) {
		boolean bRet = false;
		Collection valuesCollection = xmlCache.values();
		Object[] valArray = valuesCollection.toArray();
		for (int i = 0; i < valArray.length; i++) {
			String sValXml = (String) valArray[i];
			XmlDocument xmlDocCsp = new XmlDocument(sValXml);
			String[] ret = ConfigXmlUtil.getElementValues(xmlDocCsp, "CspMgr");
			String xmlEntry = ret[0];
			XmlDocument memberXmlDoc = new XmlDocument(xmlEntry);
			String sPackage = ConfigXmlUtil.getElementValue(memberXmlDoc,
					"Package");
			String sClass = ConfigXmlUtil.getElementValue(memberXmlDoc,
					"Class");
			if (LogFlags.debugLogging) {
				Log.d("MxFrameworkHelper", "findXmlInCacheTable: pkg=" + sPackage + " cls="
						+ sClass);
			}
			if (0 == sPackage.compareToIgnoreCase(packageName)) {
				bRet = true;
				if (LogFlags.debugLogging) {
					Log.d("MxFrameworkHelper", "findXmlInCacheTable: " + sPackage
							+ ", return true.");
				}
				break;
			}
		}
		return bRet;
	}

	public static CspService findCspServiceByTlc(String tlc) {
		final CspService mxCSPService = (CspService) cspServiceCache.get(tlc);
		if (LogFlags.debugLogging) {
			Log.d("MxFrameworkHelper", "findMxFrameworkCSPService: " + mxCSPService
					+ ", number of TLCs = " + cspServiceCache.size());
		}
		return mxCSPService;
	}

	/**
	 * Drops both the service and its XML, so the TLC must be registered again before bindCsp can
	 * succeed; removeCspService below keeps the XML so a rebind stays possible.
	 */
	public static void removeTlc(String tlc) {
		if (cspServiceCache.get(tlc) != null) {
			cspServiceCache.remove(tlc);
		}
		if (xmlCache.get(tlc) != null) {
			xmlCache.remove(tlc);
		}
	}

	public static void removeCspService(String tlc) {
		if (cspServiceCache.get(tlc) != null) {
			cspServiceCache.remove(tlc);
		}
	}

	public static void setAllowedApplications(String sValueAllowedApps) {
		if (LogFlags.debugLogging) {
			Log.d("MxFrameworkHelper", "createAllowedApplicationList: sValueAllowedApps "
					+ sValueAllowedApps);
		}
		if (allowedApplicationList != null) {
			allowedApplicationList = null;
		}

		// Splits on commas only and does not trim, so "a, b" yields "a" and " b", and the second
		// entry will not match package b; an empty string yields one empty entry.
		String[] allowedAppList = sValueAllowedApps.split(",");
		allowedApplicationList = new ArrayList(Arrays.asList(allowedAppList));
	}

	/**
	 * Checks in this order: any API level below KitKat passes; a configured "*.*" entry passes
	 * everything; a name starting with "android.uid.system:" passes; otherwise the name must be in
	 * the default list or the configured list.
	 */
	public static boolean isApplicationAllowed(
			String sApplictionPackageName) {
		final boolean bEnableTestAllowedApplictionList = false;
		if (LogFlags.debugLogging) {
			Log.d("MxFrameworkHelper", "isApplictionAllowed: sApplictionPackageName "
					+ sApplictionPackageName
					+ ", bEnableTestAllowedApplictionList:"
					+ bEnableTestAllowedApplictionList);
		}
		int nDeviceApiLevel = getDeviceApiLevel();
		if (nDeviceApiLevel < Build.VERSION_CODES.KITKAT) {
			return true;
		} else {
			// check if the allow app list is disabled
			if ((allowedApplicationList != null)
					&& allowedApplicationList.contains("*.*")) {
				// allow all applications to access CSPs
				if (LogFlags.debugLogging || LogFlags.infoLogging) {
					Log.d("MxFrameworkHelper", "isApplictionAllowed: allowed app list is disabled: "
							+ allowedApplicationList);
				}
				return true;
			}
			if (sApplictionPackageName != null) {
				// System Apps
				String sApkName = "android.uid.system";
				// Only a prefix match counts, so nIndex is either 0 or -1; for example,
				// "android.uid.system:x" gives 0 and is allowed.
				int nIndex = sApplictionPackageName.startsWith(sApkName + ":") ? 0 : -1;
				if (LogFlags.debugLogging) {
					Log.i("MxFrameworkHelper", "isApplictionAllowed: "
							+ sApplictionPackageName + " index of " + sApkName
							+ ":" + nIndex);
				}
				if (nIndex >= 0) {
					if (LogFlags.debugLogging) {
						Log.d("MxFrameworkHelper", "isApplictionAllowed: "
								+ sApplictionPackageName
								+ " is part of " + sApkName + " and is allowed. ");
					}
					return true;
				}
			}
			// check mApplowedApplicationList
			boolean bSuccess = false;
			if (LogFlags.debugLogging) {
				Log.d("MxFrameworkHelper", "isApplictionAllowed: mApplowedApplicationList: "
						+ allowedApplicationList);
			}
			if (LogFlags.debugLogging && allowedApplicationList != null) {
				Log.d("MxFrameworkHelper", "isApplictionAllowed: mApplowedApplicationList.size:"
						+ allowedApplicationList.size());
			}
			if (LogFlags.debugLogging) {
				Log.d("MxFrameworkHelper",
						"isApplictionAllowed: mDefaultApplowedApplicationList: "
								+ defaultAllowedApplicationList
								+ ", mDefaultApplowedApplicationList.size:"
								+ defaultAllowedApplicationList.size());
			}
			// A null package name also reaches this point and is looked up in both lists.
			if ((defaultAllowedApplicationList
					.contains(sApplictionPackageName))
					|| ((allowedApplicationList != null) && allowedApplicationList
							.contains(sApplictionPackageName))) {
				bSuccess = true;
			}

			return bSuccess;
		}
	}

	/**
	 * Returns false if the TLC has no XML or Android refuses the bind. A true result only means
	 * the bind was requested, because the service arrives later through MxServiceConnection.
	 */
	public boolean bindCsp(String tlc) {
		boolean bBindCSP = true;
		String sXML = (String) xmlCache.get(tlc);
		if (LogFlags.debugLogging) {
			Log.d("MxFrameworkHelper", "bindCSP: sTLC=" + tlc + ", it is sXML: " + sXML);
		}
		if (sXML == null) {
			Log.e("MxFrameworkHelper", "bindCSP: sTLC=["
					+ tlc
					+ "] is * NOT * in local registered CSP cache talble !");
			bBindCSP = false;
		} else {
			XmlDocument xmlDocCsp = new XmlDocument(sXML);
			String[] ret = ConfigXmlUtil.getElementValues(xmlDocCsp, "CspMgr");
			// Only the first CspMgr element is used; its Package and Class name the service
			// component to bind.
			String xmlEntry = ret[0];
			XmlDocument memberXmlDoc = new XmlDocument(xmlEntry);
			String sPackage = ConfigXmlUtil.getElementValue(memberXmlDoc,
					"Package");
			String sClass = ConfigXmlUtil.getElementValue(memberXmlDoc,
					"Class");
			if (LogFlags.debugLogging) {
				Log.d("MxFrameworkHelper", "bindCSP: pkg=" + sPackage + " cls=" + sClass);
			}
			Intent bindServiceIntent = new Intent();
			bindServiceIntent.setComponent(new ComponentName(sPackage, sClass));
			// A service of an earlier bind on this helper is not this TLC's; acquireCspService
			// waits for the new one.
			mxCspService = null;
			// BIND_AUTO_CREATE starts the service if it is not already running.
			bBindCSP = context.bindService(bindServiceIntent,
					serviceConnection, Context.BIND_AUTO_CREATE);
			// A refused bind still holds the connection until it is unbound.
			if (!bBindCSP) {
				context.unbindService(serviceConnection);
			}
			if (LogFlags.debugLogging) {
				Log.d("MxFrameworkHelper", "bindCSP: bBindCSP=" + bBindCSP
						+ " bindServiceIntent: " + bindServiceIntent);
			}
		}
		return bBindCSP;
	}

	/**
	 * Call this after bindCsp. If no service has arrived yet, it waits up to 3000 ms for
	 * onServiceConnected to signal, then caches and returns whatever mxCspService holds. That
	 * value is null after a timeout, an interrupt or a failed binder conversion.
	 */
	public CspService acquireCspService(String tlc) {
		if (mxCspService == null) {
			lock.lock();
			try {
				if (LogFlags.debugLogging) {
					Log.d("MxFrameworkHelper", "getCSPService: wait for service connection ready: mMxCSPService="
							+ mxCspService);
				}

				final long nTimeoutMilli = 3000L;
				// While waiting, await releases the lock so the callback can acquire it; it
				// returns false when the 3000 ms pass without a signal. A service that arrived
				// before the lock was taken needs no wait.
				boolean bConnected = mxCspService != null || serviceConnected.await(nTimeoutMilli,
						TimeUnit.MILLISECONDS);
				if (!bConnected) {
					Log.e("MxFrameworkHelper", "getCSPService: reached timeout value="
							+ nTimeoutMilli + " and bConnected=" + bConnected);
				}
			} catch (InterruptedException ex) {
				Log.e("MxFrameworkHelper", "getCSPService: InterruptedException=" + ex);
			} finally {
				lock.unlock();
			}
		}
		// Caches even a null result under the TLC, so findCspServiceByTlc can return null for a
		// TLC that is present in this map.
		cspServiceCache.put(tlc, mxCspService);
		if (LogFlags.debugLogging) {
			Log.d("MxFrameworkHelper", "getCSPService: mMxCSPService=" + mxCspService);
		}
		return mxCspService;
	}
}
