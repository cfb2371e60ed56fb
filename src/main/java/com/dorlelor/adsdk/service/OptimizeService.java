/*
 * Accepts each start request and stops itself at once, doing no work and binding to nothing.
 */
package com.dorlelor.adsdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the SDK's background sync with its ad server (the ad server is not rebuilt): it
 * takes the start with the "publisher_id" extra and stops itself at once, syncing nothing.
 */
public class OptimizeService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // stopSelf with this id stops only if no later start has arrived; START_NOT_STICKY keeps
        // the system from restarting it.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
