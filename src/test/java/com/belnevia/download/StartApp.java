package com.belnevia.download;

import android.app.Activity;

import org.junit.Test;

/**
 * The app's start command (see README): launches it as the launcher does and prints the screen.
 * Robolectric can host it only through its JUnit runner.
 */
public class StartApp extends AppTestSupport {
    @Test
    public void start() {
        Activity screen = launch();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        System.out.print(screenText(screen.getWindow().getDecorView()));
    }
}
