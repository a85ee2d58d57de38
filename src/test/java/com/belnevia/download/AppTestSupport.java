package com.belnevia.download;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnevia.download.helper.DatabaseInitializer;

import dowmload.belnevia.com.ui.Main2Activity;
import dowmload.belnevia.com.ui.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import replacement.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a user's device would: replacement server up, storage allowed, signed out.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    /** The device's external storage root. */
    public static final File STORAGE = new File(System.getProperty("java.io.tmpdir"), "dowmload_storage");

    protected Application app;

    /** The main screens started by launch(), closed after each test as a user leaving the app does. */
    private static final List<ActivityController<Main2Activity>> screens = new ArrayList<>();

    @Before
    public void setUpDevice() {
        StubServer.start();
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        App.setUserInfo(null);
        DatabaseInitializer.initDatabase(app);
    }

    /** Starts MainActivity as the launcher does and returns the screen that follows the splash. */
    public static Main2Activity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        final Activity splash = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        Intent next = waitFor(new Supplier<Intent>() {
            public Intent get() {
                return shadowOf(splash).getNextStartedActivity();
            }
        });
        ActivityController<Main2Activity> screen = Robolectric.buildActivity(Main2Activity.class, next).setup();
        screens.add(screen);
        return screen.get();
    }

    @After
    public void closeScreens() {
        for (ActivityController<Main2Activity> screen : screens) {
            screen.pause().stop().destroy();
        }
        screens.clear();
    }

    /** Runs the main looper until the probe gives a value other than null or false (10 s at most). */
    public static <T> T waitFor(Supplier<T> probe) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = probe.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
        return null;
    }

    /** The visible texts of a view tree, one a line. */
    public static String screenText(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(screenText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /** The visible view showing exactly this text, or null. */
    public static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View hit = find(((ViewGroup) v).getChildAt(i), text);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }
}
