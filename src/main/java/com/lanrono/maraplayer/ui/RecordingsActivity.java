/*
 * Shows a two-tab list: one tab holds running recordings followed by finished recording files, the
 * other holds scheduled recordings, and a third button only opens a storage dialog. reload()
 * rebuilds the rows for the current tab from Recorder and Db each time it runs. Each row's tag
 * decides what a tap or long press does, through open() and remove(). Between onResume and onPause
 * a Runnable polls every three seconds so running recordings show their live size and elapsed
 * time. Stopping, deleting and cancelling each ask for confirmation first, then reload the list.
 */
package com.lanrono.maraplayer.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrono.maraplayer.R;
import com.lanrono.maraplayer.data.Db;
import com.lanrono.maraplayer.record.Recorder;
import com.lanrono.maraplayer.util.Async;
import com.lanrono.maraplayer.util.Ui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists active and finished recordings, scheduled recordings and the storage location.
 */
public class RecordingsActivity extends BaseActivity {

    /**
     * Index order matches the tab buttons: 0 and 1 are list tabs, and 2 opens the storage dialog
     * instead of changing tab.
     */
    private static final String[] TAB_LABELS = {"Kayıtlar", "Zamanlanmis", "Kayıt yeri"};

    private ListView list;
    private TextView msg;
    private Adapters.RowAdapter adapter;
    private Button[] tabs;

    /**
     * Current list tab, 0 or 1; it is never set to 2.
     */
    private int tab;
    /**
     * Count of running recordings at the last auto-reload; starting at -1 forces the first tick to
     * reload.
     */
    private int lastActive = -1;

    /**
     * Reloads on every tick while at least one recording runs, and once more when the count
     * changes (for example from 1 to 0) so the finished file appears. It reposts itself on every
     * tick, so onPause must remove it.
     */
    private final Runnable refresh = new Runnable() {
        public void run() {
            int active = Recorder.active().size();
            if (tab == 0 && (active > 0 || active != lastActive)) {
                lastActive = active;
                reload();
            }
            Async.MAIN.postDelayed(this, 3000);
        }
    };

    /**
     * The row tag's type picks the tap action: a running recording asks to stop, a file plays, and
     * a schedule goes to the cancel confirmation in remove().
     */
    private void open(Object tag) {
        if (tag instanceof Recorder.Active) {
            final Recorder.Active active = (Recorder.Active) tag;
            Ui.confirm(this, "Kaydi durdur", active.title + " kaydı durdurulsun mu?", new Runnable() {
                public void run() {
                    Recorder.stop(RecordingsActivity.this, active.id);
                    Ui.toast(RecordingsActivity.this, "Kayıt durduruluyor...");
                    // The list reloads two seconds later rather than at once, giving the stop time
                    // to take effect.
                    Async.MAIN.postDelayed(new Runnable() {
                        public void run() { if (adapter != null) reload(); }
                    }, 2000);
                }
            });
        } else if (tag instanceof File) {
            Play.playFile(this, (File) tag);
        } else if (tag instanceof Db.Scheduled) {
            remove(tag);
        }
    }

    /**
     * Builds the rows for the current tab, swaps them into the adapter and keeps the selected
     * position when it is still in range.
     */
    private void reload() {
        List<Adapters.Row> rows = new ArrayList<Adapters.Row>();

        if (tab == 0) {
            long now = System.currentTimeMillis();
            for (final Recorder.Active active : Recorder.active()) {
                // Clamped at zero so a start time ahead of the device clock never shows a negative
                // duration.
                long elapsed = Math.max(0L, now - active.startedAt);
                String info = active.status + "  ·  " + Recorder.size(active.bytes)
                        + "  ·  süren " + RecordUi.compactDuration(elapsed);
                if (active.stopAt > 0) {
                    // stopAt is in milliseconds and is divided down to seconds for Ui.time; a
                    // value of 0 or less means no scheduled stop.
                    info += "  ·  bitis " + Ui.time(active.stopAt / 1000);
                }
                Adapters.Row row = new Adapters.Row("● " + active.title, info, active);
                row.right = "OK: Durdur";
                rows.add(row);
            }

            // Files still being written by a running recording are skipped, since they are already
            // listed above with their live status.
            for (File file : Recorder.recordings(this)) {
                boolean active = false;
                for (Recorder.Active item : Recorder.active()) {
                    if (item.file.equals(file)) { active = true; break; }
                }
                if (active) continue;

                long duration = Recorder.durationMs(file);
                String details = Ui.dayTime(file.lastModified() / 1000) + "  ·  " + Recorder.size(file.length());
                if (duration > 0) details += "  ·  " + RecordUi.compactDuration(duration);
                rows.add(new Adapters.Row(file.getName(), details, file));
            }
        } else {
            for (Db.Scheduled sc : Db.get().schedules()) {
                // Schedule times go to the Ui formatters unconverted, while the millisecond values
                // above are divided by 1000 first.
                Adapters.Row row = new Adapters.Row(
                        sc.channel + " - " + sc.title,
                        Ui.dayTime(sc.start) + " - " + Ui.time(sc.stop),
                        sc);
                row.right = "Zamanli";
                rows.add(row);
            }
        }

        // Only the two list tabs can be selected; the storage tab opens a dialog.
        for (int i = 0; i < 2; i++) tabs[i].setSelected(i == tab);

        // The position is read before the adapter data changes. If the rows shrink from 5 to 3
        // while position 4 is selected, the selection is not restored.
        int focus = list.getSelectedItemPosition();
        adapter.set(rows);
        if (focus >= 0 && focus < rows.size()) list.setSelection(focus);
        msg.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        msg.setText(tab == 0
            ? "Henüz kayıt yok.\nCanlı yayında MENÜ > Kaydet veya yayın akışından program kaydedin."
            : "Zamanlanmış kayıt yok.\nYayın akışında ileri tarihli bir programa basın > Kaydet.");
    }

