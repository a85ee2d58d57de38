package com.belnevia.download;

import android.Manifest;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;

import com.belnevia.dowmload.R;

import dowmload.belnevia.com.ui.Main2Activity;
import dowmload.belnevia.com.ui.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartupTest extends AppTestSupport {
    /** The launcher starts the splash, which opens the main screen on its link-parsing tab. */
    @Test
    public void launcherReachesLinkTab() {
        Main2Activity main = launch();
        assertEquals(View.VISIBLE, main.findViewById(R.id.parse).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.link).getVisibility());
        // Back sends the app to the background; other keys, such as volume, keep their own use.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // false means the key was not consumed, so the system handles it.
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    /** Storage refused with "don't ask again": the splash says why and does not ask again. */
    @Test
    public void storageRefusedForGoodIsNotAskedAgain() {
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        shadowOf(app).denyPermissions(storage);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity splash = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        // The code checked here is the one passed back below.
        assertEquals(1024, asked.requestCode);

        splash.onRequestPermissionsResult(1024, storage,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("请给应用必须的权限！", ShadowToast.getTextOfLatestToast());
        // The same request object means no second request was made after the denial.
        assertSame(asked, shadowOf(splash).getLastRequestedPermission());
    }

    /** A main screen made again by the system: the old one's tabs leave the bus, its poller ends. */
    @Test
    public void recreatedMainScreenReleasesOldTabs() {
        ActivityController<Main2Activity> screen = Robolectric.buildActivity(Main2Activity.class).setup();
        // At start the root holds the link tab.
        Fragment link = screen.get().getFragmentManager().findFragmentById(R.id.root);
        // Switching to the dashboard puts the list tab in the root.
        DownloadFlows.tab(screen.get(), R.id.navigation_dashboard);
        Fragment list = screen.get().getFragmentManager().findFragmentById(R.id.root);
        screen.recreate();
        // The link tab leaves the bus at once.
        assertFalse(EventBus.getDefault().isRegistered(link));
        // The list tab's release is awaited, not assumed to happen at once.
        waitFor(() -> !EventBus.getDefault().isRegistered(list));
        // Ends the recreated screen so its poller and bus entries do not reach later tests.
        screen.pause().stop().destroy();
    }
}
