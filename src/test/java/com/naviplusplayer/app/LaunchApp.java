package com.naviplusplayer.app;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's start command: launches MainActivity under Robolectric and prints the page it loaded. */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MainActivity loaded: " + shadowOf(activity.webView).getLastLoadedUrl());
    }
}
