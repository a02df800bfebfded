/*
 * Dialog flows for recording from the live guide: starting a recording now, scheduling one EPG
 * programme or a whole series, and toggling reminders. recordNow and schedule both collect warning
 * lines in a StringBuilder and pass it to preChecks. preChecks adds a low-storage line and asks
 * for confirmation only if any warning exists, then runs the next step. Scheduled windows are
 * built from EPG seconds plus the user's EPG offset and checked for overlap against stored
 * schedules and running recordings.
 */
package com.lanrono.maraplayer.ui;

import android.app.Activity;
import android.app.ProgressDialog;

import com.lanrono.maraplayer.data.Db;
import com.lanrono.maraplayer.data.Models;
import com.lanrono.maraplayer.data.Prefs;
import com.lanrono.maraplayer.data.Repo;
import com.lanrono.maraplayer.record.Recorder;
import com.lanrono.maraplayer.util.Async;
import com.lanrono.maraplayer.util.Ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Recording UI flows: pre-checks, scheduling and EPG reminders. */
public final class RecordUi {
    private RecordUi() {}

    /** Active live recordings whose time window overlaps {@code s}. */
    public static List<Recorder.Active> activeConflicts(Db.Scheduled s) {
        // Schedule times are in seconds but running recordings use milliseconds, so the window is
        // scaled by 1000 before comparing.
        List<Recorder.Active> out = new ArrayList<>();
        long s0 = s.start * 1000L, s1 = s.stop * 1000L;
        for (Recorder.Active a : Recorder.active()) {
            // A stop time of zero or less is treated as open-ended, so a recording running until
            // stopped conflicts with every later window.
            long a0 = a.startedAt, a1 = a.stopAt > 0 ? a.stopAt : Long.MAX_VALUE;
            // Half-open overlap test: windows that only touch, one ending exactly when the other
            // starts, do not conflict.
            if (a0 < s1 && s0 < a1) out.add(a);
        }
        return out;
    }

    /** Scheduled recordings whose time window overlaps {@code s} (excluding
     *  {@code s} itself if already stored). */
    public static List<Db.Scheduled> conflicts(Db.Scheduled s) {
        List<Db.Scheduled> out = new ArrayList<>();
        for (Db.Scheduled o : Db.get().schedules()) {
            // Skipping the same id keeps an already stored schedule from conflicting with itself.
            if (o.id == s.id) continue;
            if (o.start < s.stop && s.start < o.stop) out.add(o);
        }
        return out;
    }

    /** Formats a duration in milliseconds as hours and minutes. */
    public static String compactDuration(long ms) {
        if (ms <= 0) return "";
        // Example: 5,400,000 ms gives s 5400, h 1, m 30, so "1 sa 30 dk"; 150,000 ms gives h 0 and
        // m 2, so "2 dk". Leftover seconds are dropped.
        long s = ms / 1000, h = s / 3600, m = (s % 3600) / 60;
        return h > 0 ? String.format(Locale.US, "%d sa %02d dk", h, m)
                : m + " dk";
    }

    /** Adds a low storage warning and asks for confirmation if there are any warnings. */
    private static void preChecks(Activity host, final String title,
                                  StringBuilder reasons, final Runnable go) {
        if (Recorder.lowSpace(host)) {
            reasons.append("\n⚠ Depolama alanı az (")
                    .append(Recorder.size(Recorder.targetDir(host).getUsableSpace()))
                    .append(" boş).");
        }
        // The confirmation appears only when some warning exists; otherwise the action runs at
        // once with no dialog.
        if (reasons.length() > 0) {
            reasons.append("\n\nYine de devam edilsin mi?");
            // The trim removes the leading newline of the first warning line.
            Ui.confirm(host, title, reasons.toString().trim(), go);
        } else {
            go.run();
        }
    }

    /** Immediate recording of a live channel, after the pre-checks. */
    public static void recordNow(final Activity host, final Models.Item ch,
                                 final long programEndSec) {
        StringBuilder reasons = new StringBuilder();
        preChecks(host, "Kaydet: " + ch.name, reasons, new Runnable() {
            public void run() { showRecordNowOptions(host, ch, programEndSec); }
        });
    }

