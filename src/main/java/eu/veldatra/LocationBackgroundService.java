package eu.veldatra;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import eu.veldatra.lite.R;

/**
 * This is the GPS background service. This service stays in background receiving location data, while the client 
 * application may be suspended. The service has two states: ON and OFF. When ON the service receives location data until 
 * the LocationManager is explicitly stopped.  
 *
 */
public class LocationBackgroundService extends Service implements LocationListener
{
    /** Binder to the LocationBackgroundService */
    private final IBinder mBinder = new MyBinder();

    /** The listener for the LocationBackgroundService */
    private LocationBackgroundServiceListener mListener = null;

    /** The most recent available location */
    private Location mLastLocation = null;

    /** The on/off state of the service */
    private boolean mIsOn = false;

    /** The requested interval between two location updates */
    private int mRequestInterval = 1000;

    /**
     * The manager of the gps receiver
     */
    private LocationManager mLocationManager;
    
    private SensorManager mSensorManager = null;
	private Sensor mPressure = null;
	private Sensor mLight = null;
	private Sensor mTemperature = null;
	private Sensor mHumidity = null;
	
	/**
	 * Readings stay 0 until the first event arrives and are reset to 0 on every start, so 0 also
	 * means absent, disabled or not yet reported.
	 */
	private float mLastTemperature = 0;
	private float mLastLight = 0;
	private float mLastHumidity = 0;
	private float mLastPressure = 0;
	
	/**
	 * Keeps only the latest reading per sensor type; values[0] is the single measured value for
	 * each of these four types, and other types are ignored.
	 */
	private SensorEventListener mSensorListener = new SensorEventListener() {

		@Override
		public final void onSensorChanged(SensorEvent event) {
			switch (event.sensor.getType()) {
		    case Sensor.TYPE_LIGHT:
		    	mLastLight = event.values[0];
		        break;
		    case Sensor.TYPE_PRESSURE:
		    	mLastPressure = event.values[0];
		        break;
		    case Sensor.TYPE_AMBIENT_TEMPERATURE:
		    	mLastTemperature = event.values[0];
		        break;
		    case Sensor.TYPE_RELATIVE_HUMIDITY:
		    	mLastHumidity = event.values[0];
		        break;
		    default:
		        break;
		    }
		}
		
		@Override
		public final void onAccuracyChanged(Sensor sensor, int accuracy) {
		    // ignore
		}
	};
    

    /**
     * Service start command
     * Looks up the location manager and the available ambient sensors.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        
        mSensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
        // A sensor field stays null when the device has no sensor of that type; registration later
        // skips null fields.
        if (mSensorManager.getSensorList(Sensor.TYPE_PRESSURE) != null  && mSensorManager.getSensorList(Sensor.TYPE_PRESSURE).size()>0)
        	mPressure = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        if (mSensorManager.getSensorList(Sensor.TYPE_LIGHT) != null && mSensorManager.getSensorList(Sensor.TYPE_LIGHT).size()>0)
	    	mLight = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (mSensorManager.getSensorList(Sensor.TYPE_AMBIENT_TEMPERATURE) != null && mSensorManager.getSensorList(Sensor.TYPE_AMBIENT_TEMPERATURE).size()>0)
	        mTemperature = mSensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        if (mSensorManager.getSensorList(Sensor.TYPE_RELATIVE_HUMIDITY) != null && mSensorManager.getSensorList(Sensor.TYPE_RELATIVE_HUMIDITY).size()>0)
	        mHumidity = mSensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY);

        // The system will not restart this service on its own after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Every client gets the same binder, which hands back this instance directly, so binding
        // works only inside this process.
        return mBinder;
    }

    // ___________________________________________________________________________________________
    // Service API

    /**
     * Listener setter for this service
     *
     * @param listener the client activity listener (set this to null to disable callback)
     */
    public void setGPSLocationListener(LocationBackgroundServiceListener listener)
    {
        mListener = listener;
    }

    /**
     * This method can be called at runtime changing the stored request interval.
     * @param interval Integer value of needed interval between two sampling location points.
     * @param dist Float value of needed minimum distance between two sampling location points (not used).
     */
    public synchronized void updateInterval(int interval, float dist)
    {
        // Only stores the value; location updates already requested are not re-requested here.
        if (interval != mRequestInterval)    {mRequestInterval=interval;}
    }

