/*
 * Prints and snapshots the first-run screens. show dumps the visible text tree, then lays the
 * decor view out at a fixed 720×1600 and draws it into a bitmap saved as PNG. NATIVE graphics mode
 * makes that drawing produce real pixels.
 */
package ru.quarano.vpn;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * README's start: MainActivity created and resumed under Robolectric as on a first run. It prints
 * the texts of the privacy notice, accepts it, prints the main screen's texts and saves a PNG of
 * each screen under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * No preferences are set beforehand, so the activity opens on the privacy notice. The click
     * goes to the fourth child of root, so reordering the notice layout changes which view is
     * pressed, and the cast fails if that child is not a Button.
     */
    @Test public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        show(screen, "target/start-privacy.png");
        ((Button) ((ViewGroup) activity.root).getChildAt(3)).performClick();
        show(screen, "target/start-main.png");
    }

    /**
     * The fixed size gives the same image dimensions on every run. The target directory must
     * already exist, because FileOutputStream does not create parent directories.
     */
    static void show(View screen, String png) throws Exception {
        System.out.println("---- " + png);
        print(screen);
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1600);
        Bitmap bitmap = Bitmap.createBitmap(720, 1600, Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream output = new FileOutputStream(new File(png))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
    }

    /**
     * A view that is not VISIBLE is skipped along with all of its children. Button text is printed
     * in brackets to set it apart from plain text.
     */
    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println((view instanceof Button ? "[" + ((TextView) view).getText() + "]" : ((TextView) view).getText()));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
