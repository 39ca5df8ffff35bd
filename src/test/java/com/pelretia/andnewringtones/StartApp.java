/*
 * Finds every MAIN/LAUNCHER activity in the manifest and opens each one through ScreenDriver. For
 * each screen it prints the title and the two text lines of every laid-out list row. It then draws
 * the decor view into a bitmap and writes it as a PNG named after the class. NATIVE graphics mode
 * makes draw() produce real pixels instead of a blank bitmap. Each screen is paused, stopped and
 * destroyed before the next one opens.
 */
package com.pelretia.andnewringtones;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as Android does, under Robolectric: opens each launcher entry of the manifest from its launcher
 * intent, prints the screen's title and rows, and saves a picture of it as target/screens/NAME.png.
 * Run: mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        File folder = new File("target/screens");
        folder.mkdirs();
        for (ResolveInfo entry : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
            ScreenDriver<? extends Activity> screen =
                    ScreenDriver.open(Class.forName(entry.activityInfo.name).asSubclass(Activity.class));
            System.out.println(screen.activity.getTitle());
            // Only rows currently laid out as children are printed, not the whole adapter, and
            // each must contain text1 and text2 TextViews.
            for (int i = 0; i < screen.list().getChildCount(); i++) {
                View row = screen.list().getChildAt(i);
                System.out.println("  " + ((TextView) row.findViewById(android.R.id.text1)).getText()
                        + " - " + ((TextView) row.findViewById(android.R.id.text2)).getText());
            }
            View window = screen.activity.getWindow().getDecorView();
            // The picture takes the decor view's laid-out size, and ARGB_8888 keeps transparency.
            Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            // The file takes the text after the last dot of the class name, so a.b.Screen is saved
            // as Screen.png.
            File file = new File(folder, entry.activityInfo.name.substring(entry.activityInfo.name.lastIndexOf('.') + 1) + ".png");
            try (OutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  picture: " + file);
            screen.controller.pause().stop().destroy();
        }
    }
}
