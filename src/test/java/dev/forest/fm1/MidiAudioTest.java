/*
 * Checks MIDI input and audio output end to end. MidiKeyboard publishes the midi service before
 * launch, and play() writes to every port the app opened; the app reacts on other threads, so each
 * check polls with until. The audio test hooks ShadowAudioTrack's data listener and counts any
 * nonzero byte as sound. A reload through newIntent must keep the one MIDI port but replace the
 * audio track and its thread.
 */
package dev.forest.fm1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;

public class MidiAudioTest extends AppCase {
  @Test
  public void keyboardPresentAtLaunchPlaysAndReleasesANote() throws Exception {
    MidiKeyboard keys = MidiKeyboard.install(true);
    launch();
    // 0x90 is MIDI note-on and 0x80 note-off; the status line's last field shows the held note, or
    // - once it is released.
    keys.play(0x90, 60, 100);
    assertTrue(status(), until(() -> status().endsWith("note 60")));
    keys.play(0x80, 60, 0);
    assertTrue(status(), until(() -> status().endsWith("note -")));

    app.newIntent(view(fwsc("other")));
    idle();
    assertEquals("a reload keeps the one connection", 1, keys.openPorts());
    keys.play(0x90, 62, 100);
    assertTrue(status(), until(() -> status().equals("other · 240 MHz · flash 4 KiB · note 62")));
  }

  @Test
  public void keyboardPluggedInLaterPlaysANote() throws Exception {
    MidiKeyboard keys = MidiKeyboard.install(false);
    launch();
    // plugIn calls onDeviceAdded on the listeners registered at launch; the idle lets the app open
    // its port first, since play writes only to ports already open.
    keys.plugIn();
    idle();
    keys.play(0x90, 64, 90);
    assertTrue(status(), until(() -> status().endsWith("note 64")));
  }

  /**
   * Set by the listener on the audio thread and read by until on the test thread, hence volatile.
   */
  private volatile AudioTrack lastTrack;
  private volatile boolean loud;
  private volatile int writes;

  @Test
  public void heldNoteSoundsNoNoteIsSilentAndEachBootGetsAFreshThread() throws Exception {
    MidiKeyboard keys = MidiKeyboard.install(true);
    ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, bytes, format) -> {
      assertEquals(AudioFormat.ENCODING_PCM_16BIT, format.getEncoding());
      assertEquals(2, format.getChannelCount());
      assertEquals(44100, format.getSampleRate());
      for (byte b : bytes) loud |= b != 0;
      lastTrack = track;
      writes++;
    };
    ShadowAudioTrack.addAudioDataListener(listener);
    try {
      launch();
      assertTrue(until(() -> writes > 10));
      assertTrue("no note is silence", !loud);
      keys.play(0x90, 69, 100);
      assertTrue("a held note sounds", until(() -> loud));

      AudioTrack first = lastTrack;
      app.newIntent(view(fwsc("other")));
      // Reset after the reload so that the wait counts only writes made since it.
      writes = 0;
      assertTrue(until(() -> writes > 10));
      assertNotSame(first, lastTrack);
      assertEquals(1, Thread.getAllStackTraces().keySet().stream()
          .filter(t -> t.getName().equals("fm1-audio")).count());
    } finally {
      ShadowAudioTrack.removeAudioDataListener(listener);
    }
  }
}
