/*
 * Android service that keeps a cache of XML descriptions of CSP services, each keyed by its TLC
 * name, and hands clients one shared binder. onCreate stores the service context in a static
 * field, reads two asset XML files, seeds the cache with the CSP manager's own registration under
 * "CspMgr" and hands the query XML to a StartupTask. getRegisteredCSPs and
 * getAllowedApplicationList each reuse a CspService already known to MxFrameworkHelper, or else
 * bind one. Because they build that helper from the static context, onCreate must run before they
 * are used. cacheRegisteredCSPServices and checkCSPResultForCSPRegistrationUpdate parse CSP
 * manager XML and add entries to, or remove them from, the helper's TLC cache.
 */
package com.zalvidor.emdk.mxframework;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.zalvidor.emdk.xml.ConfigXmlUtil;
import com.zalvidor.emdk.xml.XmlDocument;
import com.zalvidor.emdk.xml.XmlRequestParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;

public class MxFrameworkService extends Service
{
	/**
	 * Trimmed content of CSPManagerCSP_REG.xml, set in onCreate; stays null if the asset could not
	 * be read.
	 */
	private static String cspManagerXml = null;
	/**
	 * Query sent to the CSP manager to list registered CSPs; loaded in onCreate and handed to
	 * StartupTask.
	 */
	static String queryXml = null;
	/**
	 * Built once when the service is constructed and given a reference to it, so every client
	 * binding in gets this same instance.
	 */
	private final CspService.Stub binder = new MxFrameworkBinder(this);
	/**
	 * Context for this service
	 */
	static Context serviceContext;


    /**
     * Read a file from assets folder.
     * 
     * @return the content of File in string format, or null on error
     */
	private String readAssetFile(String file)
    {
        BufferedReader bReader;
        StringBuilder sb;
        String line; 
       
        try
        {
        	// The path is relative to the app's assets folder; a missing file throws, is caught
        	// below and makes the method return null.
        	bReader = new BufferedReader(new InputStreamReader(this.getAssets().open(file)));
        	sb = new StringBuilder();
        
            // Read line by line and append to string builder
            while ((line = bReader.readLine()) != null)
            {
                // Lines are trimmed and joined with no separator, so indentation and line breaks
                // vanish: "  <a>" and "  <b/>" become "<a><b/>".
                sb.append(line.trim());
            }
            
            bReader.close();
            if (LogFlags.debugLogging)
            	Log.d("MxFrameworkService", "getXml: >>>>>>>>>>>>>>>sb.toString() = " + sb.toString());
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        	return null;
        }
        return sb.toString();
    }
	/**
	 * Sends a query request to the CSP Manager and returns its response.
	 *
	 *@return String containing return xml value, or null on failure
	 */
	final String getRegisteredCSPs(String contentXML){
		String registeredCSPServices = null;
		// Tries a CSP manager connection already known to the helper first and only binds a new
		// one when none is found.
		CspService serviceCSPManager = MxFrameworkHelper.findCspServiceByTlc("CspMgr"); //check whether the service to CSP Manager has been established
		if(LogFlags.debugLogging)
			Log.d("MxFrameworkService",
				"getRegisteredCSPsFromCSPManager: serviceCSPManager = " + serviceCSPManager);
		if (serviceCSPManager == null){
			// Relies on the static context set in onCreate.
			MxFrameworkHelper helper = new MxFrameworkHelper(MxFrameworkService.serviceContext);
			// A failed bind returns null at once without sending any request.
			if (helper.bindCsp("CspMgr"))
				serviceCSPManager = helper.acquireCspService("CspMgr");
			else {
				Log.e("MxFrameworkService",
					"getRegisteredCSPsFromCSPManager: bind to CSP manager failed! ");
				return registeredCSPServices;
			}
		}

		try
		{
			// acquireCspService can still yield null after a successful bind, so this check stays.
			if (serviceCSPManager != null)
				registeredCSPServices = serviceCSPManager.processXmlRequest2(contentXML, new HashMap<String, String>());
			else {
				Log.e("MxFrameworkService",
					"getRegisteredCSPsFromCSPManager: connection service from CspMgr is "
					+ serviceCSPManager);
				registeredCSPServices = null;
			}
		}
		catch (RemoteException e)  {
			Log.e("MxFrameworkService",
		    	"getRegisteredCSPsFromCSPManager: RemoteException from CspMgr: " + e);
		}
		catch (Exception e)  {
			Log.e("MxFrameworkService",
		    	"getRegisteredCSPsFromCSPManager: Exception from CspMgr: " + e);
		}

		if (LogFlags.debugLogging || LogFlags.infoLogging)
			Log.i("MxFrameworkService",
				"getRegisteredCSPsFromCSPManager: registeredCSPServices = " + registeredCSPServices);
		return registeredCSPServices;

	}

