/*
 * Stand-in for a MIDI keyboard and the system's "midi" service, which Robolectric, the app's host
 * here, does not publish. install() publishes the service through ShadowServiceManager, before the
 * activity is built; the keyboard is present at once, or is announced later by plugIn(). Each output
 * port the app opens is a named pipe, and play() writes one data packet to every open port, laid
 * out as MidiOutputPort reads it: type 1, the MIDI bytes, an 8-byte little-endian timestamp.
 */
package dev.forest.fm1;

import android.media.midi.IMidiDeviceListener;
import android.media.midi.IMidiDeviceOpenCallback;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.os.Binder;
import android.os.Bundle;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.shadows.ShadowServiceManager;

public final class MidiKeyboard {
  private final MidiDeviceInfo info = new MidiDeviceInfo(MidiDeviceInfo.TYPE_VIRTUAL, 1, 0, 1,
      new String[0], new String[] {"keys"}, new Bundle(), false, MidiDeviceInfo.PROTOCOL_UNKNOWN);
  private final List<IMidiDeviceListener> listeners = new CopyOnWriteArrayList<>();
  private final List<RandomAccessFile> ports = new CopyOnWriteArrayList<>();
  private final File dir;
  private boolean plugged;

  private MidiKeyboard(boolean plugged) throws Exception {
    this.plugged = plugged;
    dir = Files.createTempDirectory("fm1-midi").toFile();
    dir.deleteOnExit();
    IMidiDeviceServer server = proxy(IMidiDeviceServer.class, (name, args) ->
        name.equals("openOutputPort") ? openPort() : name.equals("getDeviceInfo") ? info : null);
    IMidiManager manager = proxy(IMidiManager.class, (name, args) -> {
      switch (name) {
        case "getDevices":
        case "getDevicesForTransport":
          return this.plugged ? new MidiDeviceInfo[] {info} : new MidiDeviceInfo[0];
        case "registerListener":
          listeners.add((IMidiDeviceListener) args[1]);
          return null;
        case "openDevice":
          ((IMidiDeviceOpenCallback) args[2]).onDeviceOpened(server, new Binder());
          return null;
        default:
          return null;
      }
    });
    ShadowServiceManager.addBinderService("midi", IMidiManager.class, manager);
  }

  /** Publishes the "midi" service with a keyboard that is plugged in now or, if not, later. */
  public static MidiKeyboard install(boolean pluggedIn) throws Exception {
    return new MidiKeyboard(pluggedIn);
  }

  /** Plugs the keyboard in and announces it to every registered listener. */
  public void plugIn() throws Exception {
    plugged = true;
    for (IMidiDeviceListener l : listeners) l.onDeviceAdded(info);
  }

  /** Sends the given MIDI bytes out of every open output port. */
  public void play(int... midi) throws Exception {
    byte[] packet = new byte[1 + midi.length + 8];
    packet[0] = 1;
    for (int i = 0; i < midi.length; i++) packet[1 + i] = (byte) midi[i];
    long time = System.nanoTime();
    for (int i = 0; i < 8; i++) packet[1 + midi.length + i] = (byte) (time >> (8 * i));
    for (RandomAccessFile port : ports) port.write(packet);
  }

  /** How many output ports the app has opened on the keyboard. */
  public int openPorts() {
    return ports.size();
  }

  private Object openPort() throws Exception {
    File fifo = new File(dir, "port" + ports.size());
    if (new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor() != 0) {
      throw new IllegalStateException("mkfifo failed: " + fifo);
    }
    fifo.deleteOnExit();
    RandomAccessFile port = new RandomAccessFile(fifo, "rw");
    ports.add(port);
    return port.getFD();
  }

  private interface Call {
    Object answer(String name, Object[] args) throws Exception;
  }

  /** A binder interface whose asBinder is a plain Binder and whose other calls go to call. */
  private static <T> T proxy(Class<T> type, Call call) {
    Binder binder = new Binder();
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
        (self, method, args) -> {
          if (method.getName().equals("asBinder")) return binder;
          Object result = call.answer(method.getName(), args);
          Class<?> returns = method.getReturnType();
          boolean primitive = returns.isPrimitive() && returns != void.class;
          return result == null && primitive ? Array.get(Array.newInstance(returns, 1), 0) : result;
        }));
  }
}
