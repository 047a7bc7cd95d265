package fm.qingting.framework.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Decodes each drawable once and shares it. Every owner (keyed by its hash code, so an object and
 * the int id handed on for it are the same owner) holds the resources it asked for; a bitmap is
 * dropped when the last owner that holds it is cleared.
 */
public class BitmapResourceCache {
    private static BitmapResourceCache sInstance;

    /**
     * Keyed by resource id, so there is one decoded bitmap per drawable, shared by all owners.
     */
    private final Map<Integer, Bitmap> mBitmaps = new HashMap<Integer, Bitmap>();
    /**
     * Maps each owner id to the resource ids it has asked for.
     */
    private final Map<Integer, Set<Integer>> mOwners = new HashMap<Integer, Set<Integer>>();

    public static synchronized BitmapResourceCache getInstance() {
        if (sInstance == null) {
            sInstance = new BitmapResourceCache();
        }
        return sInstance;
    }

    public Bitmap getResourceCache(Resources res, Object owner, int resId) {
        return getResourceCacheByParent(res, owner.hashCode(), resId);
    }

    public synchronized Bitmap getResourceCacheByParent(Resources res, int ownerId, int resId) {
        Bitmap bitmap = mBitmaps.get(resId);
        // A recycled bitmap is decoded again rather than handed out.
        if (bitmap == null || bitmap.isRecycled()) {
            bitmap = BitmapFactory.decodeResource(res, resId);
            // A failed decode returns null and records no owner.
            if (bitmap == null) {
                return null;
            }
            mBitmaps.put(resId, bitmap);
        }
        Set<Integer> held = mOwners.get(ownerId);
        if (held == null) {
            held = new HashSet<Integer>();
            mOwners.put(ownerId, held);
        }
        held.add(resId);
        return bitmap;
    }

    public synchronized void clearResourceCacheOfOne(Object owner, int unused) {
        // The owner is removed first, so the check below looks only at the other owners.
        Set<Integer> held = mOwners.remove(owner.hashCode());
        if (held == null) {
            return;
        }
        for (Integer resId : held) {
            boolean shared = false;
            for (Set<Integer> other : mOwners.values()) {
                shared |= other.contains(resId);
            }
            // Example: drawable A is held by owners 1 and 2. Clearing 1 keeps A; clearing 2 then
            // drops it. Dropping only removes it from the map; the bitmap is not recycled here.
            if (!shared) {
                mBitmaps.remove(resId);
            }
        }
    }

    public void saveResourceCache(Object owner) {
    }
}
