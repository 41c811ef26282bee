/*
 * Serves as the Qt main activity and bridges Android features to native code through its native
 * methods. It handles file-open intents, image picking, camera capture, sharing, media scanning
 * and the keep-screen-on flag. It also drives two background services with the same pattern: start
 * and bind on the UI thread, configure the service in onServiceConnected, and on stop call the
 * service's stop method, unbind, stop the service and clear the reference. The live-tracking
 * service pulls URLs through getNextHttpRequest and pushes results back through
 * notifyHttpRequestFinished, both of which pass straight through to native methods. Interval
 * fields are written on the caller's thread and read later inside runnables posted to the UI
 * thread.
 */
package eu.veldatra;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;
import android.view.WindowManager;

import eu.veldatra.lite.R;

import org.qtproject.qt5.android.bindings.QtActivity;

public class VeldatraActivity extends QtActivity implements LocationBackgroundServiceListener, LiveTrackingBackgroundServiceListener
{
	/**
	 * Request codes that onActivityResult uses to tell a gallery pick from a camera capture.
	 */
	private static final int SELECTION_PHOTO = 2;
	private static final int SELECTION_CAMERA = 3;

    /**
     * Shared counter that LiveTrackingBackgroundService increments before each startForeground
     * call, so every start uses a new notification id.
     */
    public static int ONGOING_NOTIFICATION_ID = 0;

    private MediaScannerConnection m_mediaScanner = null;
    private Handler mHandler = new Handler();
    /**
     * Mode given by the caller of a picker dialog, kept until the result arrives and then
     * forwarded unchanged to notifyAboutNewFile.
     */
    private int mFilePickerMode = -1;
    /**
     * MediaStore row created before the camera is launched; the camera writes the photo there, and
     * onActivityResult reads the file path back from this URI.
     */
    private Uri mCameraImageUri = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Both client callbacks are empty, so nothing is reported when a scan completes.
        m_mediaScanner = new MediaScannerConnection(getBaseContext(), new MediaScannerConnection.MediaScannerConnectionClient()
        {
            public void onMediaScannerConnected()
            {

            }

            public void onScanCompleted(String path, Uri uri)
            {

            }
        });

