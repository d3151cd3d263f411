/*
 * Launches SplashActivity and follows the chain of started screens, printing each screen's class
 * and texts. The chain ends when waitFor throws an AssertionError because no further activity was
 * started, which is taken to mean the screen waits for the user. The test then requires that the
 * chain began at SplashActivity and ended at AgreeActivity. When a local server exists, it also
 * checks that the startup requests reached the three expected paths.
 */
package com.free.vpn.proxy.vpnunion.sky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.free.vpn.proxy.vpnunion.sky.ui.AgreeActivity;
import com.free.vpn.proxy.vpnunion.sky.ui.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The start (README): launches the app as its launcher would, follows the screens each one starts
 * and prints each screen's class and visible texts until a screen waits for the user.
 */
public class AppStartTest extends HostTest {

    @Test
    public void startsThroughTheServerToTheAgreement() {
        List<Class<?>> screens = new ArrayList<>();
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        while (screen != null) {
            screens.add(screen.getClass());
            System.out.println(screen.getClass().getName() + " " + texts(screen));
            Activity from = screen;
            // The one-element array lets the lambda hand back the intent it found, because lambdas
            // may capture only effectively final locals; from is copied for the same reason.
            Intent[] started = new Intent[1];
            try {
                waitFor("the next screen", () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
                screen = start(started[0]);
            } catch (AssertionError waitsForTheUser) {
                screen = null;
            }
        }
        assertEquals(SplashActivity.class, screens.get(0));
        assertEquals(AgreeActivity.class, screens.get(screens.size() - 1));
        if (server != null) {
            List<String> paths = paths();
            assertTrue(paths.toString(), paths.containsAll(List.of("/app/domain.php", "/app/lang_package.php", "/app/adv_list.php")));
        }
    }
}
