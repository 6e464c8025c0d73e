package com.jalvaza.applib.drivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

/**
 * Wrapper around the device to provide a connection and model to
 * interface to the connection to it as a service.
 * <pre>
 *     startService(intent) -> onStartCommand(intent)
 *     bindService(intent,this, Context.BIND_AUTO_CREATE) -> onBind(intent)/onRebind(onUnbind(intent))
 * </pre>
 */
public class NeckSensorHolderService extends Service {

    /*
     * Notification used when running as a foreground service
     */
    private static final int ONGOING_NOTIFICATION_ID = 123456;
    private NotificationManager mNM;
    private Notification mNot = null;

    /** Return binding */
    private final IBinder mBinder = new LocalBinder();

    /** Allow rebinding */
    private boolean allowRebind = true;

    /** Instance of BTConnection handler */
    private BluetoothConnection btConnection = null;

    /** Instance of the device */
    private NeckSensorAppDevice neckSensorDevice = null;

    /**
     * onCreate
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Kept so the notification service is looked up once when the service is created.
        this.mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * onStartCommand
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createForegroundNotification(intent.getStringExtra("app_name"));

        // If the process is killed, the system does not restart this service on its own.
        return Service.START_NOT_STICKY;
    }


    /**
     * Creates a notification and runs the service in the foreground.
     *
     * @param app_name App name
     */
    private void createForegroundNotification(String app_name){

        this.mNot =  buildForegroundNotification( app_name );
        // startForeground needs a non-zero notification ID. The built notification is kept in
        // mNot.
        startForeground(ONGOING_NOTIFICATION_ID, this.mNot);
    }

    /**
     * Creates the notification that is displayed during foreground services.
     *
     * @param app_name App name
     */
    private Notification buildForegroundNotification(String app_name){
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle(app_name);
        mBuilder.setContentText(app_name);

        // PRIORITY_MAX keeps the ongoing notification near the top on platforms that use
        // notification priority.
        mBuilder.setPriority(Notification.PRIORITY_MAX);

        return mBuilder.build();
    }

    /**
     * Acquires a partial wake lock to keep the CPU running
     */
    private void requestCpuOn(){
        PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The WakeLock is a local variable and is acquired with no timeout.
        PowerManager.WakeLock wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
        wakeLock.acquire();
    }


    /**
     * Ensure BT is on
     */
    public void enableBluetooth(){
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothAdapter.enable();
    }

    /**
     * setter for the Device
     * @param deviceIn Neck Sensor Device to be set
     */
    public void setDevice(NeckSensorAppDevice deviceIn){
        if (deviceIn != null)
            this.neckSensorDevice = deviceIn;
        else
            this.neckSensorDevice = null;

    }

    /**
     * Set the BTConnection
     * @param btConnIn BTConnection
     */
    public void setBtConn(BluetoothConnection btConnIn){
        this.btConnection = btConnIn;
    }

    /**
     * getter for the Device
     * @return Neck Sensor Device
     */
    public NeckSensorAppDevice getDevice(){
        return this.neckSensorDevice;
    }

    /** Getter for BtConn
     * @return BTConnection
     */
    public BluetoothConnection getBtConn(){
        return this.btConnection;
    }


    /**
     * A client is binding to the service with bindService()
     * @param intent sent
     * @return Binder
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same LocalBinder, so all of them share this service instance.
        return this.mBinder;
    }

    /**
     * All clients have unbound with unbindService()
     * @param intent sent
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Device disconnect() should be called independently
        super.onUnbind(intent);
        // Returning true makes the system call onRebind, not onBind, when a client binds again
        // after everyone has unbound.
        return this.allowRebind; // ensure onRebind is called on (re)binding
    }

    /**
     * A client is binding to the service with bindService(), after onUnbind() has already been called
     * @param intent sent
     */
    @Override
    public void onRebind(Intent intent) {

        super.onRebind(intent);
    }

    /**
     * Cleanup
     */
    @Override
    public void onDestroy() {
        // Device disconnect() should be called independently
        super.onDestroy();
    }

    /**
     * Stop the service
     */
    public void closeService(){
        stopSelf();
    }


    /**
     * Local binding support class used in onBind for "Local Service" binding
     */
    public class LocalBinder extends Binder {
        /**
         * Works only for clients in the same process, where the IBinder is this object itself.
         */
        public NeckSensorHolderService getService() {
            // Return this instance of NeckSensorHolderService so clients can call public methods
            return NeckSensorHolderService.this;
        }
    }
}
