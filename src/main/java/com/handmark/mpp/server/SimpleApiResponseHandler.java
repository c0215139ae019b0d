/*
 * Holds a success Runnable and a failure Runnable and dispatches one of them when onSuccess or
 * onError is called. By default each is posted to a Handler created in the constructor, and so
 * runs on the looper of the constructing thread. The setters can send either one to
 * RunnableManager's queue instead. onError first stores its Throwable in the public error field.
 */
package com.handmark.mpp.server;

import android.os.Handler;

import com.handmark.mpp.data.RunnableManager;

public class SimpleApiResponseHandler {
    
    protected Handler mHandler;
    private boolean runSuccessOnUiThread = true;
    private boolean runErrorOnUiThread = true;
    protected Runnable positive;
    protected Runnable negative;
    

    public Throwable error;

    public SimpleApiResponseHandler() {
        // new Handler() binds to the calling thread's Looper, so it must be constructed on a
        // thread that has one.
        mHandler = new Handler();
    }

    public SimpleApiResponseHandler(Runnable runOnSuccess, Runnable runOnFail) {
        mHandler = new Handler();
        positive = runOnSuccess;
        negative = runOnFail;
    }

    public void onSuccessRun(Runnable r) {
        positive = r;
    }

    public void onErrorRun(Runnable r) {
        negative = r;
    }

    public void onSuccess() {
        // With no Runnable set, the call does nothing.
        if (positive != null)
        {
            if(runSuccessOnUiThread)
                mHandler.post(positive);
            else
                RunnableManager.getInstance().pushRequest(positive);
        }
    }

    public void onError() {
        // Clears any previously stored error to null.
        onError(null);
    }

    public void onError(Throwable t) {
        // The error is stored even when there is no failure Runnable to run.
        this.error = t;
        if (negative != null)
        {
            if(runErrorOnUiThread)
                mHandler.post(negative);
            else
                RunnableManager.getInstance().pushRequest(negative);
        }
    }
    
    public Runnable getErrorRunnable(){
        return negative;
    }
    
    public Runnable getSuccessRunnable(){
        return positive;
    }

    public void setRunSuccessOnUiThread(boolean runSuccessOnUiThread)
    {
        this.runSuccessOnUiThread = runSuccessOnUiThread;
    }

    public boolean isRunSuccessOnUiThread()
    {
        return runSuccessOnUiThread;
    }
    
    public void setRunErrorOnUiThread(boolean runErrorOnUiThread)
    {
        this.runErrorOnUiThread = runErrorOnUiThread;        
    }

    public boolean isRunErrorOnUiThread()
    {
        return runErrorOnUiThread;
    }

}
