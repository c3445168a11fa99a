/*
 * Fetches the signed-in account's notices from the portal's mobile API using the current cookie,
 * then posts one notification per notice through ReadNotices, which skips keys already posted for
 * the current owner. If the fetch fails, the check returns quietly with nothing posted.
 */
package in.bravaro.workforce;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

final class WorkforceNoticeJob {
    // Runs on the caller's thread: FCM calls onMessageReceived off the main thread.
    static void check(Context context) {
        JSONArray notices;
        try {
            // This path also returns with nothing posted when the call throws or the reply has no
            // notices array, since getJSONArray throws in that case.
            notices = WorkforcePush.call(WorkforcePush.API + "&notices=1", NativeCookies.read(), null).getJSONArray("notices");
        } catch (Exception failed) {
            return;
        }
        // The channel must exist before posting to it, and creating it again with the same ID on
        // each check keeps the existing channel.
        context.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("viit_notices", "VIIT Notices", NotificationManager.IMPORTANCE_DEFAULT));
        for (int i = 0; i < notices.length(); i++) {
            JSONObject notice = notices.optJSONObject(i);
            // For example, a notice with id 3 gets the key notice:3. That key is the ReadNotices
            // dedup key, the notification tag and part of the intent action.
            String key = "notice:" + notice.optString("id");
            // Giving each notice its own action keeps each PendingIntent separate, because intents
            // that differ only in extras would match and share one.
            Intent open = new Intent(context, PortalActivity.class)
                    .setAction("viit.notice." + key)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Masking with 0x7fffffff clears only the sign bit, so the request code is never
            // negative. For example, a hash of -5 (0xFFFFFFFB) becomes 0x7FFFFFFB.
            PendingIntent intent = PendingIntent.getActivity(context, key.hashCode() & 0x7fffffff, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            ReadNotices.post(context, key,
                    new Notification.Builder(context, "viit_notices")
                            .setSmallIcon(android.R.drawable.stat_notify_more)
                            .setContentTitle(notice.optString("title"))
                            .setContentText(notice.optString("text"))
                            .setVisibility(Notification.VISIBILITY_PRIVATE)
                            .setContentIntent(intent));
        }
    }
}
