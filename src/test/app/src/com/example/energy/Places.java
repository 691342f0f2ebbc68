/*
 * Location listener that stops its updates by passing itself to removeUpdates on each location
 * change, provider enabling and status change, and on pause unless moving; a disabled provider
 * does nothing.
 */
package com.example.energy;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class Places implements LocationListener {
	LocationManager locations;

	void stop() {
		locations.removeUpdates(this);
	}

	void pause(boolean moving) {
		if (!moving) {
			locations.removeUpdates(this);
		}
	}

	public void onLocationChanged(Location location) {
		stop();
	}

	public void onProviderEnabled(String provider) {
		stop();
	}

	public void onProviderDisabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
		stop();
	}
}
