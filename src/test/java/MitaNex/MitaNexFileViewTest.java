package MitaNex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MitaNexFileViewTest {

  /** A 40 x 48 8-bit ramp, 0 in column 0 to 255 in column 39. */
  static byte[] ramp() {
    byte[] pixels = new byte[40 * 48];
    for (int i = 0; i < pixels.length; i++) pixels[i] = (byte) (i % 40 * 255 / 39);
    return pixels;
  }

  /** The ramp as an explicit VR little endian 8-bit MONOCHROME2 file. */
  static byte[] rampFile() {
    return Phone.image(Phone.LITTLE, 40, 48, 8, "MONOCHROME2", 1, 0, ramp());
  }

  /** FileView's Go on the URL; returns the screen it ends on. */
  static Phone go(String url) {
    Phone phone = new Phone("MitaNex.MitaNexFileView");
    Form form = (Form) phone.waitFor("MIDPDFileView");
    ((TextField) form.get(0)).setString(url);
    phone.press("Go");
    return phone;
  }

  @Test
  public void goOnAPageListsItsAnchorsAndFramesAndGetLoadsTheChosenOne() throws Exception {
    String page = "<html><head><title>Images</title></head><body><h1>Images</h1>\n<a href=\"ct.dcm\">CT <b>image</b></a>\n"
        + "<a href=\"mailto:someone@example.org\">Mail</a>\n<frameset><frame src=\"series/index.html\"></frameset></body></html>";
    String series = "<html><body><A HREF=\"mr.dcm\">mr.dcm</A></body></html>";
    String url = Phone.serve("/study/index.html", "text/html", page.getBytes(), "/study/series/index.html", "text/html",
        series.getBytes(), "/study/series/mr.dcm", "application/dicom", rampFile());
    Phone phone = go(url + "/study/index.html");
    List resources = (List) phone.waitFor("Ressources");
    assertArrayEquals(new String[] {"CT image", "series/index.html"}, Phone.items(resources));
    phone.choose(1, "Get");
    assertArrayEquals(new String[] {"mr.dcm"}, Phone.items(resources));
    phone.choose(0, "Get");
    assertEquals("--> Image: 40x48x8", ((List) phone.waitFor("Results")).getString(0));
  }

  /** The page ends while the frame's source waits for its quote. */
  @Test(timeout = 90000)
  public void aPageThatEndsInAnUnquotedFrameSourceListsItsLinks() throws Exception {
    String page = "<html><body><a href=\"ct.dcm\">CT</a><frameset><frame src=series.html></frameset></body></html>";
    Phone phone = go(Phone.serve("/index.html", "text/html", page.getBytes()) + "/index.html");
    assertArrayEquals(new String[] {"CT"}, Phone.items((List) phone.waitFor("Ressources")));
  }

  /** The server answers a second late; Go hands the load to a thread and returns to the host at once. */
  @Test
  public void goOnADicomFileListsItsTagsAndStoresItsFourStores() throws Exception {
    Phone phone = go(Phone.serveLate(1000, "/chest.dcm", "application/dicom", rampFile())
        + "/chest.dcm");
    assertTrue(phone.callback < 500);
    java.util.List results = Arrays.asList(Phone.items((List) phone.waitFor("Results")));
    assertEquals("--> Image: 40x48x8", results.get(0));
    assertTrue(results.contains("(0010,0010)  , 8 , PN : Doe^John"));
    assertTrue(results.contains("(0028,0011)  , 2 , US : 40"));
    String name = Phone.store("MIDPDfi-chest-").substring(7);
    assertArrayEquals(new String[] {"Version=0.1", "DataFileName=MIDPDid" + name, "TagFileName=MIDPDdt" + name,
        "CommentFileName=MIDPDcs" + name, "ResX=40", "ResY=48", "Depth=8", "IsColorImage=0", "SmallestPixVal=0",
        "HighestPixVal=65535", "NumberOfImages=1", "DataStartId=1"}, Phone.records("MIDPDfi" + name));
    assertTrue(Arrays.asList(Phone.records("MIDPDdt" + name)).contains("(0010,0010)  , 8 , PN : Doe^John"));
    assertEquals(48, Phone.records("MIDPDid" + name).length);
    phone.press("New");
    phone.waitFor("MIDPDFileView");
  }

  /**
   * MicroEmulator's openInputStream throws on an error status, so the answer's line stays empty.
   * The answer is an HTML page, a DICOM type or has no type; none is taken for a file.
   */
  @Test
  public void anHttpErrorListsTheProblemAndTheAnswer() throws Exception {
    String server = Phone.serve("/dicom.dcm", "application/dicom", 404, "/dicom.dcm/", "application/dicom", 404,
        "/untyped.dcm", null, 404, "/untyped.dcm/", null, 404);
    String[] paths = {"/missing.dcm", "/dicom.dcm", "/untyped.dcm"};
    for (int i = 0; i < paths.length; i++) {
      String url = server + paths[i];
      Phone phone = go(url);
      assertArrayEquals(new String[] {"HTTP-Problem: 404 Url: " + url + " Trying alternative...", "HTTP-Error: 404 Url: " + url + "/", ""},
          Phone.items((List) phone.waitFor("Results")));
      assertNull(RecordStore.listRecordStores());
    }
  }

  /** Storage full: the alert shows, and no file is saved in part. */
  @Test
  public void aFullPhoneEndsTheLoadInTheAlertWithNoFileSaved() throws Exception {
    Phone phone = new Phone("MitaNex.MitaNexFileView");
    Phone.room = 20;
    ((TextField) ((Form) phone.waitFor("MIDPDFileView")).get(0)).setString(Phone.serve("/chest.dcm", "application/dicom",
        rampFile()) + "/chest.dcm");
    phone.press("Go");
    assertTrue(((Alert) phone.waitFor("Fehler!")).getString().indexOf("RecordStoreFullException") > 0);
    assertFalse(Arrays.toString(RecordStore.listRecordStores()).indexOf("MIDPDfi") >= 0);
  }
}
