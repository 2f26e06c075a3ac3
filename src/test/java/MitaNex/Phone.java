package MitaNex;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.ui.CommandUI;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

import com.sun.net.httpserver.HttpServer;

/**
 * Test harness: runs the suite's MIDlets in MicroEmulator headless, with memory record stores that
 * each new Phone starts empty and that all MIDlets started on it share. Soft keys and arrow keys
 * are pressed through the host's DisplayAccess; files are served over HTTP on 127.0.0.1.
 */
public class Phone {

  /** The one host of the test JVM: the host keeps its first device, and with it its display. */
  private static Common host;

  /** The largest record the stores still take: a test makes the phone's storage nearly full. */
  static int room;

  /** How long the last command held the host's callback, in ms. */
  long callback;

  /**
   * Starts the MIDlet class with empty record stores: the first time by org.microemu.app.Headless,
   * then on the same host with its stores cleared.
   */
  public Phone(String midlet) {
    room = Integer.MAX_VALUE;
    if (host == null) {
      Headless.main(new String[] {"--appclassloader", "system", midlet});
      host = (Common) MIDletBridge.getMicroEmulator();
      host.setRecordStoreManager(new MemoryRecordStoreManager() {
        public int getSizeAvailable(RecordStoreImpl store) {
          return room;
        }
      });
    } else {
      host.getRecordStoreManager().deleteStores();
      start(midlet);
    }
  }

