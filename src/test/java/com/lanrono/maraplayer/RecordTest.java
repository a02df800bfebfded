/*
 * Starts RecordingService with ACTION_START intents built by record() and watches the results
 * through Recorder's static lists of active jobs and finished files. finished() waits until no job
 * is active and the first recording has its meta file, and then returns that file. A stopAt of 0
 * leaves a job running until the stream ends or it is stopped from the screen. A wall-clock stopAt
 * ends it after that moment. The HLS tests compare file lengths with the segment files under
 * stubs/media. The relay test reads the first TS packet over HTTP, and the boot test checks alarms
 * and stored schedules after BootReceiver runs.
 */
package com.lanrono.maraplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.lanrono.maraplayer.data.Db;
import com.lanrono.maraplayer.data.Repo;
import com.lanrono.maraplayer.record.Recorder;
import com.lanrono.maraplayer.record.RecordingService;
import com.lanrono.maraplayer.ui.Adapters;
import com.lanrono.maraplayer.ui.PlayerActivity;
import com.lanrono.maraplayer.ui.RecordingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Jobs 28-31: recording a TS or HLS stream, the recordings screen, the local relay, re-arming after a reboot. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    /**
     * Application context shared by record(), finished() and the Recorder calls.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        TestEnv.session();
        app = RuntimeEnvironment.getApplication();
    }

    private void record(String streamId, String url, long stopAt) {
        Intent i = new Intent(app, RecordingService.class).setAction(RecordingService.ACTION_START)
                .putExtra("streamId", streamId).putExtra("url", url).putExtra("title", "Kayıt " + streamId)
                .putExtra("stopAt", stopAt);
        // Builds the service directly and delivers one start command with flags 0 and startId 1,
        // so no startService round trip is needed.
        Robolectric.buildService(RecordingService.class, i).create().startCommand(0, 1);
    }

    private File finished() throws Exception {
        // All three must hold together: nothing active, at least one recording listed, and a meta
        // file next to the first one.
        TestEnv.until("recording done", 100, () -> Recorder.active().isEmpty() && !Recorder.recordings(app).isEmpty()
                && Recorder.metaFile(Recorder.recordings(app).get(0)).isFile());
        return Recorder.recordings(app).get(0);
    }

    @Test
    public void liveTsIsRecordedListedAndPlayed() throws Exception {
        // Stops 1.5 s after now in wall-clock milliseconds.
        record("104", Repo.api().liveUrl("104", "ts"), System.currentTimeMillis() + 1500);
        File f = finished();
        assertTrue(f.getName().endsWith(".ts") && f.length() > 0);
        assertTrue(Recorder.durationMs(f) > 0);

        RecordingsActivity rec = Robolectric.setupActivity(RecordingsActivity.class);
        ListView list = rec.findViewById(R.id.list);
        assertEquals(f.getName(), ((Adapters.Row) list.getAdapter().getItem(0)).title);
        shadowOf(list).performItemClick(0);
        TestEnv.next(rec, PlayerActivity.class);
        // Playing a recording queues a URL whose path is the recording's absolute file path.
        assertEquals(f.getAbsolutePath(), android.net.Uri.parse(Repo.playQueue.get(0).url).getPath());
    }

    @Test
    public void recordingsScreenStopsDeletesCancelsAndShowsStorage() throws Exception {
        // stopAt 0 keeps it recording until the screen's stop action below.
        record("104", Repo.api().liveUrl("104", "ts"), 0);
        TestEnv.until("recording", () -> !Recorder.active().isEmpty());
        RecordingsActivity rec = Robolectric.setupActivity(RecordingsActivity.class);
        ListView list = rec.findViewById(R.id.list);
        // Clicking the running recording asks for confirmation; the positive button stops it.
        shadowOf(list).performItemClick(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File f = finished();
        // tab0 lists finished files; a long press asks to delete, confirmed the same way, and both
        // file and row must go.
        rec.findViewById(R.id.tab0).performClick();
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!f.exists() && list.getAdapter().getCount() == 0);

        Db.Scheduled s = new Db.Scheduled();
        s.streamId = "101";
        s.channel = "TRT 1 HD";
        s.title = "Akşam Haberleri";
        s.url = Repo.api().liveUrl("101", "ts");
        // Schedule times are in seconds: start one hour ahead, stop one hour after that.
        s.start = System.currentTimeMillis() / 1000 + 3600;
        s.stop = s.start + 3600;
        Recorder.schedule(rec, s);
        rec.findViewById(R.id.tab1).performClick();
        // tab1 lists schedules titled as channel, dash, programme.
        assertEquals("TRT 1 HD - Akşam Haberleri", ((Adapters.Row) list.getAdapter().getItem(0)).title);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Db.get().schedules().isEmpty());

        // tab2 opens the storage location dialog instead of a list.
        rec.findViewById(R.id.tab2).performClick();
        assertEquals("Kayıt yeri", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void hlsIsRecordedSegmentBySegmentUntilTheEnd() throws Exception {
        record("103", Repo.api().liveUrl("103", "m3u8"), 0);
        File f = finished();
        // The two segment files back to back give the expected length, so each was written exactly
        // once with nothing added.
        long segments = new File("stubs/media/seg0.ts").length() + new File("stubs/media/seg1.ts").length();
        assertEquals(segments, f.length());
    }

    @Test
    public void hlsReconnectDoesNotWriteASegmentAgain() throws Exception {
        String seg = TestEnv.provider().base() + "/seg/";
        // The same two-entry playlist is returned on every request, so each reload lists seg0.ts
        // again; the result must still be exactly one seg0.ts long.
        byte[] playlist = ("#EXTM3U\n#EXT-X-TARGETDURATION:3\n#EXTINF:2.0,\n" + seg + "seg0.ts\n#EXTINF:2.0,\n" + seg + "missing.ts\n")
                .getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system choose a free port, read back when building the URL.
        HttpServer live = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        live.createContext("/", ex -> {
            ex.sendResponseHeaders(200, playlist.length);
            ex.getResponseBody().write(playlist);
            ex.close();
        });
        live.start();
        try {
            // Six seconds of wall time allow several playlist reloads before the job stops.
            record("108", "http://127.0.0.1:" + live.getAddress().getPort() + "/live.m3u8", System.currentTimeMillis() + 6000);
            assertEquals(new File("stubs/media/seg0.ts").length(), finished().length());
        } finally {
            // Stopped in finally so a failed assertion does not leave the server bound.
            live.stop(0);
        }
    }

    @Test
    public void relayServesTheRecordingWhileItRuns() throws Exception {
        record("105", Repo.api().liveUrl("105", "ts"), System.currentTimeMillis() + 60_000);
        // Waits for more than 1000 bytes, so a full 188-byte packet is on disk before the relay is
        // read.
        TestEnv.until("bytes written", () -> !Recorder.active().isEmpty() && Recorder.active().get(0).bytes > 1000);
        String url = Recorder.relayUrl("105");
        assertTrue(url, url.startsWith("http://127.0.0.1:"));
        // One MPEG-TS packet is 188 bytes; read may return fewer, so it loops until the buffer is
        // full.
        byte[] head = new byte[188];
        try (InputStream in = new URL(url).openStream()) {
            int n = 0;
            while (n < head.length) n += in.read(head, n, head.length - n);
        }
        // 0x47 is the MPEG-TS sync byte, so the relay must start its output on a packet boundary.
        assertEquals(0x47, head[0]);
        // Stops every active job; once finished, the relay URL for "105" must be gone.
        for (Recorder.Active a : Recorder.active()) Recorder.stop(app, a.id);
        finished();
        assertNull(Recorder.relayUrl("105"));
    }

    @Test
    public void bootReArmsAFutureScheduleAndDropsAnExpiredOne() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // Seconds since the epoch: one schedule an hour ahead and one that ended an hour ago.
        long[][] times = {{now + 3600, now + 7200}, {now - 7200, now - 3600}};
        for (long[] t : times) {
            Db.Scheduled s = new Db.Scheduled();
            s.profileId = Repo.pid();
            s.streamId = "101";
            s.channel = "TRT 1 HD";
            s.title = "Program";
            s.url = Repo.api().liveUrl("101", "ts");
            s.start = t[0];
            s.stop = t[1];
            Db.get().addSchedule(s);
        }
        // Delivers the boot broadcast directly; exactly one alarm must be set and only the future
        // schedule may remain stored.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
        List<Db.Scheduled> left = Db.get().schedules();
        assertEquals(1, left.size());
        assertEquals(now + 3600, left.get(0).start);
    }
}
