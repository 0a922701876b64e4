// Replacement for the daily-reward library: keeps the next reward time in preferences, ticks its
// observers each second while they are resumed, and posts the notification it was given when the
// reward becomes available.
package com.drmanager.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class DRManager {

    private static final int NOTIFICATION_ID = 7001;
    private static DRManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<DRObserver> observers = new ArrayList<>();
    private Context context;
    private int iconRes;
    private String title, message, ticker;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long left = prefs(context).getLong("nextRewardTime", 0) - System.currentTimeMillis();
            for (DRObserver observer : new ArrayList<>(observers)) {
                if (left > 0) {
                    observer.onTimeTick(left);
                } else {
                    observer.onTimeFinish();
                }
            }
            if (left > 0) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    private final Runnable notifyReward = new Runnable() {
        @Override
        public void run() {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel("daily_reward", title, NotificationManager.IMPORTANCE_DEFAULT));
                builder = new Notification.Builder(context, "daily_reward");
            } else {
                builder = new Notification.Builder(context);
            }
            manager.notify(NOTIFICATION_ID, builder.setSmallIcon(iconRes).setContentTitle(title)
                    .setContentText(message).setTicker(ticker).setAutoCancel(true).build());
        }
    };

    public static DRManager getInstance() {
        if (instance == null) {
            instance = new DRManager();
        }
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("daily_reward", Context.MODE_PRIVATE);
    }

    public void initDRManager(Context context, int firstRewardDelay, long rewardTime, int iconRes, String title,
                              String message, String ticker, int soundRes) {
        this.context = context.getApplicationContext();
        this.iconRes = iconRes;
        this.title = title;
        this.message = message;
        this.ticker = ticker;
        scheduleNotification();
    }

    public boolean isDailyRewardAvailable(Context context) {
        return System.currentTimeMillis() >= prefs(context).getLong("nextRewardTime", 0);
    }

    public void rewardCollected(Context context, long timeUntilNextReward) {
        prefs(context).edit().putLong("nextRewardTime", System.currentTimeMillis() + timeUntilNextReward).apply();
        cancelCurrentNotification(context);
        scheduleNotification();
        handler.removeCallbacks(tick);
        tick.run();
    }

    private void scheduleNotification() {
        handler.removeCallbacks(notifyReward);
        long left = prefs(context).getLong("nextRewardTime", 0) - System.currentTimeMillis();
        if (left > 0) {
            handler.postDelayed(notifyReward, left);
        }
    }

    public void onResume(DRObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
        handler.removeCallbacks(tick);
        if (context != null && !isDailyRewardAvailable(context)) {
            tick.run();
        }
    }

    public void onStop(DRObserver observer) {
        observers.remove(observer);
        if (observers.isEmpty()) {
            handler.removeCallbacks(tick);
        }
    }

    public void cancelCurrentNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }
}
