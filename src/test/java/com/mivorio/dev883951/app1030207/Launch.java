/*
 * Opens one screen, chosen by the screen system property (default Audio609822), and waits until
 * its services and main looper settle. It then prints the title, each visible row's texts and the
 * state of the controls. It also draws the window into a PNG under target. The settle loop repeats
 * binding services, delivering starts and idling the looper until three rounds in a row bring
 * nothing new.
 */
package com.mivorio.dev883951.app1030207;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import standin.StandInHost;

/**
 * Starts one screen in Robolectric and prints what it shows:
 * mvn -q test -Dtest=Launch -Dscreen=Audio609822 (or Audio609836, Audio609839).
 * Not a test: the normal run includes *Test classes only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @After
    public void tearDown() {
        ServiceRunner.reset();
        StandInHost.stop();
    }

    @Test
    public void show() throws Exception {
        String screen = System.getProperty("screen", "Audio609822");
        StandInHost.start();
        Class<? extends Activity> cls =
                Class.forName("com.mivorio.dev883951.app1030207." + screen).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls).setup().get();
        // Services, broadcasts and background tasks until three rounds in a row bring nothing new.
        for (int quiet = 0; quiet < 3; ) {
            ServiceRunner.bindServices(activity);
            int delivered = ServiceRunner.runStartedServices(activity);
            // A real sleep, unlike the looper idle, gives background threads time to post their
            // results.
            Thread.sleep(200);
            boolean idle = Shadows.shadowOf(Looper.getMainLooper()).isIdle();
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // A round counts as quiet only if it delivered no service start and the looper was
            // already idle before this round's 200 ms advance. Any activity resets the count to 0.
            quiet = delivered == 0 && idle ? quiet + 1 : 0;
        }

        System.out.println("== " + screen + ": " + activity.getTitle());
        ViewGroup rows = activity.findViewById(R.id.recycler);
        // Only the rows the recycler has laid out as children are printed, numbered from 1.
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println((i + 1) + ". " + texts(rows.getChildAt(i), new StringBuilder()));
        }
        System.out.println("controls: play " + shown(activity, R.id.play) + ", pause " + shown(activity, R.id.pause)
                + ", time " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total)
                + ", track \"" + text(activity, R.id.track_title) + "\"");

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. The NATIVE graphics mode makes the draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/" + screen + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/" + screen + ".png");
    }

    /**
     * Depth-first walk that appends the text of each visible TextView whose text is not empty,
     * joined by " | ". A view that is not VISIBLE is skipped together with all its children.
     */
    private static StringBuilder texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    private static String shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        // "absent" when the layout has no view with this id. "hidden" covers both INVISIBLE and
        // GONE.
        return view == null ? "absent" : view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    private static CharSequence text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? "-" : view.getText();
    }
}
