/*
 * Headless activity that binds to the Mx framework service each time it starts and unbinds when it
 * is destroyed. Checking the caller and relaying the XML request happen in the service connection
 * callbacks, which set the result and finish the activity. The LogD extra of the launching intent
 * switches the static debug flag in MxFrameworkDebug, which is shared by the whole package. When
 * binding fails, the activity replies at once with an XMLResponse describing the failure.
 */
package com.zalvidor.emdk.mxframework;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.util.Log;

/**
 * Activity started by explicit intent for Mx framework, which uses the Mx
 * framework service and shows no UI to the caller.
 * 
 */
public class MxFrameworkActivity extends Activity {
	CspService mxFrameworkService = null;
	/**
	 * Created together with the activity, so the same connection object reaches bindService in
	 * onStart and unbindService in onDestroy.
	 */
	private ServiceConnection serviceConnection = new MxFrameworkServiceConnection(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (MxFrameworkDebug.debugEnabled)
			Log.d("MxFrameworkActivity", "onCreate");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The binding is released only on destroy, after the connection callback has called
		// finish, so it stays bound until the reply has been set.
		unbindService(serviceConnection);
		
		if(MxFrameworkDebug.debugEnabled)
			Log.d("MxFrameworkActivity", "onDestroy");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		if(MxFrameworkDebug.debugEnabled) {
			Log.d("MxFrameworkActivity", "onStart: get intent from MDM application ");
	    }
		
		Intent intent = getIntent();
		if(intent != null) {
			// The flag is set again on every start: a missing or false LogD extra turns debug
			// logging off for every class that reads the static flag.
			if(true == intent.getBooleanExtra("LogD", false))
				MxFrameworkDebug.debugEnabled = true;
			else
				MxFrameworkDebug.debugEnabled = false;
		}
		
		if(MxFrameworkDebug.debugEnabled || MxFrameworkDebug.infoEnabled) {
			Log.i("MxFrameworkActivity", "onStart: This is an Explicit Intent ... extras: " + intent.getExtras().size());
		}
	    if(MxFrameworkDebug.debugEnabled) {
    		Log.d("MxFrameworkActivity", "onStart: MxFrameworkDebug.D = " + MxFrameworkDebug.debugEnabled);
	    }
	    
	    Intent mxFrameworkServiceIntent = new Intent();
		// The explicit component names exactly one service class, and BIND_AUTO_CREATE starts that
		// service if it is not running.
		mxFrameworkServiceIntent.setComponent(new ComponentName("com.zalvidor.emdk.mxframework",
																			  "com.zalvidor.emdk.mxframework.MxFrameworkService"));
		boolean bMxFrameworkServiceBound = bindService(mxFrameworkServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		if(MxFrameworkDebug.debugEnabled) {
			Log.d("MxFrameworkActivity","onStart: bMxFrameworkServiceBound: " + bMxFrameworkServiceBound);
		}

		// When bindService returns false no connection callback arrives, so the reply must be set
		// and the activity finished here or the caller would get no result.
		if(!bMxFrameworkServiceBound) {
			Log.e("MxFrameworkActivity", "onStart: explicit Intent: bindService to MxFrameworkService return: " + bMxFrameworkServiceBound);
			Intent returnDataIntent = new Intent();
			returnDataIntent.putExtra("XMLResponse", "bindService to MxFrameworkService return: " + bMxFrameworkServiceBound);
			setResult(RESULT_OK, returnDataIntent);
			finish();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if(MxFrameworkDebug.debugEnabled)
			Log.d("MxFrameworkActivity","onStop: call unbindService");
	}

 }
