/*
 * Tracks whether a network connection is up. It sets hasNetwork from the connectivity service when
 * constructed with a context and again on each broadcast it receives. It can also switch its own
 * receiver component on or off through the package manager.
 */
package com.weldemex.gpsarrowlib;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStateMonitor extends BroadcastReceiver {
    /**
     * Static, so the context given to any instance is shared by all of them, including one the
     * platform creates with the no-argument constructor. toggleReceiver depends on it having been
     * set.
     */
    static Context mContext = null;
    public boolean hasNetwork = false;

//Constructor
    public NetworkStateMonitor()
    {
        super();
    }

    public NetworkStateMonitor(Context context) {
        mContext = context;
        hasNetwork = checkService(mContext);
    }
//Constructor

    public void toggleReceiver(boolean enable) {
        ComponentName receiver = new ComponentName(mContext, NetworkStateMonitor.class);
        PackageManager pm = mContext.getApplicationContext().getPackageManager();

        if(enable)
            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        else
            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    private boolean checkService(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network counts as offline; a network that is still connecting counts as
        // online.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        hasNetwork = checkService(context);
    }
}
