/*
 * Callbacks the background service makes when the GPS provider turns on or off, its status
 * changes, or a fix arrives with the latest ambient readings.
 */
package eu.veldatra;

import android.location.Location;

public interface LocationBackgroundServiceListener {
    void gpsLocationStarted();

    void gpsLocationStopped();

    /**
     * Each sensor value is 0 until its first reading after the service starts, or stays 0 if that
     * sensor is missing.
     */
    void gpsLocationUpdated(Location location, float pressure, float light, float humidity, float temperature);

    void gpsLocationStatusChanged(int status);
}
