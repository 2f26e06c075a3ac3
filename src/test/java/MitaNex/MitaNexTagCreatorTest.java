package MitaNex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MitaNexTagCreatorTest {

  static final String TAGS = "(0008,0060) Modality\r\n(0010,0010) Patient's Name\r\n(0010,0020) Patient ID\r\n";

  /** Loads the tag list at url/tags.txt into MitaNexTagDB with TagCreator's Go. */
  static Form loadTags(Phone phone, String url) {
    Form form = (Form) phone.waitFor("MIDPDTagCreator");
    ((TextField) form.get(0)).setString(url + "/tags.txt");
    phone.press("Go");
    return form;
  }

  /** The server answers a second late; Go hands the load to a thread and returns to the host at once. */
  @Test
  public void goReadsTheTagListIntoTheStoreReplacingIt() throws Exception {
    String url = Phone.serveLate(1000, "/tags.txt", "text/plain", TAGS.getBytes());
    Phone phone = new Phone("MitaNex.MitaNexTagCreator");
    loadTags(phone, url);
    Form form = loadTags(phone, url);
    assertTrue(phone.callback < 500);
    assertTrue(Phone.text(form).endsWith("Protokoll:\n-Init\n-HTTP OK\n-TagDB OK\n-Tag(s): 3"));
    assertArrayEquals(new String[] {"(0008,0060) Modality", "(0010,0010) Patient's Name", "(0010,0020) Patient ID"},
        Phone.records("MitaNexTagDB"));
  }

  /** Shows the alert of a failed load, then dismisses it; returns its text. */
  static String alert(Phone phone) {
    String text = ((Alert) phone.waitFor("Fehler!")).getString();
    phone.press("OK");
    return text;
  }

  /**
   * A failed load shows the alert, and Go is back on the form to try again. The phone full after
   * the first tag, the next load still replaces the store.
   */
  @Test
  public void anUnreachableUrlOrAFullPhoneShowsTheAlertAndGoComesBack() throws Exception {
    Phone phone = new Phone("MitaNex.MitaNexTagCreator");
    loadTags(phone, "http://127.0.0.1:1");
    assertTrue(alert(phone).startsWith("Exception: "));
    assertNull(RecordStore.listRecordStores());

    Phone.room = 21;
    String url = Phone.serve("/tags.txt", "text/plain", TAGS.getBytes());
    loadTags(phone, url);
    assertTrue(alert(phone).indexOf("RecordStoreFullException") > 0);

    Phone.room = Integer.MAX_VALUE;
    loadTags(phone, url);
    assertEquals(3, Phone.records("MitaNexTagDB").length);
  }
}
