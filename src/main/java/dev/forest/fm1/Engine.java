/*
 * Wraps the native fm1 library behind static calls that all take a host handle produced by
 * nativeBoot. Callers first call ensureLoaded, then boot to get a non-zero handle, then use that
 * handle for render, audio, input, clock and flash calls until nativeClose. Whether the library
 * loaded is kept in two static fields shared by every caller in the process.
 */
package dev.forest.fm1;

/** Narrow JNI boundary to the fm1 native library. Panel pixels are PW x PH ints. */
public final class Engine {

  /**
   * Together with loadError this forms three states: not yet tried (false, null), loaded (true),
   * or failed (false, non-null).
   */
  private static boolean loaded;
  private static String loadError;

  private Engine() {}

  /** Loads the native library on first use. Returns false (with the reason kept for
   *  loadError()) if it is missing or fails to link; a failed load is not retried. */
  static boolean ensureLoaded() {
    if (loaded) return true;
    if (loadError != null) return false;
    try {
      System.loadLibrary("fm1");
      loaded = true;
      return true;
    } catch (Throwable t) {
      // String.valueOf keeps the error's class name and message and is never null, so the recorded
      // failure always short-circuits later attempts.
      loadError = String.valueOf(t);
      return false;
    }
  }

  static String loadError() {
    // Returns an empty string instead of null so callers can append it straight into a status
    // message.
    return loadError == null ? "" : loadError;
  }

  /** Boots a host from a .fwsc package. Returns a 0 handle on failure (see nativeLastError()). */
  static native long nativeBoot(byte[] fwsc, boolean uc25Flash);

  /** Tears down a host. */
  static native void nativeClose(long handle);

  /** Renders one frame of PW*PH panel pixels into outPixels. */
  static native void nativeRender(long handle, int[] outPixels);

  /** Generates samples into outInterleaved; returns the count produced, 0 if none is ready
   *  yet (idle briefly and retry), or a negative value once the host has stopped — the
   *  caller should stop pulling. */
  static native int nativeFill(long handle, short[] outInterleaved);

  /** Touch. action: 0=down 1=move 2=up. */
  static native void nativePointer(long handle, int pointerId, int action, float px, float py);

  /** Raw inbound MIDI bytes. */
  static native void nativeMidi(long handle, byte[] bytes);

  /** Sets the emulated clock in MHz. */
  static native void nativeSetMhz(long handle, int mhz);

  /** Snapshots the current flash contents (null or empty when there is nothing to save). */
  static native byte[] nativeFlash(long handle);

  /** Restores flash contents from a blob. Returns non-zero on failure (see nativeLastError()). */
  static native int nativeRestore(long handle, byte[] blob);

  /** Identity key used to name the saved flash file. */
  static native String nativeIdentity(long handle);

  /** Human-readable status line. */
  static native String nativeStatus(long handle);

  /** Last failure detail (e.g. why nativeBoot returned 0). */
  static native String nativeLastError();
}
