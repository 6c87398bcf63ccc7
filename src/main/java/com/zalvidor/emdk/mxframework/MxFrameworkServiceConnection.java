package com.zalvidor.emdk.mxframework;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.zalvidor.emdk.xml.ConfigXmlUtil;
import com.zalvidor.emdk.xml.XmlDocument;

class MxFrameworkServiceConnection implements ServiceConnection
{
	final MxFrameworkActivity activity;

	MxFrameworkServiceConnection(MxFrameworkActivity activity)
	{
		this.activity = activity;
	}
	
	/**
	 * Checks the caller, forwards its XML request to the MX framework service
	 * and returns the response to the caller.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		// This is called when the connection with the service has been established, giving us the service object.
		// While we get back an IBinder, we can interact with the object directly using
		// the interface
		//
		activity.mxFrameworkService = CspService.Stub.asInterface(service);

		String returnValueFromFramework = "";
		String sCallingAppPackageName = "";

		ComponentName callerComponentName = activity.getCallingActivity();
		if (callerComponentName == null)
		{
			String[] sParmNames = new String[0];
			String[] sParmValues = new String[0];
			String[] sErrorElements = new String[0];
			
			Log.e("MxFrameworkActivity",
		    	      "onServiceConnected: "
		    	      + ConfigXmlUtil.createErrorXml(
							null,
							"Permission Error",
							"MxFrameworkActivity: "
	                         + "the name of the calling activity is "
	                         + callerComponentName
	                         + ", the caller is NOT allowed to access MX Framework!",
							sParmNames, sParmValues, sErrorElements));
			activity.finish();
			return;
		}

		sCallingAppPackageName = callerComponentName.getPackageName();
		if (LogFlags.debugLogging)
            Log.d("MxFrameworkActivity",
		      "onServiceConnected: check who is the caller: callerComponentName="
				+ sCallingAppPackageName);

		if (activity.mxFrameworkService != null)
		{
			if (LogFlags.debugLogging)
                Log.d("MxFrameworkActivity",
		      "onServiceConnected: Mx framework service is connected");
					
			String sIsAuthorizedCaller = null;
			String sXmlRequest = null;

			try
			{
				sIsAuthorizedCaller = activity.mxFrameworkService.getValue(sCallingAppPackageName);
				if (Boolean.parseBoolean(sIsAuthorizedCaller) == false) 
				{
					String[] sParmNames = new String[0];
					String[] sParmValues = new String[0];
					String[] sErrorElements = new String[0];

					returnValueFromFramework = ConfigXmlUtil
						.createErrorXml(
								null,
						"Permission Error",
						"MxFrameworkActivity" + sCallingAppPackageName
                                        +
                                        " is NOT allowed to access MX Framework!",
									sParmNames, sParmValues, sErrorElements);
					Log.e("MxFrameworkActivity",
						"onServiceConnected: return ERROR: " + returnValueFromFramework);
				}
				else
				{
					if (LogFlags.debugLogging)
						Log.d("MxFrameworkActivity", "onServiceConnected: Explicit Intent .......");
					sXmlRequest = activity.getIntent().getStringExtra("XMLRequest");
					returnValueFromFramework = activity.mxFrameworkService.processXml(sXmlRequest);
				}
			}
			catch (RemoteException e)
			{
				Log.e("MxFrameworkActivity",
					  "onServiceConnected: mMxFrameworkService: RemoteException: " + e);

				XmlDocument xmlSentFromClient = new XmlDocument(sXmlRequest);
				returnValueFromFramework = ConfigXmlUtil.createTlcErrorXml(
												xmlSentFromClient,
												"MxFrameworkActivity",
											    e.toString());
			}
		}
		else
		{
			// Service bind failed!
			String[] sParmNames = new String[0];
			String[] sParmValues = new String[0];
			String[] sErrorElements = new String[0];
			returnValueFromFramework = ConfigXmlUtil
				.createErrorXml(
								null,
						"Service connection is " + activity.mxFrameworkService,
							"MxFrameworkActivity", sParmNames, sParmValues, sErrorElements);
			Log.e("MxFrameworkActivity", "onServiceConnected: return ERROR: " + returnValueFromFramework);
		}

		if (LogFlags.debugLogging)
			Log.d("MxFrameworkActivity", "onServiceConnected: received Mx framework response: returnValueFromFramework="
                	+ returnValueFromFramework);

		//
		// send result
		//
		Intent response = new Intent();

		response.putExtra("XMLResponse", returnValueFromFramework);

		activity.setResult(Activity.RESULT_OK, response);
		activity.finish();

		if (LogFlags.debugLogging)
			Log.d("MxFrameworkActivity", "onServiceConnected: received Mx framework response: returnValueFromFramework="
                	+ returnValueFromFramework);
	}

	/**
	 * Called when a connection to the Service has been lost.  This typically
	 * happens when the process hosting the service has crashed or been killed.
	 * This does not remove the ServiceConnection itself -- this
	 * binding to the service will remain active, and you will receive a call
	 * to onServiceConnected when the Service is next running.
	 */
	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		activity.mxFrameworkService = null;
		if (LogFlags.debugLogging)
			Log.d("MxFrameworkActivity", "onServiceDisconnected");
	}
} // end of class MxFrameworkServiceConnection