    /**
     * This function sends a request to the Access Manager and returns
     * a string value of the Allowed Packages.
     *
     * @return List of packages allowed to access the Framework
     */
    final String getAllowedApplicationList()
    {
    	String sAllowedAppList = null;
    	// Same lookup-then-bind sequence as getRegisteredCSPs, but for the access manager.
    	CspService serviceAccessMgr = MxFrameworkHelper.findCspServiceByTlc("AccessMgr"); //check whether the service to Access Manager has been established
    	if(LogFlags.debugLogging )
    		Log.d("MxFrameworkService", "getAndCacheAlllowedApplictionlist: serviceAccessMgr = " + serviceAccessMgr);    
    	if (serviceAccessMgr == null) {
    		MxFrameworkHelper helper = new MxFrameworkHelper(MxFrameworkService.serviceContext);
    		if (helper.bindCsp("AccessMgr"))
    			serviceAccessMgr = helper.acquireCspService("AccessMgr");
    		else {
    			Log.e("MxFrameworkService", "getAndCacheAlllowedApplictionlist: bind to Accesss Manager failed! ");
    			return sAllowedAppList;
    		}
    	}
    	
    	try
    	{
			if (serviceAccessMgr != null) 
			{
	            // Reads a single key from the access manager; only a non-null answer is passed to
	            // setAllowedApplications, so a null answer leaves it uncalled.
	            sAllowedAppList = serviceAccessMgr.getValue("AllowSubmitXMLPackageNames"); 
	            if (sAllowedAppList != null){
	            	/** Store access Manager response */
	            	MxFrameworkHelper.setAllowedApplications(sAllowedAppList);
	            }
	            else{
	        		Log.e("MxFrameworkService", "getAndCacheAlllowedApplictionlist:  return from Access manager: sAllowedAppList = " + sAllowedAppList);
	            }
			}
			else{
        		Log.e("MxFrameworkService", "getAndCacheAlllowedApplictionlist: connection service from serviceAccessMgr is " + serviceAccessMgr);    
                sAllowedAppList = null;
			}
    	}
    	catch (RemoteException e)  {
    		Log.e("MxFrameworkService", "getAndCacheAlllowedApplictionlist: RemoteException from AccessMgr: " + e);
        }
    	catch (Exception e)  {
    		Log.e("MxFrameworkService", "getAndCacheAlllowedApplictionlist: Exception from AccessMgr: " + e);
        }
    	
    	if (LogFlags.debugLogging || LogFlags.infoLogging)
	        	Log.i("MxFrameworkService", "getAndCacheAlllowedApplictionlist: allowed application list = " + sAllowedAppList);
		return sAllowedAppList;
    }
    
    /**
     * This function parses the content of the sRegisteredCSPsXML string and
     * caches the XML of each CSP keyed by its TLC.
     * 
     * @return true if the registered CSPs were cached successfully
     */
    final boolean cacheRegisteredCSPServices(String sRegisteredCSPsXML)
    {
    	boolean ret = false;
    	if (LogFlags.debugLogging)
	    		Log.d("MxFrameworkService", "cacheRegisteredCSPServices: sRegisteredCSPsXML=\n" + sRegisteredCSPsXML);
        try
        {
            // A null input, such as the result of a failed getRegisteredCSPs, gives false without
            // touching the cache.
            if (sRegisteredCSPsXML == null)
            {
        		Log.e("MxFrameworkService", "cacheRegisteredCSPServices: Get registered CSPs failed! sRegisteredCSPsXML=\n" + sRegisteredCSPsXML);
            }
            else
            {
    			XmlDocument xd = new XmlDocument(sRegisteredCSPsXML);
    			XmlRequestParser xrp = new XmlRequestParser(xd);
    			// Splits the response into one XML string per TLC node found in it.
    			String[] xmlTLCStringArray = xrp.extractTlcStrings(xrp.findTlcNodes());
    			if (LogFlags.debugLogging || LogFlags.infoLogging)
    				Log.i("MxFrameworkService", "cacheRegisteredCSPServices: xmlTLCStringArray.length=" + xmlTLCStringArray.length);
    			for (String sXmlForEachTLC : xmlTLCStringArray) 
    			{
    				if (LogFlags.debugLogging)
    				{
    					Log.d("MxFrameworkService", "cacheRegisteredCSPServices: sXmlForEachTLC=" + sXmlForEachTLC);
    				}

    				XmlDocument xdForEachTLC = new XmlDocument(sXmlForEachTLC);
    				
    				if (LogFlags.debugLogging)
    					Log.d("MxFrameworkService", "cacheRegisteredCSPServices: xdForEachTLC=" + xdForEachTLC);
    				
    				//retrieve inner data: CspMgr >> Characteristic
    				String[] innerCharStrRegCsp = ConfigXmlUtil.getElementValues(xdForEachTLC, "CspMgr");
    				
    				if (LogFlags.debugLogging)
    					Log.d("MxFrameworkService", "cacheRegisteredCSPServices: innerCharStrRegCsp[0]" + innerCharStrRegCsp[0]);
    				
    				// Takes the first CspMgr element; if a TLC entry has none, indexing throws,
    				// the outer catch returns false and entries already cached stay in place.
    				XmlDocument xdInnerCharStrRegCsp = new XmlDocument(innerCharStrRegCsp[0]);
    				// The TLC name is the Characteristic value inside CspMgr, and the whole
    				// per-TLC XML is cached under that name.
    				String sTLC = ConfigXmlUtil.getElementValue(xdInnerCharStrRegCsp, "Characteristic");
    				
    				MxFrameworkHelper.addTlcXmlToCache(sTLC, sXmlForEachTLC);
    				if (LogFlags.debugLogging)
    					Log.d("MxFrameworkService", 
    					         "cacheRegisteredCSPServices: xmlTLCStringArray.length=" + xmlTLCStringArray.length +
    				             ", sTLC = " + sTLC + ", sXmlForEachTLC = " + sXmlForEachTLC);
    			}
                // Reached only when every entry was processed; an empty array still gives true.
                ret = true;
    		}
        }
    	catch (Exception e)
        {
    		Log.e("MxFrameworkService", "cacheRegisteredCSPServices: Exception:" + e);
        }
        return ret;
    }
    
