// Stand-in for Firebase's FirebaseApp: one default app per process, told by its Application.
package com.google.firebase;

import android.content.Context;

import java.util.List;

public class FirebaseApp {
    private static FirebaseApp instance;
    private final Context application;
    private final FirebaseOptions options;

    private FirebaseApp(Context context, FirebaseOptions options) {
        this.application = context.getApplicationContext();
        this.options = options;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        // Matches on application context, whereas Firebase's getApps returns every app in the
        // process whatever context is passed.
        return instance != null && instance.application == context.getApplicationContext() ? List.of(instance) : List.of();
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (!getApps(context).isEmpty()) throw new IllegalStateException("Default app exists");
        return instance = new FirebaseApp(context, options);
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) throw new IllegalStateException("No default app");
        return instance;
    }

    public FirebaseOptions getOptions() {
        return options;
    }
}
