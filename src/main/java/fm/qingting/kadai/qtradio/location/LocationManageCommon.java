/*
 * Resolves the network provider's last known fix into a QTLocation, taking the first geocoded
 * address's locality as city and its admin area as region. startLocation runs this lookup on a new
 * named thread, since the Geocoder call can block on the network. It then posts the result to the
 * main looper, so the handler always hears from the main thread. Every failure along the way ends
 * as a null location: no fix, an empty geocoder answer or a thrown exception. A null location
 * turns the event name into "get_geo_failed".
 */
package fm.qingting.kadai.qtradio.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

import fm.qingting.framework.event.IEventHandler;
import fm.qingting.kadai.qtradio.model.QTLocation;

/**
 * Turns the device's last known location into a city and region, in the background, and tells
 * the handler: "get_geo_success" with the QTLocation, or "get_geo_failed".
 */
public class LocationManageCommon {
    private final Context mContext;
    /**
     * Bound to the main looper when the object is built, so results reach the main thread
     * whichever thread created this object.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private IEventHandler mHandler;

    public LocationManageCommon(Context context) {
        mContext = context;
    }

    public void setEventHandler(IEventHandler handler) {
        mHandler = handler;
    }

    public void startLocation() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final QTLocation location = locate();
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The handler is read when the posted runnable runs, not when the lookup
                        // starts, so clearing it in between drops the result silently.
                        if (mHandler != null) {
                            mHandler.onEvent(LocationManageCommon.this,
                                    location != null ? "get_geo_success" : "get_geo_failed", location);
                        }
                    }
                });
            }
        }, "LocationManageCommon").start();
    }

    private QTLocation locate() {
        try {
            LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            // Only the cached fix is read and no fresh fix is requested, so a device with no
            // cached network fix always reports failure.
            Location fix = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (fix == null) {
                return null;
            }
            List<Address> addresses = new Geocoder(mContext).getFromLocation(fix.getLatitude(),
                    fix.getLongitude(), 1);
            // A first address with no locality counts as failure even if its admin area is known;
            // in the success case the region can still be null.
            if (addresses == null || addresses.isEmpty() || addresses.get(0).getLocality() == null) {
                return null;
            }
            QTLocation location = new QTLocation();
            location.city = addresses.get(0).getLocality();
            location.region = addresses.get(0).getAdminArea();
            return location;
        } catch (Exception e) {
            return null;
        }
    }
}
