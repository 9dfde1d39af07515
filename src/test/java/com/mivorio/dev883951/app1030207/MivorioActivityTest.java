package com.mivorio.dev883951.app1030207;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {
    /** A bare screen; parents replaces the shipped parent list when set. */
    public static class Screen extends MivorioActivity {
        static String[] parents;
        boolean adLoaded;

        @Override protected boolean isDetailActivity() { return false; }
        @Override protected void setContentView() { setContentView(new FrameLayout(this)); }
        @Override public String[] getParentClassNamesArray() {
            return parents != null ? parents : getResources().getStringArray(R.array.activity_000_classes);
        }
        @Override protected boolean isParentReachable() { return new ParentChecker().isReachable(this, "material"); }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override protected String getActivityTitleForAnalytics() { return "Screen"; }
        @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
        @Override protected void onToolbarSwatchReady(int swatch, int color) { }
        @Override public void onDelayedAdLoad() { adLoaded = true; }
        @Override public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.app_name);
        }
    }

    @Before
    public void shippedParents() {
        Screen.parents = null;
    }

    @Test
    public void timeFormatAtItsEdges() {
        assertEquals("0:00", TimeFormat.format(0));
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("59:59", TimeFormat.format(3599999));
        assertEquals("1:00:00", TimeFormat.format(3600000));
    }

    @Test
    public void screenShowsTitleToolbarColoursAndLoadsItsAdLater() {
        Audio609836 screen = Robolectric.buildActivity(Audio609836.class).setup().get();
        assertEquals(screen.getString(R.string.Audio609836_activity_title), screen.getActionBar().getTitle().toString());
        // the app theme's colorPrimary behind the controls, the toolbar style's white text on them
        assertEquals(0xFF1F4E6B, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());

        Screen bare = Robolectric.buildActivity(Screen.class).setup().get();
        assertFalse(bare.adLoaded);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(bare.adLoaded);
    }

    @Test
    public void toolbarColoursFallBackWhenTheThemeHasNone() {
        Context plain = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), android.R.style.Theme_Material_Light);
        assertEquals(0, ThemeUtils.resolveResourceId(plain, R.attr.toolbar_theme));
        assertEquals(-1, ThemeUtils.getColor(plain, R.attr.colorPrimary));
        // a style without text colours: no foreground, and the secondary is the primary given
        assertEquals(-1, ThemeUtils.getForegroundColor(ThemeUtils.obtainStyle(plain, android.R.style.Widget)));
        assertEquals(0x12345678, ThemeUtils.getSecondaryColor(ThemeUtils.obtainStyle(plain, android.R.style.Widget), 0x12345678));
    }

    @Test
    public void parentIsReachableOnlyWhenItsClassExistsAndTheAnswerIsKept() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // the shipped parent (the home screen) is not in this app: no Up arrow
        assertEquals(0, screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        MivorioActivity.ParentChecker checker = new MivorioActivity.ParentChecker();
        assertFalse(checker.isReachable(screen, "material"));
        Screen.parents = new String[] {"com.mivorio.dev883951.app1030207.MainActivity", Screen.class.getName()};
        assertFalse(checker.isReachable(screen, "material"));
        assertTrue(new MivorioActivity.ParentChecker().isReachable(screen, "material"));

        Screen child = Robolectric.buildActivity(Screen.class).setup().get();
        assertTrue((child.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(child).clickMenuItem(android.R.id.home);
        Intent started = shadowOf(child).getNextStartedActivity();
        assertEquals(Screen.class.getName(), started.getComponent().getClassName());
        assertTrue(child.isFinishing());
    }

    @Test
    public void networkAnswersFollowTheActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = shadowOf(cm);
        shadow.setActiveNetworkInfo(null);
        assertNetwork(false, false, false);
        shadow.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        assertNetwork(true, true, true);
        // mobile data is metered: connected, but no downloads
        shadow.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true));
        assertNetwork(true, true, false);
        shadow.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
        assertNetwork(false, true, false);
    }

    private static void assertNetwork(boolean connected, boolean available, boolean downloadAllowed) {
        assertEquals(connected, NetworkChecker.isConnected());
        assertEquals(available, NetworkChecker.isAvailable());
        assertEquals(downloadAllowed, NetworkChecker.isDownloadAllowed());
    }
}
