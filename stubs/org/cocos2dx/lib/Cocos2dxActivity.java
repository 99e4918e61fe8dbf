package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the cocos2d-x engine's activity: no renderer, only what the app's Java side calls.
 * getContext() answers with the last created activity, and runOnGLThread runs each Runnable in
 * order on one thread of its own, named "GL".
 */
public class Cocos2dxActivity extends Activity {
    private static Context sContext;
    private final ExecutorService mGLThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "GL"));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
    }

    public static Context getContext() {
        return sContext;
    }

    public void runOnGLThread(Runnable runnable) {
        mGLThread.execute(runnable);
    }
}
