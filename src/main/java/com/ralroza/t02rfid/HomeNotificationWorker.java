/*
 * Polls a server in the background for home notifications and turns entries it has not seen before
 * into system notifications that open MainActivity. The static methods write the base URL, cookie
 * and a foreground flag into one preferences file and schedule two kinds of work: a 15-minute
 * periodic job, and a one-time job that every run enqueues again 20 seconds later, so checks keep
 * going in a chain. doWork first asks a version endpoint and downloads the item list only when the
 * version differs from the stored one. Posted items are remembered as keys in the same
 * preferences, capped at 200. A 401 or 403 from the version endpoint wipes all of this state and
 * cancels both kinds of work.
 */
package com.ralroza.t02rfid;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WorkManager runs doWork on a background thread. Every piece of state that has to last between
 * runs lives in the PREFS_NAME preferences file, not in fields, because each run gets a new
 * instance.
 */
public class HomeNotificationWorker extends Worker {
    /**
     * Both notification builders and the channel creator use this ID. On Android O and later the
     * system fixes a channel's sound and importance once the channel exists, so new channel
     * settings only take effect under another ID.
     */
    public static final String ALERT_CHANNEL_ID = "home_notify_alerts_v2";
    private static final String TAG = "HomeNotifyWorker";
    private static final String PERIODIC_WORK_NAME = "home_notify_periodic";
    private static final String IMMEDIATE_WORK_NAME = "home_notify_immediate";
    private static final String PREFS_NAME = "home_notify_worker";
    private static final String PREF_BASE_URL = "base_url";
    private static final String PREF_COOKIE = "cookie";
    private static final String PREF_APP_FOREGROUND = "app_foreground";
    /**
     * This holds a JSON array string, oldest key first, written by saveNotifiedKeys.
     */
    private static final String PREF_NOTIFIED_KEYS = "notified_keys";
    /**
     * This stores the last version string whose items were fully handled. It is empty until the
     * first full fetch succeeds.
     */
    private static final String PREF_LAST_VERSION = "last_version";
    private static final int MAX_NOTIFIED_KEYS = 200;
    /**
     * doWork compares this sentinel with equals. A server version string equal to it would also be
     * treated as invalid auth.
     */
    private static final String AUTH_INVALID_VERSION = "__AUTH_INVALID__";
    /**
     * This is the delay before the next one-time check, which doWork enqueues on every path except
     * foreground, missing auth and invalid auth.
     */
    private static final int BACKGROUND_CHECK_DELAY_SECONDS = 20;

