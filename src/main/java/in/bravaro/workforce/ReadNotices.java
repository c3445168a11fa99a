package in.bravaro.workforce;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

final class ReadNotices {
    // Posts under the tag key once per owner, so a repeated push shows nothing twice.
    static synchronized void post(Context context, String key, Notification.Builder notification) {
        SharedPreferences store = context.getSharedPreferences("read_notices", Context.MODE_PRIVATE);
        Set<String> keys = new HashSet<>(store.getStringSet("keys", new HashSet<>()));
        if (!keys.add(key)) return;
        store.edit().putStringSet("keys", keys).apply();
        context.getSystemService(NotificationManager.class).notify(key, 0, notification.build());
    }

    // Another account must not see the previous one's notifications.
    static synchronized void owner(Context context, String owner) {
        SharedPreferences store = context.getSharedPreferences("read_notices", Context.MODE_PRIVATE);
        if (owner.equals(store.getString("owner", null))) return;
        context.getSystemService(NotificationManager.class).cancelAll();
        store.edit().putString("owner", owner).remove("keys").apply();
    }
}
