/*
 * Checks the system properties MIDlet: a splash whose column 100 holds gray, red, green and blue
 * bands, a report form after a pointer press, and DelDB, which removes the stores and returns to
 * the launcher. Stores are written before the MIDlet starts so the report and the deletion have
 * something to list.
 */
package MitaNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MitaNexSystemPropsTest {

  /**
   * Opens the named store, creating it if absent, and adds two one-byte records, so a new store
   * reports 2 stored records.
   */
  static void storeWithTwoRecords(String name) throws Exception {
    RecordStore store = RecordStore.openRecordStore(name, true);
    store.addRecord(new byte[] {1}, 0, 1);
    store.addRecord(new byte[] {2}, 0, 1);
    store.closeRecordStore();
  }

  @Test
  public void splashOfColourBandsThenTheReportOnAPointerPress() throws Exception {
    Phone phone = new Phone("MitaNex.MitaNexAbout");
    storeWithTwoRecords("MitaNexTagDB");
    phone.start("MitaNex.MitaNexSystemProps");
    phone.waitFor(null);
    int[] splash = phone.screen();
    int width = phone.current().getWidth();
    boolean gray = false, red = false, green = false, blue = false;
    for (int y = 0; y < phone.current().getHeight(); y++) {
      // Scans column 100 from top to bottom, and each flag is set once any pixel matches that
      // exact colour.
      int c = splash[y * width + 100];
      gray |= c == 0x646464;
      red |= c == 0x640000;
      green |= c == 0x006400;
      blue |= c == 0x000064;
    }
    assertTrue(gray && red && green && blue);

    phone.access().pointerPressed(10, 10);
    String report = Phone.text((Form) phone.waitFor("MIDPDSysProps"));
    assertTrue(report.contains("microedition.platform = \"MicroEmulator-2.0\"\n"));
    assertTrue(report.contains("Timezone: " + java.util.TimeZone.getDefault().getID() + "\n"));
    assertTrue(report.contains("display - IsColor: true\n"));
    assertTrue(report.contains("Canvas - Width: " + width + "\nCanvas - Height: "));
    assertTrue(report.contains("Canvas - RepeatEvents: true\nCanvas - DoubleBuffered: true\n"));
    assertTrue(report.contains("Font - DefaultHeight: "));
    assertTrue(report.contains("MIDP DB - Name: MitaNexTagDB\n->Size: "));
    assertTrue(report.contains("->stored Recs: 2\n"));
    assertTrue(report.contains("active Threads: "));
  }

  @Test
  public void delDbDeletesEveryRecordStoreAndExits() throws Exception {
    Phone phone = new Phone("MitaNex.MitaNexAbout");
    storeWithTwoRecords("MitaNexTagDB");
    storeWithTwoRecords("MIDPDfi-x-1");
    phone.start("MitaNex.MitaNexSystemProps");
    phone.waitFor(null);
    phone.access().pointerPressed(10, 10);
    phone.waitFor("MIDPDSysProps");
    phone.press("DelDB");
    phone.waitFor("Launcher");
    // listRecordStores returns null when no store exists, so null shows that DelDB removed both
    // stores.
    assertNull(RecordStore.listRecordStores());
  }
}
