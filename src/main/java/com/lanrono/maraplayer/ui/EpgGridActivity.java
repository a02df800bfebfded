package com.lanrono.maraplayer.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrono.maraplayer.R;
import com.lanrono.maraplayer.data.Models;
import com.lanrono.maraplayer.data.Prefs;
import com.lanrono.maraplayer.data.Repo;
import com.lanrono.maraplayer.util.Async;
import com.lanrono.maraplayer.util.Ui;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Weekly EPG grid: one row per 2-hour time slot, one column per day. Each cell shows the
 * earliest-starting programme that overlaps its slot.
 */
public class EpgGridActivity extends BaseActivity
{
	// Seven day columns, twelve 2-hour slot rows.
	static final int DAYS = 7;
	/**
	 * Rows times 2 hours gives the span shown per day. With 12 slots that is the whole day from
	 * each column's start.
	 */
	static final int SLOTS = 12;

	Models.Item channel;

	private List<Models.Epg> programs;
	private long[] dayStart; // start of each day column, shifted by the EPG offset
	private String[] dayName;
	private ListView list;
	private TextView detail;
	private GridAdapter adapter;

	public static void open(Activity from, Models.Item channel)
	{
		Intent i = new Intent(from, EpgGridActivity.class);
		from.startActivity(BaseActivity.putItem(i, channel));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (sessionLost) return;
		setContentView(R.layout.activity_epg_grid);

		channel = BaseActivity.getItem(getIntent());
		channel.type = Models.LIVE;

		((TextView) v(R.id.title)).setText(getString(R.string.epg_grid_title, channel.name));
		((TextView) v(R.id.hint)).setText(getString(R.string.epg_grid_hint, DAYS));

		detail = v(R.id.detail);
		detail.setVisibility(View.VISIBLE);
		list = v(R.id.list);
		adapter = new GridAdapter();
		list.setAdapter(adapter);
		// The cells take focus, so a day is picked by moving across the row.
		list.setItemsCanFocus(true);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> a, View view, int pos, long id)
			{
				int day = pos / SLOTS;
				int slot = pos % SLOTS;
				Models.Epg e = adapter.cellFor(day, slot);
				if (e != null) click(e);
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
					return Repo.api().fullEpg(channel.id, channel.epgId);
				}
			}, new Async.Callback<List<Models.Epg>>()
			{
				public void on(List<Models.Epg> epg)
				{
					v(R.id.loading).setVisibility(View.GONE);
					// A null result is treated as an empty schedule, so build() still runs and the
					// cells show empty.
					programs = epg == null ? new ArrayList<Models.Epg>() : epg;
					// This sorts by start ascending. Comparing instead of subtracting keeps large
					// long values from overflowing an int result.
					Collections.sort(programs, new Comparator<Models.Epg>()
					{
						public int compare(Models.Epg a, Models.Epg b)
						{
							return a.start < b.start ? -1 : (a.start == b.start ? 0 : 1);
						}
					});
					build();
				}
			}, new Async.Callback<Exception>()
			{
				public void on(Exception e)
				{
					v(R.id.loading).setVisibility(View.GONE);
					TextView m = v(R.id.msg);
					m.setText(getString(R.string.epg_failed_x, Ui.err(e)));
					m.setVisibility(View.VISIBLE);
				}
			});
	}

	private void build()
	{
		// Day columns start at local midnight on the EPG clock and are labelled by weekday.
		long off = Prefs.epgOffsetSec();
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// This is local midnight today in seconds on the EPG clock, the wall clock minus the EPG
		// offset. With an offset of 3600, columns start at 23:00 EPG time.
		long midnight = cal.getTimeInMillis() / 1000 - off;

		dayStart = new long[DAYS];
		dayName = new String[DAYS];
		DateFormat weekday = new SimpleDateFormat("EEE", Ui.TR);
		for (int d = 0; d < DAYS; d++)
		{
			dayStart[d] = midnight + d * 86400L;
			// The offset is added back so the weekday label names the local calendar day.
			dayName[d] = weekday.format(new Date((dayStart[d] + off) * 1000));
		}
		// Labels must be set before the refresh so the header row redraws with them.
		adapter.days = dayName;
		adapter.notifyDataSetChanged();

		// Open on the current slot of today.
		int ns = (int) Math.min(SLOTS - 1,
			Math.max(0, (System.currentTimeMillis() / 1000 - off - midnight) / 7200L));
		list.setSelection(ns);
		list.requestFocus();
		// The arguments are slot then day, unlike cellFor(day, slot). Day 0 is today.
		showDetailSlot(ns, 0);
	}

	private void showDetailSlot(int slot, int day)
	{
		Models.Epg e = adapter.cellFor(day, slot);
		if (e != null) detail.setText(Ui.time(e.start + Prefs.epgOffsetSec()) + " " + e.title + "\n" + e.description);
		else
			detail.setText("");
	}

	private void click(Models.Epg e)
	{
		long off = Prefs.epgOffsetSec();
		long now = System.currentTimeMillis() / 1000 - off;
		if (e.isNow(now))
		{
			ArrayList<Models.Item> one = new ArrayList<Models.Item>();
			one.add(channel);
			Play.playLive(this, one, 0);
			return;
		}
		if (e.stop <= now)
		{
			// Past programmes play as catch-up only on a channel with an archive and if they started
			// within archiveDays, with at least one day allowed.
			if (channel.archive && e.start >= now - Math.max(1, channel.archiveDays) * 86400L) Play.playCatchup(this, channel, e);
			else Ui.toast(this, getString(R.string.no_archive));
			return;
		}
		// Future programme: recording and reminders are not available.
		Ui.toast(this, "Bu sürümde kayıt ve hatırlatma yok");
	}

	@Override
	public boolean isTaskRoot()
	{
		return super.isTaskRoot();
	}

	/** Returns to Home when this screen is the root of its task. */
	@Override
	public void onBackPressed()
	{
		// During a configuration change the normal back handling is used instead of jumping Home.
		if (isTaskRoot() && !isChangingConfigurations())
		{
			// CLEAR_TOP with SINGLE_TOP reuses an existing Home instance and drops the activities
			// above it.
			startActivity(new Intent(this, HomeActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			finish();
		}
		else
			super.onBackPressed();
	}

	/** One row per time slot; cell = programme overlapping that slot, if any. */
	public class GridAdapter extends BaseAdapter
	{
		String[] days;

		/**
		 * Both arrays need exactly DAYS entries, because getView indexes them 0..DAYS-1.
		 */
		final int[] DAY_IDS =
			{ R.id.d0, R.id.d1, R.id.d2, R.id.d3, R.id.d4, R.id.d5, R.id.d6 };
		final int[] BLK_IDS =
			{ R.id.p0, R.id.p1, R.id.p2, R.id.p3, R.id.p4, R.id.p5, R.id.p6 };

		private GridAdapter()
		{
		}

		public int getCount()
		{
			return SLOTS;
		}

		public Object getItem(int p)
		{
			return p;
		}

		public long getItemId(int p)
		{
			return p;
		}

		/** Programme overlapping [slot + day], earliest wins when several clash. */
		public Models.Epg cellFor(int day, int slot)
		{
			// This is null until the load finishes and build() has run.
			if (programs == null || dayStart == null) return null;
			// The slot window is [a, b). For example, day 2, slot 1 covers dayStart[2]+7200 up to
			// +14400.
			long a = dayStart[day] + slot * 2 * 3600L;
			long b = a + 7200L;
			Models.Epg best = null;
			for (Models.Epg e : programs)
				if (e.stop > a && e.start < b && (best == null || e.start < best.start)) best = e;
			return best;
		}

		public View getView(int position, View v, ViewGroup parent)
		{
			if (v == null) v = getLayoutInflater().inflate(R.layout.item_epg_grid, parent, false);
			// Before build() runs, every block is hidden and the hour label is blank.
			if (dayStart == null)
			{
				for (int d = 0; d < DAYS; d++)
					v.findViewById(BLK_IDS[d]).setVisibility(View.INVISIBLE);
				((TextView) v.findViewById(R.id.hour)).setText("  ");
				return v;
			}
			long off = Prefs.epgOffsetSec();
			DateFormat hh = new SimpleDateFormat("HH", Ui.TR);
			DateFormat hhmm = new SimpleDateFormat("HH:mm", Ui.TR);
			long now = System.currentTimeMillis() / 1000 - off;

			// Hour label for this slot; day headers only on the first row.
			((TextView) v.findViewById(R.id.hour)).setText(
				hh.format(new Date((dayStart[0] + position * 2 * 3600L + off) * 1000)));
			if (position == 0)
				for (int d = 0; d < DAYS; d++)
					((TextView) v.findViewById(DAY_IDS[d])).setText(days != null ? days[d] : "");

			for (int d = 0; d < DAYS; d++)
			{
				TextView block = (TextView) v.findViewById(BLK_IDS[d]);
				Models.Epg e = cellFor(d, position);
				if (e == null)
				{
					// Empty cell: keep its space but show nothing.
					block.setText("");
					// INVISIBLE rather than GONE keeps the column widths aligned across rows.
					block.setVisibility(View.INVISIBLE);
					continue;
				}
				block.setVisibility(View.VISIBLE);
				// Each cell acts on its own day and slot.
				block.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View b)
					{
						click(e);
					}
				});
				StringBuilder s = new StringBuilder();
				s.append(hhmm.format(new Date((e.start + off) * 1000)));
				// The end time is shown only when stop is after start.
				if (e.stop > e.start) s.append("-").append(hhmm.format(new Date((e.stop + off) * 1000)));
				s.append('\n').append(e.title);
				if (e.isNow(now)) s.append("\n► ").append(getString(R.string.now));
				block.setText(s.toString());
			}
			return v;
		}
	}
}
