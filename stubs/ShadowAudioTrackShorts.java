/*
 * Stand-in for the 16-bit write path of android.media.AudioTrack, which Robolectric's own shadow
 * lacks (its write(short[], ...) returns 0 forever). Registered in robolectric.properties: it hands
 * the samples on, little-endian, to ShadowAudioTrack's byte path, whose audio data listeners get them.
 */
package dev.forest.fm1;

import android.media.AudioTrack;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowAudioTrackShorts extends ShadowAudioTrack {
  @Implementation
  protected int native_write_short(
      short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
    byte[] bytes = new byte[sizeInShorts * 2];
    for (int i = 0; i < sizeInShorts; i++) {
      short s = audioData[offsetInShorts + i];
      bytes[2 * i] = (byte) s;
      bytes[2 * i + 1] = (byte) (s >> 8);
    }
    int written = native_write_byte(bytes, 0, bytes.length, format, isBlocking);
    return written < 0 ? written : written / 2;
  }
}
