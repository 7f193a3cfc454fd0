/*
 * The start: plays the device launcher's part and no more. It launches MainActivity under
 * Robolectric, with the launcher's intent or, given -Dfwsc=PATH, a VIEW intent for that file; runs
 * the main looper for a few seconds; prints the status line; saves the window as target/launch.png;
 * then pauses, stops and destroys the activity. Run: mvn test -Dtest=Launcher [-Dfwsc=PATH]
 */
package dev.forest.fm1;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
  @Test
  public void launch() throws Exception {
    String fwsc = System.getProperty("fwsc");
    Intent intent = fwsc == null
        ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(fwsc).getAbsoluteFile()));
    ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, intent);
    app.setup();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

    View window = app.get().getWindow().getDecorView();
    ViewGroup root = (ViewGroup) ((ViewGroup) window.findViewById(android.R.id.content)).getChildAt(0);
    ViewGroup bar = (ViewGroup) root.getChildAt(1);
    System.out.println("status: " + ((TextView) bar.getChildAt(bar.getChildCount() - 1)).getText());

    Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(shot));
    try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
      shot.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("window saved as target/launch.png");
    app.pause().stop().destroy();
  }
}
