/*
 * Receives Firebase pushes and registers this device's messaging token with the portal API.
 * onMessageReceived switches on the "vision" data field. "notices" triggers
 * WorkforceNoticeJob.check, "chat" posts a generic notification through ReadNotices, and other
 * values are ignored. bind runs its steps on one background thread: fetch the push config,
 * initialize Firebase and cache the config, obtain a token, bind the session, and post the token.
 * It checks the login cookie against the one it started with before the bind request and again
 * afterwards. call performs each HTTP request and writes returned cookies back into the WebView
 * store.
 */
package in.bravaro.workforce;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class WorkforcePush extends FirebaseMessagingService {
    /**
     * A single thread keeps bind's config and token steps from overlapping across calls.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    static final String API = "https://portal.example/mobile-v238/workforce-v249.php?package=in.viit.staff";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        if ("notices".equals(message.getData().get("vision"))) {
            WorkforceNoticeJob.check(this);
            return;
        }
        if (!"chat".equals(message.getData().get("vision"))) return;
        // On Android 13 and later, the message is dropped silently when the notification
        // permission is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("viit_chat", "VIIT Chat", NotificationManager.IMPORTANCE_HIGH));
        String event = message.getData().get("event");
        // Only 1 to 18 digits are accepted, which rejects null and anything that could alter the
        // intent action.
        if (event == null || !event.matches("[0-9]{1,18}")) return;
        String key = "chat:" + event;
        // The per-event action keeps PendingIntents for different events distinct, because extras
        // alone do not make intents differ.
        Intent open = new Intent(this, PortalActivity.class)
                .setAction("viit.notice." + key)
                .putExtra("chat", true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The mask clears the sign bit so the request code is non-negative. For example, a hash of
        // -5 becomes 2147483643.
        PendingIntent intent = PendingIntent.getActivity(this, key.hashCode() & 0x7fffffff, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The text never includes chat content. The private visibility hides it on the lock
        // screen, and auto-cancel is off, so tapping does not remove it.
        ReadNotices.post(this, key,
                new Notification.Builder(this, "viit_chat")
                        .setSmallIcon(android.R.drawable.stat_notify_chat)
                        .setContentTitle("VIIT Chat")
                        .setContentText("New chat activity. Open VIIT to view.")
                        .setVisibility(Notification.VISIBILITY_PRIVATE)
                        .setContentIntent(intent)
                        .setAutoCancel(false));
    }

    // Registers the FCM token for the signed-in account, but only while the login cookie is unchanged.
    static void bind(Context context, String before) {
        final Context application = context.getApplicationContext();
        // A null or empty cookie means there is no session, so nothing is scheduled.
        if (before == null || before.isEmpty()) return;

        WORK.execute(() -> {
            try {
                // With no cookie and no body this is an unauthenticated GET, and only its "config"
                // object is used.
                JSONObject push = call(API, null, null).optJSONObject("config");
                if (push == null) return;
                WorkforceApp.initialize(application, push);
                // If the default app's application id does not match the fetched config, nothing
                // is cached and no token is requested.
                if (!FirebaseApp.getInstance().getOptions().getApplicationId().equals(push.getString("applicationId")))
                    return;
                application.getSharedPreferences("push_config", Context.MODE_PRIVATE)
                        .edit().putString("options", push.toString()).apply();

                // The success listener is hopped back onto WORK, because Task listeners run on the
                // main thread, where network calls are not allowed.
                FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> WORK.execute(() -> {
                    try {
                        // If the login cookie now differs from the one bind started with, the user
                        // has signed out or switched accounts, so binding stops.
                        if (!NativeCookies.ownerToken(before).equals(NativeCookies.ownerToken(NativeCookies.read())))
                            return;
                        // This GET uses the original cookie. Its response supplies ok, account_id
                        // and the CSRF token, and call saves any refreshed cookies.
                        JSONObject session = call(API + "&bind=1", before, null);
                        if (!session.optBoolean("ok") || !NativeCookies.ownerToken(before).equals(NativeCookies.ownerToken(NativeCookies.read())))
                            return;
                        // A missing account_id yields "user:0", because optInt defaults to 0.
                        ReadNotices.owner(application, "user:" + session.optInt("account_id"));
                        // The final POST sends the current, possibly refreshed, cookies with the
                        // URL-encoded token and CSRF value. Any failure is swallowed, so
                        // registration is only retried on a later bind.
                        call(API, NativeCookies.read(), "token="
                                + URLEncoder.encode(token, "UTF-8")
                                + "&_csrf_token="
                                + URLEncoder.encode(session.getString("csrf"), "UTF-8"));
                    } catch (Exception ignored) {
                    }
                }));
            } catch (Exception ignored) {
            }
        });
    }

    static JSONObject call(String url, String cookie, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Redirects are not followed, so any 3xx response fails the status check below as an
            // IOException.
            connection.setInstanceFollowRedirects(false);
            String app = BuildConfig.FLAVOR;
            // The flavor is capitalised, so "staff" becomes "Staff", and the agent ends with
            // "Android/325".
            String family = app.substring(0, 1).toUpperCase(Locale.ROOT) + app.substring(1);
            connection.setRequestProperty("User-Agent", "VIIT" + family + "Android/" + BuildConfig.VERSION_CODE);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(7000);
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            // A non-null body is what turns the request into a POST.
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Cookies are saved before the status checks, so refreshed cookies are kept even on
            // 401, 403 or other failures, but only for requests that sent a cookie.
            if (cookie != null && !cookie.isEmpty()) NativeCookies.apply(connection.getHeaderFields());
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN)
                throw new SecurityException("Sign-in required");
            if (status != HttpURLConnection.HTTP_OK)
                throw new IOException("Request failed");
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The 1,000,000-byte cap is checked before each write. For example, 998,000
                    // bytes plus a 4096-byte read gives 1,002,096, which throws.
                    if (output.size() + read > 1_000_000)
                        throw new IOException("Response too large");
                    output.write(buffer, 0, read);
                }
                // A body that is not a JSON object throws a JSONException, which callers treat
                // like any other failure.
                return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }
}