    /**
     * Long-press and MENU action: files are deleted and schedules cancelled after confirmation,
     * then the list reloads; a running recording falls through to the stop confirmation in open().
     */
    private void remove(Object tag) {
        if (tag instanceof File) {
            final File f = (File) tag;
            Ui.confirm(this, "Kaydı sil", f.getName() + " silinsin mi?", new Runnable() {
                public void run() { Recorder.deleteRecording(f); reload(); }
            });
        } else if (tag instanceof Db.Scheduled) {
            final Db.Scheduled sc = (Db.Scheduled) tag;
            Ui.confirm(this, "Zamanlı kaydı iptal et", sc.title + " iptal edilsin mi?", new Runnable() {
                public void run() { Recorder.cancel(RecordingsActivity.this, sc.id); reload(); }
            });
        } else if (tag instanceof Recorder.Active) {
            open(tag);
        }
    }

    /**
     * Lists each candidate directory with its usable space, marking with '>' the one
     * Recorder.targetDir returns.
     */
    private void showStorage() {
        StringBuilder sb = new StringBuilder();
        File target = Recorder.targetDir(this);
        for (File dir : Recorder.dirs(this)) {
            sb.append(dir.equals(target) ? "> " : "   ").append(dir.getAbsolutePath())
                    .append("\n     bos: ").append(Recorder.size(dir.getUsableSpace()))
                    .append("\n");
        }
        sb.append("\nYeni kayıtlar '>' işaretli klasöre yazılır. Ayarlar > Kayıt yeri ile değiştirilebilir.");
        Ui.dialog(this).setTitle("Kayıt yeri").setMessage(sb.toString()).setPositiveButton("Tamam", null).show();
    }

    @Override
    public void onCreate(Bundle st) {
        super.onCreate(st);
        // When the base class reports a lost session nothing is set up, so adapter stays null,
        // which onResume checks.
        if (sessionLost) return;
        setContentView(R.layout.activity_list);
        ((TextView) v(R.id.title)).setText("Kayıtlar");
        ((TextView) v(R.id.hint)).setText("MENÜ / uzun bas: sil / iptal");

        list = v(R.id.list);
        msg = v(R.id.msg);
        adapter = new Adapters.RowAdapter(this);
        list.setAdapter(adapter);

        v(R.id.tabs).setVisibility(View.VISIBLE);
        tabs = new Button[]{v(R.id.tab0), v(R.id.tab1), v(R.id.tab2)};
        for (int i = 0; i < 3; i++) {
            tabs[i].setText(TAB_LABELS[i]);
            final int tabIndex = i;
            tabs[i].setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (tabIndex == 2) { // Kayıt yeri
                        showStorage();
                    } else {
                        tab = tabIndex; reload();
                    }
                }
            });
        }

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(adapter.getItem(position).tag);
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                remove(adapter.getItem(position).tag);
                // Returning true consumes the long press so no click follows it.
                return true;
            }
        });
    }

    @Override
    public boolean onKeyDown(int code, KeyEvent event) {
        // MENU or INFO act like a long press on the selected row, but only while the list has
        // focus.
        if ((code == KeyEvent.KEYCODE_MENU || code == KeyEvent.KEYCODE_INFO) && list.hasFocus()) {
            int position = list.getSelectedItemPosition();
            if (position >= 0) remove(adapter.getItem(position).tag);
            return true;
        }
        if (code == KeyEvent.KEYCODE_BACK) {
            // Back returns to HomeActivity and clears the activities above it, instead of the
            // default back behaviour.
            startActivity(new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onKeyDown(code, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // adapter is null when onCreate returned early, so no reload or polling starts.
        if (adapter == null) return;
        reload();
        Async.MAIN.postDelayed(refresh, 3000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the polling loop that refresh keeps reposting for itself.
        Async.MAIN.removeCallbacks(refresh);
    }
}
