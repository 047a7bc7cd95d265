package fm.qingting.kadai.qtradio.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import fm.qingting.framework.event.IEventHandler;

/**
 * Follows the device's location from the network provider and tells the handler of each better
 * fix ("betterlocation", with the Location).
 */
public class MyLocation implements LocationListener {
    private final LocationManager mManager;
    private IEventHandler mHandler;

    public MyLocation(Context context) {
        mManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setEventHandler(IEventHandler handler) {
        mHandler = handler;
    }

    public void startLocate() {
        try {
            // Asks for a fix at most every 60000 ms (one minute) and only after a move of 100 m.
            // Fixes arrive on the main looper, so onLocationChanged runs on the main thread.
            mManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 100, this,
                    Looper.getMainLooper());
        } catch (RuntimeException e) {
            // No such provider, or no permission: the IP location stands.
        }
    }

    public void stopLocate() {
        // Until this runs, the location manager keeps this listener registered and keeps sending
        // it fixes.
        mManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (mHandler != null) {
            // Every fix the provider sends is passed on as it is, with no comparison to the one
            // before.
            mHandler.onEvent(this, "betterlocation", location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
