/*
 * Handles the bind callbacks of the Mx framework service for a MxFrameworkActivity. Once
 * connected, it checks whether the calling package may use the framework. If so, it passes the
 * caller's XML request to the service and returns the service's XML reply as the activity's
 * result, then finishes the activity. The service handle is stored in the activity's service field
 * and cleared again on disconnect. Permission, null-service and remote failures are also reported
 * to the caller as XML documents.
 */
package com.zalvidor.emdk.mxframework;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.zalvidor.emdk.profile.CharacteristicUtils;
import com.zalvidor.emdk.profile.XmlDocument;

/**
 * Service connection class of Mx framework
 * 
 */
class ActivityServiceConnection implements ServiceConnection {
	
	/**
	 * Activity whose service field, intent and result this connection reads and writes; it is set
	 * once, in the constructor.
	 */
	final MxFrameworkActivity activity;

	ActivityServiceConnection(MxFrameworkActivity act) {
		activity = act;
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// This is called when the connection with the service has been established, giving us the service object we can use to interact with the service.
		activity.service = MxFrameworkStub.asInterface(service);

		// getCallingActivity is non-null only when the activity was started for a result, so any
		// other launch leaves no package to check and no one to reply to.
		ComponentName callerComponentName = activity.getCallingActivity();

		// With no caller, the error document is only logged, and the activity finishes without
		// setting a result.
		if(callerComponentName == null) {
			String[] sAttributes= {}, sAttributeValues={}, sNames={};
			Log.e("MxFrameworkActivity","onServiceConnected: "
					+ CharacteristicUtils.rebuildDocument(null, "Permission Error", "MxFrameworkActivity: the name of the calling activity is " +callerComponentName + ", the caller is NOT allowed to access MX Framework!", sAttributes, sAttributeValues, sNames));
			activity.finish();
		} else {
			String sCallerPkgName = callerComponentName.getPackageName();
			if(MxFrameworkDebug.debugEnabled) {
				Log.d("MxFrameworkActivity", "onServiceConnected: check who is the caller: callerComponentName="
						+sCallerPkgName);
			}  

			String returnValueFromFramework = null;

			if(activity.service != null){
				if(MxFrameworkDebug.debugEnabled){  
					Log.d("MxFrameworkActivity","onServiceConnected: Mx framework service is connected");
				}

				String explicitIntentRequestXml = null;
				try {
					// processMap answers with text; Boolean.parseBoolean treats anything but
					// "true" (any case), including null, as false, so an unexpected answer denies
					// access.
					boolean bAllow = Boolean.parseBoolean(activity.service.processMap(sCallerPkgName));
					if(!bAllow) {
						String[] sAttributes= {}, sAttributeValues={}, sNames={};
						returnValueFromFramework = CharacteristicUtils.rebuildDocument(null, "Permission Error", "MxFrameworkActivity"+sCallerPkgName+" is NOT allowed to access MX Framework!", sAttributes, sAttributeValues, sNames);
						Log.e("MxFrameworkActivity", "onServiceConnected: return ERROR: "+ returnValueFromFramework );
					}else{
						if(MxFrameworkDebug.debugEnabled)
							Log.d("MxFrameworkActivity",	"onServiceConnected: Explicit Intent .......");
						// The request is taken unchanged from the XMLRequest extra of the
						// launching intent and is null if that extra is absent.
						explicitIntentRequestXml = activity.getIntent().getStringExtra("XMLRequest");
						returnValueFromFramework = activity.service.processXml(explicitIntentRequestXml);
						
					}
				} catch (RemoteException e) {
					Log.e("MxFrameworkActivity","onServiceConnected: mMxFrameworkService: RemoteException: "+ e);
					// If processMap threw, explicitIntentRequestXml is still null here, so the
					// error reply is built from a null request in that case.
					XmlDocument xdRequest = new XmlDocument(explicitIntentRequestXml);
					returnValueFromFramework = CharacteristicUtils.buildXml(xdRequest,"MxFrameworkActivity", e.toString());
				}
			}else{
				// With no service handle, the reply is an error document naming the null
				// connection instead of a call to the service.
				String[] sAttributes= {}, sAttributeValues={}, sNames={};
				returnValueFromFramework = CharacteristicUtils.rebuildDocument(null, "Service connection is " + activity.service, "MxFrameworkActivity", sAttributes, sAttributeValues, sNames);
				Log.e("MxFrameworkActivity", "onServiceConnected: return ERROR: "+ returnValueFromFramework );
			}

			if(MxFrameworkDebug.debugEnabled)
				Log.d("MxFrameworkActivity",	"onServiceConnected: received Mx framework response: returnValueFromFramework="+ returnValueFromFramework);

			// Every path that reaches here replies with RESULT_OK, error documents included, so
			// callers must read the XMLResponse content rather than the result code.
			Intent returnDataIntent = new Intent();
			returnDataIntent.putExtra("XMLResponse",returnValueFromFramework);
			activity.setResult(Activity.RESULT_OK, returnDataIntent);
			activity.finish();            
			if(MxFrameworkDebug.debugEnabled)
				Log.d("MxFrameworkActivity",	"onServiceConnected: received Mx framework response: returnValueFromFramework="+ returnValueFromFramework);
		}	
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
		// This is called when the connection with the service has been unexpectedly disconnected -- that is, its process crashed.
		activity.service = null;
		if(MxFrameworkDebug.debugEnabled)
			Log.d("MxFrameworkActivity","onServiceDisconnected");
	}
}
