/*
 * Shows a scoreboard-style guide of matches for the next DAYS days, grouped under day headings and
 * filtered either by league or by followed teams. From the guide the user can set reminders and
 * alarms, follow teams, and link a broadcaster to a channel. onCreate uses the SportsApi cache or
 * calls load(); once `all` is set, loadBroadcasts resolves per-match broadcast data into tvInfo,
 * which both the adapter rows and the details dialog read. render() is the one place that picks
 * the source list for the current tab and filter, passes it through grouped() into MatchAdapter,
 * and refreshes the tab, hint and message texts. applyAutoReminders runs after broadcast
 * resolution, on resume and when the toggle is turned on. The channel-link flow stores
 * pendingBroadcast and pendingMatchKey before launching the picker and reads them back in
 * onActivityResult.
 */
package com.lanrono.maraplayer.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrono.maraplayer.R;
import com.lanrono.maraplayer.data.BroadcastApi;
import com.lanrono.maraplayer.data.Models;
import com.lanrono.maraplayer.data.Prefs;
import com.lanrono.maraplayer.data.Repo;
import com.lanrono.maraplayer.data.SportsApi;
import com.lanrono.maraplayer.sport.MatchAlarm;
import com.lanrono.maraplayer.sport.MatchReminder;
import com.lanrono.maraplayer.util.Async;
import com.lanrono.maraplayer.util.ImageLoader;
import com.lanrono.maraplayer.util.Ui;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Spor rehberi - skorboard benzeri; maçlar lig logosu/adıyla, lig şeridiyle
 * filtrelenir. Takip edilen takımlar ★ ile işaretlenir ve "Takımlarım"
 * sekmesinde adları/logolarıyla şeritte gösterilir.
 */
public class SportsActivity extends BaseActivity {

    /**
     * Caps how many new reminders a single applyAutoReminders pass creates. Matches that already
     * have a reminder are skipped before the counter and do not count toward this limit.
     */
    private static final int AUTO_REMIND_MAX = 12;     // otomatik anımsatma üst sınırı
    /**
     * Number of days requested from SportsApi.fetch in load().
     */
    private static final int DAYS = 5;
    /**
     * Request code for ChannelPickActivity; onActivityResult returns early for any other code.
     */
    private static final int REQ_PICK_CHANNEL = 71;     // kanal seçimi (yayıncıyı → kanala eşle)

    private ListView list;
    private TextView msg, hint, followHint;
    private View loading;
    private HorizontalScrollView leagueScroll, teamScroll;
    private LinearLayout leagueRow, teamRow;

    private MatchAdapter adapter;
    /**
     * Unfiltered list that every filter, strip, hint and reminder pass reads; load() replaces it
     * as a whole. grouped() merges only adjacent same-day matches, so a day header appears once
     * per day only while same-day matches sit next to each other here.
     */
    private List<SportsApi.Match> all = new ArrayList<>();   // ham maç listesi
    private int tab = 0;                                     // 0 = Tümü, 1 = Takımlarım
    /**
     * Read only on tab 0; render() ignores it for tab 1.
     */
    private String leagueFilter = null;                      // null = tüm ligler
    /**
     * Set for the duration of a fetch so that a second load() call returns at once instead of
     * starting an overlapping request.
     */
    private boolean loadingNow;

    private Button[] tabs;
    private Button autoTab;
    /**
     * While true, loadBroadcasts refuses to start another resolve.
     */
    private boolean tvLoading;
    /**
     * Set after a resolve succeeds or fails, which stops further resolves until load() or
     * refreshBroadcasts clears it. details() uses it to choose between the "searching" and
     * "unknown" texts.
     */
    private boolean tvDone;
    /**
     * Keyed by BroadcastApi.key(match) and replaced by each resolve result; an empty map means no
     * broadcast data, never null.
     */
    private Map<String, BroadcastApi.MatchTv> tvInfo = new HashMap<>();

    /** "Kanalı seç" akışında yayıncı adı ve maç anahtarı. */
    private String pendingBroadcast;
    /**
     * Both are cleared once a link is saved or when the picker returns without an OK result and
     * data. An OK result with an empty channel id leaves them set.
     */
    private String pendingMatchKey;

