package in.bravaro.workforce;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PortalActivity extends Activity {
    WebView web;
    // The login that bind was last called for, so that reloads bind once.
    private String bound = "";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // WorkforcePush drops chat pushes without this permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                String cookie = NativeCookies.read();
                String owner = NativeCookies.ownerToken(cookie);
                if (owner.isEmpty() || owner.equals(bound)) return;
                bound = owner;
                WorkforcePush.bind(PortalActivity.this, cookie);
            }
        });
        setContentView(web);
        web.loadUrl("https://portal.example" + BuildConfig.ENTRY);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A chat notification reloads the portal to show the new activity.
        if (intent.getBooleanExtra("chat", false)) web.loadUrl("https://portal.example" + BuildConfig.ENTRY);
    }
}
