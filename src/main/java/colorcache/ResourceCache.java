/*
 * Resolves color state lists and drawables for a context. On API 23 and above, color lookups go
 * straight to the platform. Below that, lookups check a per-context cache keyed by resource id,
 * inflate XML selectors on a miss, and store the result together with the current configuration.
 * Plain color values and failed inflation fall back to ContextCompat. An entry is evicted when the
 * context's configuration no longer equals the stored one, so a rotation or locale change forces
 * re-inflation. Contexts are held weakly, and every cache read and write locks cacheLock.
 */
package colorcache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ColorStateListInflaterCompat;

import java.util.WeakHashMap;

/**
 * Helper for accessing cached resource
 */
@SuppressLint("RestrictedAPI")
public final class ResourceCache {

    /**
     * Each thread gets one reused TypedValue, so a value read through it is valid only until the
     * next getTypedValue call on that thread.
     */
    public static final ThreadLocal<TypedValue> typedValues = new ThreadLocal<>();
    public static final WeakHashMap<Context, SparseArray<CacheEntry>> colorCaches = new WeakHashMap<>(0);
    public static final Object cacheLock = new Object();

    public static Drawable getDrawable(Context context, int resId) {
        return ResourceManagerInternal.get().getDrawable(context, resId);
    }
    public static ColorStateList getColorStateListCompat(Context context, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColorStateList(id);
        }
        ColorStateList cached = getCachedColorStateList(context, id);
        if (cached != null) {
            return cached;
        }
        ColorStateList colorStateList = inflateColorStateList(context, id);
        if (colorStateList != null) {
            addColorStateList(context, id, colorStateList);
            return colorStateList;
        }
        // Reached for plain colors and for XML that failed to inflate. These results are not
        // cached, so each call resolves them again.
        return ContextCompat.getColorStateList(context, id);
    }

    public static ColorStateList getCachedColorStateList(Context context, int resId) {
        synchronized (cacheLock) {
            final SparseArray<CacheEntry> entries = colorCaches.get(context);
            if (entries != null && entries.size() > 0) {
                CacheEntry entry = entries.get(resId);
                if (entry != null) {
                    // The stored configuration must equal the current one. On a mismatch the entry
                    // is removed and null is returned, so the caller inflates again.
                    if (entry.configuration.equals(context.getResources().getConfiguration())) {
                        return entry.colorStateList;
                    } else {
                        entries.remove(resId);
                    }
                }
            }
        }
        return null;
    }

    public static void addColorStateList(Context context, int resId, ColorStateList entry) {
        synchronized (cacheLock) {
            SparseArray<CacheEntry> entries = colorCaches.get(context);
            if (entries == null) {
                entries = new SparseArray<>();
                colorCaches.put(context, entries);
            }
            // append is cheap when ids arrive in increasing order; otherwise it behaves like put
            // and replaces any entry for the same id.
            entries.append(resId, new CacheEntry(entry, context.getResources().getConfiguration()));
        }
    }

    public static class CacheEntry {
        public final ColorStateList colorStateList;
        public final Configuration configuration;

        public CacheEntry(ColorStateList colorStateList, Configuration configuration) {
            this.colorStateList = colorStateList;
            this.configuration = configuration;
        }
    }

    public static boolean isColorResource(Context context, int id) {
        Resources r = context.getResources();
        TypedValue value = getTypedValue();
        // resolveRefs is true, so a reference to another color is followed to its final value
        // before the type is checked.
        r.getValue(id, value, true);
        // A color literal such as #FF0000 yields a type in the color range, while an XML selector
        // yields a string type and fails the test.
        return value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
    }

    public static TypedValue getTypedValue() {
        TypedValue tv = typedValues.get();
        if (tv == null) {
            tv = new TypedValue();
            typedValues.set(tv);
        }
        return tv;
    }

    public static ColorStateList inflateColorStateList(Context context, int id) {
        // Plain color values are not XML. Returning null makes the caller fall back to
        // ContextCompat.
        if (isColorResource(context, id)) {
            return null;
        }
        final Resources r = context.getResources();
        XmlResourceParser parser = r.getXml(id);

        try {
            // Any failure while parsing is turned into null, which sends the caller to the
            // ContextCompat fallback instead of throwing.
            return ColorStateListInflaterCompat.createFromXml(r, parser, context.getTheme());
        } catch (Exception e) {
            return null;
        }
    }

}
