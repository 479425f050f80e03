/*
 * Draws MainActivity's window at 1080 by 1920. If the start notice is showing, it also draws the
 * dialog's own window at a width of 960 and at the height its content needs. The screen is then
 * dimmed and the dialog drawn centred on a white backing. The result is written as a PNG file.
 * NATIVE graphics mode makes Robolectric draw real pixels, so the bitmap holds more than blank
 * pixels.
 */
package com.garronor.exambookandroid;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.garronor.exambookandroid.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The launcher's part, under Robolectric: starts MainActivity and saves what is on screen
 * (the activity with the dialog over it) as target/screenshot.png.
 * Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bitmap screen = draw(activity.getWindow().getDecorView(), 1080, 1920);
        Dialog notice = ShadowDialog.getLatestDialog();
        if (notice != null && notice.isShowing()) {
            View dialog = notice.getWindow().getDecorView();
            // Passing View.MeasureSpec.UNSPECIFIED (0) as the height tells draw to let the dialog
            // take the height of its content.
            Bitmap over = draw(dialog, 960, View.MeasureSpec.UNSPECIFIED);
            Canvas canvas = new Canvas(screen);
            // The dialog is centred: for instance, a 960 by 600 dialog lands at left (1080-960)/2
            // = 60 and top (1920-600)/2 = 660.
            float left = (1080 - over.getWidth()) / 2f;
            float top = (1920 - over.getHeight()) / 2f;
            // Alpha 0x99 black over the whole screen, as a window behind a dialog is dimmed.
            canvas.drawColor(0x99000000);
            Paint white = new Paint();
            white.setColor(Color.WHITE);
            // The white rectangle gives the dialog an opaque backing, so the dim does not show
            // through its transparent parts.
            canvas.drawRect(left, top, left + over.getWidth(), top + over.getHeight(), white);
            canvas.drawBitmap(over, left, top, null);
        }
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Android ignores the quality value of 100.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static Bitmap draw(View view, int width, int height) {
        // The width is always exact; a height of 0 (UNSPECIFIED) lets the view pick its own
        // height, and any other height is exact.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                height == View.MeasureSpec.UNSPECIFIED ? View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                        : View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // The bitmap takes the measured size, so a dialog measured to its content is drawn whole.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