    @Override
    public void onCreate(Bundle s) {
        super.onCreate(s);
        // When the base class reports sessionLost, setup stops before any view is bound, so
        // adapter stays null; onResume checks for that.
        if (sessionLost) return;
        setContentView(R.layout.activity_sports);

        list = v(R.id.list);
        msg = v(R.id.msg);
        hint = v(R.id.hint);
        followHint = v(R.id.followHint);
        loading = v(R.id.loading);
        leagueScroll = v(R.id.leagueScroll);
        teamScroll = v(R.id.teamScroll);
        leagueRow = v(R.id.leagueRow);
        teamRow = v(R.id.teamRow);

        adapter = new MatchAdapter();
        list.setAdapter(adapter);
        ((TextView) v(R.id.title)).setText(R.string.sports_guide);

        // Array index equals the `tab` value: 0 is all matches, 1 is followed teams.
        tabs = new Button[]{v(R.id.tab0), v(R.id.tab1)};
        tabs[0].setText(R.string.sports_tab_all);
        tabs[1].setText(R.string.sports_tab_mine);
        autoTab = v(R.id.tabAuto);
        autoTab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View vv) {
                // Flips the persisted setting and renders first so the button label shows the new
                // state. Turning the setting on schedules reminders for the current list straight
                // away. Turning it off only stops later passes; reminders already scheduled are
                // not cancelled here.
                boolean next = !Prefs.autoTeamReminders();
                Prefs.setAutoTeamReminders(next);
                render();
                if (next) {
                    applyAutoReminders();
                    Ui.toast(SportsActivity.this, getString(R.string.sports_auto_remind_on));
                } else {
                    Ui.toast(SportsActivity.this, getString(R.string.sports_auto_remind_off));
                }
            }
        });
        for (int i = 0; i < tabs.length; i++) {
            final int idx = i;
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View vv) { selectTab(idx); }
            });
        }
        // Sets the initial visual selection before any render() call takes over syncing it with
        // `tab`.
        tabs[0].setSelected(true);
        tabs[0].requestFocus();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> p, View vv, int pos, long id) {
                // Day header rows are Strings and are disabled in the adapter; the instanceof
                // check keeps any header position from reaching details().
                Object row = adapter.getItem(pos);
                if (row instanceof SportsApi.Match) details((SportsApi.Match) row);
            }
        });

        // Önbellek varsa hemen göster; yoksa yükle.
        List<SportsApi.Match> cached = SportsApi.cached();
        // The cached path skips load(), so the team strip is not built here. onResume, which runs
        // next, builds it and renders again, because `all` is no longer empty by then.
        if (cached != null && !cached.isEmpty()) {
            all = cached;
            buildLeagueStrip();
            render();
            loadBroadcasts();
        } else {
            loading.setVisibility(View.VISIBLE);
            load();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Takip / anımsatma değişmiş olabilir → şeridi ve listeyi yenile.
        if (adapter != null && !all.isEmpty()) {
            buildTeamStrip();
            render();
            applyAutoReminders();
        }
    }

    /* ---- Yükleme ---- */

    private void load() {
        // Guard against a second fetch while one is running; loadingNow is cleared in both
        // callbacks.
        if (loadingNow) return;
        loadingNow = true;
        loading.setVisibility(View.VISIBLE);
        msg.setVisibility(View.GONE);

        Async.run(this, new Async.Task<List<SportsApi.Match>>() {
            @Override public List<SportsApi.Match> run() { return SportsApi.fetch(DAYS); }
        }, new Async.Callback<List<SportsApi.Match>>() {
            @Override public void on(List<SportsApi.Match> m) {
                loadingNow = false;
                loading.setVisibility(View.GONE);
                // A null result becomes an empty list so that later loops and size checks can run
                // without null checks.
                all = m == null ? new ArrayList<SportsApi.Match>() : m;
                // Broadcast data belongs to the previous list, so it is dropped and tvDone is
                // reset to let loadBroadcasts run again. The league filter is reset because the
                // chosen league may be absent from the new data.
                tvInfo.clear();
                tvDone = false;
                leagueFilter = null;
                buildLeagueStrip();
                buildTeamStrip();
                render();
                loadBroadcasts();   // maçları yayıncı/kanal haritasıyla eşle
            }
        }, new Async.Callback<Exception>() {
            @Override public void on(Exception e) {
                loadingNow = false;
                loading.setVisibility(View.GONE);
                // The error text appears only when the list is empty; if earlier rows are still on
                // screen, the failure is only logged by the absence of a refresh.
                if (adapter.getCount() == 0) {
                    msg.setText(getString(R.string.sports_failed_x, Ui.err(e)));
                    msg.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /** Maçları kilidi açık kanallardaki yayıncılarla eşle. */
    private void loadBroadcasts() {
        // Skips the resolve when one is running, one already finished for this list, or there are
        // no matches to match against.
        if (tvLoading || tvDone || all.isEmpty()) return;
        tvLoading = true;
        Async.run(this, new Async.Task<Map<String, BroadcastApi.MatchTv>>() {
            @Override public Map<String, BroadcastApi.MatchTv> run() throws IOException {
                // Reads the `all` field when the background task runs and matches it against the
                // unlocked live channels from Repo.
                return BroadcastApi.resolve(all, Repo.allUnlocked(Models.LIVE));
            }
        }, new Async.Callback<Map<String, BroadcastApi.MatchTv>>() {
            @Override public void on(Map<String, BroadcastApi.MatchTv> info) {
                // Success and failure both set tvDone so details() shows "unknown" rather than
                // "searching". Both also call applyAutoReminders, so reminders are still scheduled
                // when no channel data is available, just with empty channel fields.
                tvLoading = false; tvDone = true;
                tvInfo = info == null ? new HashMap<String, BroadcastApi.MatchTv>() : info;
                if (adapter != null) adapter.notifyDataSetChanged();
                applyAutoReminders();
            }
        }, new Async.Callback<Exception>() {
            @Override public void on(Exception e) {
                tvLoading = false; tvDone = true;
                Log.w("MaraBC", "yayin bilgisi alinamadi", e);
                applyAutoReminders();
            }
        });
    }

    /** Sekme + filtreye göre maçları seç, gruplandır ve listele. */
    private void render() {
        List<SportsApi.Match> src;
        // Tab 1 uses followed-team matches regardless of leagueFilter; tab 0 filters `all` by
        // exact league name.
        if (tab == 1) {
            src = teamMatches();
        } else {
            if (leagueFilter == null) {
                src = all;
            } else {
                src = new ArrayList<>();
                for (SportsApi.Match m : all) {
                    if (leagueFilter.equals(m.league)) src.add(m);
                }
            }
        }
        // The adapter gets a flat list of day-header Strings and Match objects, built by
        // grouped().
        adapter.set(grouped(src));

        for (int i = 0; i < tabs.length; i++) tabs[i].setSelected(i == tab);
        boolean autoRem = Prefs.autoTeamReminders();
        // On tab 1 the hint states whether auto reminders are on; on tab 0 it explains how to
        // follow a team.
        followHint.setText(tab == 1
                ? getString(R.string.sports_mine_hint_auto,
                getString(autoRem ? R.string.sports_on : R.string.sports_off))
                : getString(R.string.sports_follow_hint));
        if (autoTab != null) {
            autoTab.setText(getString(R.string.sports_auto_remind) + ": "
                    + getString(autoRem ? R.string.sports_on : R.string.sports_off));
            autoTab.setSelected(autoRem);
        }

        boolean empty = src.isEmpty();
        msg.setVisibility(empty ? View.VISIBLE : View.GONE);
        if (tab == 1) {
            // On tab 1, separates the case of no followed teams from the case of followed teams
            // that have no matches.
            msg.setText(Prefs.favoriteTeams().isEmpty()
                    ? R.string.sports_teams_empty : R.string.sports_mine_empty);
        } else {
            msg.setText(R.string.sports_empty);
        }
        // The range comes from the first and last element of `all`, whatever the tab or filter.
        // For example, 40 matches from today to two days later read as the count, then "today – d
        // MMM".
        if (!all.isEmpty()) {
            hint.setText(
                    getString(R.string.sports_count_x, all.size())
                            + "  ·  " + day(all.get(0).start)
                            + " – " + day(all.get(all.size() - 1).start));
        } else {
            hint.setText("");
        }
        // Moves focus to the list only when it has rows and does not already hold focus, so focus
        // is not taken from the list's own current row.
        if (!empty && !list.hasFocus()) list.requestFocus();
    }

    private void selectTab(int i) {
        tab = i;
        // The league strip is shown only on tab 0. buildTeamStrip can hide the team strip again on
        // tab 1 when no teams are followed.
        leagueScroll.setVisibility(tab == 0 ? View.VISIBLE : View.GONE);
        teamScroll.setVisibility(tab == 1 ? View.VISIBLE : View.GONE);
        buildTeamStrip();
        render();
        if (adapter.getCount() > 0) list.requestFocus();
    }

    private void applyAutoReminders() {
        // Does nothing unless the setting is on and at least one team is followed.
        if (!Prefs.autoTeamReminders()) return;
        Set<String> mine = Prefs.favoriteTeams();
        if (mine.isEmpty()) return;
        long now = System.currentTimeMillis();
        int n = 0;
        for (SportsApi.Match m : all) {
            if (!mine.contains(m.home) && !mine.contains(m.away)) continue;
            // Uses a one-minute margin. For example, a match starting 30 000 ms from now is
            // skipped because start <= now + 60 000, while one starting 120 000 ms ahead gets a
            // reminder.
            if (m.start <= now + 60_000L) continue;          // maç başladı / bitti
            String key = BroadcastApi.key(m);
            // Skips matches that already have a reminder, so repeated passes from onResume and
            // resolves create no duplicates.
            if (MatchReminder.isFor(key)) continue;          // zaten anımsatma var
            BroadcastApi.MatchTv tv = tvInfo.get(key);
            // Channel fields stay empty when no channel is resolved yet. A later pass will not add
            // them, because isFor is then true for this key.
            String cid = "", cname = "";
            if (tv != null && !tv.channels.isEmpty()) {
                cid = tv.channels.get(0).channelId;
                cname = tv.channels.get(0).channel;
            }
            MatchReminder.schedule(this, key, matchTitle(m), m.start, MatchReminder.LEAD_TEN, cid, cname);
            n++;
            if (n >= AUTO_REMIND_MAX) break;
        }
        // Redraws rows only when at least one reminder was added.
        if (n > 0 && adapter != null) adapter.notifyDataSetChanged();
    }

    /* ---- Lig filtre şeridi ---- */

    /** Maçlardaki tüm ligleri logolu chip olarak çizer. */
    private void buildLeagueStrip() {
        if (leagueRow == null) return;
        leagueRow.removeAllViews();
        // LinkedHashMap keeps leagues in first-seen order and keeps the logo of the first match
        // seen for each league; matches without a league get no chip.
        LinkedHashMap<String, String> leagues = new LinkedHashMap<>();
        for (SportsApi.Match m : all) {
            if (m.league == null || m.league.isEmpty()) continue;
            if (!leagues.containsKey(m.league)) leagues.put(m.league, m.leagueLogo != null ? m.leagueLogo : "");
        }
        // The chip with a null league means "all leagues", and selecting it clears the filter.
        addLeagueChip(null, getString(R.string.sports_all_leagues), "");  // "Tüm Ligler"
        for (Map.Entry<String, String> e : leagues.entrySet()) {
            addLeagueChip(e.getKey(), e.getKey(), e.getValue());
        }
    }

    private void addLeagueChip(final String league, String label, String logo) {
        View chip = LayoutInflater.from(this).inflate(R.layout.chip_league, leagueRow, false);
        ((TextView) chip.findViewById(R.id.chipName)).setText(label);
        ImageView iv = (ImageView) chip.findViewById(R.id.chipLogo);
        if (logo != null && !logo.isEmpty()) {
            ImageLoader.get().load(iv, logo, R.drawable.ph_team, dp(26), dp(26));
        } else {
            iv.setVisibility(View.GONE);
        }
        // The null chip is selected when no filter is set; any other chip is selected when its
        // league equals the filter.
        chip.setSelected(league == null ? leagueFilter == null : league.equals(leagueFilter));
        chip.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View vv) {
                leagueFilter = league;
                // The strip is rebuilt so that the selected state moves to the clicked chip before
                // the list is re-rendered.
                buildLeagueStrip();
                render();
                if (adapter.getCount() > 0) list.requestFocus();
            }
        });
        leagueRow.addView(chip);
    }

    /* ---- Takım şeridi: takip edilen takımlar, ADI + logosuyla ---- */

    /** Takip listesindeki takımları ilgili maçın logosu/ligiyle chip olarak çizer. */
    private void buildTeamStrip() {
        if (teamRow == null) return;
        teamRow.removeAllViews();
        Set<String> mine = Prefs.favoriteTeams();
        // Empties and hides the strip on tab 0 or when no team is followed; the row is cleared
        // first in every case.
        if (tab != 1 || mine.isEmpty()) {
            teamScroll.setVisibility(View.GONE);
            return;
        }
        teamScroll.setVisibility(View.VISIBLE);

        // Maps each team name to its logo and league from the first match in `all` that contains
        // it.
        HashMap<String, String[]> meta = new HashMap<>();   // ad → {logo, lig}
        for (SportsApi.Match m : all) {
            putTeamMeta(meta, m.home, m.homeLogo, m.league);
            putTeamMeta(meta, m.away, m.awayLogo, m.league);
        }
        // Chips are ordered case-insensitively, and `pos` is the chip's index in that order,
        // passed on so focus can stay near the removed chip.
        ArrayList<String> sorted = new ArrayList<>(mine);
        Collections.sort(sorted, String.CASE_INSENSITIVE_ORDER);
        for (int i = 0; i < sorted.size(); i++) {
            final String team = sorted.get(i);
            final int pos = i;
            // A followed team with no match in `all` gets the "no match" subtitle and an empty
            // logo URL, so the placeholder shows.
            String[] mm = meta.get(team);
            View chip = LayoutInflater.from(this).inflate(R.layout.chip_team, teamRow, false);
            ((TextView) chip.findViewById(R.id.chipName)).setText(team);
            ((TextView) chip.findViewById(R.id.chipSub))
                    .setText(mm != null ? mm[1] : getString(R.string.sports_no_match));
            ImageLoader.get().load(
                    (ImageView) chip.findViewById(R.id.chipLogo),
                    mm != null ? mm[0] : "", R.drawable.ph_team, dp(36), dp(36));
            chip.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View vv) {
                    unfollowFromStrip(team, pos);
                }
            });
            teamRow.addView(chip);
        }
    }

    private static void putTeamMeta(Map<String, String[]> meta, String team, String logo, String league) {
        // Skips empty names and teams already recorded, so the first match wins; null logo or
        // league becomes "".
        if (team == null || team.isEmpty() || meta.containsKey(team)) return;
        meta.put(team, new String[]{logo == null ? "" : logo, league == null ? "" : league});
    }

    private static String dayKey(long ms) {
        // Produces a yyyyMMdd string in the device's default time zone, used only to compare
        // calendar days. Locale.US keeps the digits fixed across locales.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(ms));
    }

    private List<SportsApi.Match> teamMatches() {
        Set<String> mine = Prefs.favoriteTeams();
        List<SportsApi.Match> r = new ArrayList<>();
        if (mine.isEmpty()) return r;
        for (SportsApi.Match m : all) {
            if (mine.contains(m.home) || mine.contains(m.away)) r.add(m);
        }
        return r;
    }

    private void toggleTeam(String name) {
        // The returned flag is the new followed state and chooses the "followed" or "unfollowed"
        // toast.
        boolean now = Prefs.toggleFavoriteTeam(name);
        Ui.toast(this, getString(now ? R.string.sports_followed_x : R.string.sports_unfollowed_x, name));
        // The strip only exists on tab 1; render() runs on both tabs so the ★ marks update.
        if (tab == 1) buildTeamStrip();
        render();
    }

    private String channelId(String key) {
        BroadcastApi.MatchTv m = tvInfo.get(key);
        // Uses the first resolved channel for the match; returns "" when nothing is resolved.
        return m == null || m.channels.isEmpty() ? "" : m.channels.get(0).channelId;
    }

    private String channelName(String key) {
        BroadcastApi.MatchTv m = tvInfo.get(key);
        return m == null || m.channels.isEmpty() ? "" : m.channels.get(0).channel;
    }

    /** Tek yayıncı varsa doğrudan, birden çoksa seçtirerek kanal seçimine geçer. */
    private void chooseBroadcaster(final SportsApi.Match m, final BroadcastApi.MatchTv t) {
        // The broadcaster list is one string separated by " · ", the same split used in
        // linkedBroadcaster and details().
        final String[] names = t.broadcast.split(" · ");
        // Splitting an empty string yields a single empty element, so an empty broadcaster string
        // ends here without opening anything.
        if (names.length == 0 || names[0].trim().isEmpty()) return;
        if (names.length == 1) {
            pickChannel(m, names[0].trim());
        } else {
            Ui.choose(this, getString(R.string.sports_link_choose_bc), names, -1,
                    new Ui.Choice() {
                        @Override public void on(int w) {
                            // Ignores choice indices outside the names array, for example -1.
                            if (w >= 0 && w < names.length) pickChannel(m, names[w].trim());
                        }
                    });
        }
    }

    /** Yayıncı için kanal seçim ekranını açar. */
    private void pickChannel(SportsApi.Match m, String broadcaster) {
        // Stored in fields because the picker's answer arrives later, in a separate
        // onActivityResult call.
        pendingBroadcast = broadcaster;
        pendingMatchKey = BroadcastApi.key(m);
        Intent it = new Intent(this, ChannelPickActivity.class).putExtra(ChannelPickActivity.EXTRA_TITLE, broadcaster);
        startActivityForResult(it, REQ_PICK_CHANNEL);
    }

    @Override public void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req != REQ_PICK_CHANNEL) return;
        // A cancelled picker, missing data or no pending broadcaster falls through to the else
        // branch, which clears the pending fields.
        if (res == RESULT_OK && data != null && pendingBroadcast != null) {
            String cid = data.getStringExtra(ChannelPickActivity.EXTRA_RESULT_ID);
            String cname = data.getStringExtra(ChannelPickActivity.EXTRA_RESULT_NAME);
            if (cid != null && !cid.isEmpty()) {
                BroadcastApi.link(pendingBroadcast, cid, cname);
                Ui.toast(this, getString(R.string.sports_link_done_x, pendingBroadcast, cname));
                if (pendingMatchKey != null) {
                    // A negative lead means the match has no reminder. An existing reminder is
                    // rescheduled with the same lead so that it now carries the newly linked
                    // channel; no reminder is created otherwise.
                    int lead = MatchReminder.leadFor(pendingMatchKey);
                    for (SportsApi.Match m : all) {
                        if (BroadcastApi.key(m).equals(pendingMatchKey)) {
                            if (lead >= 0)
                                MatchReminder.schedule(this, pendingMatchKey, matchTitle(m), m.start, lead, cid, cname);
                            break;
                        }
                    }
                }
                pendingBroadcast = null;
                pendingMatchKey = null;
                // Re-resolves broadcasts so the newly linked channel appears in rows and dialogs.
                refreshBroadcasts();
            }
        } else {
            pendingBroadcast = null;
            pendingMatchKey = null;
        }
    }

    /** Bağlantı değişti → maç listesindeki yayıncı etiketlerini yenile. */
    private void refreshBroadcasts() {
        // Clears both flags so that loadBroadcasts starts a new resolve even though one already
        // ran for this list.
        tvDone = false;
        tvLoading = false;
        loadBroadcasts();
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /** Maçın yayıncılarından bir kanala bağlanmış ilkinin adı; yoksa null. */
    private static String linkedBroadcaster(BroadcastApi.MatchTv t) {
        for (String piece : t.broadcast.split(" · ")) {
            // Checks each untrimmed piece for a link and returns the trimmed name of the first
            // linked one.
            if (BroadcastApi.linkFor(piece) != null) return piece.trim();
        }
        return null;
    }

    /** Maç ayrıntıları: canlı kanal aç / hatırlatma kur / takım takip / yayıncıyı kanala eşle. */
    private void details(final SportsApi.Match m) {
        final BroadcastApi.MatchTv tv = tvInfo.get(BroadcastApi.key(m));
        final long now = System.currentTimeMillis();
        final String key = BroadcastApi.key(m);

        StringBuilder sub = new StringBuilder();
        sub.append(m.league).append("  ·  ").append(day(m.start)).append(' ').append(time(m.start));
        if (m.live() && !m.score.isEmpty()) {
            sub.append("  ·  ").append(getString(R.string.sports_live)).append(' ').append(m.score);
        }
        sub.append('\n');
        if (tv != null && !tv.channels.isEmpty()) {
            sub.append(getString(R.string.sports_tv_iptv)).append(":\n");
            // Lists at most five resolved channel names, with no trailing newline after the last
            // one.
            int n = Math.min(5, tv.channels.size());
            for (int i = 0; i < n; i++) {
                sub.append("▶ ").append(tv.channels.get(i).channel);
                if (i < n - 1) sub.append('\n');
            }
        } else if (tv != null && !tv.broadcast.isEmpty()) {
            sub.append(getString(R.string.sports_tv_broadcasters)).append(" (")
                    .append(getString(R.string.sports_tv_not_iptv)).append("):\n");
            String[] parts = tv.broadcast.split(" · ");
            int n = Math.min(5, parts.length);
            for (int i = 0; i < n; i++) {
                sub.append("• ").append(parts[i]);
                if (i < n - 1) sub.append('\n');
            }
        } else {
            // With no broadcast data, tvDone decides whether the text says the lookup is still
            // running or found nothing.
            sub.append(tvDone ? getString(R.string.sports_tv_unknown)
                    : getString(R.string.sports_tv_searching));
        }

        // labels and acts are parallel lists: the dialog's item index w runs acts[w], so every
        // label must be added together with its runnable, in the same order.
        final List<String> labels = new ArrayList<>();
        final List<Runnable> acts = new ArrayList<>();

        // Anımsatma: 10 dk önce / başlangıçta / iptal
        if (m.start > now + 60_000L) {
            // Shows either a cancel option or the two lead-time options, depending on whether the
            // match already has a reminder.
            if (MatchReminder.leadFor(key) >= 0) {
                labels.add(getString(R.string.sports_remind_cancel));
                acts.add(new Runnable() {
                    @Override public void run() {
                        MatchReminder.cancel(SportsActivity.this, key);
                        Ui.toast(SportsActivity.this, getString(R.string.sports_remind_off));
                        adapter.notifyDataSetChanged();
                    }
                });
            } else {
                labels.add(getString(R.string.sports_remind_10));
                acts.add(new Runnable() {
                    @Override public void run() {
                        setReminder(m, key, MatchReminder.LEAD_TEN, R.string.sports_remind_on_10);
                    }
                });
                labels.add(getString(R.string.sports_remind_start));
                acts.add(new Runnable() {
                    @Override public void run() {
                        setReminder(m, key, MatchReminder.LEAD_START, R.string.sports_remind_on_start);
                    }
                });
            }
        }

        // Eşleşmiş kanal varsa: doğrudan oynat + (yaklaşan maçta) alarmlı izleme
        if (tv != null && !tv.channels.isEmpty()) {
            // Offers at most three direct-play entries, in resolved order.
            int n = Math.min(3, tv.channels.size());
            for (int i = 0; i < n; i++) {
                final BroadcastApi.Candidate ch = tv.channels.get(i);
                labels.add(getString(R.string.sports_tv_open_x, ch.channel));
                acts.add(new Runnable() {
                    @Override public void run() {
                        Play.playLiveById(SportsActivity.this, ch.channelId, ch.channel);
                    }
                });
            }
            // The alarm option is added only when a channel exists and the match is still more
            // than a minute away.
            if (m.start > now + 60_000L) {
                if (MatchAlarm.isFor(key)) {
                    labels.add(getString(R.string.sports_timer_cancel));
                    acts.add(new Runnable() {
                        @Override public void run() {
                            MatchAlarm.cancel(SportsActivity.this);
                            Ui.toast(SportsActivity.this, getString(R.string.sports_timer_off));
                            adapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    // The alarm always targets the first resolved channel.
                    final BroadcastApi.Candidate ch = tv.channels.get(0);
                    labels.add(getString(R.string.sports_timer_x, ch.channel));
                    acts.add(new Runnable() {
                        @Override public void run() {
                            MatchAlarm.schedule(SportsActivity.this, m.start, Repo.pid(),
                                    key, matchTitle(m), ch.channelId, ch.channel);
                            Ui.toast(SportsActivity.this, getString(R.string.sports_timer_set_x, matchTitle(m)));
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }

        // Yayıncıyı kanala eşle / eşlemeyi kaldır
        if (tv != null && !tv.broadcast.isEmpty()) {
            // With no linked broadcaster, only "link" is offered. With one linked, removing that
            // link is offered before "link", which can add another.
            final String linkedBc = linkedBroadcaster(tv);
            if (linkedBc == null) {
                labels.add(getString(R.string.sports_link_channel));
                acts.add(new Runnable() {
                    @Override public void run() { chooseBroadcaster(m, tv); }
                });
            } else {
                labels.add(getString(R.string.sports_link_remove_x, linkedBc));
                acts.add(new Runnable() {
                    @Override public void run() {
                        BroadcastApi.unlink(linkedBc);
                        Ui.toast(SportsActivity.this, getString(R.string.sports_link_removed));
                        refreshBroadcasts();
                    }
                });
                labels.add(getString(R.string.sports_link_channel));
                acts.add(new Runnable() {
                    @Override public void run() { chooseBroadcaster(m, tv); }
                });
            }
        }

        // Follow or unfollow entries are added only for non-empty team names; each label reflects
        // the current followed state.
        if (!m.home.isEmpty()) {
            labels.add(getString(Prefs.isFavoriteTeam(m.home)
                    ? R.string.sports_unfollow_x : R.string.sports_follow_x, m.home));
            acts.add(new Runnable() {
                @Override public void run() { toggleTeam(m.home); }
            });
        }
        if (!m.away.isEmpty()) {
            labels.add(getString(Prefs.isFavoriteTeam(m.away)
                    ? R.string.sports_unfollow_x : R.string.sports_follow_x, m.away));
            acts.add(new Runnable() {
                @Override public void run() { toggleTeam(m.away); }
            });
        }

        AlertDialog.Builder b = Ui.dialog(this);
        View header = getLayoutInflater().inflate(R.layout.dialog_match_title, null);
        ((TextView) header.findViewById(R.id.dlgTitle)).setText(matchTitle(m));
        ((TextView) header.findViewById(R.id.dlgSub)).setText(sub.toString());
        b.setCustomTitle(header);
        // With no actions, the dialog shows only the title header.
        if (!labels.isEmpty()) {
            b.setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface di, int w) {
                    if (w >= 0 && w < acts.size()) acts.get(w).run();
                }
            });
        }
        b.show();
    }

    private static String matchTitle(SportsApi.Match m) {
        // For example, home "A" and away "B" give "A - B"; an empty home gives just "B".
        return (m.home.isEmpty() ? "" : m.home + " - ") + m.away;
    }

    private void setReminder(SportsApi.Match m, String key, int lead, int msgRes) {
        // Channel fields come from tvInfo and are empty when no channel is resolved yet.
        MatchReminder.schedule(this, key, matchTitle(m), m.start, lead,
                channelId(key), channelName(key));
        Ui.toast(this, getString(msgRes));
        adapter.notifyDataSetChanged();
    }

    private void unfollowFromStrip(String name, int focusIdx) {
        Prefs.toggleFavoriteTeam(name);
        Ui.toast(this, getString(R.string.sports_unfollowed_x, name));
        buildTeamStrip();
        render();
        // Odağı kaybetme: sıradaki chip'e veya (kalmadıysa) sekmeye odaklan.
        if (Prefs.favoriteTeams().isEmpty() || teamRow.getChildCount() == 0) {
            tabs[1].requestFocus();
        } else {
            // Clamps to the last chip. For example, removing the third of three teams (focusIdx 2)
            // leaves two chips, and min(2, 1) focuses the new last one.
            View next = teamRow.getChildAt(Math.min(focusIdx, teamRow.getChildCount() - 1));
            next.requestFocus();
        }
    }

    /* ---- Listeler / biçimleme ---- */

    private static String time(long ms) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(ms));
    }

    private String day(long ms) {
        Date d = new Date(ms);
        String today = dayKey(System.currentTimeMillis());
        String k = dayKey(ms);
        // Compares calendar-day keys, so any time on the same local day counts as today.
        if (k.equals(today)) return getString(R.string.sports_today);
        Calendar tom = Calendar.getInstance();
        // Tomorrow is found by adding one calendar day to now; other days fall back to a "d MMM"
        // format in the default locale.
        tom.add(Calendar.DAY_OF_MONTH, 1);
        if (k.equals(dayKey(tom.getTimeInMillis()))) return getString(R.string.sports_tomorrow);
        return new SimpleDateFormat("d MMM", Locale.getDefault()).format(d);
    }

    /* ---- Liste adaptörü: gün başlıkları + maçlar ---- */

    public class MatchAdapter extends BaseAdapter {
        private final LayoutInflater inf = LayoutInflater.from(SportsActivity.this);
        private final List<Object> data = new ArrayList<>();

        private MatchAdapter() {}

        public void set(List<Object> d) {
            data.clear();
            data.addAll(d);
            notifyDataSetChanged();
        }

        @Override public int getCount() { return data.size(); }
        @Override public Object getItem(int p) { return data.get(p); }
        @Override public long getItemId(int p) { return p; }

        /**
         * Header and match rows use separate view types, so a recycled convertView always has the
         * layout that the casts in getView expect.
         */
        @Override public int getViewTypeCount() { return 2; }
        @Override public int getItemViewType(int p) { return data.get(p) instanceof SportsApi.Match ? 1 : 0; }
        /**
         * Header rows cannot be clicked or selected; only match rows are enabled.
         */
        @Override public boolean isEnabled(int p) { return data.get(p) instanceof SportsApi.Match; }

        @Override
        public View getView(int p, View convertView, ViewGroup parent) {
            Object it = data.get(p);
            if (!(it instanceof SportsApi.Match)) {     // gün başlığı satırı
                if (convertView == null) convertView = inf.inflate(R.layout.row_day, parent, false);
                ((TextView) convertView.findViewById(R.id.dayTitle)).setText((String) it);
                return convertView;
            }
            if (convertView == null) convertView = inf.inflate(R.layout.row_match, parent, false);
            SportsApi.Match m = (SportsApi.Match) it;

            ((TextView) convertView.findViewById(R.id.league)).setText(m.league);
            ImageLoader.get().load((ImageView) convertView.findViewById(R.id.leagueLogo),
                    m.leagueLogo, R.drawable.ph_team, dp(30), dp(30));

            ImageView hl = (ImageView) convertView.findViewById(R.id.homeLogo);
            ImageView al = (ImageView) convertView.findViewById(R.id.awayLogo);
            ImageLoader.get().load(hl, m.homeLogo, R.drawable.ph_team, dp(42), dp(42));
            ImageLoader.get().load(al, m.awayLogo, R.drawable.ph_team, dp(42), dp(42));
            // Logos are hidden when a team name is empty, so a match listed under a single name
            // shows no empty logo slot.
            hl.setVisibility(m.home.isEmpty() ? View.GONE : View.VISIBLE);
            al.setVisibility(m.away.isEmpty() ? View.GONE : View.VISIBLE);

            // Takım adı: takip ediliyorsa ★ ile belirt
            ((TextView) convertView.findViewById(R.id.homeName))
                    .setText((Prefs.isFavoriteTeam(m.home) ? "★ " : "") + m.home);
            ((TextView) convertView.findViewById(R.id.awayName))
                    .setText((Prefs.isFavoriteTeam(m.away) ? "★ " : "") + m.away);

            TextView time = (TextView) convertView.findViewById(R.id.time);
            // Live matches show a live marker in the bad color instead of the start time; others
            // show HH:mm in the accent color.
            if (m.live()) {
                time.setText("● " + getString(R.string.sports_live));
                time.setTextColor(getResources().getColor(R.color.bad));
            } else {
                time.setText(time(m.start));
                time.setTextColor(getResources().getColor(R.color.accent));
            }

            ((TextView) convertView.findViewById(R.id.score))
                    .setText(m.live() && !m.score.isEmpty() ? m.score : "–");

            TextView bc = (TextView) convertView.findViewById(R.id.broadcast);
            BroadcastApi.MatchTv tv = tvInfo.get(BroadcastApi.key(m));
            // The row's broadcast line is taken from the resolved entry and is hidden when there
            // is no entry or its label is empty.
            String tl = tv != null ? tv.rowLabel() : "";
            if (tl.isEmpty()) {
                bc.setVisibility(View.GONE);
            } else {
                bc.setText(tl);
                bc.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }

    /** Ham maç listesini "gün başlığı + o güne ait maçlar" düz listesine çevirir. */
    private List<Object> grouped(List<SportsApi.Match> src) {
        // Produces one header per run of same-day matches, followed by that run. For example,
        // matches on days D1, D1, D2 give [header D1 (2), m1, m2, header D2 (1), m3].
        List<Object> r = new ArrayList<>();
        int i = 0;
        while (i < src.size()) {
            String key = dayKey(src.get(i).start);
            int j = i;
            while (j < src.size() && key.equals(dayKey(src.get(j).start))) j++;
            r.add(getString(R.string.sports_day_count, day(src.get(i).start), j - i));
            for (int k = i; k < j; k++) r.add(src.get(k));
            i = j;
        }
        return r;
    }
}
