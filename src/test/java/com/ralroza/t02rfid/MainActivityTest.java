package com.ralroza.t02rfid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.work.WorkInfo;

import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubs.HomeNotificationsServer;

public class MainActivityTest extends AppHostTest {
    private final String baseUrl = app.getString(R.string.base_url);

    private static String loadedUrl(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void startShowsTheWebSystemAndPreparesNotifications() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(baseUrl, loadedUrl(activity));
        assertNotNull(notificationManager.getNotificationChannel(HomeNotificationWorker.ALERT_CHANNEL_ID));
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void leavingHandsTheSessionToThePollerAndComingBackMarksForeground() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.pause();
        assertEquals("", prefs().getString("cookie", null));

        controller.resume();
        assertTrue(prefs().getBoolean("app_foreground", false));
        CookieManager.getInstance().setCookie(baseUrl, "SID=t02");
        controller.pause();
        assertEquals(baseUrl, prefs().getString("base_url", null));
        assertEquals("SID=t02", prefs().getString("cookie", null));
        assertFalse(prefs().getBoolean("app_foreground", true));
        assertEquals(EnumSet.of(WorkInfo.State.ENQUEUED), states(PERIODIC_WORK));
        assertEquals(EnumSet.of(WorkInfo.State.ENQUEUED), states(IMMEDIATE_WORK));
    }

    @Test
    public void notificationIntentOpensItsPageAtStartAndWhileRunning() {
        Intent tap = new Intent(app, MainActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .putExtra("target_url", baseUrl + "memo/57");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tap).setup();
        assertEquals(baseUrl + "memo/57", loadedUrl(controller.get()));

        controller.newIntent(new Intent(tap).putExtra("target_url", baseUrl + "cowork/103"));
        assertEquals(baseUrl + "cowork/103", loadedUrl(controller.get()));
    }

    /** The README's start: the app in its host, polling the stand-in server in the background. */
    @Test
    public void backgroundPollPostsTheServersItemsAndATapOpensTheItem() throws Exception {
        HomeNotificationsServer server = new HomeNotificationsServer(
                Uri.parse(baseUrl).getPort(), "SID=t02", Paths.get("stubs/home_notifications.jsonl"));
        try {
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);

            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            CookieManager.getInstance().setCookie(baseUrl, "SID=t02");
            controller.pause().stop();
            waitUntil(() -> shadowOf(notificationManager).size() == 3 && prefs().contains("last_version"));

            Map<String, Notification> posted = new HashMap<>();
            for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
                posted.put(notification.extras.getString(Notification.EXTRA_TITLE), notification);
            }
            Notification memo = posted.get("新备忘");
            assertEquals("备忘：下午三点前提交入库单", memo.extras.getString(Notification.EXTRA_TEXT));
            assertEquals("今天 08:45", memo.extras.getString(Notification.EXTRA_SUB_TEXT));

            memo.contentIntent.send();
            Intent opened = shadowOf(app).getNextStartedActivity();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
            assertEquals(baseUrl + "memo/57", loadedUrl(activity));
        } finally {
            server.stop();
        }
    }
}