        // Handles a launch that carries a URI, for example opening a file with this app.
        checkForIntentData();
    }
    
    @Override
    public void onNewIntent(Intent intent)
    {
    	super.onNewIntent(intent);
    	// Replaces the stored intent first, so that getIntent in checkForIntentData sees the new
    	// intent rather than the original launch intent.
    	setIntent(intent);
    	checkForIntentData();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // Connects on every resume and disconnects on every pause, so scans only work while the
        // activity is in the foreground.
        m_mediaScanner.connect();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        
        if (m_mediaScanner != null)
            m_mediaScanner.disconnect();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    public void addMediaFileToGallery(final String path)
    {
        try
        {
            if (m_mediaScanner != null)
            {
                // Posts the scan to the UI thread, so this call returns before the scan is
                // requested.
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        // scanFile throws while the connection is down, e.g. when paused.
                        try
                        {
                            m_mediaScanner.scanFile(path, null);
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Forwards the current intent's data URI to native code as a string; an intent without data is
     * ignored.
     */
    private void checkForIntentData()
    {
    	// By default, veldatra is launched without extra data.
    	// If it is an Intent asking to open a file, we will have a URI in here.
    	Uri data = getIntent().getData();
    	if (data != null)
    	{
    		// We start the Qt part of the app, then we can inform it about the
    		// file the user wants to open.
    		notifyAboutNewUrl(data.toString(), true);
    	}
    }
    
    public void setKeepScreenOn()
    {
		runOnUiThread(new Runnable() {
			public void run()
			{
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
    }
    
    public void setKeepScreenOff()
    {
		runOnUiThread(new Runnable() {
			public void run()
			{
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
    }

    public void showShareIntent(final String url, final String mime)
    {
		runOnUiThread(new Runnable() {
			public void run()
			{
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setType(mime);
				intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + url));

				try {
					// If no app can receive the share, the exception is only logged and nothing is
					// shown to the user.
					startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_title)));
				}
				catch (ActivityNotFoundException ex) 
				{
					Log.e("VM", "Ex: " + ex);
				}
			}			
		});
    }
    
    public void showPhotoSelectionDialog(final String startPath, final int mode)
    {
		runOnUiThread(new Runnable() {
			public void run()
			{
				// The mode is stored on the UI thread just before the picker starts, and it is
				// read again when the result comes back.
				mFilePickerMode = mode;

				Intent intent = new Intent();
		        intent.setType("image/*"); 
		        intent.setAction(Intent.ACTION_GET_CONTENT);
		        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_picture_title)), SELECTION_PHOTO);
			}			
		});
    }
    
    public void showCameraSelectionDialog(final int mode)
    {
    	runOnUiThread(new Runnable() {
			public void run()
			{
				mFilePickerMode = mode;
				// Fixed title for the new MediaStore entry; each capture inserts a new row with
				// this same title.
				String fileName = "new-photo-name.jpg";
				
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, fileName);
				values.put(MediaStore.Images.Media.DESCRIPTION, getResources().getString(R.string.select_picture_title));
				// The insert returns the URI of the new row, which is passed to the camera app as
				// EXTRA_OUTPUT.
				mCameraImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraImageUri);
			    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			    startActivityForResult(intent, SELECTION_CAMERA);
			}			
		});
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
       super.onActivityResult(requestCode, resultCode, data);
       // Canceled or failed results are ignored, so native code hears nothing and mFilePickerMode
       // keeps its value.
       if (resultCode == Activity.RESULT_OK) 
       { 
            if (requestCode == SELECTION_PHOTO)
            {
            	Uri selectedImageUri = data.getData(); 
            	String filePath = importPickedFile(selectedImageUri);
            	if (filePath != null)
            		notifyAboutNewFile(filePath, true, mFilePickerMode);
            }
            
            else if (requestCode == SELECTION_CAMERA)
            {
            	// The camera result intent is not used; the path comes from the URI stored before
            	// the capture.
            	String filePath = importPickedFile(mCameraImageUri);
            	if (filePath != null)
            		notifyAboutNewFile(filePath, true, mFilePickerMode);
            } 
        } 
    }
    
    /**
     * Turns a content URI into a filesystem path, choosing the helper by SDK level: KitKat and
     * newer use ActivityResultHelper.getPath, older versions use getPath. A null result means
     * native code is not notified.
     */
    private String importPickedFile(Uri uri)
    {
    	String selectedImagePath = null;
    	final boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	    if (isKitKat)
	    	selectedImagePath = ActivityResultHelper.getPath(this, uri);
    	else
    		selectedImagePath = getPath(uri);
	    
    	return selectedImagePath;
    }
    
    public String getPath(Uri uri)
    {
      String[] projection = { MediaStore.Images.Media.DATA };
      Cursor cursor = managedQuery(uri, projection, null, null, null);
      String selectedImagePath = null;
      if (cursor != null)
      {
	      int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	      cursor.moveToFirst();
	      selectedImagePath = cursor.getString(column_index);
      }
       
      if (selectedImagePath == null)
    	  selectedImagePath = uri.getPath();
      
      return selectedImagePath;
    }
    

    /**
     * Implemented on the native side; every call in this class passes toTerritory as true.
     */
    public native void notifyAboutNewFile(String filePath, boolean toTerritory, int mode);
    public native void notifyAboutNewUrl(String url, boolean toTerritory);

    
    
    /**
     * Defaults of 1000 ms and 1 metre, used whenever the location service is (re)started from this
     * activity.
     */
    private int mLocationUpdateInterval = 1000;
    private float mLocationUpdateDistance = 1.0f; // 1 meter
    private boolean mAmbientSensors = false;
    public native void notifyLocationUpdate(double latitude, double longitude, double altitude, float accuracy, float course, float speed, long timestamp, 
    										float pressure, float light, float humidity, float temperature);
    public native void notifyLocationStatusMessage(String msg);
    public native void notifyLocationStarted();
    public native void notifyLocationStopped();
    
    private LocationBackgroundService mLocationService = null;
    
    /**
     * On connect, the activity stores the service, registers itself as the listener and starts
     * updates with the current fields. On disconnect, it clears the reference and tells native
     * code that location stopped.
     */
    private ServiceConnection mLocationServiceConnection = new ServiceConnection() 
    {
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // This is called when the connection with the service has been
            // established.
            LocationBackgroundService.MyBinder b = (LocationBackgroundService.MyBinder) service;
            mLocationService = b.getService();
            mLocationService.setGPSLocationListener(VeldatraActivity.this);
            mLocationService.startLocationManager(mLocationUpdateInterval, mLocationUpdateDistance, mAmbientSensors);
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mLocationService = null;
            gpsLocationStopped();
        }
    };
    
    /**
     * The stored value is also what a later connection will use; a running service is updated
     * immediately, together with the current distance.
     */
    public void updateLocationUpdateInterval(int ms)
    {
    	mLocationUpdateInterval = ms;
    	
    	runOnUiThread(new Runnable() {
			public void run()
			{
				if (mLocationService != null)
					mLocationService.updateInterval(mLocationUpdateInterval, mLocationUpdateDistance);
			}			
		});
    }

    public void startLocationUpdates(int ms, boolean ambientSensors)
    {
    	mLocationUpdateInterval = ms;
    	mAmbientSensors = ambientSensors;
    	
        runOnUiThread(new Runnable() {
			public void run()
			{
				// Without a service, this starts and binds it, and the updates begin later in
				// onServiceConnected. With a bound service, it restarts the manager directly with
				// the new settings.
				if (mLocationService == null)
		    	{
		        	Intent intent = new Intent(VeldatraActivity.this, LocationBackgroundService.class);
				    startService(intent);
				    // startService keeps the service alive apart from the binding, which is why
				    // stopLocationUpdates also calls stopService.
				    bindService(intent, mLocationServiceConnection, Context.BIND_AUTO_CREATE);        // connect to the service while needed
		    	}
		    	
		        else
		        {
		        	mLocationService.startLocationManager(mLocationUpdateInterval, mLocationUpdateDistance, mAmbientSensors);
		        }
			}			
		});
    }

    public void stopLocationUpdates()
    {
		runOnUiThread(new Runnable() {
			public void run()
			{
				// The manager is stopped before unbinding. An unbind error is swallowed so that
				// stopService and clearing the reference still run, and clearing it makes the next
				// start bind again.
				if (mLocationService != null)
		    	{
					mLocationService.stopLocationManager();
					
					try {
						unbindService(mLocationServiceConnection);
			            
					}
					catch(Exception ex) {}
					
					Intent intent = new Intent(VeldatraActivity.this, LocationBackgroundService.class);
					stopService(intent);
					mLocationService = null;			               
		    	}
			}			
		});
    }

    /**
     * Passes the fix's bearing as the course, together with the four ambient sensor readings, to
     * native code.
     */
    public void gpsLocationUpdated(Location location, float pressure, float light, float humidity, float temperature)
    {
    	notifyLocationUpdate(location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getAccuracy(), location.getBearing(), location.getSpeed(), location.getTime(), pressure, light, humidity, temperature);
    }

    public void gpsLocationStopped()
    {
    	notifyLocationStopped();
    }

    public void gpsLocationStarted()
    {
		notifyLocationStarted();
    }

    public void gpsLocationStatusChanged(int status)
    {
    	// Sends the numeric status as decimal text, so status 2 becomes "2".
    	notifyLocationStatusMessage(String.valueOf(status));
    }
    
    /**
     * Native queue of pending HTTP requests that the live-tracking service drains on each timer
     * tick; a null return ends the batch.
     */
    public native String getNextPendingBackgroundRequest();
    public native void notifyAboutBackgroundRequest(boolean success, byte[] response);
    
    /**
     * Period in milliseconds handed to the service on start; 60000 matches the service's own
     * default.
     */
    private int mLiveTrackingUpdateInterval = 60000;
    private LiveTrackingBackgroundService mLiveTrackingService = null;
    
    /**
     * Follows the same start-or-restart pattern as startLocationUpdates: a new service is
     * configured in onServiceConnected, while an existing one restarts its timer with the new
     * period.
     */
    public void startBackgroundFetch(int interval)
    {
    	mLiveTrackingUpdateInterval = interval;
    	
        runOnUiThread(new Runnable() {
			public void run()
			{
				if (mLiveTrackingService == null)
		    	{
		        	Intent intent = new Intent(VeldatraActivity.this, LiveTrackingBackgroundService.class);
				    startService(intent);
				    bindService(intent, mLiveTrackingServiceConnection, Context.BIND_AUTO_CREATE);        // connect to the service while needed
		    	}
		        else
		        	mLiveTrackingService.startLiveTrackingManager(mLiveTrackingUpdateInterval);	
			}			
		});
    }
    
    public void stopBackgroundFetch()
    {
		runOnUiThread(new Runnable() {
			public void run()
			{
				// Stops the timer and the foreground notification before unbinding and stopping
				// the service; clearing the reference lets the next call bind again.
				if (mLiveTrackingService != null)
		    	{
					mLiveTrackingService.stopLiveTrackingManager();
					
					try {
						unbindService(mLiveTrackingServiceConnection);
			            
					}
					catch(Exception ex) {}
					
					Intent intent = new Intent(VeldatraActivity.this, LiveTrackingBackgroundService.class);
					stopService(intent);
					mLiveTrackingService = null;
		    	}
			}			
		});
    }
    
    /**
     * Only takes effect on a bound service. Otherwise it only stores the value, which is used at
     * the next start.
     */
    public void updateBackgroundFetchInterval(int interval)
    {
    	mLiveTrackingUpdateInterval = interval;
    	
        runOnUiThread(new Runnable() {
			public void run()
			{
				if (mLiveTrackingService != null)
					mLiveTrackingService.updateInterval(mLiveTrackingUpdateInterval);
			}			
		});
    }
    
    /**
     * On connect, registers this activity as the URL source and result sink before starting the
     * manager, because the first timer tick runs immediately. A disconnect only clears the
     * reference and does not notify native code.
     */
    private ServiceConnection mLiveTrackingServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            
            LiveTrackingBackgroundService.MyBinder b = (LiveTrackingBackgroundService.MyBinder) binder;
            mLiveTrackingService = b.getService();
            mLiveTrackingService.setLiveTrackingListener(VeldatraActivity.this);
            mLiveTrackingService.startLiveTrackingManager(mLiveTrackingUpdateInterval);
        }

        public void onServiceDisconnected(ComponentName className) {
            mLiveTrackingService = null;
        }
    };

    /**
     * Called on the service's Timer thread, not the UI thread, so the native side is entered from
     * that thread.
     */
    public String getNextHttpRequest()
    {
    	return getNextPendingBackgroundRequest();
    }
    
    /**
     * Also runs on the Timer thread, once per fetched URL; on failure, response is null.
     */
    public void notifyHttpRequestFinished(boolean success, byte[] response)
    {
    	notifyAboutBackgroundRequest(success, response);
    }
}
