package com.syrivik.nexus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.view.WindowManager;

import com.lanvaria.IdentityVault.PrivacyScreenDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.AndroidKeyStoreProvider;

/**
 * Plays Android and the world around the app under Robolectric, for the start and the tests. It
 * launches MainActivity as Android does, starts the activities that the app starts and ends those
 * that finish, handing their results back. It plays the browser behind the Custom Tab: it loads
 * the page and follows its redirects, a redirect to another scheme goes to the app's activity for
 * it, and from a page that stays the user comes back. And the sensor answers a biometric prompt as
 * told, through Robolectric's ShadowBiometricPrompt.
 */
public class AndroidHost {
    /**
     * A screen only moves forward through RESUMED, PAUSED and STOPPED, and back to RESUMED.
     * CREATED means it was never started, as when it finished in onCreate.
     */
    private static final int CREATED = 0, RESUMED = 1, PAUSED = 2, STOPPED = 3;

    /** An activity of the app's task, and where this host has moved it. */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;
        int state = CREATED;

        Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    /**
     * Index size - 1 is the top screen, the one that background, foreground, back and a new start
     * act on.
     */
    private final List<Screen> task = new ArrayList<>(); // the top last
    private final MainActivity main;
    /** The pages that the browser loaded, in order. */
    public final List<String> browsed = new ArrayList<>();
    /** What the sensor does at the next biometric prompt; null: nothing yet. */
    public Runnable sensor;

    public AndroidHost() {
        AndroidKeyStoreProvider.install();
        // setup() runs create, start, resume and visible, hence RESUMED. requestCode -1 marks a
        // screen whose result no caller receives.
        Screen screen = new Screen(Robolectric.buildActivity(MainActivity.class).setup(), null, -1);
        screen.state = RESUMED;
        task.add(screen);
        main = (MainActivity) screen.controller.get();
    }

    public MainActivity activity() {
        return main;
    }

    /** One call of the web layer through the bridge; plays Android until it is answered. */
    public String call(String plugin, String method, String args) {
        AtomicReference<String> answer = new AtomicReference<>();
        // The answer reads "resolved <data>" or "rejected <data>"; Start keeps answers that begin
        // with "resolved {".
        activity().getBridge().call(plugin, method, args, (resolved, data) -> answer.set((resolved ? "resolved " : "rejected ") + data));
        runUntil(() -> answer.get() != null);
        return answer.get();
    }

