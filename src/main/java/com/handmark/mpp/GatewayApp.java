package com.handmark.mpp;

import android.content.Context;
import android.util.Log;

import com.handmark.mpp.data.Kernel;

/**
 * Global Application object within the runtime app domain
 * Not accessed as a singleton
 */
public class GatewayApp {
    public static Kernel kernel;

    private static final String TAG = "GatewayApp";
    private static IGatewayApp app;

    ////////////////////////////////////////
    // Ctor
    ////////////////////////////////////////
    private GatewayApp() {
    }

    ////////////////////////////////////////
    // Static access methods:
    ////////////////////////////////////////
    public static void setApp(IGatewayApp theApp) {
        // A null argument keeps any app registered earlier.
        if (theApp != null) {
            app = theApp;
        }
        // The Kernel is built once, from the first registered app's context. Later registrations
        // reuse it.
        if (kernel == null) {
            kernel = new Kernel(theApp.getAppContext());
        }
    }

    public static Context getAppContext() {
        // Returns null when nothing is registered, so callers must handle null.
        if (app == null) {
            Log.e(TAG, "no app registered!");
            return null;
        } else return app.getAppContext();
    }

    public static void tryMemoryRecovery() {
        if (app == null) {
            Log.e(TAG, "no app registered!");
        } else app.tryMemoryRecovery();
    }

    public static void onTerminate() {
        // The app calls this from its own onTerminate, so the kernel is shut down before the app
        // finishes. The static reference is left in place.
        if (kernel != null) {
            kernel.onDestroy();
        }
        if (app == null) {
            Log.e(TAG, "no app registered!");
        }
    }

    public interface IGatewayApp {
        public Context getAppContext();

        public void tryMemoryRecovery();

        public void onTerminate();
    }
}