    /**
     * Start querying the LocationManager for updates
     */
    public void startLocationManager(int interval, float dist, boolean isSensorAmbientEnabled)
    {
        // The stored interval is not passed on: minTime is 0, so only dist limits how often
        // updates arrive.
        mRequestInterval = interval;

        // Starting the Location Manager
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, dist, this);
        // Also changed by onProviderDisabled and onProviderEnabled.
        mIsOn = true;
        
        // Incremented before use, so each start posts its foreground notification under a new ID.
        VeldatraActivity.ONGOING_NOTIFICATION_ID++;
        Intent notificationIntent = new Intent(this, VeldatraActivity.class);
        PendingIntent pendingIntent=PendingIntent.getActivity(this, 0,
                                notificationIntent, 0);
        Notification.Builder notificationBuilder = new Notification.Builder(this).setContentIntent(pendingIntent)
	   	 	 .setSmallIcon(R.drawable.notification_icon)
	   	 	 .setContentTitle(getResources().getString(R.string.location_enabled_notification_title))
	   	 	 .setContentText(getResources().getString(R.string.location_enabled_notification_msg));
		Notification notification = notificationBuilder.build();
		startForeground(VeldatraActivity.ONGOING_NOTIFICATION_ID, notification);
		
		// Clears readings from an earlier session so they are not sent with new locations.
		mLastTemperature = 0;
        mLastLight = 0;
        mLastHumidity = 0;
        mLastPressure = 0;
        
        // Starting the Sensor Manager, only if isSensorAmbientEnabled == true
        if (isSensorAmbientEnabled)
        {
        	// Registers only the sensors found in onStartCommand, all on the same listener.
        	if (mPressure!= null) mSensorManager.registerListener(mSensorListener, mPressure, SensorManager.SENSOR_DELAY_NORMAL);
        	if (mLight!= null) mSensorManager.registerListener(mSensorListener, mLight, SensorManager.SENSOR_DELAY_NORMAL);
        	if (mTemperature!= null) mSensorManager.registerListener(mSensorListener, mTemperature, SensorManager.SENSOR_DELAY_NORMAL);
        	if (mHumidity!= null) mSensorManager.registerListener(mSensorListener, mHumidity, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Stop querying the LocationManager for updates
     *
     */
    public void stopLocationManager()
    {
        mIsOn = false;
        // Order mirrors start: location updates, foreground notification (true also removes it),
        // then every sensor on the shared listener.
        mLocationManager.removeUpdates(this);
        stopForeground(true);
        mSensorManager.unregisterListener(mSensorListener);
    }

    /**
     * Get the most recent available location
     *
     * @return the most recent available location, or null if no(t yet) available
     */
    public synchronized Location getLastLocation()
    {
        return mLastLocation;
    }

    // ___________________________________________________________________________________________
    // LocationListener implementation

    @Override
    public void onLocationChanged(Location location)
    {
        // Runs on the looper of the thread that called startLocationManager.
        mLastLocation = location;

        // Sensor values are the last cached readings, possibly 0.
        if (mListener != null)  mListener.gpsLocationUpdated(location, mLastPressure, mLastLight, mLastHumidity, mLastTemperature);
    }

    @Override
    public void onProviderDisabled(String provider)
    {
        // Location updates stay registered; onProviderEnabled sets the state back to on and
        // notifies the listener.
        mIsOn = false;

        if (mListener != null)  mListener.gpsLocationStopped();
    }

    @Override
    public void onProviderEnabled(String provider)
    {
        mIsOn = true;

        if (mListener != null)  mListener.gpsLocationStarted();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
        // status is one of the LocationProvider availability constants.
        if (mListener != null)  mListener.gpsLocationStatusChanged(status);
    }

    // ___________________________________________________________________________________________
    // Private Helper Classes

    /**
     * Binder to the LocationBackgroundService
     */
    public class MyBinder extends Binder
    {
        /**
         * Package-private, so only classes in eu.veldatra can reach the service instance.
         */
        LocationBackgroundService getService()
        {
            return LocationBackgroundService.this;
        }
    }
}