    /** Plays Android until the condition holds and nothing is left to start or end. */
    public void runUntil(BooleanSupplier condition) {
        // The condition is checked only after a round in which nothing moved, so the host has
        // settled before this returns. The 30 s limit is wall-clock time.
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            boolean moved = step();
            if (!moved && condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Android got no further within 30 s");
            }
            if (!moved) {
                // When idle, wait 5 ms so that work on other threads can post to the looper before
                // the next round.
                LockSupport.parkNanos(5_000_000);
            }
        }
    }

    /** The user leaves the app (home or recents). */
    public void background() {
        pause(task.get(task.size() - 1));
    }

    /** The user comes back to the app. */
    public void foreground() {
        resume(task.get(task.size() - 1));
    }

    /** The user presses back on the top screen. */
    public void back() {
        // An activity that finishes here is ended at the next step, not in this call.
        task.get(task.size() - 1).controller.get().onBackPressed();
    }

    /** The device's security, as BiometricManager and KeyguardManager report it: usable biometrics, a screen lock. */
    public static void setDeviceSecurity(boolean biometrics, boolean passcode) {
        Application application = RuntimeEnvironment.getApplication();
        ShadowBiometricManager biometricManager = Shadow.extract(application.getSystemService(BiometricManager.class));
        biometricManager.setCanAuthenticate(biometrics);
        shadowOf(application.getSystemService(KeyguardManager.class)).setIsDeviceSecure(passcode);
    }

    public boolean isWindowSecure() {
        return (activity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    public boolean isPrivacyScreenShown() {
        // Only the latest dialog is checked, so a privacy screen that has a later dialog over it
        // reads as not shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof PrivacyScreenDialog && dialog.isShowing();
    }

    private boolean step() {
        // The sensor answers only once a prompt is current. It is cleared before it runs, so it
        // answers one prompt only.
        if (sensor != null && ShadowBiometricPrompt.getCurrentPrompt() != null) {
            Runnable answer = sensor;
            sensor = null;
            answer.run();
            return true;
        }
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        ShadowActivity.IntentForResult started = application.getNextStartedActivityForResult();
        if (started != null) {
            // Drop the same start from the plain queue as well, so both queues stay in step.
            application.getNextStartedActivity();
            start(started.intent, started.requestCode);
            return true;
        }
        return endFinished();
    }

    private void start(Intent intent, int requestCode) {
        Uri data = intent.getData();
        // An http(s) intent with no component goes to the browser, not to an activity.
        if (intent.getComponent() == null && data != null && data.getScheme() != null && data.getScheme().startsWith("http")) {
            browse(data.toString());
            return;
        }
        ComponentName component = intent.getComponent();
        if (component == null) {
            // Any other implicit intent, such as a redirect to the app's scheme, is resolved to
            // the activity registered for it.
            ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            component = new ComponentName(handler.activityInfo.packageName, handler.activityInfo.name);
        }
        Class<? extends Activity> activityClass;
        try {
            activityClass = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // CLEAR_TOP and SINGLE_TOP: the activity already in the task gets the intent
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (Screen screen : task) {
                // The first match from the bottom gets onNewIntent. The screens above it are left
                // as they are, and no new screen is built.
                if (activityClass.isInstance(screen.controller.get())) {
                    screen.controller.newIntent(intent);
                    return;
                }
            }
        }
        // The caller is paused before the new activity is created, as on Android.
        pause(task.get(task.size() - 1));
        Screen screen = new Screen(Robolectric.buildActivity(activityClass, intent).create(), intent, requestCode);
        task.add(screen);
        // An activity that finishes in onCreate stays CREATED, and endFinished then destroys it
        // without stopping it.
        if (!screen.controller.get().isFinishing()) {
            screen.controller.start().postCreate(null).resume().visible();
            screen.state = RESUMED;
        }
    }

    /** The browser: covers the app, loads the page and follows its redirects. */
    private void browse(String url) {
        // The browser covers the app fully, so the top screen is stopped, not only paused.
        stop(task.get(task.size() - 1));
        try {
            while (true) {
                browsed.add(url);
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Redirects are followed by hand so that each URL lands in browsed and a non-http
                // target can be caught.
                connection.setInstanceFollowRedirects(false);
                int status = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                // 302 / 100 is 3, so the loop follows the redirect. A 200, or a 3xx without
                // Location, is a page that stays.
                if (status / 100 != 3 || location == null) {
                    // A page that stays: the user reads it and comes back to the app
                    resume(task.get(task.size() - 1));
                    return;
                }
                url = java.net.URI.create(url).resolve(location).toString();
                if (!url.startsWith("http")) {
                    // Started from the application context, which needs NEW_TASK. The next step
                    // picks the intent up, and the app stays stopped meanwhile.
                    RuntimeEnvironment.getApplication().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            .addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return;
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("The browser could not load " + url, e);
        }
    }

    /** Ends the activities that finished, top first, handing their results back; resumes the new top. */
    private boolean endFinished() {
        boolean moved = false;
        // Going top first means a result reaches the screen below before that screen is examined.
        // Counting down also keeps remove(i) from shifting screens not yet seen.
        for (int i = task.size() - 1; i >= 0; i--) {
            Screen screen = task.get(i);
            Activity activity = screen.controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            pause(screen);
            // The bottom screen has no caller to receive a result.
            if (screen.requestCode >= 0 && i > 0) {
                ShadowActivity caller = shadowOf(task.get(i - 1).controller.get());
                caller.receiveResult(screen.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
            // A screen still in CREATED was never started, so it has nothing to stop.
            if (screen.state != CREATED) {
                stop(screen);
            }
            screen.controller.destroy();
            task.remove(i);
            moved = true;
        }
        // The new top is resumed only when something ended. A task emptied here gets no resume.
        if (moved && !task.isEmpty()) {
            resume(task.get(task.size() - 1));
        }
        return moved;
    }

    private void pause(Screen screen) {
        if (screen.state == RESUMED) {
            screen.controller.pause();
            screen.state = PAUSED;
        }
    }

    private void stop(Screen screen) {
        // A resumed screen is paused first, so onPause always comes before onStop.
        pause(screen);
        if (screen.state == PAUSED) {
            screen.controller.stop();
            screen.state = STOPPED;
        }
    }

    private void resume(Screen screen) {
        if (screen.state == STOPPED) {
            // Restart comes before resume only from STOPPED, matching Android's onRestart.
            screen.controller.restart();
        }
        if (screen.state != RESUMED) {
            screen.controller.resume();
            screen.state = RESUMED;
        }
    }
}
