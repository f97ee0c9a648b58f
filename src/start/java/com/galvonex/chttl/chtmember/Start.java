package com.galvonex.chttl.chtmember;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import memberserver.MemberServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: with the member stand-in running, Robolectric (the host) opens MainActivity, runs
 * the screens it starts as a device would, then prints the texts MainActivity shows and writes
 * its screenshot to target/start-screenshot.png.
 *
 * mvn -q test -Pstart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        MemberServer server = new MemberServer(Paths.get("stubs/server"));
        server.start();
        try {
            Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            settle();
            Intent started;
            while ((started = shadowOf(main).getNextStartedActivity()) != null) {
                Activity screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                        .asSubclass(Activity.class), started).setup().get();
                for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
                    settle();
                }
            }
            settle();

            View root = main.getWindow().getDecorView();
            System.out.println("== MainActivity shows ==");
            printTexts(root);
            Bitmap screenshot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(screenshot));
            Path file = Paths.get("target", "start-screenshot.png");
            Files.createDirectories(file.getParent());
            try (OutputStream out = new FileOutputStream(file.toFile())) {
                screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screenshot: " + file.toAbsolutePath() + " ==");
        } finally {
            server.stop();
        }
    }

    /** Lets 200 ms pass: runs what the main thread has due, while background work goes on. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private static void printTexts(View view) {
        // Pages the pager keeps beside the one shown lie outside the screen.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
