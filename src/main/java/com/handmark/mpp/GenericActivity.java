/*
 * Activity whose behaviour comes from an ActivityController, whose class name arrives in the
 * "ACTIVITYCONTROLLER" intent extra and which is built by reflection in onCreate. Lifecycle, key,
 * menu, dialog, result and stale-data callbacks are forwarded to the controller. Where a callback
 * returns a value, the controller is asked first and the base implementation runs only if it
 * declines with false or null. If no controller can be built, the activity finishes itself.
 */
package com.handmark.mpp;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.handmark.mpp.controller.ActivityController;
import com.handmark.mpp.debug.Diagnostics;

/**
 * Combo of Activity class with activity controller
 */
public class GenericActivity extends BaseActivity {
    private final String TAG = "GenericActivity";
    private ActivityController mController = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout ID has to be taken from the intent before super.onCreate, because
        // BaseActivity.onCreate is where the layout is set.
        Intent intent = getIntent();
        if (intent != null) {
            setActivityLayoutId(intent.getIntExtra("LAYOUT_ID", -1));
        }

        super.onCreate(savedInstanceState);
        Diagnostics.v(TAG, "onCreate");

        if (intent != null) {
            String clsName = intent.getStringExtra("ACTIVITYCONTROLLER");

            if (clsName != null) {
                // Class.forName and newInstance need a loadable class with an accessible
                // no-argument constructor; any failure is caught and logged, leaving mController
                // null.
                try {
                    Class<?> theclass = Class.forName(clsName);

                    if (theclass != null) {
                        Object obj = theclass.newInstance();

                        // A class that is not an ActivityController is ignored, which also leads
                        // to finish below.
                        if (obj instanceof ActivityController) {
                            mController = (ActivityController) obj;
                            mController.onCreate(this, savedInstanceState);
                        }
                    }
                } catch (Exception e) {
                    Diagnostics.e(TAG, e);
                }
            }
        }
        // finish() ends the activity but does not stop the rest of this call.
        if (mController == null) {
            Diagnostics.e(TAG, "No valid intent/extra specifying ActivityController");
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mController.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mController.onResume();
    }

    @Override
    protected void onPause() {
        // The controller pauses before the base removes the stale-data check and clears the
        // Configuration context.
        mController.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Guarded because onCreate may have finished the activity without building a controller.
        if (mController != null) {
            mController.onStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (mController != null) {
            mController.onDestroy();
        }
        super.onDestroy();
    }

    ///////////////////////////////////////
    // Implement key press interface
    ///////////////////////////////////////
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The controller returning true consumes the key; otherwise the default handling runs.
        return (mController.onKeyDown(keyCode, event) ? true : super.onKeyDown(keyCode, event));
    }

    /////////////////////////////////////
    // Instance states
    /////////////////////////////////////
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The controller writes first and the base adds "timestamp" afterwards, so a controller
        // key of that name would be overwritten.
        mController.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        mController.onRestoreInstanceState(savedState);
    }

    ///////////////////////////////////////////////
    // Menu methods
    ///////////////////////////////////////////////
    public boolean onCreateOptionsMenu(Menu theMenu) {
        return (mController.onCreateOptionsMenu(theMenu) ? true : super.onCreateOptionsMenu(theMenu));
    }

    public boolean onPrepareOptionsMenu(Menu theMenu) {
        return (mController.onPrepareOptionsMenu(theMenu) ? true : super.onPrepareOptionsMenu(theMenu));
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return (mController.onOptionsItemSelected(item) ? true : super.onOptionsItemSelected(item));
    }

    public boolean onContextItemSelected(MenuItem item) {
        return (mController.onContextItemSelected(item) ? true : super.onContextItemSelected(item));
    }

    ///////////////////////////////////////////////
    // Dialog methods
    ///////////////////////////////////////////////
    @Override
    protected Dialog onCreateDialog(int id) {
        // A null dialog from the controller means it doesn't handle this ID, and the base builds
        // it instead.
        Dialog dialog = mController.onCreateDialog(id);

        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog theDialog) {
        // false from the controller passes preparation to the base.
        if (!mController.onPrepareDialog(id, theDialog)) {
            super.onPrepareDialog(id, theDialog);
        }
    }

    /////////////////////////////////////////////
    // Callback interface
    /////////////////////////////////////////////
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The controller always sees the result before the base does.
        mController.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void onHandleCheckStaleData() {
        // Lets the controller handle each periodic stale-data check; if it returns false, the
        // base's warning-only default runs.
        if (!mController.onHandleCheckStateData()) {
            super.onHandleCheckStaleData();
        }
    }
}
