package com.ralroza.t02rfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;

import androidx.work.Data;
import androidx.work.ListenableWorker.Result;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import stubs.HomeNotificationsServer;

/** The rules of one poll, each run handed to doWork as WorkManager does. */
public class HomeNotificationWorkerTest extends AppHostTest {
    private Path dataFile;
    private HomeNotificationsServer server;
    private String baseUrl;

    @Before
    public void startServer() throws Exception {
        dataFile = Files.createTempFile("home_notifications", ".jsonl");
        server = new HomeNotificationsServer(0, "SID=t02", dataFile);
        baseUrl = "http://localhost:" + server.getPort() + "/app/";
        HomeNotificationWorker.persistAuth(app, baseUrl, "SID=t02");
        HomeNotificationWorker.setAppForeground(app, false);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        Files.deleteIfExists(dataFile);
    }

    private static String item(int id, String link) {
        return "{\"kind\":\"memo\",\"id\":" + id + ",\"created_at\":\"2026-12-17 0" + id % 10
                + ":00\",\"summary_text\":\"memo " + id + "\",\"category_label\":\"c" + id
                + "\",\"link_url\":\"" + link + "\"}";
    }

    private void serve(String... lines) throws Exception {
        Files.write(dataFile, Arrays.asList(lines), StandardCharsets.UTF_8);
    }

    private Result run() {
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, new ArrayList<>(),
                new WorkerParameters.RuntimeExtras(), 0, 0, null, null, null, null, null);
        return new HomeNotificationWorker(app, parameters).doWork();
    }

    /** Title and target_url of each posted notification; the notifications are then cleared. */
    private Set<String> posted() {
        Set<String> titles = new HashSet<>();
        for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
            titles.add(notification.extras.getString(Notification.EXTRA_TITLE) + " "
                    + shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("target_url"));
        }
        notificationManager.cancelAll();
        return titles;
    }

    @Test
    public void newItemsPostOnceWithTheirLinksAndAnUnchangedVersionFetchesNoList() throws Exception {
        serve(item(1, "http://other.example/a"), item(2, "/root"), "{\"kind\":\"memo\",\"id\":9}",
                item(3, "rel/3"), item(4, ""));
        assertEquals(Result.success(), run());
        assertEquals(new HashSet<>(Arrays.asList(
                "c1 http://other.example/a",
                "c2 http://localhost:" + server.getPort() + "/root",
                "c3 " + baseUrl + "rel/3",
                "c4 " + baseUrl)), posted());

        serve(item(5, ""), item(1, "http://other.example/a"), item(2, "/root"), item(3, "rel/3"), item(4, ""));
        assertEquals(Result.success(), run());
        assertEquals(new HashSet<>(Arrays.asList("c5 " + baseUrl)), posted());

        // With the remembered keys gone, any list fetch would post all five again.
        prefs().edit().remove("notified_keys").commit();
        assertEquals(Result.success(), run());
        assertTrue(posted().isEmpty());
    }

    @Test
    public void rememberedKeysStayAtMost200AndTheNewestOutliveARestart() throws Exception {
        Set<String> saved = new HashSet<>();
        for (int i = 0; i < 195; i++) {
            saved.add("memo|old" + i + "|t|s");
        }
        prefs().edit().putStringSet("notified_keys", saved).commit();
        List<String> lines = new ArrayList<>();
        for (int id = 10; id < 20; id++) {
            lines.add(item(id, ""));
        }
        serve(lines.toArray(new String[0]));

        run();
        JSONArray keys = new JSONArray(prefs().getString("notified_keys", null));
        assertEquals(200, keys.length());
        assertEquals("memo|10|2026-12-17 00:00|memo 10", keys.getString(199));

        // Each round adds five items, the server lists the newest 20, and the keys reload from
        // disk as in a new process: only the five new items post.
        posted();
        for (int id = 20; id < 60; id += 5) {
            Set<String> fresh = new HashSet<>();
            for (int next = id; next < id + 5; next++) {
                lines.add(0, item(next, ""));
                fresh.add("c" + next + " " + baseUrl);
            }
            serve(lines.toArray(new String[0]));
            prefs().edit().commit();
            ReflectionHelpers.setStaticField(Class.forName("android.app.ContextImpl"), "sSharedPrefsCache", null);
            run();
            assertEquals(fresh, posted());
        }
    }

    @Test
    public void foregroundRunRequestsNothing() throws Exception {
        serve(item(1, ""));
        HomeNotificationWorker.setAppForeground(app, true);

        assertEquals(Result.success(), run());
        assertTrue(posted().isEmpty());
        assertFalse(prefs().contains("last_version"));
    }

    @Test
    public void rejectedSessionWipesAuthAndStateAndCancelsBothWorks() throws Exception {
        serve(item(1, ""));
        HomeNotificationWorker.schedule(app);
        HomeNotificationWorker.enqueueImmediate(app);
        HomeNotificationWorker.persistAuth(app, baseUrl, "SID=expired");

        assertEquals(Result.success(), run());
        assertTrue(prefs().getAll().isEmpty());
        waitUntil(() -> states(PERIODIC_WORK).equals(EnumSet.of(WorkInfo.State.CANCELLED))
                && states(IMMEDIATE_WORK).equals(EnumSet.of(WorkInfo.State.CANCELLED)));
    }

    @Test
    public void failuresRetryKeepTheVersionAndQueueACheck() throws Exception {
        serve(item(1, ""));
        run();
        String version = prefs().getString("last_version", null);

        serve(item(2, ""), "{not json");
        assertRetriesAndQueuesACheck(version);
        server.stop();
        assertRetriesAndQueuesACheck(version);
    }

    private void assertRetriesAndQueuesACheck(String version) throws Exception {
        WorkManager.getInstance(app).cancelUniqueWork(IMMEDIATE_WORK).getResult().get();
        assertEquals(Result.retry(), run());
        assertEquals(version, prefs().getString("last_version", null));
        waitUntil(() -> states(IMMEDIATE_WORK).contains(WorkInfo.State.ENQUEUED));
    }
}
