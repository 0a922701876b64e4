/*
 * Keeps a running count of minutes while the service is alive. onCreate registers a receiver for
 * the system's once-a-minute ACTION_TIME_TICK broadcast, each tick adds one to the minutesCounter
 * integer in the app's shared preferences, and onDestroy unregisters it. The service cannot be
 * bound.
 */
package com.renrimex.helpers;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import com.renrimex.UIApplication;

public class UpdateService extends Service {

    private static final IntentFilter sIntentFilter;

    static {
        sIntentFilter = new IntentFilter();
        sIntentFilter.addAction(Intent.ACTION_TIME_TICK);
    }

    // Counts elapsed minutes in shared preferences on every time tick
    private final BroadcastReceiver mTimeChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
                int time = UIApplication.prefs.getInt("minutesCounter", 0);
                // Pre-increment means the new value is both stored and logged, so a stored 5
                // becomes 6.
                UIApplication.editor.putInt("minutesCounter", ++time).apply();
                Log.d("puzzle_logic", "minutesCounter:  " + time);
            }
        }
    };



    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Time ticks reach only receivers registered at runtime, not ones declared in the
        // manifest, so counting happens only between onCreate and onDestroy.
        registerReceiver(mTimeChangedReceiver, sIntentFilter);
        Log.v("puzzle_logic", "UpdateService.onCreate()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mTimeChangedReceiver);
        Log.v("puzzle_logic", "UpdateService.onDestroy()");
    }
}
