/*
 * Robolectric tests drive the activity, the push service and the cookie store against a local
 * PortalServer. Each test builds a fresh activity and server as fields, plays page loads or push
 * messages, then checks the portal's recorded tokens, saved preferences and posted notifications.
 * Sign-in has to idle the main looper because cookie access from other threads is posted there.
 */
package in.bravaro.workforce;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.webkit.CookieManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import example.portal.PortalServer;

import java.util.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class WorkforceTest {
    /**
     * org.json's lenient parser accepts the unquoted keys and values. The applicationId staff is
     * what later assertions look for in the saved options.
     */
    private static final String CONFIG = "{applicationId:staff,apiKey:k,projectId:p,gcmSenderId:s}";
    private static final String PORTAL = "https://portal.example", ENTRY = PORTAL + "/staff-login.php";
    /**
     * Starting the server points every https URL in the JVM at it, so the activity's portal
     * requests reach this instance.
     */
    private final PortalServer portal = new PortalServer(new JSONObject(CONFIG));
    /**
     * setup runs the activity through create, start and resume, so onCreate has already loaded the
     * entry page.
     */
    private final PortalActivity app = Robolectric.buildActivity(PortalActivity.class).setup().get();
    private final SharedPreferences pushConfig = app.getSharedPreferences("push_config", 0);
    private final CookieManager cookies = CookieManager.getInstance();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    public WorkforceTest() throws Exception {
    }

    // Plays a page load, then idles the main looper, which WORK waits on, for three seconds.
    private void signIn(String cookie) throws InterruptedException {
        cookies.setCookie(PORTAL, cookie);
        // Calling the client directly instead of loading a page means onPageFinished reads the
        // cookie set just above.
        shadowOf(app.web).getWebViewClient().onPageFinished(app.web, ENTRY);
        for (int i = 0; i < 300; i++) {
            shadowOf(app.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private List<String> posted() {
        // Sorting the lines makes the assertions independent of posting order.
        return shadowOf(notifications).getAllNotifications().stream().map(notification ->
                notification.extras.get(Notification.EXTRA_TITLE) + ": " + notification.extras.get(Notification.EXTRA_TEXT)).sorted().toList();
    }

    @Test
    public void launcherStartsPortalAtEntryPage() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        assertEquals(PortalActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(ENTRY, shadowOf(app.web).getLastLoadedUrl());
    }

    @Test
    public void signingInBindsPushTokenToAccount() throws Exception {
        // A cookie without the login name gives an empty owner, so nothing binds and no config is
        // saved.
        signIn("x=1");
        assertFalse(pushConfig.contains("options"));
        // Without a known login cookie the portal replies 401, and the test expects call to
        // surface that as a SecurityException.
        assertThrows(SecurityException.class, () -> WorkforcePush.call(WorkforcePush.API + "&bind=1", "x=1", null));
        signIn(portal.login(7));
        assertNotNull(portal.token(7));
        assertTrue(pushConfig.getString("options", "").contains("staff"));
        // Account 7 becomes owner user:7, and the Set-Cookie from the bind reply has reached the
        // cookie store.
        assertEquals("user:7", app.getSharedPreferences("read_notices", 0).getString("owner", null));
        assertTrue(cookies.getCookie(PORTAL).contains("VIIT_SESSION="));
    }

    @Test
    public void restartSetsUpFirebaseFromSavedConfig() throws Exception {
        // Rerunning Application.onCreate with a saved config whose applicationId is other sets up
        // Firebase from it, as a cold start by a push would.
        pushConfig.edit().putString("options", CONFIG.replace("staff", "other")).commit();
        app.getApplication().onCreate();
        assertEquals("other", FirebaseApp.getInstance().getOptions().getApplicationId());
        // The portal's config is for another app: nothing is saved or registered.
        signIn(portal.login(7));
        assertNull(portal.token(7));
        assertTrue(pushConfig.getString("options", "").contains("other"));
    }

    @Test
    public void chatPushPostsOneNotificationThatReloadsPortal() {
        WorkforcePush push = Robolectric.setupService(WorkforcePush.class);
        // The chat message for event 12 is the one expected to post later.
        RemoteMessage chat = new RemoteMessage(Map.of("vision", "chat", "event", "12"));
        push.onMessageReceived(chat);
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // After the permission is granted, neither event 12a nor a news vision posts anything.
        push.onMessageReceived(new RemoteMessage(Map.of("vision", "chat", "event", "12a")));
        push.onMessageReceived(new RemoteMessage(Map.of("vision", "news", "event", "12")));
        assertEquals(List.of(), posted());
        push.onMessageReceived(chat);
        assertEquals(List.of("VIIT Chat: New chat activity. Open VIIT to view."), posted());
        Intent open = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        // The action carries the key chat:12, which follows the same viit.notice. prefix as the
        // notice keys.
        assertEquals("viit.notice.chat:12", open.getAction());
        // Loading about:blank first shows that onNewIntent reloads the entry page instead of
        // leaving the last URL in place.
        app.web.loadUrl("about:blank");
        app.onNewIntent(open);
        assertEquals(ENTRY, shadowOf(app.web).getLastLoadedUrl());
    }

    @Test
    public void noticesPushPostsNewNoticesOfSignedInAccount() {
        // The login cookie is set directly, so no bind happens and the notices push reads the
        // cookie from the store.
        cookies.setCookie(PORTAL, portal.login(7));
        portal.notice(7, 1, "Shift", "Moved");
        portal.notice(7, 2, "Pay", "Ready");
        WorkforcePush push = Robolectric.setupService(WorkforcePush.class);
        RemoteMessage notices = new RemoteMessage(Map.of("vision", "notices"));
        push.onMessageReceived(notices);
        assertEquals(List.of("Pay: Ready", "Shift: Moved"), posted());
        notifications.cancelAll();
        portal.notice(7, 3, "Leave", "Approved");
        // Only notice 3 is new here, because keys notice:1 and notice:2 are still stored in
        // ReadNotices.
        push.onMessageReceived(notices);
        assertEquals(List.of("Leave: Approved"), posted());
        // Switching owner cancels all notifications and forgets the stored keys.
        ReadNotices.owner(app, "user:8");
        assertEquals(List.of(), posted());
        cookies.setCookie(PORTAL, "__Host-VIIT_STAFF_LOGIN=gone");
        // The portal does not know this login and replies 401, so nothing posts even though the
        // keys were cleared.
        push.onMessageReceived(notices);
        assertEquals(List.of(), posted());
    }
}
