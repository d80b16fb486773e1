package com.syverel.archer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.xiaomi.adc.MiAdc;
import com.xiaomi.adc.MiAdcProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import sdkserver.SdkServer;

/**
 * The Android host for runs and tests: starts the app as Android does (the SDK server stand-in,
 * the manifest's provider, then the launcher activity), and pump() plays the system while the
 * code runs: the main looper and its clock, the SDK's executor, activities the code starts (each
 * on top of the last, the one below paused) and results handed back when an activity finishes.
 */
public class AppHost {

    private static final Duration STEP = Duration.ofMillis(100);
    public final Application app = RuntimeEnvironment.getApplication();
    public final ActivityController<UnityPlayerActivity> main;
    private final List<Screen> stack = new ArrayList<>();

    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final Activity requester;
        final Intent intent;

        Screen(ActivityController<? extends Activity> controller, Activity requester, Intent intent) {
            this.controller = controller;
            this.requester = requester;
            this.intent = intent;
        }
    }

    private AppHost() throws Exception {
        // Another run on this machine may hold the server's port for a while.
        for (int tries = 0; ; tries++) {
            try {
                SdkServer.start();
                break;
            } catch (java.net.BindException e) {
                if (tries == 300) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
        Robolectric.setupContentProvider(MiAdcProvider.class, "com.syverel.archer.miadc");
        main = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        stack.add(new Screen(main, null, null));
    }

    public static AppHost start() throws Exception {
        return new AppHost();
    }

    /** The activity on top. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Runs everything the code set going, until nothing is left to do or the fake clock has run 30 s. */
    public void pump() {
        pump(Duration.ofSeconds(30));
    }

    public void pump(Duration limit) {
        int quiet = 0;
        for (long spent = 0; spent < limit.toMillis() && quiet < 5; spent += STEP.toMillis()) {
            boolean working = awaitExecutor();
            shadowOf(Looper.getMainLooper()).idleFor(STEP);
            boolean busy = launchStarted() | closeFinished();
            boolean pending = !shadowOf(Looper.getMainLooper()).isIdle()
                    || shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() != 0;
            quiet = working || busy || pending ? 0 : quiet + 1;
        }
    }

    /**
     * Lets the SDK's worker threads finish (network calls take real time) before the clock moves;
     * true if they had work.
     */
    private static boolean awaitExecutor() {
        ThreadPoolExecutor executor = (ThreadPoolExecutor) MiAdc.getExecutor();
        boolean working = false;
        try {
            Thread.sleep(10);
            for (int i = 0; i < 1000 && (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()); i++) {
                working = true;
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return working;
    }

    private boolean launchStarted() {
        boolean launched = false;
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(main.get()).getNextStartedActivityForResult()) != null) {
            Intent intent = started.intent;
            if (intent.getComponent() == null) {
                System.out.println("opened outside the app: " + intent);
                continue;
            }
            Class<? extends Activity> type;
            try {
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("no such activity here: " + intent.getComponent().getClassName());
                continue;
            }
            Screen below = stack.get(stack.size() - 1);
            Screen existing = null;
            for (Screen screen : stack) {
                if (screen.controller.get().getClass() == type) {
                    existing = screen;
                }
            }
            if (existing != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
                if (existing != below) {
                    below.controller.pause();
                    stack.remove(existing);
                    stack.add(existing);
                    existing.controller.newIntent(intent).resume();
                }
            } else {
                below.controller.pause();
                Activity requester = started.requestCode >= 0 ? below.controller.get() : null;
                stack.add(new Screen(Robolectric.buildActivity(type, intent).setup(), requester, intent));
            }
            launched = true;
        }
        return launched;
    }

    private boolean closeFinished() {
        boolean closed = false;
        for (int i = stack.size() - 1; i > 0; i--) {
            Screen screen = stack.get(i);
            Activity activity = screen.controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            screen.controller.pause().stop().destroy();
            if (screen.requester != null) {
                ShadowActivity shadow = shadowOf(activity);
                shadowOf(screen.requester).receiveResult(screen.intent, shadow.getResultCode(), shadow.getResultIntent());
            }
            if (wasTop) {
                stack.get(stack.size() - 1).controller.resume();
            }
            closed = true;
        }
        return closed;
    }
}
