/*
 * Tracks a binding to NeckSensorHolderService and reports whether it is bound and whether the
 * bound service holds a device.
 */
package com.jalvaza.applib.drivers;

/**
 * Service binding that connects with a NeckSensorHolderService
 */
public class ServiceConnectionSub extends ServiceConnectionSuper {

    public ServiceConnectionSub(ServiceBinderListener listenerIn){
        super(listenerIn);
    }

    public ServiceConnectionSub(){
        // With no listener, onServiceConnected skips the serviceBindingComplete callback.
        super(null);
    }

    public boolean isConnected() {
        return (this.mService != null && this.mService.getDevice() != null);
    }

    public boolean isBound() {
            return (this.mBound);
    }
}
