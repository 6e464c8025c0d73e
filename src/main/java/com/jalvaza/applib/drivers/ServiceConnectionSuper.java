package com.jalvaza.applib.drivers;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Keeps the reference to the bound NeckSensorHolderService and reports binding completion to an
 * optional listener.
 */
public class ServiceConnectionSuper implements ServiceConnection {

    /** listener to service messages, e.g. serviceBindingComplete **/
    protected ServiceBinderListener listener = null;

    /** Service reference **/
    public NeckSensorHolderService mService = null;

    /** Boolean indicating if the service has been bound successfully **/
    protected boolean mBound = false;


    public ServiceConnectionSuper(ServiceBinderListener listenerIn){
        this.listener = listenerIn;
    }


    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder service) {
        // We've bound to the local service, cast the IBinder and get the service instance
        NeckSensorHolderService.LocalBinder binder = (NeckSensorHolderService.LocalBinder) service;
        // The cast works only with NeckSensorHolderService's LocalBinder in the same process.
        this.mService = binder.getService();
        this.mBound = true;

        // Notify listener by calling callback
        if(this.listener != null )
            this.listener.serviceBindingComplete();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        // Only the bound flag is cleared. mService keeps its last reference, and the listener is
        // not called.
        this.mBound = false;
    }

}
