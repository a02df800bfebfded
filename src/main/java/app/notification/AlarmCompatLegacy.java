/*
 * Schedules one exact alarm that wakes the device at a given wall-clock time in milliseconds.
 */
package app.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;

// exact wall-clock alarm for API 19-22, where setExactAndAllowWhileIdle is missing.

public abstract class AlarmCompatLegacy
{
	public static void setExact(AlarmManager am, long atMillis, PendingIntent pi) {
		am.setExact(AlarmManager.RTC_WAKEUP, atMillis, pi);
	}
}
