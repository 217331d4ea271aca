/*
 * Launches the app in Robolectric the way a device would: first the manifest's content providers,
 * then the launcher activity. As a runnable entry point, it also prints the visible texts of the
 * started screen. The tests use launch, relying on it to return a fully set-up activity after the
 * main looper has run for 100 ms. The texts method walks the view tree depth first.
 */
package com.galtetra.dailyquestions;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android and the launcher do, and prints what its screen shows. Not a test (the
 * test run leaves it out): run it with mvn -B test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        System.out.println("== The screen of " + activity.getClass().getSimpleName() + " ==");
        for (String text : texts(activity.getWindow().getDecorView())) {
            System.out.println(text);
        }
    }

    /**
     * Creates the manifest's providers (Android does at app start; Robolectric doesn't), then
     * starts the launcher activity and lets the main looper run.
     */
    @SuppressWarnings("unchecked")
    static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        // GET_PROVIDERS fills in the manifest's provider entries; each one is created and attached
        // under its authority, so resolver calls to that authority reach it.
        for (ProviderInfo provider : pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider((Class<ContentProvider>) Class.forName(provider.name), provider.authority);
        }
        // Resolves the activity declared with the MAIN action and LAUNCHER category, which is the
        // one a home screen would start.
        Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
        Class<Activity> launcher = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() drives the activity through create, start, postCreate, resume and visible, so it
        // is on screen when returned.
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        // Advances Robolectric's clock by 100 ms and runs the main-looper tasks due by then, so
        // work posted with short delays during startup has also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    /** The texts of the shown text views and buttons under view, in the order they stand. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Hidden subtrees are skipped whole: a GONE or INVISIBLE group contributes none of its
        // children, even visible ones.
        if (view.getVisibility() == View.VISIBLE) {
            // Buttons extend TextView, so their labels are collected here too; empty texts are
            // left out.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    // Depth first, parent before children, so texts come out in the order the
                    // layout holds them.
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }
}
