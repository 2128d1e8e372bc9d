/*
 * Starts the app the way a launcher does and reports each screen. Every activity that answers a
 * launcher intent for the package is built with that intent and its services are run. show then
 * lays the screen out at 480 by 800, prints its title, rows, now-playing line and visible
 * controls, and saves a drawn PNG. One ServiceHost serves all screens in turn, so the same
 * AudioService is bound to each. Native graphics mode is what makes the drawn bitmap carry real
 * pixels.
 */
package com.miritix.rosemuhando;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The start command (see README): the host's part of starting the app. It opens each launcher
 * activity of the manifest through its launcher intent, prints what the screen shows and writes a
 * picture of it to target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreens {

    @Test
    public void start() throws Exception {
        ServiceHost host = new ServiceHost();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.miritix.rosemuhando");
        // Only activities of this package with the main action and the launcher category are
        // listed, so screens without a launcher entry are not shown.
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            Intent intent = new Intent(launcher).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            Activity screen = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
            host.run();
            show(screen);
        }
    }

    private static void show(Activity screen) throws IOException {
        View window = screen.getWindow().getDecorView();
        // EXACTLY specs force the decor to 480 by 800 whatever its content asks for, so every
        // picture matches the size of the bitmap below.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        StringBuilder text = new StringBuilder("== " + screen.getTitle() + " (" + screen.getLocalClassName() + ")\n");
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Only the rows that the 800-pixel height lets the recycler lay out are listed.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            text.append("  track: ").append(((TextView) recycler.getChildAt(i).findViewById(R.id.title_text)).getText()).append('\n');
        }
        text.append("  now playing: ").append(((TextView) screen.findViewById(R.id.track_title)).getText())
                .append("  ").append(((TextView) screen.findViewById(R.id.time_current)).getText())
                .append(" / ").append(((TextView) screen.findViewById(R.id.time_total)).getText()).append("\n  controls:");
        for (int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat}) {
            ImageButton button = screen.findViewById(id);
            // Hidden controls are skipped, so play and pause appear only as the screen currently
            // shows them.
            if (button.getVisibility() == View.VISIBLE) {
                text.append(' ').append(button.getContentDescription());
            }
        }
        File picture = new File("target/screens", screen.getLocalClassName() + ".png");
        // mkdirs creates target/screens on the first screen. Each PNG is named after the
        // activity's local class name and overwrites any earlier one.
        picture.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(picture)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(text.append("\n  picture: ").append(picture.getAbsolutePath()));
    }
}
