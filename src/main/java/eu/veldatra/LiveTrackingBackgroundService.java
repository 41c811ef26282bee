/*
 * Runs as a bound Android service that, while tracking is on, periodically pulls HTTP GET URLs
 * from a listener, downloads each one and hands the result back. An activity binds to it through
 * MyBinder, calls setLiveTrackingListener, and then calls startLiveTrackingManager, which makes
 * the service run in the foreground and starts a Timer. Each Timer tick runs DownloaderTimerTask,
 * which asks the listener for URLs until it returns null and reports every success or failure back
 * through the listener. updateInterval and stopLiveTrackingManager reshape or end that schedule;
 * mTimer being null marks the stopped state.
 */
package eu.veldatra;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import eu.veldatra.lite.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class LiveTrackingBackgroundService extends Service
{
    /**
     * Local binder returned to every client; getService hands out this same instance, so callers
     * in the same process get the service object directly.
     */
    private final IBinder mBinder = new MyBinder();
    
    /**
     * Supplies the URLs to fetch and receives each result; must be set before the first timer
     * tick, since the task calls it without checking.
     */
    private LiveTrackingBackgroundServiceListener mListener = null;
    
    private Timer mTimer = null;
    private boolean mIsOn = false;
    /**
     * Timer period used by startTimerInternal; the default is only a fallback, because
     * startLiveTrackingManager overwrites it with its argument.
     */
    private int mRequestInterval = 60000; // In msecs. 60000 = 1 minute
    
    /**
     * True while a tick is draining the request queue, so a tick that finds it set does nothing.
     */
    private boolean mIsBusy = false;
    private final class DownloaderTimerTask extends TimerTask
    {
		@Override
		public void run()
		{
			if (!mIsBusy) // Avoid overrun
			{
				mIsBusy = true;
				
		        // Drains the listener's queue in one tick: each URL is fetched in turn until
		        // getNextHttpRequest returns null, so three pending URLs mean three downloads
		        // before the tick ends.
		        String nextRequest = mListener.getNextHttpRequest();
		        while (nextRequest != null)
		        {
		        	byte[] response = null;
		        	boolean requestError = false;
		
		        	// Start the download via HTTP
		            try
		            {
		            	// Any failure, such as a malformed URL, a timeout or a non-200 status,
		            	// lands in the catch, so the listener gets success=false with a null
		            	// response.
		            	response = downloadUrl(new URL(nextRequest));
		            }
		            catch (Exception ex)
		            {
		            	// The error is reported below, with the callback
		            	requestError = true;
		            }
		
		            // Report the result to the listeners.
		            if (mListener != null)
		            	mListener.notifyHttpRequestFinished(!requestError, response);
		        	
		        	nextRequest = mListener.getNextHttpRequest();
		        }
		        
		        mIsBusy = false;
			}
		}
		
	    /**
	     * Performs one blocking GET and returns the whole body as bytes, or null if no input
	     * stream is available; it throws IOException on connection errors and on any status other
	     * than 200.
	     */
	    private byte[] downloadUrl(URL url) throws IOException
	    {
	        InputStream is = null;
	        byte[] response = null;
	        HttpURLConnection nc = null;
			
	        try
	        {
	            nc = (HttpURLConnection) url.openConnection();
	            
	            // Both timeouts are 3000 ms, so one unreachable URL can hold up the rest of the
	            // batch for a few seconds.
	            nc.setReadTimeout(3000); // ms
	            nc.setConnectTimeout(3000); // ms
	            nc.setRequestMethod("GET");
	            nc.setDoInput(true);

	            // Starts the query
	            nc.connect();
	            int code = nc.getResponseCode();
	            // Only exactly 200 counts as success; other 2xx codes such as 204 are also thrown
	            // as errors.
	            if (code != HttpURLConnection.HTTP_OK)
	                throw new IOException("HTTP error code: " + code);

	            is = nc.getInputStream();
	            
	            if (is != null)
				{
					response = getBytesFromInputStream(is);
				}
	        } 
	        
	         finally
	        {
	            // Runs on success and on failure, so the stream is closed and the connection is
	            // released even when the status check throws.
	            if (is != null)
	            {
	                is.close();
	            } 
	            
	            if(nc != null)
	            {
	            	nc.disconnect();
	            }
	        }
	        
	        return response;
	    }	
		
		/**
		 * Copies the stream into memory at most 8096 bytes per read until read returns -1. For
		 * example, a 20000-byte body could arrive as 8096, 8096 and 3808 bytes and come back as
		 * one 20000-byte array.
		 */
		private byte[] getBytesFromInputStream(InputStream is) throws IOException
		{
		    try (ByteArrayOutputStream os = new ByteArrayOutputStream()) 
		    {
		        byte[] buffer = new byte[8096];
		        for (int len; (len = is.read(buffer)) != -1;)
		            os.write(buffer, 0, len);
		        
		        os.flush();
		        return os.toByteArray();
		    }
		}	
    }

    public class MyBinder extends Binder
	{
        LiveTrackingBackgroundService getService()
        {
            return LiveTrackingBackgroundService.this;
        }
    }

    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Asks the system not to recreate the service after it kills it; the activity restarts it
        // explicitly through startService and bindService.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }
    
    public void setLiveTrackingListener(LiveTrackingBackgroundServiceListener listener)
    {
        mListener = listener;
    }
    
    /**
     * Synchronized with no other synchronized members here. While a timer exists, it is cancelled
     * and rebuilt with the new period, so the next batch runs immediately. While stopped, only the
     * field changes.
     */
    public synchronized void updateInterval(int interval)
    {
    	if (interval != mRequestInterval)
    	{
    		mRequestInterval = interval;
    		if (mTimer != null)
    		{
    			mTimer.cancel();
    			startTimerInternal();
    		}
    	}
    }
    
    /**
     * Brings the service into the foreground with an ongoing notification, then (re)starts the
     * fetch timer using the given period in milliseconds.
     */
    public void startLiveTrackingManager(int interval)
    {
    	mRequestInterval = interval; 
        mIsOn = true;
        
        // Gives each start a new notification id from the activity's shared static counter.
        VeldatraActivity.ONGOING_NOTIFICATION_ID++;
        Intent notificationIntent = new Intent(this, VeldatraActivity.class);
        // The notification's tap action reopens VeldatraActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Notification.Builder builder =
                new Notification.Builder(this)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.livetracking_icon)
                    .setContentTitle(getResources().getString(R.string.livetracking_enabled_notification_title))
                    .setContentText(getResources().getString(R.string.livetracking_enabled_notification_msg));

        Notification notification = builder.build();
        
        startForeground(VeldatraActivity.ONGOING_NOTIFICATION_ID, notification);
        // A start while on replaces the running timer.
        if (mTimer != null)
        	mTimer.cancel();
        startTimerInternal();
    }
    
    public void stopLiveTrackingManager()
    {
        mIsOn = false;
        
        if (mTimer != null)
        	mTimer.cancel();
        // Cleared, so that updateInterval starts no timer while off.
        mTimer = null;
        
        // Leaves the foreground state and removes the notification; the service keeps existing
        // until the activity stops it.
        stopForeground(true);
    }
    
    /**
     * Creates a new Timer each time, because a cancelled Timer cannot schedule again. With a delay
     * of 0 the first batch runs at once, then every mRequestInterval ms at a fixed rate. The
     * period must be positive, or Timer rejects it with IllegalArgumentException.
     */
    private void startTimerInternal()
    {
		mTimer = new Timer();
		mTimer.scheduleAtFixedRate(new DownloaderTimerTask(), 0, mRequestInterval);
    }
}
