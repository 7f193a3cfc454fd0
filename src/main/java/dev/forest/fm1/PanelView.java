/*
 * Shows the host's panel bitmap letterboxed inside the view and forwards touches to the host in
 * panel coordinates. onDraw and toPanel both derive their offset from the same scale(), so drawn
 * and touched positions agree. The activity writes pixels in through bitmap() and sets the handle
 * after boot; touch is forwarded only while that handle is non-zero.
 */
package dev.forest.fm1;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/** Scales the engine's PW x PH panel bitmap uniformly into the view rect, centred, and
 *  maps touch back into panel pixel space. Moves are reported for all active pointers. */
public final class PanelView extends View {
  /**
   * At ARGB_8888 the bitmap takes 1280 × 820 × 4 ≈ 4.2 MB.
   */
  static final int PW = 1280, PH = 820;

  private final Bitmap bmp;
  private final RectF dest = new RectF();
  /**
   * Stays 0 until setHandle, and touches are swallowed while it is 0.
   */
  private long handle;

  public PanelView(Context ctx) {
    super(ctx);
    bmp = Bitmap.createBitmap(PW, PH, Bitmap.Config.ARGB_8888);
    setClickable(true);
  }

  public void setHandle(long handle) {
    this.handle = handle;
  }

  public Bitmap bitmap() {
    return bmp;
  }

  @Override protected void onDraw(Canvas canvas) {
    float s = scale();
    float w = PW * s, h = PH * s;
    // For a 1920×1080 view, s = min(1.5, 1.317) ≈ 1.317, giving w ≈ 1686 and h = 1080, so l ≈ 117
    // and t = 0.
    float l = (getWidth() - w) / 2f, t = (getHeight() - h) / 2f;
    dest.set(l, t, l + w, t + h);
    canvas.drawColor(0xFF101114);   // dark letterbox
    canvas.drawBitmap(bmp, null, dest, null);
  }

  private float scale() {
    // Before layout the size is 0; returning 1 avoids division by zero in toPanel.
    if (getWidth() <= 0 || getHeight() <= 0) return 1f;
    return Math.min(getWidth() / (float) PW, getHeight() / (float) PH);
  }

  /** Screen -> panel coords. */
  private float[] toPanel(float x, float y) {
    float s = scale();
    float l = (getWidth() - PW * s) / 2f, t = (getHeight() - PH * s) / 2f;
    // Inverts onDraw's mapping; touches in the letterbox give coordinates outside 0..PW or 0..PH
    // and are passed on unclamped.
    float px = (x - l) / s, py = (y - t) / s;
    return new float[] {px, py};
  }

  @Override public boolean onTouchEvent(MotionEvent e) {
    long h = handle;
    // Returns true even without a host so the gesture stays with this view.
    if (h == 0) return true;
    int action = e.getActionMasked();
    if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_CANCEL) {
      // Moves and cancels report every active pointer.
      for (int i = 0; i < e.getPointerCount(); i++) {
        float[] p = toPanel(e.getX(i), e.getY(i));
        Engine.nativePointer(h, e.getPointerId(i), action == MotionEvent.ACTION_MOVE ? 1 : 3,
            p[0], p[1]);
      }
      return true;
    }
    // For down and up events, the action index selects the pointer that changed.
    int idx = e.getActionIndex();
    float[] p = toPanel(e.getX(idx), e.getY(idx));
    int act;
    switch (action) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_POINTER_DOWN: act = 0; break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_POINTER_UP: act = 2; break;
      default: act = 3; break;   // any other action
    }
    Engine.nativePointer(h, e.getPointerId(idx), act, p[0], p[1]);
    return true;
  }
}