    public HomeNotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Null values are saved as empty strings after trimming. doWork treats an empty base URL or
     * cookie as missing auth and skips the run. apply() writes asynchronously, so a run that
     * starts at once may still read the old values.
     */
    public static void persistAuth(Context context, String baseUrl, String cookie) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit()
                .putString(PREF_BASE_URL, (baseUrl == null ? "" : baseUrl).trim())
                .putString(PREF_COOKIE, (cookie == null ? "" : cookie).trim())
                .apply();
    }

    /**
     * doWork reads this flag with a default of true. Until it is set to false, every run returns
     * early without any network call.
     */
    public static void setAppForeground(Context context, boolean foreground) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(PREF_APP_FOREGROUND, foreground).apply();
    }

    /**
     * 15 minutes is the shortest period WorkManager allows. With UPDATE, calling this again
     * changes the existing periodic work instead of adding a second copy under the same name.
     */
    public static void schedule(Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(HomeNotificationWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                request
        );
    }

    /**
     * A delay of 0 makes the request expedited instead of delayed.
     */
    public static void enqueueImmediate(Context context) {
        enqueueImmediate(context, 0);
    }

    public static void enqueueImmediate(Context context, long delaySeconds) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(HomeNotificationWorker.class)
                .setConstraints(constraints);
        // WorkManager rejects an expedited request that also has an initial delay, so the two
        // options are kept apart. RUN_AS_NON_EXPEDITED_WORK_REQUEST lets the request run as
        // ordinary work when the app has no expedited quota left.
        if (delaySeconds > 0) {
            builder.setInitialDelay(delaySeconds, TimeUnit.SECONDS);
        } else {
            builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
        }
        OneTimeWorkRequest request = builder.build();
        // REPLACE keeps only the newest one-time request under IMMEDIATE_WORK_NAME, so repeated
        // calls do not pile up pending checks.
        WorkManager.getInstance(context).enqueueUniqueWork(
                IMMEDIATE_WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                request
        );
    }

    /**
     * This removes the foreground flag as well, so it falls back to its default of true. Later
     * runs therefore skip until setAppForeground(context, false) and persistAuth are called again,
     * and nothing runs at all until schedule or enqueueImmediate is called.
     */
    public static void clear(Context context) {
        WorkManager.getInstance(context).cancelUniqueWork(PERIODIC_WORK_NAME);
        WorkManager.getInstance(context).cancelUniqueWork(IMMEDIATE_WORK_NAME);
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit()
                .remove(PREF_BASE_URL)
                .remove(PREF_COOKIE)
                .remove(PREF_APP_FOREGROUND)
                .remove(PREF_NOTIFIED_KEYS)
                .remove(PREF_LAST_VERSION)
                .apply();
    }

    /**
     * The steps go from cheap to costly: foreground flag, stored auth, version request, and only
     * then the item list. Each path that keeps polling also enqueues a one-time check 20 seconds
     * later. On failure it also returns retry, so WorkManager's backoff runs alongside that chain.
     */
    @NonNull
    @Override
    public Result doWork() {
        try {
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            appendLog(getApplicationContext(), "doWork start, foreground=" + prefs.getBoolean(PREF_APP_FOREGROUND, true));
            if (prefs.getBoolean(PREF_APP_FOREGROUND, true)) {
                appendLog(getApplicationContext(), "skip doWork because app is foreground");
                return Result.success();
            }
            String baseUrl = (prefs.getString(PREF_BASE_URL, "") == null ? "" : prefs.getString(PREF_BASE_URL, "")).trim();
            String cookie = (prefs.getString(PREF_COOKIE, "") == null ? "" : prefs.getString(PREF_COOKIE, "")).trim();
            if (baseUrl.isEmpty() || cookie.isEmpty()) {
                appendLog(getApplicationContext(), "skip doWork because auth is empty");
                return Result.success();
            }
            // On the first run this is empty, so the check further down never matches and a full
            // fetch always follows.
            String lastVersion = (prefs.getString(PREF_LAST_VERSION, "") == null ? "" : prefs.getString(PREF_LAST_VERSION, "")).trim();
            String currentVersion = fetchNotificationVersion(baseUrl, cookie);
            // This returns success instead of retry, because retrying with the rejected cookie
            // cannot succeed. clear() has also cancelled the periodic work.
            if (AUTH_INVALID_VERSION.equals(currentVersion)) {
                appendLog(getApplicationContext(), "notification auth invalid, clear background auth");
                clear(getApplicationContext());
                return Result.success();
            }
            // An empty version means a network, HTTP or parse failure, or a response with no
            // "version" field.
            if (TextUtils.isEmpty(currentVersion)) {
                appendLog(getApplicationContext(), "fetch notification version returned empty");
                enqueueImmediate(getApplicationContext(), BACKGROUND_CHECK_DELAY_SECONDS);
                return Result.retry();
            }
            appendLog(getApplicationContext(), "notification version=" + currentVersion + ", last=" + lastVersion);
            // If "17" is stored and the server returns "17", no item request is made. If it
            // returns "18", the full list is fetched.
            if (!TextUtils.isEmpty(lastVersion) && lastVersion.equals(currentVersion)) {
                appendLog(getApplicationContext(), "skip full notification fetch because version unchanged");
                enqueueImmediate(getApplicationContext(), BACKGROUND_CHECK_DELAY_SECONDS);
                return Result.success();
            }
            // This is null on any non-200 code, any exception, or a body without a "data" array.
            // An empty array is not null and still moves the stored version forward.
            JSONArray items = fetchNotificationItems(baseUrl, cookie);
            if (items == null) {
                appendLog(getApplicationContext(), "fetch notifications returned null");
                enqueueImmediate(getApplicationContext(), BACKGROUND_CHECK_DELAY_SECONDS);
                return Result.retry();
            }
            appendLog(getApplicationContext(), "fetch notifications count=" + items.length());
            handleNotificationItems(items, prefs, baseUrl);
            // The version is saved only after the items are handled. If anything throws before
            // this line, the next run fetches again, and the saved keys keep already posted items
            // from showing twice.
            prefs.edit().putString(PREF_LAST_VERSION, currentVersion).apply();
            enqueueImmediate(getApplicationContext(), BACKGROUND_CHECK_DELAY_SECONDS);
            return Result.success();
        } catch (Exception e) {
            Log.w(TAG, "worker run failed", e);
            appendLog(getApplicationContext(), "doWork failed: " + e.getMessage());
            enqueueImmediate(getApplicationContext(), BACKGROUND_CHECK_DELAY_SECONDS);
            return Result.retry();
        }
    }

    /**
     * Sends a GET with the stored cookie to the list endpoint and returns the "data" array of the
     * JSON reply, or null when the request or parsing fails.
     */
    @Nullable
    private JSONArray fetchNotificationItems(String baseUrl, String cookie) {
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        try {
            URL url = new URL(resolveApiUrl(baseUrl));
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(12000);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Cache-Control", "no-cache");
            // The same marker header is sent to both endpoints.
            conn.setRequestProperty("X-Requested-With", "T02BackgroundNotify");
            conn.setRequestProperty("Cookie", cookie);
            conn.connect();
            // A 401 or 403 here is handled like any other non-200 code: the caller retries. Only
            // the version endpoint clears auth.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "notification api code=" + conn.getResponseCode());
                appendLog(getApplicationContext(), "notification api code=" + conn.getResponseCode());
                return null;
            }
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder body = new StringBuilder();
            String line;
            // readLine drops the line breaks. The joined text still parses, because JSON does not
            // need line breaks between tokens.
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
            JSONObject json = new JSONObject(body.toString());
            return json.optJSONArray("data");
        } catch (Exception e) {
            Log.w(TAG, "fetch notifications failed", e);
            appendLog(getApplicationContext(), "fetch notifications failed: " + e.getMessage());
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    // Returns the server version, AUTH_INVALID_VERSION on 401/403, or "" on any other failure.
    private String fetchNotificationVersion(String baseUrl, String cookie) {
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        try {
            URL url = new URL(resolveVersionUrl(baseUrl));
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // These timeouts are shorter than the list request's 8 s and 12 s, since this call is
            // made on every run.
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(10000);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("X-Requested-With", "T02BackgroundNotify");
            conn.setRequestProperty("Cookie", cookie);
            conn.connect();
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED || responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                Log.w(TAG, "notification version auth invalid code=" + responseCode);
                appendLog(getApplicationContext(), "notification version auth invalid code=" + responseCode);
                return AUTH_INVALID_VERSION;
            }
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "notification version api code=" + responseCode);
                appendLog(getApplicationContext(), "notification version api code=" + responseCode);
                return "";
            }
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
            JSONObject json = new JSONObject(body.toString());
            // optString returns "" for a missing field and turns a number into its text, so a
            // version of 17 is compared as "17".
            return json.optString("version", "").trim();
        } catch (Exception e) {
            Log.w(TAG, "fetch notification version failed", e);
            appendLog(getApplicationContext(), "fetch notification version failed: " + e.getMessage());
            return "";
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Walks the array from its last element to its first. Keys are therefore added, and
     * notifications posted, in the reverse of the server's order. An item that repeats within one
     * response is posted once, since its key is already in the set on the second pass. Items
     * without a key are never posted.
     */
    private void handleNotificationItems(JSONArray items, SharedPreferences prefs, String baseUrl) {
        Set<String> notified = loadNotifiedKeys(prefs);
        List<JSONObject> freshItems = new ArrayList<>();
        for (int i = items.length() - 1; i >= 0; i--) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String key = buildItemKey(item);
            if (TextUtils.isEmpty(key) || notified.contains(key)) {
                continue;
            }
            notified.add(key);
            freshItems.add(item);
        }
        // Keys are trimmed and saved before anything is posted. A posting failure therefore does
        // not bring the same item back on the next run.
        trimNotifiedKeys(notified);
        saveNotifiedKeys(prefs, notified);
        appendLog(getApplicationContext(), "fresh notification count=" + freshItems.size());
        for (JSONObject item : freshItems) {
            postSystemNotification(item, baseUrl);
        }
    }

    /**
     * Keys are saved as a JSON array, oldest first, because a saved string set reloads without its
     * order. A string set saved by an earlier version is copied in its own order.
     */
    private Set<String> loadNotifiedKeys(SharedPreferences prefs) {
        // getAll() is used because getString throws ClassCastException when the stored value is a
        // string set.
        Object saved = prefs.getAll().get(PREF_NOTIFIED_KEYS);
        Set<String> keys = new LinkedHashSet<>();
        if (saved instanceof Set) {
            for (Object key : (Set<?>) saved) {
                keys.add(String.valueOf(key));
            }
        } else if (saved instanceof String) {
            try {
                JSONArray array = new JSONArray((String) saved);
                for (int i = 0; i < array.length(); i++) {
                    // optString turns non-string elements into text and returns "" for null
                    // entries.
                    keys.add(array.optString(i));
                }
            } catch (JSONException ignored) {
                // An unreadable value starts the keys afresh.
            }
        }
        return keys;
    }

    private void saveNotifiedKeys(SharedPreferences prefs, Set<String> keys) {
        // LinkedHashSet iteration order carries into the JSON array, which keeps the oldest-first
        // order on disk.
        prefs.edit().putString(PREF_NOTIFIED_KEYS, new JSONArray(keys).toString()).apply();
    }

    /**
     * Drops the keys that were added first until at most 200 remain. With 230 keys, the first 30
     * in insertion order are removed. Iterating over a list copy avoids changing the set while
     * looping over it.
     */
    private void trimNotifiedKeys(Set<String> keys) {
        if (keys.size() <= MAX_NOTIFIED_KEYS) {
            return;
        }
        List<String> ordered = new ArrayList<>(keys);
        int removeCount = ordered.size() - MAX_NOTIFIED_KEYS;
        for (int i = 0; i < removeCount; i++) {
            keys.remove(ordered.get(i));
        }
    }

    /**
     * Joins kind, id, created_at and summary_text with "|".
     * {"kind":"memo","id":42,"summary_text":"Hi"} gives "memo|42||Hi". A missing id becomes the
     * text "null". If created_at and summary_text are both empty, the result is "" and the item is
     * skipped whatever its kind or id.
     */
    @NonNull
    private String buildItemKey(@NonNull JSONObject item) {
        String kind = item.optString("kind", "");
        String createdAt = item.optString("created_at", "");
        String summary = item.optString("summary_text", "");
        String id = String.valueOf(item.opt("id"));
        if (TextUtils.isEmpty(createdAt) && TextUtils.isEmpty(summary)) {
            return "";
        }
        return kind + "|" + id + "|" + createdAt + "|" + summary;
    }

    /**
     * Creating a channel with an ID that already exists only updates its name and description.
     * That is why this can run before every post.
     */
    public static void ensureAlertChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
                ALERT_CHANNEL_ID,
                "协同与单据提醒",
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("新协同、新备忘和新单据动态");
        channel.enableVibration(true);
        channel.setShowBadge(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // This uses the device's default notification sound with notification usage attributes.
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        channel.setSound(sound, attrs);
        manager.createNotificationChannel(channel);
    }

    /**
     * The notification ID and the PendingIntent request code both come from the item key's hash.
     * The same item replaces its own notification, and different items get separate intents.
     * Without a separate request code, FLAG_UPDATE_CURRENT would overwrite the target_url extra of
     * every earlier notification.
     */
    private void postSystemNotification(@NonNull JSONObject item, @NonNull String baseUrl) {
        try {
            // From API 33 on, posting needs the runtime POST_NOTIFICATIONS permission. Without it
            // the item is skipped, but its key has already been saved.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                appendLog(getApplicationContext(), "skip notification because POST_NOTIFICATIONS not granted");
                return;
            }
            ensureAlertChannel(getApplicationContext());
            String title = item.optString("category_label", "").trim();
            String message = item.optString("summary_text", "").trim();
            String createdAtLabel = item.optString("created_at_label", "").trim();
            String linkUrl = resolveTargetUrl(baseUrl, item.optString("link_url", ""));

            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and hands it this intent
            // through onNewIntent when it is on top, instead of opening a second copy.
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra("target_url", linkUrl);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    getApplicationContext(),
                    Math.abs(buildItemKey(item).hashCode()),
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag()
            );

            // Priority, defaults and visibility set on the builder only affect devices below
            // Android O. On newer devices the channel's settings apply.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), ALERT_CHANNEL_ID)
                    .setSmallIcon(resolveNotificationSmallIconRes())
                    .setContentTitle(TextUtils.isEmpty(title) ? "新动态" : title)
                    .setContentText(TextUtils.isEmpty(message) ? "你有一条新的提醒" : message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(TextUtils.isEmpty(message) ? "你有一条新的提醒" : message))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis());
            if (!TextUtils.isEmpty(createdAtLabel)) {
                builder.setSubText(createdAtLabel);
            }

            NotificationManagerCompat manager = NotificationManagerCompat.from(getApplicationContext());
            manager.notify(Math.abs(buildItemKey(item).hashCode()), builder.build());
            appendLog(getApplicationContext(), "posted notification: " + message);
        } catch (Exception e) {
            Log.w(TAG, "post worker notification failed", e);
            appendLog(getApplicationContext(), "post notification failed: " + e.getMessage());
        }
    }

    /**
     * Uses the hash of title plus message as both notification ID and request code, so posting the
     * same text again replaces the earlier notification. The intent carries no target URL.
     */
    private static void postStaticNotification(@NonNull Context context, @NonNull String title, @NonNull String message) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                appendLog(context, "skip static notification because POST_NOTIFICATIONS not granted");
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ensureAlertChannel(context);
            }
            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    Math.abs((title + message).hashCode()),
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)
            );
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ALERT_CHANNEL_ID)
                    .setSmallIcon(resolveNotificationSmallIconRes())
                    .setContentTitle(title)
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis());
            NotificationManagerCompat.from(context).notify(Math.abs((title + message).hashCode()), builder.build());
        } catch (Exception e) {
            appendLog(context, "post static notification failed: " + e.getMessage());
        }
    }

    /**
     * A built-in platform drawable, so no app resource is needed.
     */
    private static int resolveNotificationSmallIconRes() {
        return android.R.drawable.stat_notify_chat;
    }

    /**
     * Appends a timestamped line to logs/home_notifications.log. It uses external app storage and
     * falls back to internal files when external storage is unavailable. Every exception is
     * swallowed, so logging can never make a run fail.
     */
    private static void appendLog(Context context, String message) {
        FileWriter writer = null;
        try {
            File baseDir = context.getExternalFilesDir(null);
            if (baseDir == null) {
                baseDir = context.getFilesDir();
            }
            File logDir = new File(baseDir, "logs");
            if (!logDir.exists()) {
                logDir.mkdirs();
            }
            File logFile = new File(logDir, "home_notifications.log");
            writer = new FileWriter(logFile, true);
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe,
            // and static callers can run on any thread.
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
            writer.write(" ");
            writer.write(String.valueOf(message));
            writer.write("\n");
            writer.flush();
        } catch (Exception ignored) {
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * FLAG_IMMUTABLE exists from API 23. Below that, 0 leaves the flags unchanged.
     */
    private int immutableFlag() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }

    /**
     * Adds a slash only when one is missing, so a base that ends in "/app" and one that ends in
     * "/app/" both lead to the same "/app/api/home_notifications?limit=20" path.
     */
    private String resolveApiUrl(String baseUrl) {
        String safeBase = (baseUrl == null ? "" : baseUrl).trim();
        if (!safeBase.endsWith("/")) {
            safeBase += "/";
        }
        return safeBase + "api/home_notifications?limit=20";
    }

    private String resolveVersionUrl(String baseUrl) {
        String safeBase = (baseUrl == null ? "" : baseUrl).trim();
        if (!safeBase.endsWith("/")) {
            safeBase += "/";
        }
        return safeBase + "api/home_notifications/version";
    }

    private String resolveTargetUrl(String baseUrl, String rawUrl) {
        String target = (rawUrl == null ? "" : rawUrl).trim();
        if (TextUtils.isEmpty(target)) {
            return baseUrl;
        }
        if (target.startsWith("http://") || target.startsWith("https://")) {
            return target;
        }
        Uri base = Uri.parse(baseUrl);
        String origin = base.getScheme() + "://" + base.getAuthority();
        if (target.startsWith("/")) {
            return origin + target;
        }
        return (baseUrl.endsWith("/") ? baseUrl : baseUrl + "/") + target;
    }
}