    public static void schedule(final Activity host, final Models.Item ch, final Models.Epg epg) {
        long off = Prefs.epgOffsetSec();
        final Db.Scheduled s = new Db.Scheduled();
        s.profileId = Repo.pid(); s.streamId = ch.id; s.channel = ch.name;
        s.title = epg.title;
        // Recordings capture the live stream of the channel.
        s.url = Repo.api().liveUrl(ch.id, "ts");
        // The EPG offset shifts the actual recording window.
        s.start = epg.start + off; s.stop = epg.stop + off;

        StringBuilder reasons = new StringBuilder();
        for (Db.Scheduled c : conflicts(s))
            reasons.append("\n⚠ Çakışma: ").append(c.channel).append(" - ").append(c.title)
                    .append(" (").append(Ui.time(c.start)).append(" - ").append(Ui.time(c.stop)).append(")");
        for (Recorder.Active a : activeConflicts(s))
            reasons.append("\n⚠ O anda kayıt sürüyor: ").append(a.title);

        // Pre-checks before asking for the recording scope.
        preChecks(host, "Zamanlı kayıt", reasons, new Runnable() {
            public void run() { askRecordingScope(host, ch, epg, s); }
        });
    }

    /** This programme only, or every EPG slot of the same series. */
    private static void askRecordingScope(final Activity host, final Models.Item ch,
                                          final Models.Epg epg, final Db.Scheduled s) {
        Ui.choose(host, "Zamanlı kayıt", new String[]{
                "Bu bölüm",
                "Tüm bölümler (EPG'de bulunanlar)"}, 0, new Ui.Choice() {
            public void on(int i) {
                if (i == 1) scheduleSeries(host, ch, epg, s);
                else { Recorder.schedule(host, s);
                    Ui.toast(host, "Kayıt zamanlandı: " + Ui.dayTime(s.start)); }
            }
        });
    }

    /** Schedules {@code first} plus the later EPG slots of the same series
     *  (at most 30 in total); falls back to {@code first} alone on error. */
    private static void scheduleSeries(final Activity host, final Models.Item ch,
                                       final Models.Epg epg, final Db.Scheduled first) {
        final ProgressDialog dlg = Ui.progress(host, "Bölümler aranıyor…");
        // No owner: the chosen recordings are scheduled even when the screen has gone meanwhile.
        Async.run(null, new Async.Task<List<Models.Epg>>() {
            public List<Models.Epg> run() { return Repo.api().fullEpg(ch.id, ch.epgId); }
        }, new Async.Callback<List<Models.Epg>>() {
            public void on(List<Models.Epg> all) {
                Ui.dismiss(dlg);
                long now = System.currentTimeMillis() / 1000L;
                String base = seriesBase(epg.title);
                String norm = Ui.norm(epg.title);
                List<Models.Epg> matches = new ArrayList<>();
                if (all != null) {
                    for (Models.Epg p : all) {
                        // Past slots are skipped, as is the slot with the chosen programme's
                        // start, because that one is scheduled as first.
                        if (p.start <= now || p.start == epg.start) continue;
                        String t = Ui.norm(p.title);
                        // A slot matches when its normalized title equals the chosen one or both
                        // titles reduce to the same series base; empty titles never match.
                        if (!t.isEmpty() && (t.equals(norm) || seriesBase(p.title).equals(base)))
                            matches.add(p);
                    }
                }
                Recorder.schedule(host, first);
                // The count starts at 1 for first, so the limit of 30 allows at most 29 further
                // episodes.
                int count = 1;
                for (Models.Epg p : matches) {
                    if (count >= 30) break;
                    Db.Scheduled s = new Db.Scheduled();
                    s.profileId = first.profileId; s.streamId = first.streamId; s.channel = first.channel;
                    s.title = p.title;
                    s.url = first.url;
                    // Each episode gets the same EPG offset that schedule() applied to first.
                    s.start = Prefs.epgOffsetSec() + p.start;
                    s.stop = Prefs.epgOffsetSec() + p.stop;
                    Recorder.schedule(host, s);
                    count++;
                }
                Ui.toast(host, "Zamanlandı: " + count + " bölüm (ilk: " + Ui.dayTime(first.start) + ")");
            }
        }, new Async.Callback<Exception>() {
            public void on(Exception e) {
                Ui.dismiss(dlg);
                Ui.toast(host, "Bölümler alınamadı, sadece bu bölüm zamanlandı.");
                // On failure only the chosen programme is scheduled, so the user's choice is not
                // lost.
                Recorder.schedule(host, first);
            }
        });
    }

