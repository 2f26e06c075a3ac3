/*
 * Starts Help and checks that each numbered section, the outlook and each history entry begins
 * exactly one string item, and that seven tips follow the fourth section, before Exit returns to
 * the launcher.
 */
package MitaNex;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class MitaNexHelpTest {

  /** The host lays out each string item on its own line. */
  @Test
  public void showsEachSectionHistoryEntryAndTipOnItsOwnLine() {
    Phone phone = new Phone("MitaNex.MitaNexHelp");
    Form help = (Form) phone.waitFor("MIDPDHelp");
    String[] starts = {"-->1:", "-->2:", "-->3:", "-->4:", "OUTLOOK", "0.9.0 ", "0.8.0 ", "0.7.1 ", "0.7.0 ", "0.6.1 ",
        "0.6.0 ", "0.5.5 ", "0.5.0 ", "0.4.0 ", "0.3.0 ", "0.2.2 ", "0.2.1 ", "0.2.0 ", "0.1.0 ", "0.0.9 "};
    for (int s = 0; s < starts.length; s++) {
      int items = 0;
      for (int i = 0; i < help.size(); i++) {
        if (((StringItem) help.get(i)).getText().startsWith(starts[s])) items++;
      }
      assertEquals(starts[s], 1, items);
    }
    int tips = 0;
    // Counts back from the last item until the one that starts the fourth section, so every item
    // after that section counts as a tip.
    for (int i = help.size() - 1; !((StringItem) help.get(i)).getText().startsWith("-->4:"); i--) tips++;
    assertEquals(7, tips);
    phone.press("Exit");
    phone.waitFor("Launcher");
  }
}
