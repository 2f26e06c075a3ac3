/*
 * Tests the tag search MIDlet. search() serves the creator test's tags over local HTTP and loads
 * them with the tag creator. It then starts the search MIDlet on the same phone, so the search
 * sees the stored tags. It types the term on the search form and returns the result list's
 * entries.
 */
package MitaNex;

import static org.junit.Assert.assertArrayEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class MitaNexTagSearchTest {

  static Phone phone;

  static String[] search(String term) throws Exception {
    String url = Phone.serve("/tags.txt", "text/plain", MitaNexTagCreatorTest.TAGS.getBytes());
    phone = new Phone("MitaNex.MitaNexTagCreator");
    MitaNexTagCreatorTest.loadTags(phone, url);
    // The creator is left before the search starts; the stores, shared by both MIDlets on one
    // host, keep the loaded tags.
    phone.press("Exit");
    phone.start("MitaNex.MitaNexTagSearch");
    return again(term);
  }

  /** Go with the term on the search form. */
  static String[] again(String term) {
    Form form = (Form) phone.waitFor("MIDPDTagSearch");
    ((TextField) form.get(0)).setString(term);
    phone.press("Go");
    return Phone.items((List) phone.waitFor("Suchergebnisse:"));
  }

  @Test
  public void goListsTheTagsContainingTheTerm() throws Exception {
    assertArrayEquals(new String[] {"(0010,0010) Patient's Name", "(0010,0020) Patient ID"}, sorted(search("Patient")));
  }

  @Test
  public void anEmptyTermListsAllTags() throws Exception {
    assertArrayEquals(new String[] {"(0008,0060) Modality", "(0010,0010) Patient's Name", "(0010,0020) Patient ID"},
        sorted(search("")));
  }

  @Test
  public void backLeavesTheResultsForAnotherSearch() throws Exception {
    search("Patient");
    phone.press("Back");
    // A single match needs no sorting, and again() only succeeds if Back has shown the search form
    // again.
    assertArrayEquals(new String[] {"(0008,0060) Modality"}, again("Modality"));
  }

  /** The store's enumeration order is left open by MIDP. */
  static String[] sorted(String[] items) {
    java.util.Arrays.sort(items);
    return items;
  }
}
