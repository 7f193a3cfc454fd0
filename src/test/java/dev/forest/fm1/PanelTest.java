/*
 * Tests the panel and bar as a user would, through AppCase. Touches pass through onView's
 * letterbox mapping into the host, and results come back as cell colours in the panel bitmap and
 * as the status line. Settings must survive both a reboot by newIntent and a fresh launch, and
 * flash is kept per identity as a 4096-byte file.
 */
package dev.forest.fm1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

public class PanelTest extends AppCase {
  @Test
  public void launchBootsTheTemplateAndShowsItsFrameLetterboxed() {
    launch();
    assertEquals("template · 240 MHz · flash 4 KiB · note -", status());
    assertEquals(OFF, cell(0, 0));
    Bitmap shot = Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), Bitmap.Config.ARGB_8888);
    panel.draw(new Canvas(shot));
    assertEquals(0xFF101114, shot.getPixel(2, panel.getHeight() / 2));
    assertEquals(OFF, shot.getPixel(panel.getWidth() / 2, panel.getHeight() / 2));
  }

  @Test
  public void tapFlipsTheCellUnderItAndDragSetsTheCellsItCrosses() {
    launch();
    // Panel point (230, 100) lies in col 230/80 = 2, row 100/82 = 1, so the tap flips cell (2, 1)
    // alone.
    assertTrue(touch(MotionEvent.ACTION_DOWN, 230, 100));
    touch(MotionEvent.ACTION_UP, 230, 100);
    // The drag starts in cell (0, 5) and moves through x = 120, 200, 280, cols 1 to 3, so row 5
    // ends on in cols 0 to 3 and off in col 4.
    touch(MotionEvent.ACTION_DOWN, 40, 450);
    for (int x = 120; x < 360; x += 80) touch(MotionEvent.ACTION_MOVE, x, 450);
    touch(MotionEvent.ACTION_UP, 280, 450);
    idle();
    assertEquals(ON, cell(2, 1));
    assertEquals(OFF, cell(1, 1));
    for (int col = 0; col < 4; col++) assertEquals(ON, cell(col, 5));
    assertEquals(OFF, cell(4, 5));
  }

  @Test
  public void secondPointerDownAndMovesOfEveryPointerReachTheHost() {
    launch();
    touch(MotionEvent.ACTION_DOWN, 40, 41);
    // Each row gives both pointers as x0, y0, x1, y1: pointer 1 goes down in cell (0, 9), since
    // 779/82 = 9, then both move one column right, so all four cells are on only if every event
    // reached the host.
    float[][] at = {{40, 41, 40, 779}, {120, 41, 120, 779}};
    int[] actions = {MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
        MotionEvent.ACTION_MOVE};
    for (int step = 0; step < 2; step++) {
      MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
      MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
      for (int i = 0; i < 2; i++) {
        props[i] = new MotionEvent.PointerProperties();
        props[i].id = i;
        coords[i] = new MotionEvent.PointerCoords();
        float[] point = onView(at[step][2 * i], at[step][2 * i + 1]);
        coords[i].x = point[0];
        coords[i].y = point[1];
      }
      long now = SystemClock.uptimeMillis();
      panel.dispatchTouchEvent(
          MotionEvent.obtain(now, now, actions[step], 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
    idle();
    assertEquals(ON, cell(0, 0));
    assertEquals(ON, cell(1, 0));
    assertEquals(ON, cell(0, 9));
    assertEquals(ON, cell(1, 9));
  }

  @Test
  public void clockSwitchesAndEveryBootKeepsIt() throws Exception {
    launch();
    clock.performClick();
    idle();
    assertEquals("120 MHz", clock.getText().toString());
    assertEquals("template · 120 MHz · flash 4 KiB · note -", status());
    clock.performClick();
    idle();
    assertEquals("template · 240 MHz · flash 4 KiB · note -", status());
    // A third click sets 120 MHz again just before the reload, which must boot other at that
    // clock.
    clock.performClick();
    app.newIntent(view(fwsc("other")));
    idle();
    assertEquals("other · 120 MHz · flash 4 KiB · note -", status());
  }

  @Test
  public void uc25ChoiceIsRememberedAndTheNextBootUsesIt() {
    launch();
    assertFalse(uc25.isChecked());
    uc25.performClick();
    idle();
    // The choice takes effect at the next launch: this boot still reports 4 KiB, the relaunch 8
    // KiB.
    assertEquals("template · 240 MHz · flash 4 KiB · note -", status());
    launch();
    assertTrue(uc25.isChecked());
    assertEquals("template · 240 MHz · flash 8 KiB · note -", status());
  }

  @Test
  public void flashIsSavedOnPauseAndDestroyButTheTemplateBootsWithoutRestore() throws Exception {
    launch();
    touch(MotionEvent.ACTION_DOWN, 40, 41);
    touch(MotionEvent.ACTION_UP, 40, 41);
    app.pause();
    File saved = files("flash-template.bin");
    byte[] flash = Files.readAllBytes(saved.toPath());
    assertEquals(4096, flash.length);
    assertEquals(1, flash[0]);
    // Deleting the file written on pause shows that destroy writes it again with the same bytes.
    assertTrue(saved.delete());
    app.stop().destroy();
    // Cleared so that the @After close does not destroy the activity twice.
    app = null;
    assertArrayEquals(flash, Files.readAllBytes(saved.toPath()));

    launch();
    // The template boots without restore, so cell (0, 0) is off although the file holds a set
    // first cell.
    assertEquals(OFF, cell(0, 0));
    close();
    assertArrayEquals("an empty snapshot writes nothing", flash, Files.readAllBytes(saved.toPath()));
  }

  @Test
  public void savedFlashIsRestoredAndOneOfTheWrongSizeIsReported() throws Exception {
    File pkg = fwsc("demo");
    saveFlash("demo");
    launch(view(pkg));
    assertEquals(ON, cell(0, 0));

    Files.write(files("flash-demo.bin").toPath(), new byte[100]);
    app.newIntent(view(pkg));
    idle();
    // The failure line is soon overwritten by the render loop, so it is looked for in said.
    assertTrue(said.contains("flash restore failed: 100 bytes, expected 4096"));
    assertEquals("demo · 240 MHz · flash 4 KiB · note -", status());
    assertEquals(OFF, cell(0, 0));
  }
}
