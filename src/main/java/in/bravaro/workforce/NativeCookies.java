/*
 * Connects background network code to the WebView's CookieManager for the portal origin. It reads
 * the stored cookie string, saves Set-Cookie headers from responses back into the store, and pulls
 * the current flavor's login cookie value out of a Cookie header. All CookieManager access goes
 * through run, which uses the main thread and makes the calling thread wait for it.
 */
package in.bravaro.workforce;

import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class NativeCookies {
    static String read() {
        // A one-element array lets the lambda hand back its result. It stays "" when getCookie
        // returns null.
        String[] value = {""};
        run(() -> {
            String cookie = CookieManager.getInstance().getCookie("https://portal.example");
            value[0] = cookie == null ? "" : cookie;
        });
        return value[0];
    }

    static void apply(Map<String, List<String>> headers) {
        run(() -> {
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                // Header names are compared case-insensitively. The null key that
                // HttpURLConnection uses for the status line simply fails the match.
                if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
                for (String cookie : header.getValue()) {
                    CookieManager.getInstance().setCookie("https://portal.example", cookie);
                }
            }
            // Flushing persists the new cookies, so later read calls and the WebView both see
            // them.
            CookieManager.getInstance().flush();
        });
    }

    // Value of this flavor's login cookie in a Cookie header, or "" when absent.
    static String ownerToken(String header) {
        // Any flavor other than "branch" or "admin" falls through to the staff cookie name,
        // including the current "staff".
        String name = BuildConfig.FLAVOR.equals("branch")
                ? "__Host-VIIT_BRANCH_LOGIN"
                : BuildConfig.FLAVOR.equals("admin")
                ? "__Host-VIIT_ADMIN_LOGIN"
                : "__Host-VIIT_STAFF_LOGIN";
        for (String cookie : header.split(";")) {
            cookie = cookie.trim();
            // For example, "a=1; NAME=v" splits and trims to "NAME=v", and the part after the
            // first "=" is returned, giving "v".
            if (cookie.startsWith(name + "=")) return cookie.substring(name.length() + 1);
        }
        return "";
    }

    // CookieManager is used on the main thread; other threads wait up to 5 seconds.
    private static void run(Runnable action) {
        // On the main thread the action runs inline, because posting it and then waiting would
        // block forever.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                action.run();
            } finally {
                done.countDown();
            }
        });
        try {
            // A timeout or an interrupt becomes an IllegalStateException, which bind's handlers
            // swallow.
            if (!done.await(5, TimeUnit.SECONDS)) {
                throw new IllegalStateException("Cookie access timed out");
            }
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(error);
        }
    }
}
