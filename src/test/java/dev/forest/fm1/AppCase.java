/*
 * Drives MainActivity under Robolectric as a user does: launches it, touches the panel, clicks the
 * bar, and reads what it shows. Every status line the app shows is kept in said, since the render
 * loop overwrites the line with the host's status.
 */
package dev.forest.fm1;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
  static final int ON = 0xFFE8A33D, OFF = 0xFF1F3B57;

  ActivityController<MainActivity> app;
  PanelView panel;
  Button open, clock;
  CheckBox uc25;
  TextView status;
  final List<String> said = new ArrayList<>();

  /** Closes the running activity, if any, and launches a new one with the given intent. */
  void launch(Intent intent) {
    close();
    app = Robolectric.buildActivity(MainActivity.class, intent).create();
    ViewGroup root = (ViewGroup) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0);
    ViewGroup bar = (ViewGroup) root.getChildAt(1);
    panel = (PanelView) root.getChildAt(0);
    open = (Button) bar.getChildAt(0);
    clock = (Button) bar.getChildAt(1);
    uc25 = (CheckBox) bar.getChildAt(2);
    status = (TextView) bar.getChildAt(3);
    status.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
      @Override public void afterTextChanged(Editable s) {
        said.add(s.toString());
      }
    });
    app.start().resume().visible();
    idle();
  }

  void launch() {
    launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
  }

  @After
  public void close() {
    if (app != null) app.pause().stop().destroy();
    app = null;
  }

  static Intent view(File file) {
    return new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
  }

  static File files(String name) {
    return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
  }

  /** Writes a package in the stand-in host's format for the given identity. */
  static File fwsc(String identity) throws Exception {
    byte[] bytes = new byte[40];
    System.arraycopy(("FWSC" + identity).getBytes("US-ASCII"), 0, bytes, 0, 4 + identity.length());
    File file = File.createTempFile(identity, ".fwsc");
    Files.write(file.toPath(), bytes);
    return file;
  }

  /** A saved flash for identity with the first cell set, so that a restore shows on the panel. */
  static void saveFlash(String identity) throws Exception {
    byte[] flash = new byte[4096];
    flash[0] = 1;
    Files.write(files("flash-" + identity + ".bin").toPath(), flash);
  }

  /** Lets the main looper run for 100 ms: the render loop draws three frames. */
  void idle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
  }

  /** Idles until the condition holds, for work that other threads do; false after 5 s. */
  boolean until(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 100; i++) {
      idle();
      if (condition.getAsBoolean()) return true;
      Thread.sleep(50);
    }
    return false;
  }

  String status() {
    return status.getText().toString();
  }

  /** The colour that the panel bitmap shows for a cell of the host's 16 x 10 grid. */
  int cell(int col, int row) {
    return panel.bitmap().getPixel(col * 80 + 40, row * 82 + 41);
  }

  /** The view point that shows the given panel point, where the panel is letterboxed. */
  float[] onView(float px, float py) {
    float s = Math.min(panel.getWidth() / 1280f, panel.getHeight() / 820f);
    return new float[] {(panel.getWidth() - 1280 * s) / 2 + px * s, (panel.getHeight() - 820 * s) / 2 + py * s};
  }

  /** Sends a touch at the view point that shows the given panel point; returns onTouchEvent's answer. */
  boolean touch(int action, float px, float py) {
    float[] at = onView(px, py);
    long now = SystemClock.uptimeMillis();
    MotionEvent e = MotionEvent.obtain(now, now, action, at[0], at[1], 0);
    boolean taken = panel.dispatchTouchEvent(e);
    e.recycle();
    return taken;
  }
}
