package com.lanrono.maraplayer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.lanrono.maraplayer.data.Db;
import com.lanrono.maraplayer.data.Models;
import com.lanrono.maraplayer.data.Repo;
import com.lanrono.maraplayer.data.Sources;

import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.ProviderStub;

/** Shared test plumbing: the provider stand-in, a stored profile, waiting on the main looper. */
public final class TestEnv {
    private TestEnv() {}

    private static ProviderStub provider;

    public static synchronized ProviderStub provider() throws Exception {
        if (provider == null) provider = new ProviderStub(new File("stubs/provider.tsv")).start(0);
        return provider;
    }

    /** Drops the session that an earlier test in this JVM left in Repo's static fields. */
    public static void noSession() throws Exception {
        for (String f : new String[]{"profile", "api", "account"}) {
            Field field = Repo.class.getDeclaredField(f);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    public static Models.Profile xtreamProfile() throws Exception {
        noSession();
        Models.Profile p = new Models.Profile();
        p.name = "Demo";
        p.type = "xtream";
        p.url = provider().base();
        p.user = "demo";
        p.pass = "demo123";
        Db.get().saveProfile(p);
        return Db.get().profiles().get(0);
    }

    /** A stored profile with a live session, as after a login. */
    public static Models.Profile session() throws Exception {
        Models.Profile p = xtreamProfile();
        Repo.setSession(p, Sources.create(p).login(), null);
        return p;
    }

    /** Runs the main looper (and its clock) until the condition holds. */
    public static void until(String what, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    /** Waits for the activity that the given one starts, and starts it as Android would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        Intent[] seen = new Intent[1];
        until(type.getSimpleName() + " started", () -> {
            Intent i;
            while ((i = shadowOf(from).getNextStartedActivity()) != null)
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) seen[0] = i;
            return seen[0] != null;
        });
        return Robolectric.buildActivity(type, seen[0]).setup().get();
    }
}
