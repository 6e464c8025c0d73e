package com.jalvaza.applib.drivers;

/**
 * Interface to allow communication between the service binding and an activity.
 */
public interface ServiceBinderListener {

  /**
   * Callback invoked when the service binding has been completed.
   */
  public void serviceBindingComplete();

  /**
   * Callback invoked when the device has disconnected.
   */
  public void deviceDisconnected();

  /**
   * Callback invoked when listeners have been removed and need to be re-registered
   */
  public void reRegisterListeners();
}
