package in.bravaro.workforce;

import android.app.Application;
import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkforceApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // A push may start the app before any page binds.
        String saved = getSharedPreferences("push_config", MODE_PRIVATE).getString("options", null);
        if (saved == null) return;
        try {
            initialize(this, new JSONObject(saved));
        } catch (JSONException ignored) {
        }
    }

    // Sets up the default FirebaseApp from the server's push config unless one exists.
    static void initialize(Context context, JSONObject push) throws JSONException {
        if (!FirebaseApp.getApps(context).isEmpty()) return;
        FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                .setApplicationId(push.getString("applicationId"))
                .setApiKey(push.getString("apiKey"))
                .setProjectId(push.getString("projectId"))
                .setGcmSenderId(push.getString("gcmSenderId"))
                .build());
    }
}
