/*
 * Shows one series: its details load in the background, then fill the metadata, a season list and
 * the episode list for the chosen season. Resume records are loaded in onResume and keyed by
 * episode id. They drive the watched and progress labels, the season opened first and the play
 * button text. The play button continues the last episode, moves to the next one if that was
 * finished, or starts the first episode. The currentSeason field stops repeated rebuilds, and
 * onResume clears it so the rows refresh after playback.
 */
package com.lanrono.maraplayer.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrono.maraplayer.R;
import com.lanrono.maraplayer.data.Db;
import com.lanrono.maraplayer.data.Models;
import com.lanrono.maraplayer.data.Repo;
import com.lanrono.maraplayer.util.Async;
import com.lanrono.maraplayer.util.ImageLoader;
import com.lanrono.maraplayer.util.Ui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Dizi Detay Ekranı — sezon listesi + o sezonun bölümleri ("klasör" geçişi).
 * Sezon değişince bölüm listesi yenilenir (aynı activity içinde).
 */
public class SeriesDetailActivity extends BaseActivity {

	/**
	 * Comes from the launching intent; its type is overwritten in onCreate.
	 */
	private Models.Item item;
	private Models.SeriesInfo info;
	private Adapters.RowAdapter seasonAdapter, episodeAdapter;
	private ListView seasons, episodes;
	private Button btnPlay, btnFav, btnTrailer;
	/**
	 * -1 means no season is shown yet; showSeason returns early when asked for the index already
	 * shown.
	 */
	private int currentSeason = -1;

	private Db.Resume last;
	/**
	 * Filled by loadResumes with the results of resumeForSeries, keyed by episode id; last holds
	 * the first entry of that list, or null when it is empty.
	 */
	private final Map<String, Db.Resume> resumes = new HashMap<String, Db.Resume>();

