/*
 * Static helpers let Robolectric tests read what is on screen and let background work finish.
 * settle alternates idling the main looper with short real sleeps, so results that other threads
 * post run on the main thread. texts walks a view tree, while dialogTexts, toasts, menuTitles and
 * startedActivities read the matching shadows. print combines them into a console dump, and
 * screenshot renders an activity's decor view to a PNG file.
 */
package com.garvanix.cmromdownloader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Reads what a person would see: visible texts, the open dialog, toasts, started intents. */
public final class Screen {
    private Screen() {
    }

    /** Runs the main looper until background tasks have posted their results, for at most the given time. */
    public static void settle(long millis) throws InterruptedException {
        // The end time is fixed before the loop, and the do-while idles at least once even for 0
        // ms.
        long end = System.currentTimeMillis() + millis;
        do {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        // One last idle runs anything posted during the final sleep.
        ShadowLooper.idleMainLooper();
    }

    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view == null || view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts are left out.
            if (text != null && text.length() > 0)
                out.add(text.toString());
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    public static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> out = new ArrayList<>();
        // Only a latest dialog that is still showing counts; a dismissed one gives an empty list.
        if (dialog != null && dialog.isShowing())
            out.addAll(texts(dialog.getWindow().getDecorView()));
        return out;
    }

    /** The latest toast shown, if any. */
    public static List<String> toasts() {
        List<String> out = new ArrayList<>();
        // Only the latest toast is returned; earlier ones are not.
        if (ShadowToast.getTextOfLatestToast() != null)
            out.add(ShadowToast.getTextOfLatestToast());
        return out;
    }

    public static List<Intent> startedActivities(Activity activity) {
        List<Intent> out = new ArrayList<>();
        Intent intent;
        // Drains the queue, so a second call returns only intents started since the first.
        while ((intent = Shadows.shadowOf(activity).getNextStartedActivity()) != null)
            out.add(intent);
        return out;
    }

    public static List<String> menuTitles(Activity activity) {
        List<String> out = new ArrayList<>();
        Menu menu = Shadows.shadowOf(activity).getOptionsMenu();
        if (menu != null)
            for (int i = 0; i < menu.size(); i++)
                if (menu.getItem(i).isVisible())
                    out.add(String.valueOf(menu.getItem(i).getTitle()));
        return out;
    }

    public static void print(Activity activity) {
        System.out.println("== screen: " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        for (String t : texts(activity.getWindow().getDecorView()))
            System.out.println("  text: " + t);
        System.out.println("  menu: " + menuTitles(activity));
        for (String t : dialogTexts())
            System.out.println("  dialog: " + t);
        for (String t : toasts())
            System.out.println("  toast: " + t);
        // startedActivities drains the queue here, so a test that reads started intents after
        // print sees none of these.
        for (Intent i : startedActivities(activity))
            System.out.println("  started: " + i.getAction() + " " + (i.getData() != null ? i.getData() : "") + (i.getComponent() != null ? i.getComponent().getShortClassName() : ""));
    }

    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Falls back to 480 × 800 when the view has not been laid out yet.
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        // Measuring and laying out with exact sizes gives the tree bounds before it is drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates the missing parent folders; the file must have a parent directory.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
