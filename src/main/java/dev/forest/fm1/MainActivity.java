/*
 * Hosts the emulator on screen: it builds a full-screen panel with a top control bar, loads a
 * firmware package and boots a native host from it. The package comes from a view intent, a
 * document the user picks, the copy kept from the last open, or a bundled asset, in that order.
 * The single handle field is shared by the render loop, the audio thread, MIDI receivers, touch
 * and the clock button. Each boot stops audio, saves flash and closes the old host before booting
 * the new one, then restores saved flash and starts MIDI (on the first boot alone), audio and
 * rendering. Flash is also saved on pause and on destroy.
 */
package dev.forest.fm1;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends Activity {
  /**
   * Request code that onActivityResult matches to recognise the picker's answer.
   */
  private static final int REQ_OPEN = 1;
  /**
   * Sample rate in Hz, used for both the track format and the minimum buffer size.
   */
  private static final int RATE = 44100;

  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * One reused int per panel pixel (1280 × 820 = 1,049,600), filled by nativeRender and copied
   * into the panel bitmap every frame.
   */
  private final int[] pixels = new int[PanelView.PW * PanelView.PH];

  private PanelView panel;
  private TextView status;
  private CheckBox uc25;
  /**
   * Zero means no host is running; every user of the handle checks this before a native call.
   * volatile because MIDI receivers read it on their own thread.
   */
  private volatile long handle;
  /**
   * Held while a MIDI receiver calls the host and while a host is closed, so no MIDI call reaches
   * a closed host.
   */
  private final Object hostLock = new Object();
  /**
   * Keeps a single render loop: startRender posts only while this is false, and clearing it makes
   * the next scheduled frame stop.
   */
  private boolean rendering;
  private AudioThread audio;
  /**
   * Chosen clock, reapplied after every boot so a reload keeps the user's setting.
   */
  private int mhz = 240;
  /**
   * Registered by the first boot alone; later hosts are reached through the same connections.
   */
  private MidiManager.DeviceCallback midiCallback;
  /** Opened MIDI devices and ports, closed on destroy. */
  private final List<Closeable> midi = new ArrayList<>();

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    FrameLayout root = new FrameLayout(this);
    panel = new PanelView(this);
    root.addView(panel, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    LinearLayout bar = new LinearLayout(this);
    bar.setOrientation(LinearLayout.HORIZONTAL);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    bar.setBackgroundColor(0xCC101114);
    int pad = dp(8);
    bar.setPadding(pad, pad / 2, pad, pad / 2);

    Button open = new Button(this);
    open.setText("Open .fwsc");
    open.setOnClickListener(v -> pickFirmware());
    bar.addView(open);

    Button hz = new Button(this);
    hz.setText("240 MHz");
    hz.setOnClickListener(v -> {
      // 240 becomes 120 and any other value becomes 240.
      mhz = mhz >= 240 ? 120 : 240;
      hz.setText(mhz + " MHz");
      long h = handle;
      if (h != 0) Engine.nativeSetMhz(h, mhz);
    });
    bar.addView(hz);

    uc25 = new CheckBox(this);
    uc25.setText("UC25 flash");
    uc25.setTextColor(0xFFE8E6E3);
    // The saved choice is read only when a host boots, so toggling it affects the next boot, not
    // the running host.
    uc25.setChecked(prefs().getBoolean("uc25", false));
    uc25.setOnCheckedChangeListener((c, on) -> prefs().edit().putBoolean("uc25", on).apply());
    bar.addView(uc25);

    status = new TextView(this);
    status.setTextColor(0xFFE8E6E3);
    status.setTextSize(12);
    status.setPadding(pad, 0, 0, 0);
    status.setText("FM-1");
    bar.addView(status, new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

    FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    barLp.gravity = Gravity.TOP;
    root.addView(bar, barLp);

    setContentView(root);
    hideBars();
    status.setText("starting");
    // Posting runs the first load after onCreate returns; startInitial then repeats hideBars.
    ui.post(this::startInitial);
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    Uri uri = viewUri(intent);
    if (uri != null) openUri(uri);
  }

  private Uri viewUri(Intent intent) {
    // Only ACTION_VIEW intents carry a package, so an ordinary launch returns null and falls
    // through to the kept or bundled package.
    if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return null;
    return intent.getData();
  }

  private void hideBars() {
    WindowInsetsController controller = getWindow().getInsetsController();
    if (controller == null) return;
    controller.hide(WindowInsets.Type.systemBars());
    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
  }

  private SharedPreferences prefs() {
    return getSharedPreferences("fm1", MODE_PRIVATE);
  }

  private int dp(int d) {
    // Converts dp to pixels; for example, 8 dp at density 2.75 is 22 px.
    return Math.round(d * getResources().getDisplayMetrics().density);
  }

  private void pickFirmware() {
    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    i.addCategory(Intent.CATEGORY_OPENABLE);
    // Any MIME type is accepted; the package is checked only by the length test in boot and by
    // nativeBoot.
    i.setType("*/*");
    startActivityForResult(i, REQ_OPEN);
  }

  @Override protected void onActivityResult(int req, int res, Intent data) {
    super.onActivityResult(req, res, data);
    if (req == REQ_OPEN && res == RESULT_OK && data != null && data.getData() != null) {
      openUri(data.getData());
    }
  }

  private void openUri(Uri uri) {
    try {
      InputStream in = getContentResolver().openInputStream(uri);
      byte[] fwsc = readStream(in);
      // The copy is written before booting, so the next launch reloads this package even if the
      // boot then fails.
      File keep = new File(getFilesDir(), "current.fwsc");
      writeFile(keep, fwsc);
      boot(fwsc, true);
    } catch (Exception e) {
      status.setText("could not open package: " + e.getMessage());
    }
  }

  private void startInitial() {
    try {
      hideBars();
      Uri uri = viewUri(getIntent());
      if (uri != null) {
        openUri(uri);
        return;
      }
      // With no view intent, the last opened package is preferred; the bundled template boots
      // without restoring flash.
      File keep = new File(getFilesDir(), "current.fwsc");
      if (keep.exists()) {
        boot(readFile(keep), true);
      } else {
        // readAsset yields null on failure, which boot reports as no firmware package.
        boot(readAsset("template.fwsc"), false);
      }
    } catch (Throwable t) {
      status.setText("could not start: " + t);
    }
  }

  private void boot(byte[] fwsc, boolean tryRestore) {
    if (!Engine.ensureLoaded()) {
      status.setText("native library failed: " + Engine.loadError());
      return;
    }
    // Rejects a failed read (null) and anything under 32 bytes before it reaches native code.
    if (fwsc == null || fwsc.length < 32) {
      status.setText("no firmware package");
      return;
    }
    try {
      // Persist the outgoing engine's flash before its handle disappears.
      stopAudio();
      saveFlash();
      if (handle != 0) {
        synchronized (hostLock) {
          Engine.nativeClose(handle);
          handle = 0;
        }
        panel.setHandle(0);
      }

      long h = Engine.nativeBoot(fwsc, uc25.isChecked());
      if (h == 0) {
        String err = Engine.nativeLastError();
        status.setText(err == null || err.isEmpty() ? "boot failed" : err);
        return;
      }
      handle = h;
      panel.setHandle(h);
      Engine.nativeSetMhz(h, mhz);

      if (tryRestore) {
        // The sidecar file is named from the new host's identity, so each identity keeps its own
        // flash file.
        File sidecar = flashFile(Engine.nativeIdentity(h));
        if (sidecar.exists()) {
          byte[] blob = readFile(sidecar);
          // readFile returns null on a read error, in which case the host keeps the flash it
          // booted with.
          if (blob != null) {
            int st = Engine.nativeRestore(h, blob);
            // A failed restore is only reported; the boot still continues.
            if (st != 0) status.setText(Engine.nativeLastError());
          }
        }
      }

      // startRender does nothing if a loop already runs, so on a reboot the existing loop simply
      // picks up the new handle.
      openMidi();
      startAudio();
      startRender();
    } catch (Throwable t) {
      status.setText("boot failed: " + t);
    }
  }

  private File flashFile(String identity) {
    // Characters other than letters, digits, dot, underscore and hyphen become underscores: "a/b
    // c" gives flash-a_b_c.bin, and a null identity gives flash-unknown.bin.
    String name = identity == null ? "unknown" : identity.replaceAll("[^A-Za-z0-9._-]", "_");
    return new File(getFilesDir(), "flash-" + name + ".bin");
  }

  private void saveFlash() {
    long h = handle;
    if (h == 0) return;
    try {
      byte[] blob = Engine.nativeFlash(h);
      // An empty snapshot is not written, so an existing file for that identity is left intact.
      if (blob != null && blob.length != 0) {
        writeFile(flashFile(Engine.nativeIdentity(h)), blob);
      }
    } catch (Throwable ignored) {
      // Persistence is best-effort; never disturb shutdown/reload.
    }
  }

  private void startRender() {
    if (rendering) return;
    rendering = true;
    ui.post(this::frame);
  }

  private void frame() {
    // Once onDestroy clears the flag, the pending frame returns without reposting, which ends the
    // loop.
    if (!rendering) return;
    long h = handle;
    // With no host the loop still reposts every 33 ms, so it renders as soon as a handle appears.
    if (h != 0) {
      Engine.nativeRender(h, pixels);
      // Copies the whole frame, with a row stride of PW, into the panel bitmap; invalidate then
      // schedules onDraw.
      panel.bitmap().setPixels(pixels, 0, PanelView.PW, 0, 0, PanelView.PW, PanelView.PH);
      panel.invalidate();
      status.setText(Engine.nativeStatus(handle));
    }
    ui.postDelayed(this::frame, 33);   // ~30 fps; audio runs on its own thread
  }

  private void startAudio() {
    stopAudio();
    // The thread fixes the handle when it is built, so each boot must start a fresh thread.
    audio = new AudioThread(handle);
    audio.start();
  }

  private void stopAudio() {
    AudioThread a = audio;
    if (a == null) return;
    // Clearing the flag ends the pull loop, interrupt wakes its 1 ms sleep, and join waits at most
    // 500 ms before the field is cleared.
    a.running = false;
    a.interrupt();
    try {
      a.join(500);
    } catch (InterruptedException ignored) {
      // Restores the caller's interrupt status, which catching the exception had cleared.
      Thread.currentThread().interrupt();
    }
    audio = null;
  }

  private void openMidi() {
    MidiManager mm = (MidiManager) getSystemService(MIDI_SERVICE);
    if (mm == null || midiCallback != null) return;
    // Devices plugged in later are connected through this callback on the main thread, and devices
    // already present are connected by the loop below.
    midiCallback = new MidiManager.DeviceCallback() {
      @Override public void onDeviceAdded(MidiDeviceInfo info) {
        connectMidi(mm, info);
      }
    };
    mm.registerDeviceCallback(midiCallback, ui);
    for (MidiDeviceInfo info : mm.getDevices()) connectMidi(mm, info);
  }

  private void connectMidi(MidiManager mm, MidiDeviceInfo info) {
    // Only devices with an output port can send MIDI here; only port 0 is opened.
    if (info.getOutputPortCount() < 1) return;
    mm.openDevice(info, device -> attachPort(device), ui);
  }

  private void attachPort(MidiDevice device) {
    // openDevice reports null when the device could not be opened.
    if (device == null) return;
    midi.add(device);
    MidiOutputPort port = device.openOutputPort(0);
    if (port == null) return;
    midi.add(port);
    port.connect(new MidiReceiver() {
      @Override public void onSend(byte[] data, int offset, int count, long timestamp) {
        synchronized (hostLock) {
          long h = handle;
          if (h == 0 || count <= 0) return;
          // Copies just the count bytes from offset, since the message occupies only that slice
          // of data.
          Engine.nativeMidi(h, Arrays.copyOfRange(data, offset, offset + count));
        }
      }
    });
  }

  @Override protected void onPause() {
    // Saving on pause keeps flash changes even if the process is later ended without onDestroy.
    saveFlash();
    super.onPause();
  }

  @Override protected void onDestroy() {
    // Rendering and audio stop before the final save and close, so nothing uses the handle as it
    // is released.
    rendering = false;
    stopAudio();
    saveFlash();
    if (handle != 0) {
      synchronized (hostLock) {
        Engine.nativeClose(handle);
        handle = 0;
      }
    }
    if (midiCallback != null) {
      ((MidiManager) getSystemService(MIDI_SERVICE)).unregisterDeviceCallback(midiCallback);
    }
    for (Closeable c : midi) {
      try {
        c.close();
      } catch (Exception ignored) {
        // Closing is best-effort.
      }
    }
    super.onDestroy();
  }

  private byte[] readAsset(String name) {
    try {
      return readStream(getAssets().open(name));
    } catch (Exception e) {
      status.setText("demo firmware missing: " + e.getMessage());
      return null;
    }
  }

  /**
   * Returns null on any error instead of throwing; callers test for null.
   */
  private static byte[] readFile(File f) {
    try (InputStream in = new FileInputStream(f)) {
      return readStream(in);
    } catch (Exception e) {
      return null;
    }
  }

  private static byte[] readStream(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[65536];
    // read returns -1 at end of stream; the 64 KiB buffer is appended chunk by chunk.
    int n;
    try (in) {
      while ((n = in.read(buf)) >= 0) out.write(buf, 0, n);
    }
    return out.toByteArray();
  }

  private static void writeFile(File f, byte[] data) throws Exception {
    try (FileOutputStream out = new FileOutputStream(f)) {
      out.write(data);
    }
  }

  /** Pulls engine audio into a stereo AudioTrack from its own thread. */
  private static final class AudioThread extends Thread {
    /**
     * volatile because stopAudio writes it on the main thread while run reads it on this thread.
     */
    volatile boolean running = true;
    private final long handle;

    AudioThread(long handle) {
      super("fm1-audio");
      this.handle = handle;
    }

    @Override public void run() {
      AudioTrack track = null;
      try {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        int min = AudioTrack.getMinBufferSize(
            RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        // 44100 × 2 channels × 2 bytes = 176,400 bytes, used unless the device minimum is larger.
        int buffer = Math.max(min, RATE * 2 * 2);   // >= 1 s of stereo s16
        track = new AudioTrack.Builder()
            .setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            .setAudioFormat(new AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(RATE)
                .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build())
            .setBufferSizeInBytes(buffer)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build();
        track.play();

        // 512 shorts hold 256 stereo frames, about 5.8 ms at 44100 Hz.
        short[] chunk = new short[512];
        while (running) {
          int got = Engine.nativeFill(handle, chunk);
          if (got < 0) break;                       // host shut down
          if (got == 0) {                           // nothing ready yet
            try { Thread.sleep(1); } catch (InterruptedException e) { break; }
            continue;
          }
          int off = 0;
          while (running && off < got) {
            // Blocking write = natural backpressure; a returned error ends the loop.
            int w = track.write(chunk, off, got - off);
            if (w < 0) {
              running = false;
              break;
            }
            // A partial write advances off, so the remaining samples go out on the next pass.
            off += w;
          }
        }
      } catch (Throwable ignored) {
        // Any failure, including failing to build the track, ends playback quietly.
        running = false;
      } finally {
        // track stays null if building it failed, so only a created track is stopped and released.
        if (track != null) {
          try {
            track.stop();
            track.release();
          } catch (Throwable ignored) {
            // Teardown is best-effort.
          }
        }
      }
    }
  }
}
