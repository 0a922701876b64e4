package com.renrimex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Waits on the main looper for work that background threads post to it. */
public abstract class TestSupport {

    /**
     * Static fields outlive a test in this process, so they are put back after each one.
     */
    @After
    public void resetProcessState() {
        // The app appends to the content server address once per process; each test is a new start.
        Constants.XML_URL = "http://localhost:8089/";
        // A lock left set by one test would block the shop button in the next.
        com.renrimex.customComponents.HeaderFragment.shopPressedLock = false;
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    protected server.GameServer server;

    /** Starts the stand-in game server on the app's address, serving the given assets folder. */
    protected void startServer(String assets) throws java.io.IOException {
        server = new server.GameServer(8089, new java.io.File(assets));
        server.start();
    }

    /**
     * Background threads run in real time while the main looper is paused. This loop alternates
     * running due main-thread work with short real sleeps, and fails after 20 real seconds.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            // Each round moves the looper clock 100 ms, so timed posts also come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs a view's legacy animation to its end, which Robolectric's frameless views do not. */
    public static void runAnimation(android.view.View view) {
        // Throws if the view has no animation set.
        android.view.animation.Animation animation = view.getAnimation();
        android.view.animation.Transformation transformation = new android.view.animation.Transformation();
        long now = android.view.animation.AnimationUtils.currentAnimationTimeMillis();
        // The first call starts the animation, the midway call steps it, and the call past its
        // duration ends it, which runs its end listener.
        animation.getTransformation(now, transformation);
        animation.getTransformation(now + animation.getDuration() / 2, transformation);
        animation.getTransformation(now + animation.getDuration() + 1, transformation);
        idle(10);
    }

    /**
     * Moves the paused looper's clock and runs whatever comes due. No real time passes.
     */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