  /** Starts another MIDlet of the suite on the same host, so it sees the same record stores. */
  public void start(String midlet) {
    host.initParams(new ArrayList(Arrays.asList(new String[] {"--appclassloader", "system", midlet})),
        new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    host.initMIDlet(true);
  }

  /** The current MIDlet's display: the test thread keeps no MIDlet context of its own. */
  DisplayAccess access() {
    MIDletBridge.setThreadMIDletContext(null);
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  public Displayable current() {
    return access().getCurrent();
  }

  /** Waits up to 30 s until the current screen has this title (null: a canvas without one). */
  public Displayable waitFor(String title) {
    for (int i = 0; i < 300; i++) {
      Displayable d = current();
      if (d != null && (title == null ? d.getTitle() == null : title.equals(d.getTitle()))) return d;
      sleep(100);
    }
    throw new AssertionError("no screen " + title + ", current: " + (current() == null ? null : current().getTitle()));
  }

  /**
   * Presses the soft key with this label on the current screen, then waits up to 30 s for the
   * threads of the suite that the command started, such as a download.
   */
  public void press(String label) {
    Displayable d = current();
    Vector commands = access().getCurrentUI().getCommandsUI();
    for (int i = 0; i < commands.size(); i++) {
      Command c = ((CommandUI) commands.elementAt(i)).getCommand();
      if (c.getLabel().equals(label)) {
        Set before = new HashSet(Thread.getAllStackTraces().keySet());
        long start = System.currentTimeMillis();
        access().commandAction(c, d);
        callback = System.currentTimeMillis() - start;
        Thread[] threads = (Thread[]) Thread.getAllStackTraces().keySet().toArray(new Thread[0]);
        for (int t = 0; t < threads.length; t++) {
          if (!before.contains(threads[t]) && threads[t].getClass().getName().startsWith("MitaNex.")) {
            try {
              threads[t].join(30000);
            } catch (InterruptedException e) {
              throw new RuntimeException(e);
            }
          }
        }
        settle();
        return;
      }
    }
    throw new AssertionError("no command " + label + " on " + d.getTitle());
  }

  /** Selects entry i of the current list, then presses the soft key. */
  public void choose(int i, String label) {
    ((List) current()).setSelectedIndex(i, true);
    press(label);
  }

  public void key(int gameAction) {
    access().keyPressed(((Canvas) current()).getKeyCode(gameAction));
    settle();
  }

  /** Waits until the host has handled the events queued so far, such as a change of screen. */
  void settle() {
    final Object done = new Object();
    synchronized (done) {
      access().getDisplay().callSerially(new Runnable() {
        public void run() {
          synchronized (done) {
            done.notify();
          }
        }
      });
      try {
        done.wait(10000);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /** The current screen's pixels as 0xRRGGBB, row by row, once painting has settled. */
  public int[] screen() {
    settle();
    access().serviceRepaints();
    sleep(300);
    settle();
    access().serviceRepaints();
    Rectangle area = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayPaintable();
    int[] rgb = new int[current().getWidth() * current().getHeight()];
    DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, current().getWidth(), area.x, area.y,
        current().getWidth(), current().getHeight());
    for (int i = 0; i < rgb.length; i++) rgb[i] &= 0xFFFFFF;
    return rgb;
  }

  /** The texts of a form's string items, one after the other. */
  public static String text(Form form) {
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < form.size(); i++) {
      if (form.get(i) instanceof StringItem) text.append(((StringItem) form.get(i)).getText());
    }
    return text.toString();
  }

  /** All records of a store, as text, in record-id order. */
  public static String[] records(String store) throws Exception {
    RecordStore rs = RecordStore.openRecordStore(store, false);
    String[] texts = new String[rs.getNumRecords()];
    for (int i = 0; i < texts.length; i++) texts[i] = new String(rs.getRecord(i + 1));
    rs.closeRecordStore();
    return texts;
  }

  /** The first store whose name starts with the prefix. */
  public static String store(String prefix) {
    String[] names = RecordStore.listRecordStores();
    for (int i = 0; names != null && i < names.length; i++) {
      if (names[i].startsWith(prefix)) return names[i];
    }
    throw new AssertionError("no store " + prefix);
  }

  public static String[] items(List list) {
    String[] texts = new String[list.size()];
    for (int i = 0; i < texts.length; i++) texts[i] = list.getString(i);
    return texts;
  }

  /**
   * Serves the body at each path ("/name", type, bytes, ...) on 127.0.0.1, on a free port, and
   * answers 404 with an HTML page elsewhere, as web servers do. Returns the base URL.
   */
  public static String serve(final Object... files) throws Exception {
    return serveLate(0, files);
  }

  /**
   * As serve, with each answer ms late. A status in place of the bytes answers with that status
   * and no body; a null type sends no Content-Type.
   */
  public static String serveLate(final long ms, final Object... files) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      sleep(ms);
      int status = 404;
      byte[] body = "<html><body>Error response: 404 File not found</body></html>".getBytes();
      String type = "text/html";
      for (int i = 0; i < files.length; i += 3) {
        if (files[i].equals(exchange.getRequestURI().getPath())) {
          status = files[i + 2] instanceof Integer ? ((Integer) files[i + 2]).intValue() : 200;
          type = (String) files[i + 1];
          body = status == 200 ? (byte[]) files[i + 2] : new byte[0];
        }
      }
      if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
      exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
      OutputStream out = exchange.getResponseBody();
      out.write(body);
      out.close();
    });
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public static final String LITTLE = "1.2.840.10008.1.2.1", BIG = "1.2.840.10008.1.2.2", RLE = "1.2.840.10008.1.2.5";

  /**
   * A DICOM file. With a transfer syntax it is Part 10: the 128-byte preamble, "DICM", the meta
   * group in explicit VR little endian, the data set in the syntax's VR and byte order (RLE pixel
   * data encapsulated, of undefined length). With null it is ACR-NEMA: no preamble, implicit VR
   * little endian. Elements come as tag 0xGGGGEEEE, VR, value: a String, an Integer (US) or bytes.
   */
  public static byte[] dicom(String syntax, Object... elements) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    if (syntax != null) {
      out.write(new byte[128], 0, 128);
      out.write('D'); out.write('I'); out.write('C'); out.write('M');
      element(out, 0x00020010, "UI", syntax, false, true);
    }
    for (int i = 0; i < elements.length; i += 3) {
      element(out, ((Integer) elements[i]).intValue(), (String) elements[i + 1], elements[i + 2], BIG.equals(syntax), syntax != null);
    }
    return out.toByteArray();
  }

