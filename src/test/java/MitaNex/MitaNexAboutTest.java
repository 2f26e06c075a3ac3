/*
 * Starts the About screen on the emulated phone and checks the start, one German sentence and the
 * end of its licence text. It then presses Exit and expects the launcher again.
 */
package MitaNex;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class MitaNexAboutTest {

  @Test
  public void showsTheLicenceAndExits() {
    Phone phone = new Phone("MitaNex.MitaNexAbout");
    String text = Phone.text((Form) phone.waitFor("MIDPDAbout"));
    assertTrue(text.startsWith("(c)2001 (Version: see in Help) by John Sample"));
    assertTrue(text.contains(" darf nicht bei diagnostischen oder therapeutischen Maßnahmen. eingesetzt werden."));
    assertTrue(text.endsWith(" All claims for damages, which develop from direct or indirect use of MitaNex Package, are hereby rejected."));
    phone.press("Exit");
    phone.waitFor("Launcher");
  }
}
