package com.ralroza.t02rfid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the host's part that Robolectric leaves out: it starts the manifest's
 * InitializationProvider, as a device does, and drops WorkManager's and androidx.startup's
 * static instances after each test, which would otherwise outlive that test's Application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHostTest {
    static final String PERIODIC_WORK = "home_notify_periodic";
    static final String IMMEDIATE_WORK = "home_notify_immediate";

    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager notificationManager = app.getSystemService(NotificationManager.class);

    @Before
    public void startWorkManager() {
        Robolectric.setupContentProvider(InitializationProvider.class);
    }

    @After
    public void dropWorkManager() {
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("home_notify_worker", Context.MODE_PRIVATE);
    }

    /** WorkManager hands each run to the main looper, so it is idled while waiting. */
    void waitUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** The states of the requests enqueued under one unique work name. */
    Set<WorkInfo.State> states(String name) {
        Set<WorkInfo.State> states = EnumSet.noneOf(WorkInfo.State.class);
        try {
            for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()) {
                states.add(info.getState());
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return states;
    }
}
