/*
 * Runs the launch method through JUnit on its own, so Robolectric's runner sets up a simulated
 * Android. launch creates MainActivity, prints every visible non-empty text in its view tree,
 * draws the decor view into a bitmap and writes that bitmap out as a PNG. The process exits with 0
 * only when launch succeeds.
 */
package mobi.renrodor.skyeye;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import mobi.renrodor.skyeye.ui.MainActivity;

/**
 * The start: Robolectric plays Android's part. It creates the manifest's application
 * (VPNApplication), starts the launcher activity, prints the main screen's visible texts and saves
 * a picture of it to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // Asking for the single method keeps the RobolectricTestRunner in charge, because JUnit
        // reads @RunWith from the class.
        Result result = new JUnitCore().run(Request.method(Start.class, "launch"));
        for (org.junit.runner.notification.Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // A failure's trace has already been printed to stderr, so a script only needs to check
        // the exit code.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        // setup() drives the activity through create, start, resume and visible, so the views are
        // laid out before they are measured.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // createBitmap throws IllegalArgumentException when the width or height is zero, so this
        // step needs a decor view that has been laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. FileOutputStream fails when the target
        // directory does not exist.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A hidden view also hides its children, so its whole subtree is skipped.
        if (!view.isShown()) {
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
