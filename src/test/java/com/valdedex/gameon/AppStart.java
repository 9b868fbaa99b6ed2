package com.valdedex.gameon;

import android.app.Activity;
import android.content.Intent;

import com.valdedex.gameon.ui.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: runs the app from its launcher activity on a fresh install, with Robolectric as the
 * phone, and stops at the first screen that waits for a person. Run with mvn test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host.boot();
        File dir = new File("target/screens");
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("com.valdedex.gameon", StartActivity.class.getName());
        for (int n = 1; intent != null && n <= 10; n++) {
            Activity activity = Host.launch(intent);
            String name = n + "-" + activity.getClass().getSimpleName();
            Host.waitFor(() -> false, 1500);
            System.out.println("[start] screen " + name + " -> " + Host.screenshot(activity, dir, name));
            intent = Host.nextStarted(5000);
        }
        System.out.println("[start] this screen waits for a person");
    }
}
