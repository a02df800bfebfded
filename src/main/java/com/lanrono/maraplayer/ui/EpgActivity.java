/*
 * Shows one channel's programme schedule as a selectable list and acts on the chosen programme.
 * load fetches the full EPG off the UI thread and falls back to a 30-entry short EPG when the full
 * one is empty; show turns the result into rows. Rows get day headers, offset-adjusted times,
 * status labels and an on-air progress value, and the list opens on the programme now playing.
 * Selecting a row shows its description; clicking plays live, plays catch-up or shows a toast.
 * canCatchup is shared by the row labels and the click handler, so both use the same rule.
 */
package com.lanrono.maraplayer.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrono.maraplayer.R;
import com.lanrono.maraplayer.data.Models;
import com.lanrono.maraplayer.data.Prefs;
import com.lanrono.maraplayer.data.Repo;
import com.lanrono.maraplayer.util.Async;
import com.lanrono.maraplayer.util.Ui;

import java.util.ArrayList;
import java.util.List;

/** Live-channel EPG screen. */
public class EpgActivity extends BaseActivity
{
	/**
	 * Package-private so EpgChoice can read it through its owner; forced to LIVE in onCreate
	 * whatever type the caller passed.
	 */
	Models.Item channel;

	private ListView list;
	private TextView detail;
	private Adapters.RowAdapter adapter;

	public static void open(Activity from, Models.Item channel)
	{
		Intent i = new Intent(from, EpgActivity.class);
		from.startActivity(BaseActivity.putItem(i, channel));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// When the base class reports a lost session, nothing below runs and the list, adapter and
		// channel stay unset.
		if (sessionLost) return;
		setContentView(R.layout.activity_list);

		channel = BaseActivity.getItem(getIntent());
		channel.type = Models.LIVE;

		((TextView) v(R.id.title)).setText("Yayın Akışı: " + channel.name);
		((TextView) v(R.id.hint)).setText(channel.archive
			? "'Geri izle' yazan programlar açılabilir (" + channel.archiveDays + " gün arşiv)"
			: "Bu kanalda geri izleme yok");

		list = v(R.id.list);
		detail = v(R.id.detail);
		detail.setVisibility(View.VISIBLE);
		adapter = new Adapters.RowAdapter(this);
		list.setAdapter(adapter);
		list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> p, View view, int pos, long id)
			{
				// tag always holds the Models.Epg that show attached to the row.
				Models.Epg e = (Models.Epg) adapter.getItem(pos).tag;
				detail.setText(e.description);
			}
			public void onNothingSelected(AdapterView<?> p)
			{
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
			{
				click((Models.Epg) adapter.getItem(pos).tag);
			}
		});


		load();
	}

	private void load()
	{
		v(R.id.loading).setVisibility(View.VISIBLE);
		Async.run(
			this,
			new Async.Task<List<Models.Epg>>()
			{
				public List<Models.Epg> run()
				{
					List<Models.Epg> full = Repo.api().fullEpg(channel.id, channel.epgId);
					return full.isEmpty() ? Repo.api().shortEpg(channel.id, channel.epgId, 30) : full;
				}
			}, new Async.Callback<List<Models.Epg>>()
			{
				public void on(List<Models.Epg> epg)
				{
					v(R.id.loading).setVisibility(View.GONE);
					show(epg);
				}
			}, new Async.Callback<Exception>()
			{
				public void on(Exception e)
				{
					v(R.id.loading).setVisibility(View.GONE);
					TextView m = v(R.id.msg);
					m.setText("Yayın akışı alınamadı: " + Ui.err(e));
					m.setVisibility(View.VISIBLE);
				}
			});
	}

	private void show(List<Models.Epg> epg)
	{
		if (epg.isEmpty())
		{
			TextView m = v(R.id.msg);
			m.setText("Bu kanal için yayın akışı yok.");
			m.setVisibility(View.VISIBLE);
			return;
		}

		// Programme times are compared against the clock shifted back by the EPG offset;
		// displayed times add the offset.
		long off = Prefs.epgOffsetSec();
		// Current time in seconds on the EPG clock; with an offset of 3600 it is one hour behind
		// wall-clock seconds.
		long now = System.currentTimeMillis() / 1000 - off;
		// archiveDays of 0 still yields a one-day window; with 3 days, arch is now minus 259200.
		long arch = now - Math.max(1, channel.archiveDays) * 86400L; // earliest playable start

		ArrayList<Adapters.Row> rows = new ArrayList<Adapters.Row>();
		int nowIdx = 0;
		String lastDay = "";

		for (Models.Epg e : epg)
		{
			Adapters.Row r = new Adapters.Row();
			String day = Ui.day(e.start + off);
			// A header is emitted only on the first programme of each new day, so consecutive
			// programmes on the same day share one header.
			String dayHdr = day.equals(lastDay) ? "" : day + "\n";
			lastDay = day;

			r.title = Ui.time(e.start + off) + " - " + Ui.time(e.stop + off) + "   " + e.title;
			if (e.isNow(now))
			{
				// If no programme is on air, nowIdx stays 0 and the list opens at the top.
				nowIdx = rows.size();
				r.right = "SIMDI";
				// Percentage elapsed: start 1000, stop 4600, now 2800 gives 1800*100/3600 = 50;
				// Math.max guards a zero or negative duration.
				r.progress = (int) ((now - e.start) * 100 / Math.max(1, e.stop - e.start));
			}
			else
				if (e.stop <= now && canCatchup(e, arch)) r.right = "Geri izle";
				else
					if (e.start > now) r.right = "Yakında";
			r.sub = dayHdr.isEmpty() ? null : dayHdr.trim();
			r.tag = e;
			rows.add(r);
		}

		adapter.set(rows);
		// Open on the programme currently on air.
		list.setSelection(Math.max(0, nowIdx - 2));
		list.requestFocus();
		final int sel = nowIdx;
		list.post(new Runnable()
		{
			public void run()
			{
				list.setSelection(sel);
			}
		});
	}

	// Catch-up needs the channel to archive at all, and the programme to be flagged as
	// archived or to start inside the archive window.
	private boolean canCatchup(Models.Epg e, long arch)
	{
		// Example: a programme that started 2 days ago on a channel with 3 archive days qualifies
		// even without hasArchive.
		return channel.archive && (e.hasArchive || e.start >= arch);
	}

	private void click(Models.Epg e)
	{
		long off = Prefs.epgOffsetSec();
		long now = System.currentTimeMillis() / 1000 - off;
		// The status is recomputed at click time, so a programme that ended after the list was
		// built is treated as past.
		if (e.isNow(now))
		{
			ArrayList<Models.Item> one = new ArrayList<Models.Item>();
			one.add(channel);
			// A one-element list at index 0 plays just this channel.
			Play.playLive(this, one, 0);
		}
		else
			if (e.stop <= now)
			{
				// Same window as in show, so a row labelled for catch-up passes this check if the
				// clock has not moved past the window.
				long arch = now - Math.max(1, channel.archiveDays) * 86400L;
				if (canCatchup(e, arch)) Play.playCatchup(this, channel, e);
				else Ui.toast(this, "Bu program için geri izleme yok");
			}
			else
			{
				// Future programme: recording and reminders are not available.
				Ui.toast(this, "Bu sürümde kayıt ve hatırlatma yok");
			}
	}
}
