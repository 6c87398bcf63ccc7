/*
 * Receives Android's binding callbacks for one MxFrameworkHelper and hands the bound service over
 * to it. onServiceConnected converts the binder with CspService.Stub.asInterface, stores the
 * result in the helper under the helper's lock and signals serviceConnected, which wakes a waiting
 * acquireCspService. onServiceDisconnected clears the stored reference.
 */
package com.zalvidor.emdk.mxframework;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

class MxServiceConnection implements ServiceConnection {
    final MxFrameworkHelper framework;
    
    MxServiceConnection(MxFrameworkHelper framework) {
		super();
		this.framework = framework;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
        if (LogFlags.debugLogging) {
             Log.d("MxFrameworkHelper", "onServiceConnected: lock >>>");
        }
        framework.lock.lock();
        try {
            framework.mxCspService = CspService.Stub.asInterface(service);
            if (framework.mxCspService == null) {
                Log.e("MxFrameworkHelper",
                        "onServiceConnected: CSP service is NOT connected!  mMxCSPService=" + framework.mxCspService);
            } else {
                if (LogFlags.debugLogging) {
                    Log.d("MxFrameworkHelper", "onServiceConnected: CSP service is connected!!!");
                }
            }
            // Signals even when the conversion gave null, so a waiting acquireCspService returns
            // at once instead of waiting out its timeout.
            framework.serviceConnected.signal();
        } finally {
            framework.lock.unlock();
            if (LogFlags.debugLogging) {
                 Log.d("MxFrameworkHelper", "onServiceConnected: unlock <<<");
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Cleared without taking the lock, so the next acquireCspService on this helper waits
        // again for a reconnect.
        framework.mxCspService = null;
        if (LogFlags.debugLogging) {
            Log.d("MxFrameworkHelper", "onServiceDisconnected");
        }
    }
}
