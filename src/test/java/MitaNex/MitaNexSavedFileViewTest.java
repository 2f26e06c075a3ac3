/*
 * Drives the saved-file viewer end to end. Each test first loads a DICOM file through FileView's
 * Go, which leaves the file in four record stores, then starts SavedFileView on the same phone and
 * selects the file. It then checks the painted canvas, list items or store records. Helpers build
 * pixel data (bands, ramps, interleaved or planar colour, palette tables), walk the menus by list
 * index and command label, and cut the top left corner of the screen to compare it with expected
 * RGB values. Every helper relies on the fixed order of entries in the main, file, image and tag
 * lists.
 */
package MitaNex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MitaNexSavedFileViewTest {

  /** FileView loads the file (Go) and exits. */
  static Phone load(byte[] file) throws Exception {
    // The bytes are served as application/dicom at /image.dcm, and that path is why the store
    // names later contain image.
    Phone phone = MitaNexFileViewTest.go(Phone.serve("/image.dcm", "application/dicom", file) + "/image.dcm");
    // Exit is pressed only after Results shows, so the load has ended before FileView is left.
    phone.waitFor("Results");
    phone.press("Exit");
    return phone;
  }

  /**
   * SavedFileView starts and selects the file: File, Menu, Select. While it holds the file's stores
   * open, a test reads none of them: MicroEmulator keeps no open count, one close closes them.
   */
  static Phone select(Phone phone) {
    // start runs the second MIDlet on the same phone, so the stores FileView wrote are still
    // listed.
    phone.start("MitaNex.MitaNexSavedFileView");
    phone.waitFor("SavedFileView - no file selected");
    // Index 0 in both lists: the first file and the Select command.
    fileCommand(phone, 0, 0);
    // Once selected, the title carries the name of the file's MIDPDfi store.
    phone.waitFor("SavedFileView - " + Phone.store("MIDPDfi"));
    return phone;
  }

  static Phone select(byte[] file) throws Exception {
    return select(load(file));
  }

  /** From the main list: File, entry i of the file list, Menu, command k (Select, Delete, Rename, Copy). */
  static void fileCommand(Phone phone, int i, int k) {
    // Entry 0 of the main list opens the file list.
    phone.choose(0, "Ok");
    ((List) phone.waitFor("FileSelect")).setSelectedIndex(i, true);
    phone.press("Menu");
    phone.waitFor("File Commands");
    phone.choose(k, "Ok");
  }

  /** Opens Image from the main list and returns the painted screen. */
  static int[] image(Phone phone) {
    // Entry 1 of the main list opens the image canvas, and the screen is read once that canvas is
    // current.
    phone.choose(1, "Ok");
    phone.waitFor(null);
    return phone.screen();
  }

  /** The cols x rows top left corner of the screen. */
  static int[] corner(Phone phone, int[] screen, int cols, int rows) {
    int[] corner = new int[cols * rows];
    // Corner pixel i sits at row i / cols and column i % cols, and the canvas width is the row
    // stride. With cols 40 and a width of 176, i = 45 reads screen[176 + 5].
    for (int i = 0; i < corner.length; i++) corner[i] = screen[i / cols * phone.current().getWidth() + i % cols];
    return corner;
  }

  static int[] gray(byte[] pixels) {
    int[] rgb = new int[pixels.length];
    // The mask turns the signed byte into 0..255, and multiplying by 0x010101 copies it into red,
    // green and blue, so 128 becomes 0x808080.
    for (int i = 0; i < rgb.length; i++) rgb[i] = (pixels[i] & 0xFF) * 0x010101;
    return rgb;
  }

  /** The host maps colours to its display with rounding, so each channel may be 1 off. */
  static void assertPicture(String what, int[] expected, int[] painted) {
    for (int i = 0; i < expected.length; i++) {
      // Shifts 0, 8 and 16 check blue, green and red in turn, and the top byte is never compared.
      for (int shift = 0; shift < 24; shift += 8) {
        if (Math.abs((expected[i] >> shift & 0xFF) - (painted[i] >> shift & 0xFF)) > 1) {
          fail(what + ": pixel " + i + " is " + Integer.toHexString(painted[i]) + ", not " + Integer.toHexString(expected[i]));
        }
      }
    }
  }

  /** Three vertical bands of 40 x 48 pixels: columns 0-12 take a, 13-25 b, 26-39 c. */
  static byte[] bands(int a, int b, int c) {
    byte[] pixels = new byte[40 * 48];
    // The bands are 13, 13 and 14 columns wide. Values above 127 become negative bytes and are
    // read back with & 0xFF.
    for (int i = 0; i < pixels.length; i++) pixels[i] = (byte) (i % 40 < 13 ? a : i % 40 < 26 ? b : c);
    return pixels;
  }

  static byte[] interleave(byte[] r, byte[] g, byte[] b) {
    // Pixel i fills bytes 3i to 3i + 2 in red, green, blue order. This is the layout used for the
    // interleaved RGB kind, while concat gives the planar one.
    byte[] rgb = new byte[r.length * 3];
    for (int i = 0; i < r.length; i++) {
      rgb[3 * i] = r[i];
      rgb[3 * i + 1] = g[i];
      rgb[3 * i + 2] = b[i];
    }
    return rgb;
  }

  static byte[] concat(byte[]... parts) {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    Phone.write(out, parts);
    return out.toByteArray();
  }

  /** A palette lookup table of 256 16-bit entries, entry i holding f(i). */
  static byte[] lut(int mul, int add, int div) {
    // Entry i is bytes 2i and 2i + 1, and only byte 2i is set, so read low byte first each entry
    // is f(i). For example, lut(-1, 255, 1) holds 245 at entry 10 and lut(1, 0, 2) holds 5 at
    // entry 11.
    byte[] table = new byte[512];
    for (int i = 0; i < 256; i++) table[2 * i] = (byte) ((i * mul + add) / div);
    return table;
  }

  /**
   * A palette image of bands 10, 100 and 255 whose tables of 200 entries start at 50: entry e is
   * e red, 255 - e green, e / 2 blue.
   */
  static byte[] paletteFromFifty() {
    // The descriptor's three numbers are 200 entries, a first mapped pixel value of 50 and 8 bits
    // per entry.
    byte[] descriptor = concat(Phone.number(200, 2, false), Phone.number(50, 2, false), Phone.number(8, 2, false));
    // Tags 0028,1101 to 1103 are the red, green and blue descriptors, and 0028,1201 to 1203 are
    // their tables. Each table is cut to 400 bytes, which is 200 entries.
    return Phone.image(Phone.LITTLE, 40, 48, 8, "PALETTE COLOR", 1, 0, bands(10, 100, 255), 0x00281101, "US", descriptor,
        0x00281102, "US", descriptor, 0x00281103, "US", descriptor, 0x00281201, "OW", Arrays.copyOf(lut(1, 0, 1), 400),
        0x00281202, "OW", Arrays.copyOf(lut(-1, 255, 1), 400), 0x00281203, "OW", Arrays.copyOf(lut(1, 0, 2), 400));
  }

  /** The entry of paletteFromFifty for each pixel: values below 50 take the first, above 249 the last. */
  static int[] entries() {
    byte[] bands = bands(10, 100, 255);
    int[] entries = new int[bands.length];
    // Clamping to 50..249 and then subtracting 50 gives entry 0 for band 10, 50 for band 100 and
    // 199 for band 255.
    for (int i = 0; i < bands.length; i++) entries[i] = Math.min(Math.max(bands[i] & 0xFF, 50), 249) - 50;
    return entries;
  }

  /** Job 8's kinds of file, each loaded by FileView and painted by SavedFileView pixel for pixel. */
  @Test
  public void paintsEveryKindOfImage() throws Exception {
    byte[] ramp = MitaNexFileViewTest.ramp();
    byte[] ramp12 = new byte[40 * 48 * 2];
    int[] gray12 = new int[40 * 48];
    for (int i = 0; i < gray12.length; i++) {
      // v runs from 0 to 4095 across the columns and is stored low byte first. It is expected on
      // screen as its top 8 bits, so column 39 shows 4095 >> 4 = 255.
      int v = i % 40 * 4095 / 39;
      ramp12[2 * i] = (byte) v;
      ramp12[2 * i + 1] = (byte) (v >> 8);
      gray12[i] = (v >> 4) * 0x010101;
    }
    byte[] r = bands(255, 0, 0), g = bands(0, 255, 0), b = bands(0, 0, 255), index = bands(10, 100, 200);
    int[] rgb = new int[40 * 48], palette = new int[40 * 48], fromFifty = new int[40 * 48], entries = entries();
    for (int i = 0; i < rgb.length; i++) {
      rgb[i] = ((r[i] & 0xFF) << 16) + ((g[i] & 0xFF) << 8) + (b[i] & 0xFF);
      int k = index[i] & 0xFF;
      // Index k maps to red k, green 255 - k and blue k / 2, so band 100 paints 0x649B32.
      palette[i] = (k << 16) + ((255 - k) << 8) + k / 2;
      fromFifty[i] = (entries[i] << 16) + ((255 - entries[i]) << 8) + entries[i] / 2;
    }
    // This descriptor has 256 entries starting at 0, so each pixel value is its own table entry.
    byte[] descriptor = concat(Phone.number(256, 2, false), Phone.number(0, 2, false), Phone.number(8, 2, false));
    // Each row holds a name for the failure message, the file bytes and the expected RGB of the 40
    // x 48 corner.
    Object[][] kinds = {
        {"explicit little endian 8 bit", MitaNexFileViewTest.rampFile(), gray(ramp)},
        {"explicit little endian 12 bit", Phone.image(Phone.LITTLE, 40, 48, 12, "MONOCHROME2", 1, 0, ramp12), gray12},
        {"explicit big endian", Phone.image(Phone.BIG, 40, 48, 8, "MONOCHROME2", 1, 0, ramp), gray(ramp)},
        {"ACR-NEMA implicit VR", Phone.image(null, 40, 48, 8, "MONOCHROME2", 1, 0, ramp), gray(ramp)},
        {"RGB interleaved", Phone.image(Phone.LITTLE, 40, 48, 8, "RGB", 3, 0, interleave(r, g, b)), rgb},
        {"RGB planar", Phone.image(Phone.LITTLE, 40, 48, 8, "RGB", 3, 1, concat(r, g, b)), rgb},
        {"palette colour", Phone.image(Phone.LITTLE, 40, 48, 8, "PALETTE COLOR", 1, 0, index, 0x00281101, "US", descriptor,
            0x00281102, "US", descriptor, 0x00281103, "US", descriptor, 0x00281201, "OW", lut(1, 0, 1), 0x00281202, "OW",
            lut(-1, 255, 1), 0x00281203, "OW", lut(1, 0, 2)), palette},
        {"palette colour from entry 50", paletteFromFifty(), fromFifty},
        {"RLE 8 bit", Phone.image(Phone.RLE, 40, 48, 8, "MONOCHROME2", 1, 0, Phone.rle(new byte[][] {ramp})), gray(ramp)},
        {"RLE RGB", Phone.image(Phone.RLE, 40, 48, 8, "RGB", 3, 1, Phone.rle(new byte[][] {r, g, b})), rgb}};
    for (int k = 0; k < kinds.length; k++) {
      // select(byte[]) loads the file on a new phone and then selects it. Only the 40 x 48 image
      // area is compared, not the rest of the screen.
      Phone phone = select((byte[]) kinds[k][1]);
      assertPicture((String) kinds[k][0], (int[]) kinds[k][2], corner(phone, image(phone), 40, 48));
    }
  }

  /**
   * Collects the first 8 characters, such as MIDPDfi-, of each store whose name contains prefix
   * after position 0. The result is sorted so the four kinds of store compare in a fixed order.
   */
  static String[] names(String prefix) {
    java.util.Vector names = new java.util.Vector();
    String[] all = RecordStore.listRecordStores();
    for (int i = 0; i < all.length; i++) if (all[i].indexOf(prefix) > 0) names.addElement(all[i].substring(0, 8));
    String[] sorted = new String[names.size()];
    names.copyInto(sorted);
    java.util.Arrays.sort(sorted);
    return sorted;
  }

  @Test
  public void fileMenuRenamesCopiesAndDeletesAllFourStores() throws Exception {
    Phone phone = load(MitaNexFileViewTest.rampFile());
    // The image store's records are kept to show that rename and copy carry the pixel rows over
    // unchanged.
    String[] data = Phone.records(Phone.store("MIDPDid"));
    // Command 2 is Rename, and its text box offers the file's name part, image.
    fileCommand(select(phone), 0, 2);
    TextBox box = (TextBox) phone.waitFor("RenDB: " + Phone.store("MIDPDfi"));
    assertEquals("image", box.getString());
    box.setString("lung");
    phone.press("Ok");
    String[] all = {"MIDPDcs-", "MIDPDdt-", "MIDPDfi-", "MIDPDid-"};
    assertArrayEquals(new String[0], names("-image-"));
    assertArrayEquals(all, names("-lung-"));
    // substring(7) drops MIDPDfi and leaves the suffix that the other three store names also use.
    String lung = Phone.store("MIDPDfi-lung-").substring(7);
    // Record 1 of the info store names the data store, so a rename must rewrite that record as
    // well as the store names.
    assertEquals("DataFileName=MIDPDid" + lung, Phone.records("MIDPDfi" + lung)[1]);
    assertArrayEquals(data, Phone.records("MIDPDid" + lung));

    // After Rename the file list is showing, so Menu followed by command 3 gives Copy.
    phone.press("Menu");
    phone.waitFor("File Commands");
    phone.choose(3, "Ok");
    box = (TextBox) phone.waitFor("CopyDB: MIDPDfi" + lung);
    // Copy offers the current name part, now lung.
    assertEquals("lung", box.getString());
    box.setString("copy");
    phone.press("Ok");
    assertArrayEquals(all, names("-lung-"));
    assertArrayEquals(all, names("-copy-"));
    assertArrayEquals(data, Phone.records(Phone.store("MIDPDid-copy-")));

    // Both files are now listed and entry 1 is the copy, which command 1 deletes.
    List files = (List) phone.waitFor("FileSelect");
    files.setSelectedIndex(1, true);
    phone.press("Menu");
    phone.waitFor("File Commands");
    phone.choose(1, "Ok");
    assertArrayEquals(new String[0], names("-copy-"));
    // The list shows only the remaining MIDPDfi store, so it is rebuilt after Delete.
    assertArrayEquals(new String[] {"MIDPDfi" + lung}, Phone.items(files));
  }

  /** Rename left by Back selects no file; Rename that fails on a full phone keeps the file as it was. */
  @Test
  public void renameLeftByBackOrFailingOnAFullPhoneKeepsTheFile() throws Exception {
    Phone phone = load(MitaNexFileViewTest.rampFile());
    phone.start("MitaNex.MitaNexSavedFileView");
    phone.waitFor("SavedFileView - no file selected");
    fileCommand(phone, 0, 2);
    // The two Backs leave Rename unused. The main list must still show no selected file
    // afterwards.
    phone.press("Back");
    phone.press("Back");
    phone.choose(3, "Ok");
    phone.waitFor("SavedFileView - no file selected");

    String[] all = {"MIDPDcs-", "MIDPDdt-", "MIDPDfi-", "MIDPDid-"};
    fileCommand(select(phone), 0, 2);
    // With room cut to 20 only after the stores exist, the rename's writes run out of space. The
    // test then expects all four image stores as they were and no lung store.
    Phone.room = 20;
    ((TextBox) phone.waitFor("RenDB: " + Phone.store("MIDPDfi"))).setString("lung");
    phone.press("Ok");
    assertArrayEquals(all, names("-image-"));
    assertArrayEquals(new String[0], names("-lung-"));
  }

  /** The ramp moved left by the pan step: column x shows the image's column x + 10. */
  @Test
  public void arrowKeysPanWithTheOverviewThenRedrawFourSecondsLater() throws Exception {
    byte[] ramp = MitaNexFileViewTest.ramp();
    Phone phone = select(MitaNexFileViewTest.rampFile());
    image(phone);
    // The first RIGHT press shows the overview, with black at (5, 20) and white at (30, 10).
    phone.key(Canvas.RIGHT);
    int[] overview = phone.screen();
    assertEquals(0, overview[20 * phone.current().getWidth() + 5]);
    assertEquals(0xFFFFFF, overview[10 * phone.current().getWidth() + 30]);
    // The full redraw comes about four seconds after the key, so the test waits 4.5 seconds.
    Phone.sleep(4500);
    byte[] panned = new byte[30 * 48];
    // Pixel i of the 30-column result reads ramp column i % 30 + 10 in row i / 30, and the last 10
    // screen columns are not compared.
    for (int i = 0; i < panned.length; i++) panned[i] = ramp[i / 30 * 40 + i % 30 + 10];
    assertPicture("panned", gray(panned), corner(phone, phone.screen(), 30, 48));
  }

  /** Opens Image, Menu, and chooses entry k of the image commands. */
  static void imageCommand(Phone phone, int k) {
    phone.press("Menu");
    phone.waitFor("Image Commands");
    phone.choose(k, "Ok");
  }

  /** Back from the image commands to the picture, painted anew. */
  static int[] back(Phone phone, int cols, int rows) {
    phone.waitFor("Image Commands");
    phone.press("Back");
    phone.waitFor(null);
    return corner(phone, phone.screen(), cols, rows);
  }

  @Test
  public void imageMenuInvertsLightensAndZooms() throws Exception {
    byte[] ramp = MitaNexFileViewTest.ramp();
    Phone phone = select(MitaNexFileViewTest.rampFile());
    image(phone);
    // Image command 2 toggles inversion, and its label shows the new state.
    imageCommand(phone, 2);
    assertEquals("Inversion (on)", ((List) phone.waitFor("Image Commands")).getString(2));
    int[] expected = new int[40 * 48];
    // An inverted value is 255 - v, so column 0 turns white.
    for (int i = 0; i < expected.length; i++) expected[i] = (255 - (ramp[i] & 0xFF)) * 0x010101;
    assertPicture("inverted", expected, back(phone, 40, 48));

    imageCommand(phone, 3);
    // The dialog title shows the range 0-255 and the current offset 0. Choice 2 sets the offset to
    // 100, as the label then shows.
    phone.waitFor("L/D:0-255:0");
    phone.choose(2, "Ok");
    assertEquals("Lighten+/Darken- (100)", ((List) phone.waitFor("Image Commands")).getString(3));
    // Lightening comes before inversion and is clipped at 255: v = 200 gives min(255, 300) = 255
    // and then 0.
    for (int i = 0; i < expected.length; i++) expected[i] = (255 - Math.min(255, (ramp[i] & 0xFF) + 100)) * 0x010101;
    assertPicture("inverted and lightened", expected, back(phone, 40, 48));

    imageCommand(phone, 4);
    phone.waitFor("Zoom");
    // Zoom choice 3 is labelled -2 and paints each pixel as a 2 x 2 block.
    phone.choose(3, "Ok");
    assertEquals("Zoom+/- (-2)", ((List) phone.waitFor("Image Commands")).getString(4));
    int[] zoomed = new int[80 * 96];
    // Result pixel (x, y) of the 80 x 96 area reads image pixel (x / 2, y / 2). For example, i =
    // 81 is row 1, column 1, which is image pixel 0.
    for (int i = 0; i < zoomed.length; i++) zoomed[i] = expected[i / 80 / 2 * 40 + i % 80 / 2];
    assertPicture("zoomed x2", zoomed, back(phone, 80, 96));
  }

  /**
   * Lightened, the values stay within 0..255: a 16-bit RLE ramp, kept as high and low bytes, turns
   * white at the top, not black; an inverted palette image saturates each channel.
   */
  @Test
  public void lightenKeepsSplitSixteenBitAndInvertedPaletteImagesInTheColourRange() throws Exception {
    byte[] high = new byte[40 * 48], low = new byte[40 * 48];
    int[] expected = new int[40 * 48], entries = entries();
    for (int i = 0; i < expected.length; i++) {
      int v = i % 40 * 65535 / 39;
      high[i] = (byte) (v >> 8);
      low[i] = (byte) v;
      // Choice 0 in the 16-bit dialog adds 10000, and the top 8 bits are shown with clipping.
      // Column 39 is therefore min(255, 75535 >> 8) = 255 rather than a wrapped dark value.
      expected[i] = Math.min(255, v + 10000 >> 8) * 0x010101;
    }
    Phone phone = select(Phone.image(Phone.RLE, 40, 48, 16, "MONOCHROME2", 1, 0, Phone.rle(new byte[][] {high, low})));
    image(phone);
    imageCommand(phone, 3);
    phone.waitFor("L/D:0-65535:0");
    phone.choose(0, "Ok");
    assertPicture("lightened 16 bit", expected, back(phone, 40, 48));

    phone = select(paletteFromFifty());
    image(phone);
    // Inversion is toggled, then choice 3 on the still-showing command list opens the lighten
    // dialog.
    imageCommand(phone, 2);
    phone.choose(3, "Ok");
    phone.waitFor("L/D:0-255:0");
    phone.choose(2, "Ok");
    for (int i = 0; i < expected.length; i++) {
      int e = entries[i];
      // Each palette channel is inverted, raised by 100 and clipped, so entry 0 gives red 255,
      // green 100 and blue 255.
      expected[i] = (Math.min(255, 100 + 255 - e) << 16) + (Math.min(255, 100 + e) << 8) + Math.min(255, 100 + 255 - e / 2);
    }
    assertPicture("inverted and lightened palette", expected, back(phone, 40, 48));
  }

  /** Floyd-Steinberg error diffusion: black and white only, white as often as the gray level says. */
  @Test
  public void steinbergPaintModeDithersGrayInBlackAndWhite() throws Exception {
    // In bands 64, 64 and 192, the first 26 columns are a quarter gray and the last 14 are three
    // quarters gray.
    Phone phone = select(Phone.image(Phone.LITTLE, 40, 48, 8, "MONOCHROME2", 1, 0, bands(64, 64, 192)));
    image(phone);
    imageCommand(phone, 0);
    // Command 0 switches the paint mode, and the label marks the active mode with > and <.
    assertEquals("Paintmode (Standard, >Steinberg<)", ((List) phone.waitFor("Image Commands")).getString(0));
    int[] picture = back(phone, 40, 48);
    int dark = 0, light = 0;
    for (int i = 0; i < picture.length; i++) {
      assertTrue(picture[i] == 0 || picture[i] == 0xFFFFFF);
      // White pixels are counted per region and must make up 64/255 and 192/255 of it within 0.03.
      if (picture[i] != 0 && i % 40 < 26) dark++;
      if (picture[i] != 0 && i % 40 >= 26) light++;
    }
    assertEquals(0.25, dark / (26.0 * 48), 0.03);
    assertEquals(0.75, light / (14.0 * 48), 0.03);
    imageCommand(phone, 0);
    assertEquals("Paintmode (>Standard<, Steinberg)", ((List) phone.waitFor("Image Commands")).getString(0));
    // Switching back paints the bands again without dithering.
    assertPicture("standard", gray(bands(64, 64, 192)), back(phone, 40, 48));
  }

  /** The topmost y of a curve's colour in column x, or -1. */
  static int top(Phone phone, int[] screen, int x, int colour) {
    // Scans the column from the top, using the canvas width as the row stride.
    for (int y = 0; y < phone.current().getHeight(); y++) {
      if (screen[y * phone.current().getWidth() + x] == colour) return y;
    }
    return -1;
  }

  /**
   * A 12-bit image, rows 0-11 a ramp 0..4095, the other rows 2048: 128 bins of 32 values on the
   * 176 pixel wide screen, markers at 0 and 4095 >> 5 = 127. The end one bin down and the start
   * 8 bins up window 256..4032.
   */
  @Test
  public void histogramSpreadsTwelveBitCurvesOverTheWidthAndWindowsTheImage() throws Exception {
    byte[] pixels = new byte[40 * 48 * 2];
    int[] windowed = new int[40 * 48];
    for (int i = 0; i < windowed.length; i++) {
      // Rows 0-11 hold the ramp and the other 36 rows hold 2048, each stored low byte first.
      int v = i < 12 * 40 ? i % 40 * 4095 / 39 : 2048;
      pixels[2 * i] = (byte) v;
      pixels[2 * i + 1] = (byte) (v >> 8);
      // The window runs from bin 8 to bin 126 of 32 values and is painted as (v - 256) >> 4. So v
      // = 2048 gives 112, and values outside turn black.
      windowed[i] = (v < 8 << 5 || v > 126 << 5 ? 0 : v - (8 << 5) >> 4) * 0x010101;
    }
    Phone phone = select(Phone.image(Phone.LITTLE, 40, 48, 12, "MONOCHROME2", 1, 0, pixels));
    image(phone);
    // Image command 1 opens the histogram canvas.
    imageCommand(phone, 1);
    phone.waitFor(null);
    int[] curves = phone.screen();
    int columns = 0;
    // Counts the columns whose blue curve reaches above row 175. More than 30 such columns show
    // that the curves spread across the width.
    for (int x = 0; x < phone.current().getWidth(); x++) {
      if (top(phone, curves, x, 0x0000FF) >= 0 && top(phone, curves, x, 0x0000FF) < 175) columns++;
    }
    assertTrue(columns > 30);
    assertEquals(174, top(phone, curves, 16, 0x0000FF));
    assertEquals(0, top(phone, curves, 0, 0));
    assertEquals(0, top(phone, curves, 127, 0));

    phone.press("Menu");
    phone.waitFor("Zoom");
    // Zoom choice 3 scales the curves up, lifting the top at column 16 from row 174 to 172.
    phone.choose(3, "Ok");
    phone.waitFor(null);
    assertEquals(172, top(phone, phone.screen(), 16, 0x0000FF));
    // UP moves the end marker from column 127 to 126, and the eight RIGHT presses then move the
    // start to bin 8.
    phone.key(Canvas.UP);
    curves = phone.screen();
    assertEquals(0, top(phone, curves, 126, 0));
    assertTrue(top(phone, curves, 127, 0) != 0);
    for (int i = 0; i < 8; i++) phone.key(Canvas.RIGHT);

    // Back returns to the image commands, and back() then leaves them so the windowed image is
    // repainted.
    phone.press("Back");
    assertPicture("windowed", windowed, back(phone, 40, 48));
  }

  /**
   * An RLE 16-bit image, each row a ramp 0..65535: bins of 512 values, so 40 steps of each bound
   * window 20480..44544, painted as (v - 20480) >> 7, and 0 outside.
   */
  @Test
  public void windowingWithBothBoundsMovedPaintsAnRleSixteenBitImageAsARampAndZeroAbove() throws Exception {
    byte[] high = new byte[40 * 48], low = new byte[40 * 48];
    int[] windowed = new int[40 * 48];
    for (int i = 0; i < windowed.length; i++) {
      int v = i % 40 * 65535 / 39;
      high[i] = (byte) (v >> 8);
      low[i] = (byte) v;
      // Bins hold 512 values, so 40 presses move the start from 0 to 20480 and the end from 65024
      // down to 44544. For example, v = 32768 paints (32768 - 20480) >> 7 = 96.
      windowed[i] = (v < 20480 || v > 44544 ? 0 : v - 20480 >> 7) * 0x010101;
    }
    Phone phone = select(Phone.image(Phone.RLE, 40, 48, 16, "MONOCHROME2", 1, 0, Phone.rle(new byte[][] {high, low})));
    image(phone);
    imageCommand(phone, 1);
    phone.waitFor(null);
    // Each pair of presses moves the start bound up and the end bound down by one bin.
    for (int i = 0; i < 40; i++) {
      phone.key(Canvas.RIGHT);
      phone.key(Canvas.UP);
    }
    phone.press("Back");
    assertPicture("windowed", windowed, back(phone, 40, 48));
  }

  /** A pointer press marks the touched point with a 2 x 2 red square; the rest stays as painted. */
  @Test
  public void pointerPressMarksTheTouchedPointInRed() throws Exception {
    Phone phone = select(MitaNexFileViewTest.rampFile());
    int[] expected = image(phone);
    // The square covers (20, 30), (21, 30), (20, 31) and (21, 31): i / 2 picks the row and i % 2
    // the column.
    for (int i = 0; i < 4; i++) expected[(30 + i / 2) * phone.current().getWidth() + 20 + i % 2] = 0xFF0000;
    // The press goes to the canvas at x 20, y 30.
    phone.access().pointerPressed(20, 30);
    assertPicture("marked", expected, phone.screen());
  }

  /** Tags, Menu, command k of the tag commands. */
  static void tagCommand(Phone phone, int k) {
    phone.waitFor("DicomTags");
    phone.press("Menu");
    phone.waitFor("Tag Commands");
    phone.choose(k, "Ok");
  }

  static String[] search(Phone phone, String term) {
    // Tag command 0 is Search. The result list is titled with the term, or with empty when the
    // term is empty.
    tagCommand(phone, 0);
    ((TextBox) phone.waitFor("Searchterm")).setString(term);
    phone.press("Ok");
    String[] found = Phone.items((List) phone.waitFor(term.length() == 0 ? "empty" : term));
    phone.press("Back");
    return found;
  }

  @Test
  public void tagsListsTheFilesTagsAndSearchFindsThemAnEmptyTermMeaningEmpty() throws Exception {
    Phone phone = load(MitaNexFileViewTest.rampFile());
    String[] tags = Phone.records(Phone.store("MIDPDdt"));
    // Entry 2 of the main list is Tags, and its list must match the tag store record for record.
    select(phone).choose(2, "Ok");
    assertArrayEquals(tags, Phone.items((List) phone.waitFor("DicomTags")));
    assertArrayEquals(new String[] {"(0010,0010)  , 8 , PN : Doe^John"}, search(phone, "PN :"));
    // An empty search term finds no tags.
    assertArrayEquals(new String[0], search(phone, ""));
  }

  @Test
  public void anonymizeCutsThePatientLinesInTheListAndTheStoreAndNothingElse() throws Exception {
    // Adds patient ID 0010,0020 so that two patient tags are present.
    Phone phone = load(Phone.image(Phone.LITTLE, 40, 48, 8, "MONOCHROME2", 1, 0, MitaNexFileViewTest.ramp(),
        0x00100020, "LO", "P-123"));
    String[] tags = Phone.records(Phone.store("MIDPDdt"));
    for (int i = 0; i < tags.length; i++) {
      // Expected anonymized lines keep each 0010 group line only up to its first colon.
      if (tags[i].startsWith("(0010")) tags[i] = tags[i].substring(0, tags[i].indexOf(':'));
    }
    assertTrue(Arrays.asList(tags).contains("(0010,0010)  , 8 , PN "));
    assertTrue(Arrays.asList(tags).contains("(0010,0020)  , 6 , LO "));
    select(phone).choose(2, "Ok");
    // Anonymize is run twice, and the second run must leave the already cut lines as they are.
    tagCommand(phone, 1);
    assertArrayEquals(tags, Phone.items((List) phone.waitFor("DicomTags")));
    tagCommand(phone, 1);
    assertArrayEquals(tags, Phone.items((List) phone.waitFor("DicomTags")));
    phone.press("Back");
    // Selecting the file again reads the tags from the store once more, so the cut lines must have
    // been saved.
    fileCommand(phone, 0, 0);
    phone.waitFor("SavedFileView - " + Phone.store("MIDPDfi"));
    phone.choose(2, "Ok");
    assertArrayEquals(tags, Phone.items((List) phone.waitFor("DicomTags")));
    phone.press("Back");
    // The tag store is read only after Exit, once SavedFileView no longer holds it open.
    phone.press("Exit");
    assertArrayEquals(tags, Phone.records(Phone.store("MIDPDdt")));
  }

  @Test
  public void commentsOkSavesTheTextThatTheFileShowsWhenSelectedAgain() throws Exception {
    Phone phone = select(MitaNexFileViewTest.rampFile());
    // The title names the selected file and is waited for after each new selection.
    String title = phone.current().getTitle();
    String[] texts = {"nodule left lung", "checked"};
    for (int t = 0; t < texts.length; t++) {
      // Entry 3 of the main list opens Comments.
      phone.choose(3, "Ok");
      ((TextBox) phone.waitFor("Comments")).setString(texts[t]);
      phone.press("Ok");
      // Selecting the file again reloads its comment from the store.
      fileCommand(phone, 0, 0);
      phone.waitFor(title);
      phone.choose(3, "Ok");
      assertEquals(texts[t], ((TextBox) phone.waitFor("Comments")).getString());
      phone.press("Back");
    }
    phone.press("Exit");
    // The comment store holds one record with the last text, so each Ok replaces the comment
    // rather than adding one.
    assertArrayEquals(new String[] {"checked"}, Phone.records(Phone.store("MIDPDcs")));
  }
}
