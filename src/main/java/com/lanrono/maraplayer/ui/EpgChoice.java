/*
 * Acts on a menu index for a programme of the EpgActivity channel: 0 plays the channel live on its
 * own, 1 calls RecordUi.recordNow with the programme's stop time, and any other index toggles its
 * reminder.
 */
package com.lanrono.maraplayer.ui;

import com.lanrono.maraplayer.data.Models;
import com.lanrono.maraplayer.util.Ui;

import java.util.ArrayList;

/** Play live / record now / toggle reminder choice for the list-view EPG. */
class EpgChoice implements Ui.Choice
{
	final EpgActivity owner;
	final Models.Epg epg;

	public EpgChoice(EpgActivity owner, Models.Epg epg)
	{
		this.owner = owner;
		this.epg = epg;
	}

	public void on(int which)
	{
		if (which == 0)
		{
			ArrayList<Models.Item> one = new ArrayList<Models.Item>();
			one.add(owner.channel);
			Play.playLive(owner, one, 0);
		}
		else
			if (which == 1) RecordUi.recordNow(owner, owner.channel, epg.stop);
			else
				RecordUi.toggleReminder(owner, owner.channel, epg);
	}
}
