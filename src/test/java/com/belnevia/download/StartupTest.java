package com.belnevia.download;

import android.view.View;

import com.belnevia.dowmload.R;

import dowmload.belnevia.com.ui.Main2Activity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartupTest extends AppTestSupport {
    /** The launcher starts the splash, which opens the main screen on its link-parsing tab. */
    @Test
    public void launcherReachesLinkTab() {
        Main2Activity main = launch();
        assertEquals(View.VISIBLE, main.findViewById(R.id.parse).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.link).getVisibility());
    }
}
