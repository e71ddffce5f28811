/*
 * Keeps avatar drawables by a string key for the whole process. One instance holds an LRU memory
 * cache and a map from key to the file an avatar was stored with. getDrawable reads memory first
 * and decodes the file back into memory when the LRU has dropped the drawable; put fills both, and
 * evict removes both and may delete the file. The getAvatar, storeAvatar and deleteAvatar style
 * methods only forward to getDrawable, put and evict.
 */
package app.client.core.avatar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.log.Logger2;

/**
 * Avatars by key (IM address, number, conversation id): in memory (an LRU cache sized to an eighth of the
 * heap) and, when an avatar was stored with its file, reloaded from that file after it left memory.
 */
public class AvatarCache {

    private static final String TAG = "AvatarCache";
    private static AvatarCache instance;

    private final Context context;
    private final LruCache<String, BitmapDrawable> memory;
    /**
     * Key to file path; it is not bounded by the LRU, so a path outlives its evicted drawable and
     * lets getDrawable reload it.
     */
    private final Map<String, String> files = new HashMap<>();

    private AvatarCache(Context context) {
        // The application context is kept when there is one, so the single instance does not hold
        // on to an activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The LRU budget is counted in kilobytes: a 256 MB heap limit gives 262144 KB / 8 = 32768
        // KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        memory = new LruCache<String, BitmapDrawable>(maxKb) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                Bitmap bitmap = value.getBitmap();
                // Each entry weighs its bitmap's bytes in KB, at least 1; a 96x96 ARGB_8888 bitmap
                // is 36864 bytes, so it weighs 36.
                return bitmap == null ? 1 : Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    /**
     * The first caller's context builds the one instance; contexts passed later are ignored.
     */
    public static synchronized AvatarCache getInstance(Context context) {
        if (instance == null) {
            instance = new AvatarCache(context);
        }
        return instance;
    }

    public static AvatarCache forContext(Context context) {
        return getInstance(context);
    }

    /** Forgets every avatar (sign-out). */
    public static synchronized void clear() {
        if (instance != null) {
            instance.memory.evictAll();
            instance.files.clear();
        }
    }

    public synchronized BitmapDrawable getDrawable(String key) {
        if (key == null) {
            return null;
        }
        BitmapDrawable drawable = memory.get(key);
        String path = files.get(key);
        // A failed decode (file gone or unreadable) leaves the result null and the path still
        // mapped, so the next call tries the file again.
        if (drawable == null && path != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap != null) {
                drawable = new BitmapDrawable(context.getResources(), bitmap);
                memory.put(key, drawable);
            }
        }
        return drawable;
    }

    public BitmapDrawable getAvatar(String key) {
        return getDrawable(key);
    }

    public BitmapDrawable getCachedAvatar(String key) {
        return getDrawable(key);
    }

    /** Keeps an avatar; path, mime type and size describe its file when it has one. */
    public synchronized void put(String key, BitmapDrawable drawable, String path, String mimeType, Long size) {
        if (key == null || drawable == null) {
            return;
        }
        memory.put(key, drawable);
        if (path != null) {
            files.put(key, path);
            Logger2.debug(TAG, "avatar file " + path + " (" + mimeType + ", " + size + " bytes)");
        }
    }

    public void storeAvatar(String key, BitmapDrawable drawable, String path, String mimeType, long size) {
        put(key, drawable, path, mimeType, size);
    }

    /** Drops an avatar; with deleteFile its stored file goes too. */
    public synchronized void evict(String key, boolean deleteFile) {
        if (key == null) {
            return;
        }
        memory.remove(key);
        String path = files.remove(key);
        // File.delete returning false, as for a file already missing, is only logged; the entry is
        // removed either way.
        if (deleteFile && path != null && !new File(path).delete()) {
            Logger2.debug(TAG, "avatar file already gone: " + path);
        }
    }

    public void deleteAvatar(String key, boolean deleteFile) {
        evict(key, deleteFile);
    }
}
