/*
 * Returns a notification's extras Bundle, reading the public field on API 19 and up and otherwise
 * using a cached reflected field. A failed lookup sets a sticky flag, so later calls return null
 * at once. toSparseArray keeps only the non-null bundles, keyed by their list index.
 */
package app.notification;

import android.app.Notification;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import java.lang.reflect.Field;
import java.util.ArrayList;

// unpacks Notification extras, reading the hidden field by reflection before API 19.

public abstract class NotificationExtras
{
	public static final Object LOCK = new Object();
	public static Field extrasField;
	public static boolean extrasUnavailable;

	/**
	 * For example, [a, null, b] gives keys 0 and 2, while an empty or all-null list gives null.
	 */
	public static SparseArray toSparseArray(ArrayList<Bundle> extras) {
		SparseArray<Bundle> array = null;
		for (int count = extras.size(), i = 0; i < count; i += 1) 
			if (extras.get(i) != null) {
				if (array == null)
					array = new SparseArray<>();
				array.put(i, extras.get(i));
			}
		return array;
	}

	public static Bundle getExtras(Notification notification) {
		if (Build.VERSION.SDK_INT >= 19)
			return notification.extras;
		// The lock serializes the one-time field lookup and the writes to the shared flag.
		synchronized (LOCK) {
			if (extrasUnavailable)
				return null;
			try {			
				if (extrasField == null) {
					Field f = Notification.class.getDeclaredField("extras");
					if (!Bundle.class.isAssignableFrom(f.getType())) {
						Log.e("NotificationCompat", "Notification.extras field is not of type Bundle");
						extrasUnavailable = true;
						return null;
					}
					f.setAccessible(true);
					extrasField = f;
				}
				Bundle extras = (Bundle) extrasField.get(notification);
				// A null field gets a new Bundle written back, so the caller's changes stay on the
				// notification.
				if (extras == null) {
					extras = new Bundle();
					extrasField.set(notification, extras);
				}
				return extras;
			} catch (IllegalAccessException e) {
				Log.e("NotificationCompat", "Unable to access notification extras", e);
			} catch (NoSuchFieldException e) {
				Log.e("NotificationCompat", "Unable to access notification extras", e);
			}
			extrasUnavailable = true;
			return null;
		}
	}
}