	@Override public void onCreate(Bundle b) {
		super.onCreate(b);
		// When this returns early, item stays null, which onResume checks before doing anything.
		if (sessionLost) return;
		setContentView(R.layout.activity_detail);
		item = getItem(getIntent());
		// SERIES is forced here; updateFav checks favorites with the same type.
		item.type = Models.SERIES;

		v(R.id.seriesBox).setVisibility(View.VISIBLE);
		((TextView) v(R.id.plot)).setMaxLines(3);
		((TextView) v(R.id.people)).setMaxLines(1);
		seasons = v(R.id.seasons);
		episodes = v(R.id.episodes);
		btnPlay = v(R.id.btnPlay);
		btnFav = v(R.id.btnFav);
		btnTrailer = v(R.id.btnTrailer);

		seasonAdapter = new Adapters.RowAdapter(this);
		episodeAdapter = new Adapters.RowAdapter(this);
		seasons.setAdapter(seasonAdapter);
		episodes.setAdapter(episodeAdapter);

		((TextView) v(R.id.name)).setText(item.name);
		ImageLoader.get().load((ImageView) v(R.id.poster), item.icon,
				R.drawable.ph_poster, dp(200), dp(300));
		((TextView) v(R.id.plot)).setText(item.plot);
		btnPlay.setText(R.string.play);

		ListNav.install(seasons);
		ListNav.install(episodes);

		// Moving the selection, such as with remote keys, already switches the episode list; a
		// click does the same and also moves focus to the episodes.
		seasons.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> p, View vw, int pos, long id) { showSeason(pos); }
			public void onNothingSelected(AdapterView<?> p) {}
		});
		seasons.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> p, View vw, int pos, long id) {
				showSeason(pos); episodes.requestFocus();
			}
		});
		episodes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> p, View vw, int pos, long id) {
				// Clicking an episode may show the resume prompt when it has a saved position.
				playEpisode(currentSeason, pos, true);
			}
		});
		btnPlay.setOnClickListener(new View.OnClickListener() { public void onClick(View s) { playLastOrFirst(); } });
		btnFav.setOnClickListener(new View.OnClickListener() {
			// The label is re-read from the database after toggling rather than flipped locally.
			public void onClick(View s) { Db.get().toggleFavorite(Repo.pid(), item); updateFav(); } });
		btnTrailer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View s) { if (info != null) MovieDetailActivity.openTrailer(SeriesDetailActivity.this, info.trailer); } });
		updateFav();

		btnPlay.requestFocus();
		load();
	}

	private void load() {
		v(R.id.loading).setVisibility(View.VISIBLE);
		// On failure the plot text is replaced with the error message, and info stays null, so the
		// play, trailer and season handlers do nothing.
		Async.run(this,
			new Async.Task<Models.SeriesInfo>() { public Models.SeriesInfo run() throws IOException {
				return Repo.api().seriesInfo(item.id); } },
			new Async.Callback<Models.SeriesInfo>() { public void on(Models.SeriesInfo r) {
				v(R.id.loading).setVisibility(View.GONE); info = r; show(); } },
			new Async.Callback<Exception>() { public void on(Exception e) {
				v(R.id.loading).setVisibility(View.GONE);
				((TextView) v(R.id.plot)).setText(getString(R.string.series_failed_x, Ui.err(e))); } });
	}

	private void show() {
		StringBuilder meta = new StringBuilder();
		// Falls back to the rating from the list item when the fetched rating is empty.
		String r = Adapters.cleanRating(Ui.empty(info.rating) ? item.rating : info.rating);
		if (r != null) meta.append("\u2605 ").append(r).append("   ");
		// Keeps only the year, e.g. "2019-05-01" gives "2019"; shorter strings are skipped.
		if (info.releaseDate.length() >= 4) meta.append(info.releaseDate.substring(0, 4)).append("   ");
		if (!Ui.empty(info.genre)) meta.append(info.genre).append("   ");
		meta.append(getString(R.string.seasons_count_x, info.seasons.size()));
		((TextView) v(R.id.meta)).setText(meta.toString());
		if (!Ui.empty(info.plot)) ((TextView) v(R.id.plot)).setText(info.plot);
		StringBuilder people = new StringBuilder();
		if (!Ui.empty(info.cast)) people.append(getString(R.string.cast)).append(": ").append(info.cast);
		else if (!Ui.empty(info.director)) people.append(getString(R.string.director)).append(": ").append(info.director);
		((TextView) v(R.id.people)).setText(people.toString());
		if (!Ui.empty(info.backdrop))
			ImageLoader.get().load((ImageView) v(R.id.backdrop), info.backdrop,
					android.R.color.transparent, dp(640), dp(360));
		// fragman sadece varsa göster
		btnTrailer.setVisibility(Ui.empty(info.trailer) ? View.GONE : View.VISIBLE);

		ArrayList<Adapters.Row> sRows = new ArrayList<Adapters.Row>();
		for (Models.Season s : info.seasons) {
			// Names that are only a generic word plus a number, matched without case and with
			// optional spaces (e.g. "season 3"), and empty names are replaced by the localized
			// label built from s.number; any other name is kept as is.
			String t = s.name.matches("(?i)^(sezon|season|staffel|\u0441\u0435\u0437\u043e\u043d|temporada|stagione)\\s*\\d+$") || s.name.isEmpty()
					? getString(R.string.season_x, s.number) : s.name;
			sRows.add(new Adapters.Row(t, getString(R.string.episodes_count_x, s.episodes.size()), s));
		}
		seasonAdapter.set(sRows);
		// With no seasons, the people line shows the no-episodes text, and the play button label
		// is not updated.
		if (info.seasons.isEmpty()) { ((TextView) v(R.id.people)).setText(R.string.no_episodes); return; }

		// Son izlenen bölümü içeren sezonu aç.
		int s0 = 0;
		// Finds the season holding the last watched episode; if the id appears more than once, the
		// later season wins, and with no match the first season opens.
		if (last != null)
			for (int i = 0; i < info.seasons.size(); i++)
				for (Models.Episode e : info.seasons.get(i).episodes)
					if (e.id.equals(last.itemId)) s0 = i;
		seasons.setSelection(s0);
		seasons.setItemChecked(s0, true);
		showSeason(s0);
		updatePlayButton();
	}

	private void showSeason(int s) {
		// Guards against calls before the info arrives, out-of-range positions and reselecting the
		// season already shown.
		if (info == null || s < 0 || s >= info.seasons.size() || s == currentSeason) return;
		currentSeason = s;
		seasons.setItemChecked(s, true);
		Models.Season season = info.seasons.get(s);
		ArrayList<Adapters.Row> rows = new ArrayList<Adapters.Row>();
		for (Models.Episode e : season.episodes) {
			Adapters.Row r = new Adapters.Row();
			// Pads the episode number to two digits, e.g. 7 gives "07. "; Locale.US keeps the
			// digits in ASCII.
			r.title = String.format(Locale.US, "%02d. ", e.number)
					+ (Ui.empty(e.title) ? getString(R.string.episode_x, e.number) : e.title);
			StringBuilder sub = new StringBuilder();
			if (!Ui.empty(e.duration)) sub.append(e.duration).append("  ");
			if (!Ui.empty(e.plot)) sub.append(e.plot);
			r.sub = sub.toString().trim();
			// Uses the season cover when the episode has no image of its own.
			r.icon = Ui.empty(e.image) ? season.cover : e.image;
			r.showIcon = true; r.placeholder = R.drawable.ph_channel;
			Db.Resume rs = resumes.get(e.id);
			if (rs != null) {
				// A finished episode shows only the watched label; otherwise the row shows the
				// percentage and the saved position.
				if (rs.finished()) r.right = getString(R.string.watched);
				else { r.progress = rs.percent(); r.right = Ui.duration(rs.position); }
			}
			r.tag = e; rows.add(r);
		}
		episodeAdapter.set(rows);
	}

	private void updateFav() {
		boolean f = Db.get().isFavorite(Repo.pid(), Models.SERIES, item.id);
		btnFav.setText(f ? R.string.fav_remove : R.string.fav_add);
	}

	private void loadResumes() {
		resumes.clear();
		List<Db.Resume> list = Db.get().resumeForSeries(Repo.pid(), item.id);
		last = list.isEmpty() ? null : list.get(0);
		for (Db.Resume rsm : list) resumes.put(rsm.itemId, rsm);
	}

	/** Açılış/dönüşte düğme metnini "sıradaki bölüm / devam et" olarak günceller. */
	private void updatePlayButton() {
		if (info == null) return;
		// cur holds [season index, episode index] of the last watched episode, or null.
		int[] cur = last == null ? null : lastPosition();
		if (cur != null) {
			Models.Episode le = info.seasons.get(cur[0]).episodes.get(cur[1]);
			Db.Resume rs = resumes.get(le.id);
			// For a finished episode, the label offers the next one; after the final episode of
			// the final season, next returns null and the continue label is used instead.
			if (rs != null && rs.finished()) {
				int[] nxt = next(cur);
				if (nxt != null) {
					Models.Episode ne = info.seasons.get(nxt[0]).episodes.get(nxt[1]);
					btnPlay.setText(getString(R.string.next_x, getString(R.string.se_short, ne.season, ne.number)));
					return;
				}
			}
			btnPlay.setText(getString(R.string.continue_x, getString(R.string.se_short, le.season, le.number)));
		} else if (!info.seasons.isEmpty())
			btnPlay.setText(getString(R.string.play_x, getString(R.string.se_short,
					info.seasons.get(0).number, info.seasons.get(0).episodes.get(0).number)));
	}

	/**
	 * Linear search; returns the first match.
	 */
	private int[] lastPosition() {
		if (last == null || info == null) return null;
		for (int s = 0; s < info.seasons.size(); s++) {
			List<Models.Episode> eps = info.seasons.get(s).episodes;
			for (int i = 0; i < eps.size(); i++)
				if (eps.get(i).id.equals(last.itemId)) return new int[]{s, i};
		}
		return null;
	}

	/**
	 * E.g. {0, 9} in a 10-episode season gives {1, 0}; the last episode of the last season gives
	 * null.
	 */
	private int[] next(int[] cur) {
		if (cur[1] + 1 < info.seasons.get(cur[0]).episodes.size()) return new int[]{cur[0], cur[1] + 1};
		if (cur[0] + 1 < info.seasons.size()) return new int[]{cur[0] + 1, 0};
		return null;
	}

	private void playLastOrFirst() {
		if (info == null || info.seasons.isEmpty()) return;
		int[] cur = lastPosition();
		// With no watch history, this starts season 0, episode 0 from the beginning, with no
		// prompt.
		if (cur == null) { playEpisode(0, 0, false); return; }
		Db.Resume rs = resumes.get(info.seasons.get(cur[0]).episodes.get(cur[1]).id);
		// Moves past a finished episode when there is one; otherwise it replays the finished
		// episode.
		if (rs != null && rs.finished()) { int[] n = next(cur); if (n != null) cur = n; }
		playEpisode(cur[0], cur[1], true);
	}

	private void playEpisode(int season, final int index, boolean offerResume) {
		if (info == null || season < 0) return;
		final List<Models.Episode> eps = info.seasons.get(season).episodes;
		if (index < 0 || index >= eps.size()) return;
		Models.Episode e = eps.get(index);
		final String name = Ui.empty(info.name) ? item.name : info.name;
		final String cover = Ui.empty(info.cover) ? item.icon : info.cover;
		Db.Resume rs = resumes.get(e.id);
		// Starts at 0 without asking when resuming isn't offered, there is no record, the saved
		// position is at most 30000, or the episode is finished.
		if (!offerResume || rs == null || rs.position <= 30000L || rs.finished()) {
			// Hands over the whole season list and the index, not a single episode.
			Play.playEpisodes(this, item.id, name, cover, eps, index, 0L); return;
		}
		// devam / baştan istemi
		final long pos = rs.position;
		// Choice 0 resumes at the saved position; the other choice starts from 0.
		Ui.choose(this, getString(R.string.se_short, e.season, e.number),
				new String[]{getString(R.string.resume_x, Ui.duration(pos)), getString(R.string.play_from_start)},
				-1, new Ui.Choice() { public void on(int i) {
					Play.playEpisodes(SeriesDetailActivity.this, item.id, name, cover, eps, index, i == 0 ? pos : 0L); } });
	}

	@Override public void onResume() {
		super.onResume();
		if (item == null) return;
		loadResumes();
		// Resetting currentSeason to -1 makes showSeason rebuild the rows with the fresh resume
		// data; the episode selection is then restored.
		if (info != null && currentSeason >= 0) { int p = episodes.getSelectedItemPosition();
			int s = currentSeason; currentSeason = -1; showSeason(s); if (p >= 0) episodes.setSelection(p); }
		updatePlayButton();
	}

	public static void open(Activity host, Models.Item it) {
		// putItem stores the item in the intent; onCreate reads it back with getItem.
		host.startActivity(putItem(new Intent(host, SeriesDetailActivity.class), it));
	}

}
