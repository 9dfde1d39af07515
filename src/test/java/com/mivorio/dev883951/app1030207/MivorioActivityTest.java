/*
 * Builds Audio609836 and checks that the action bar shows the screen's title string, and that the
 * controls panel and the track title take the theme's colours.
 */
package com.mivorio.dev883951.app1030207;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {
    @Test
    public void screenShowsTitleAndToolbarColours() {
        Audio609836 screen = Robolectric.buildActivity(Audio609836.class).setup().get();
        assertEquals(screen.getString(R.string.Audio609836_activity_title), screen.getActionBar().getTitle().toString());
        // the app theme's colorPrimary behind the controls, the toolbar style's white text on them
        assertEquals(0xFF1F4E6B, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        // ColorDrawable colours and text colours are ARGB ints, so opaque white carries the FF
        // alpha byte.
        assertEquals(0xFFFFFFFF, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
    }
}
