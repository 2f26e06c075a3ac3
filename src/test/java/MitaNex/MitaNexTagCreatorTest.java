package MitaNex;

import static org.junit.Assert.assertArrayEquals;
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

  @Test
  public void goReadsTheTagListIntoTheStoreReplacingIt() throws Exception {
    String url = Phone.serve("/tags.txt", "text/plain", TAGS.getBytes());
    Phone phone = new Phone("MitaNex.MitaNexTagCreator");
    loadTags(phone, url);
    Form form = loadTags(phone, url);
    assertTrue(Phone.text(form).endsWith("Protokoll:\n-Init\n-HTTP OK\n-TagDB OK\n-Tag(s): 3"));
    assertArrayEquals(new String[] {"(0008,0060) Modality", "(0010,0010) Patient's Name", "(0010,0020) Patient ID"},
        Phone.records("MitaNexTagDB"));
  }

  @Test
  public void anUnreachableUrlShowsTheAlert() {
    Phone phone = new Phone("MitaNex.MitaNexTagCreator");
    loadTags(phone, "http://127.0.0.1:1");
    Alert alert = (Alert) phone.waitFor("Fehler!");
    assertTrue(alert.getString().startsWith("Exception: "));
    assertNull(RecordStore.listRecordStores());
  }
}
