/*
 * Shared setup for the Robolectric tests. A static block starts three local HTTP servers from
 * files under stubs/: the provider on a free port, and sports and release on the ports in system
 * properties. This happens once per JVM, so every test that touches TestEnv shares them.
 * xtreamProfile and session clear Repo's static session and store a demo profile; until drives the
 * main looper until a condition holds or time runs out; next, field and titleOf let tests follow
 * started activities and private state.
 */
package com.lanrono.maraplayer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;

import com.lanrono.maraplayer.data.Db;
import com.lanrono.maraplayer.data.Models;
import com.lanrono.maraplayer.data.Repo;
import com.lanrono.maraplayer.data.Sources;

import org.robolectric.Robolectric;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.ProviderStub;
import stubs.ReleaseStub;
import stubs.SportsStub;

/** Shared test plumbing: the provider stand-in, a stored profile, waiting on the main looper. */
public final class TestEnv {
    private TestEnv() {}

    /**
     * The three servers started in the static block below and shared by all tests.
     */
    public static final ProviderStub provider;
    public static final SportsStub sports;
    public static final ReleaseStub release;

    // The app reads the stand-ins' addresses from system properties (set in the pom).
    static {
        try {
            // Port 0 lets the provider take any free port; tests read its address through
            // provider().base().
            provider = new ProviderStub(new File("stubs/provider.tsv")).start(0);
            sports = new SportsStub(new File("stubs/matches.tsv")).start(port("mara.sports.base"));
            release = new ReleaseStub(new File("stubs/release.tsv")).start(port("mara.update.api"));
        } catch (Exception e) {
            // Class loading fails, so every test using TestEnv errors out instead of running
            // without servers.
            throw new ExceptionInInitializerError(e);
        }
    }

    static int port(String property) {
        return java.net.URI.create(System.getProperty(property)).getPort();
    }

    /**
     * Calling this also forces the static block, and so the servers, to run.
     */
    public static ProviderStub provider() { return provider; }

    /** Drops the session that an earlier test in this JVM left in Repo's static fields. */
    public static void noSession() throws Exception {
        // Repo keeps its session in static fields, which stay set between tests in the same JVM,
        // so they are nulled through reflection.
        for (String f : new String[]{"profile", "api", "account"}) {
            Field field = Repo.class.getDeclaredField(f);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    public static Models.Profile xtreamProfile() throws Exception {
        // Clears the old session first so the new profile is not paired with an earlier login.
        noSession();
        Models.Profile p = new Models.Profile();
        p.name = "Demo";
        p.type = "xtream";
        p.url = provider().base();
        p.user = "demo";
        p.pass = "demo123";
        Db.get().saveProfile(p);
        // Returns the first stored profile as read back from Db rather than p.
        return Db.get().profiles().get(0);
    }

    /** A stored profile with a live session, as after a login. */
    public static Models.Profile session() throws Exception {
        Models.Profile p = xtreamProfile();
        // Logs in against the provider with the profile's credentials and stores the resulting
        // source as the session.
        Repo.setSession(p, Sources.create(p).login(), null);
        return p;
    }

    /** Fake H.264 and AAC decoders, the device's part, so that ExoPlayer can play under Robolectric. */
    public static void codecs() {
        // Small formats are enough to register decoders for the H.264 and AAC MIME types.
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 160, 90);
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
        for (MediaFormat f : new MediaFormat[]{video, audio}) {
            String mime = f.getString(MediaFormat.KEY_MIME);
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(f).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]);
            // Only the video decoder needs a colour format.
            if (f == video) caps.setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("fake." + mime)
                    .setIsEncoder(false).setCapabilities(caps.build()).build());
            // Each decoder copies its input buffer to the output unchanged, with buffers of 100000
            // bytes.
            ShadowMediaCodec.addDecoder("fake." + mime, new ShadowMediaCodec.CodecConfig(100_000, 100_000, (in, out) -> out.put(in)));
        }
    }

    /** Runs the main looper (and its clock) until the condition holds. */
    public static void until(String what, BooleanSupplier done) throws Exception {
        until(what, 20, done);
    }

    public static void until(String what, long stepMs, BooleanSupplier done) throws Exception {
        // The 40-second limit is wall-clock time. Each pass advances the looper clock by stepMs
        // and sleeps 5 ms so background threads can progress; with the default 20 ms, 50 passes
        // move simulated time by one second.
        long end = System.currentTimeMillis() + 40_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            // Advancing the looper clock also runs delayed messages and timers that are due in
            // that span.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            Thread.sleep(5);
        }
    }

    /** A private field of the app's object, for a state that no view shows. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so the field must not be
        // inherited.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    /** The shown title of a list row of the app's own row classes. */
    public static String titleOf(Object row) {
        // Tries the field names in order and takes the first present; a Models.Item gives its
        // name, and a row without any of these fields gives its toString.
        for (String f : new String[]{"item", "title", "name"}) {
            try {
                Object v = field(row, f);
                return v instanceof Models.Item ? ((Models.Item) v).name : String.valueOf(v);
            } catch (Exception ignored) {}
        }
        return String.valueOf(row);
    }

    /** Waits for the activity that the given one starts, and starts it as Android would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        Intent[] seen = new Intent[1];
        until(type.getSimpleName() + " started", () -> {
            Intent i;
            // Drains every started intent and keeps the last one for the wanted class; intents for
            // other activities are dropped.
            while ((i = shadowOf(from).getNextStartedActivity()) != null)
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) seen[0] = i;
            return seen[0] != null;
        });
        // Builds the activity from the captured intent so its extras reach it.
        return Robolectric.buildActivity(type, seen[0]).setup().get();
    }
}
