/*
 * Re-arms stored schedules after the device boots. Any broadcast other than boot-completed returns
 * at once; otherwise recordings, the match timer and match reminders are rescheduled, in that
 * order, using the given context.
 */
package com.lanrono.maraplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanrono.maraplayer.record.Recorder;
import com.lanrono.maraplayer.sport.MatchAlarm;
import com.lanrono.maraplayer.sport.MatchReminder;

/** Android drops alarms at a reboot: re-arm the saved recordings, match timer and reminders. */
public class BootReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context c, Intent intent)
	{
		if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
		Recorder.rescheduleAll(c);
		MatchAlarm.reschedule(c);
		MatchReminder.rescheduleAll(c);
	}
}