  /**
   * An image file: Modality "OT", the patient "Doe^John", the image pixel module (planar
   * configuration as given), any further
   * elements (tag, VR, value; before the pixel data), then the pixel data as given.
   */
  public static byte[] image(String syntax, int cols, int rows, int bits, String photometric, int samples, int planar, byte[] pixels, Object... more) {
    Object[] head = {0x00080060, "CS", "OT", 0x00100010, "PN", "Doe^John", 0x00280002, "US", samples,
        0x00280004, "CS", photometric, 0x00280006, "US", planar, 0x00280010, "US", rows, 0x00280011, "US", cols,
        0x00280100, "US", bits > 8 ? 16 : 8, 0x00280101, "US", bits};
    Object[] all = new Object[head.length + more.length + 3];
    System.arraycopy(head, 0, all, 0, head.length);
    System.arraycopy(more, 0, all, head.length, more.length);
    all[all.length - 3] = 0x7FE00010;
    all[all.length - 2] = bits > 8 ? "OW" : "OB";
    all[all.length - 1] = pixels;
    return dicom(syntax, all);
  }

  static void element(ByteArrayOutputStream out, int tag, String vr, Object value, boolean big, boolean explicit) {
    byte[] v;
    if (value instanceof Integer) v = number(((Integer) value).intValue(), 2, big);
    else if (value instanceof String) v = ((String) value + ((((String) value).length() % 2 == 1) ? (vr.equals("UI") ? "\0" : " ") : "")).getBytes();
    else v = (byte[]) value;
    boolean undefined = tag == 0x7FE00010 && v.length > 8 && v[0] == (byte) 0xFE && v[1] == (byte) 0xFF;
    write(out, number(tag >>> 16, 2, big), number(tag & 0xFFFF, 2, big));
    boolean longVr = "OB OW SQ UN UT".indexOf(vr) >= 0;
    if (explicit) write(out, vr.getBytes(), longVr ? new byte[2] : number(v.length, 2, big));
    if (!explicit || longVr) write(out, undefined ? new byte[] {-1, -1, -1, -1} : number(v.length, 4, big));
    write(out, v);
  }

  public static byte[] number(int value, int size, boolean big) {
    byte[] b = new byte[size];
    for (int i = 0; i < size; i++) b[big ? size - 1 - i : i] = (byte) (value >>> (8 * i));
    return b;
  }

  public static void write(ByteArrayOutputStream out, byte[]... parts) {
    for (int i = 0; i < parts.length; i++) out.write(parts[i], 0, parts[i].length);
  }

  /**
   * RLE pixel data (PS3.5 Annex G), encapsulated: an empty offset table, then one fragment of the
   * 64-byte header and the segments, each coded in runs of equal bytes (up to 128) and literal
   * single bytes, so every segment has even length; then the sequence delimiter.
   */
  public static byte[] rle(byte[][] segments) {
    ByteArrayOutputStream frame = new ByteArrayOutputStream();
    byte[][] coded = new byte[segments.length][];
    int offset = 64;
    write(frame, number(segments.length, 4, false));
    for (int s = 0; s < 15; s++) {
      write(frame, number(s < segments.length ? offset : 0, 4, false));
      if (s < segments.length) {
        ByteArrayOutputStream seg = new ByteArrayOutputStream();
        byte[] data = segments[s];
        for (int i = 0, run = 1; i < data.length; i += run, run = 1) {
          while (i + run < data.length && run < 128 && data[i + run] == data[i]) run++;
          seg.write(run == 1 ? 0 : 1 - run);
          seg.write(data[i]);
        }
        coded[s] = seg.toByteArray();
        offset += coded[s].length;
      }
    }
    for (int s = 0; s < segments.length; s++) write(frame, coded[s]);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    write(out, new byte[] {-2, -1, 0, -32}, new byte[4]);
    write(out, new byte[] {-2, -1, 0, -32}, number(frame.size(), 4, false), frame.toByteArray());
    write(out, new byte[] {-2, -1, -35, -32}, new byte[4]);
    return out.toByteArray();
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }
}