    /** Strips season/episode/part suffixes so a series groups across
     *  titles that carry episode labels. */
    private static String seriesBase(String title) {
        String t = title == null ? "" : title.trim();
        // Each pass strips one kind of trailing label. For example, "Show S01E05" loses " S01E05"
        // in the third pass and "Show 3. Bölüm" loses " 3. Bölüm" in the second, both leaving
        // "Show".
        t = t.replaceAll("(?i)[\\s·:\\-–]*\\(?\\b(sezon|season)\\s*\\d+\\)?\\s*$", "")
             .replaceAll("(?i)[\\s·:\\-–]*\\b\\d+\\.?\\s*(bolum|bölüm|blm|part)\\s*(\\d+)?\\s*$", "")
             .replaceAll("(?i)[\\s·:\\-–]?(s\\d+)\\s*(e\\d+)\\s*$", "")
             .replaceAll("[\\s·:\\-–]+\\d+\\s*$", "")
             .replaceAll("[\\s·:\\-–]+$", "");
        return Ui.norm(t).trim();
    }

    /** Picker for an immediate recording: duration presets + "until I stop". */
    private static void showRecordNowOptions(final Activity host, final Models.Item ch,
                                             final long programEndSec) {
        List<String> l = new ArrayList<>();
        // Kept in step with the labels list, so the picked index gives the matching minute count.
        final List<Integer> mins = new ArrayList<>();
        long now = System.currentTimeMillis() / 1000L;
        // "Until the programme ends", with two extra minutes.
        if (programEndSec > 0 && programEndSec + Prefs.epgOffsetSec() > now) {
            // The remaining time is rounded down to whole minutes before two are added; 1500
            // seconds left gives 25 + 2 = 27 minutes.
            int rem = (int) ((programEndSec + Prefs.epgOffsetSec() - now) / 60) + 2;
            l.add("Program bitene kadar (" + rem + " dk)");
            mins.add(rem);
        }
        for (int m : new int[]{30, 60, 90, 120, 180}) {
            l.add(m + " dakika");
            mins.add(m);
        }
        l.add("Ben durdurana kadar");
        mins.add(0);

        Ui.choose(host, "Kaydet: " + ch.name, l.toArray(new String[0]), -1, new Ui.Choice() {
            public void on(int i) {
                // The live URL is built when the user picks an option, using the API of the
                // session active at that moment.
                String url = Repo.api().liveUrl(ch.id, "ts");
                Recorder.start(host, ch.id, url, ch.name, mins.get(i));
                Ui.toast(host, "Kayıt başladı: " + ch.name + "  (Ana sayfa > Kayitlar)");
            }
        });
    }

    /** Toggles a stored reminder for this programme's slot. */
    public static void toggleReminder(Activity host, Models.Item ch, Models.Epg epg) {
        long pid = Repo.pid();
        // Reminders are keyed by profile, channel and programme start, so each call flips the
        // current state of that one slot.
        boolean on = Prefs.hasReminder(pid, ch.id, epg.start);
        Prefs.setReminder(pid, ch.id, epg.start, !on);
        if (!on) {
            Prefs.addReminderList(pid, ch.id, epg.start, epg.stop);
            Ui.toast(host, "Hatırlatıldı: " + epg.title);
        } else {
            Prefs.removeReminderList(pid, ch.id, epg.start);
            Ui.toast(host, "Hatırlatma kaldırıldı");
        }
    }
}
