package com.fenralin.limecart.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric, its host here, as Android would: the application from the
 * manifest, then the manifest's launcher activity. Run it with {@code mvn -q test -Dtest=Start}.
 * It prints the app's log and each screen that shows (its views with their ids and texts).
 * {@code -Dsteps=id,id=text,...} then acts as a user: a view id alone taps that view, id=text types
 * the text into it; a screen that a tap starts is opened and printed in turn.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** The open screens, the one that shows on top. */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Application application = RuntimeEnvironment.getApplication();
        open(application.getPackageManager().getLaunchIntentForPackage(application.getPackageName()));
        for (String step : System.getProperty("steps", "").split(",")) {
            if (step.isEmpty()) {
                continue;
            }
            System.out.println("> " + step);
            Activity activity = screens.peek().get();
            String[] idAndText = step.split("=", 2);
            View view = activity.findViewById(activity.getResources().getIdentifier(idAndText[0], "id", application.getPackageName()));
            if (idAndText.length == 2) {
                ((TextView) view).setText(idAndText[1]);
            } else {
                view.performClick();
            }
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                open(next);
                continue;
            }
            if (next != null) {
                System.out.println("started: " + next);
            }
            while (screens.size() > 1 && screens.peek().get().isFinishing()) {
                screens.pop().pause().stop().destroy();
                screens.peek().restart().resume();
                shadowOf(Looper.getMainLooper()).idle();
            }
            print(screens.peek().get());
        }
    }

    private void open(Intent intent) throws ClassNotFoundException {
        if (!screens.isEmpty()) {
            screens.peek().pause().stop();
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        screens.push(screen);
        shadowOf(Looper.getMainLooper()).idle();
        // The screen that shows is the one started last.
        Intent next = null;
        for (Intent started = shadowOf(screen.get()).getNextStartedActivity(); started != null; started = shadowOf(screen.get()).getNextStartedActivity()) {
            next = started;
        }
        if (next != null && next.getComponent() != null) {
            open(next);
        } else {
            print(screen.get());
        }
    }
    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + id + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
