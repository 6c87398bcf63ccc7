/*
 * Runs the framework service's start-up work on an AsyncTask background thread. It loads the
 * registered CSP list, caches it, and loads the allowed-application list, then announces readiness
 * by broadcast. A first-run flag in private shared preferences makes the registration-request
 * broadcast go out only once, while the ready broadcast is sent on every run.
 */
package com.zalvidor.emdk.mxframework;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

// runs the service start-up work in the background

@SuppressWarnings("rawtypes")
class StartupTask extends AsyncTask
{
    /**
     * Service whose query, cache and broadcast methods do all the work; the task keeps no other
     * state.
     */
    final MxFrameworkService service;

    StartupTask(MxFrameworkService service)
    {
        this.service = service;
    }

    /**
     * The steps run in a fixed order: the CSP cache and the allowed list are loaded before either
     * broadcast, so receivers that react to the broadcasts find them filled. Failures are only
     * logged and never stop later steps. The raw CSP list string becomes the task's result.
     */
    protected String initialize( String... ignored )
    {
        String sRegisteredServiceList  = "";
        String sAllowedApplicationList = "";

        // 1st the CSP Mgr. to retrieve the list of CSP
        sRegisteredServiceList = service.getRegisteredCSPs(MxFrameworkService.queryXml);

        // True: the code is correct
        // False: something was wrong.
        // building cache table from the result returned from DB.
        if( service.cacheRegisteredCSPServices( sRegisteredServiceList ) != true )
        {
            Log.e("MxFrameworkService", "doInBackground: building cache table failed!");
        }

        sAllowedApplicationList = service.getAllowedApplicationList();
        if ( sAllowedApplicationList == null )
        {
            Log.e("MxFrameworkService", "doInBackground: getAndCacheAlllowedApplictionlist return: " + sAllowedApplicationList);
        }

        // check the disk persist area to see if the CSPs registration is DONE.
        SharedPreferences  prefs  = service.getSharedPreferences("MMFW_Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        // A missing flag reads as false, so a fresh install or cleared app data counts as a first
        // run.
        boolean bIsCSPRegistrationDone = prefs.getBoolean("DoneCSPRegistration", false);

        if ( LogFlags.debugLogging )
        {
            Log.d("MxFrameworkService", "doInBackground: *Plug-in* CSPs registered before? bIsCSPRegistrationDone = " + bIsCSPRegistrationDone);
        }

        // we check the disk persist storage if the CSPs registration is DONE.
        // [1] Mx Framework know there are additional CSPs in the system need to register themselves.
        if (bIsCSPRegistrationDone == false)
        {
            // The flag is committed before the broadcast and the commit result is not checked, so
            // the registration request is sent at most once while the preference survives.
            prefsEditor.putBoolean("DoneCSPRegistration", true);
            prefsEditor.commit();

            if ( LogFlags.debugLogging || LogFlags.infoLogging )
            {
                Log.i("MxFrameworkService", "doInBackground: send intent out for *Device Built-in and Plug-in* CSPs to register themselves!");
            }
            // send intent to all CSPs and let them know they can register themselves now ...
            Intent i_ReadyForCSPRegistration = new Intent();
            i_ReadyForCSPRegistration.setAction("com.zalvidor.emdk.mxframework.intent.READY_FOR_CSP_REGISTRATION");
            service.sendBroadcast(i_ReadyForCSPRegistration);
        }

        // [2] even if CSPs in the system have registered themselves.
        // Mx Framework need notify all of the clients (TLCs) the Mx Framework is ready to work!
        // sends intent to broadcast that the framework service is ready
        Intent i = new Intent();
        i.setAction("com.zalvidor.emdk.mxframework.intent.MX_FRAMEWORK_SERVICE_IS_READY");
        service.sendBroadcast(i);

        if ( LogFlags.debugLogging || LogFlags.infoLogging )
        {
            Log.i("MxFrameworkService", "doInBackground: send intent out: MXMF and Framework Built-in CSPs are ready!");
        }


        return sRegisteredServiceList;
    }

    /**
     * The arguments arrive as an Object[], not a String[]; initialize ignores them, so none are
     * passed on.
     */
    @Override
    protected Object doInBackground(Object[] objects) {
        return initialize();
    }
}