    /**
     * Applies one registration result: if the XML holds no error and has a CspAction, the TLC from
     * CspMgr >> Characteristic is added with the whole XML or removed; other actions are ignored
     * and exceptions are only logged.
     */
    final void checkCSPResultForCSPRegistrationUpdate(String sRegisteredCSPsXML)
    {
    	try{
			XmlDocument xd = new XmlDocument(sRegisteredCSPsXML);
			// Any error element in the result skips the update entirely.
			if (ConfigXmlUtil.findError(xd) == null){
				String sParmAction = ConfigXmlUtil.getElementValue(xd, "CspAction");
				if (sParmAction == null){
					Log.e("MxFrameworkService", "checkCSPResultForCSPRegistrationUpdate: sParmAction = " + sParmAction);
				}
				else{
					//retrieve inner data: CspMgr >> Characteristic
					String[] innerCharStrRegCsp = ConfigXmlUtil.getElementValues(xd, "CspMgr" );
					XmlDocument xdInnerCharStrRegCsp = new XmlDocument(innerCharStrRegCsp[0]);
					String sTLC = ConfigXmlUtil.getElementValue(xdInnerCharStrRegCsp, "Characteristic");

					// The comparison ignores case, so "add" and "ADD" also add the entry.
					if (sParmAction.equalsIgnoreCase("Add"))
						MxFrameworkHelper.addTlcXmlToCache(sTLC, sRegisteredCSPsXML);
					else if (sParmAction.equalsIgnoreCase("Remove"))	
						MxFrameworkHelper.removeTlc(sTLC);
				}
			}
    	}
		catch (Exception e)
		{
			Log.e("MxFrameworkService", "checkCSPResultForCSPRegistrationUpdate: Exception = " + e);
		}

    	
    }

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		// The same binder is returned for every intent.
		return binder;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set first, so the helpers that the methods above build for binding have a context.
		MxFrameworkService.serviceContext = this;
	    cspManagerXml = readAssetFile("CSPManagerCSP_REG.xml");
		if(LogFlags.debugLogging || LogFlags.infoLogging)
			Log.i("MxFrameworkService", "onCreate: mCSPManagerXML = " + MxFrameworkService.cspManagerXml);
     	// The CSP manager's own XML is cached before the query runs; if the asset read failed,
     	// null is passed as the XML.
     	MxFrameworkHelper.addTlcXmlToCache("CspMgr", MxFrameworkService.cspManagerXml);
     	
	    MxFrameworkService.queryXml = readAssetFile("QueryRegisteredCSPs.xml");
	    if (LogFlags.debugLogging)
	    		Log.d("MxFrameworkService", "onCreate: Prepare query: mQueryRegisteredCSPs = " + MxFrameworkService.queryXml);

		StartupTask st = new StartupTask(this);
		// If reading QueryRegisteredCSPs.xml failed, StartupTask receives null here.
		st.execute(MxFrameworkService.queryXml);

	    if (LogFlags.debugLogging || LogFlags.infoLogging)
		  Log.i("MxFrameworkService", "onCreate: Done");
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		if (LogFlags.debugLogging)
			Log.i("MxFrameworkService", "onDestroy: is called.");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(LogFlags.debugLogging )
		      Log.d("MxFrameworkService", "onStartCommand: We do not support unbound service, so do nothing.  flags=" + flags + " startId=" + startId + " intent=" + intent);
		// START_STICKY asks the system to restart the service after it is killed; apart from
		// logging, start requests are ignored.
		return START_STICKY;
	}
}
