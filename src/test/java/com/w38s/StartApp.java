/*
 * Runs the app from StartupActivity and records the screen it ends up on. Each next activity is
 * built from the intent the previous one fires, for up to ten hops, stopping once none arrives
 * within five seconds. The final window's visible texts are printed and it is drawn into a PNG
 * under target/screenshots. Native graphics mode and the w360dp-h640dp-xhdpi qualifier give the
 * views real pixels and a phone-sized window to draw.
 */
package com.w38s;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The program's start (README): starts the server stand-in, launches StartupActivity, follows the app to the
 * screen it reaches, prints that screen's activity and visible texts and saves a PNG of it.
 * Not part of the test run: mvn -B test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends ServerTestCase {

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // At most ten hops, so a chain of screens that keep starting others cannot run for ever.
        for (int i = 0; i < 10; i++) {
            Activity current = activity;
            long end = System.currentTimeMillis() + 5000;
            Intent next;
            // Each pass lets pending work run and sleeps 50 ms, until an intent appears or the
            // five-second deadline passes.
            while ((next = shadowOf(current).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
                waitFor(() -> true);
                Thread.sleep(50);
            }
            // No intent, or one without a component, ends the walk at the current screen.
            if (next == null || next.getComponent() == null) {
                break;
            }
            // The component's class name is loaded by reflection, so any activity type can be
            // built with the intent that started it.
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
        }
        waitFor(() -> true);
        System.out.println("Screen: " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The bitmap takes the decor view's laid-out size, so the whole window is captured.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/" + activity.getClass().getSimpleName() + ".png");
        // mkdirs creates target/screenshots when it is missing; otherwise opening the
        // FileOutputStream would fail.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is hidden, so whole hidden subtrees are
        // skipped.
        if (!view.isShown()) {
            return;
        }
        // TextViews with empty text are not printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
