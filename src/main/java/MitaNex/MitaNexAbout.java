/*
 * A MIDlet that shows the package's about and license text. startApp builds a scrolling Form from
 * fixed strings, attaches one Exit command and makes the form current. commandAction reacts to
 * Exit by calling destroyApp to release the screen and then notifyDestroyed to end the MIDlet. The
 * only state shared across the lifecycle methods is the display, form and command fields.
 */
package MitaNex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Shows the about and license text of the MitaNex package.
 */
public class MitaNexAbout extends MIDlet implements CommandListener{
    /**
     * Resolved once when the MIDlet is constructed and reused by startApp and destroyApp, so both
     * work on the same Display.
     */
    private Display   display   = Display.getDisplay(this);
    /**
     * Null until startApp runs; destroyApp sets it back to null.
     */
    private Form      form;
    /**
     * commandAction matches this by reference, so it must be the same Command object that startApp
     * adds to the form.
     */
    private Command   exitCommand;
    public MitaNexAbout(){
    }
    /**
     * Each call builds a new Form. If the platform calls startApp again after a pause, the text
     * appears once on a fresh screen rather than being appended a second time.
     */
    public void startApp(){
        form = new Form("MIDPDAbout");
        // Each append adds its own string item. The embedded "\n" characters separate the header,
        // the two-entry index and the sections.
        form.append("(c)2001 (Version: see in Help) by John Sample\nEMail: author@mail.example\nWeb: http://www.medical-viewer.example\n\n");
        form.append(  "=====\n");
        form.append(  "1. Deutsch\n");
        form.append(  "2. English\n");
        form.append(  "=====\n\n");
        // The German terms come first and match index entry 1. The English text from entry 2
        // follows after the blank line.
        form.append(  "DEUTSCH:\n");
        form.append(  " Das MitaNex-Package");
        form.append(  " (MitaNexTagCreator,MitaNexTagSearch,MitaNexSystemProps,");
        form.append(  " MitaNexFileView,MitaNexSavedFileView,MitaNexEdit,MitaNexAbout,MitaNexHelp)");
        form.append(  " darf nicht bei diagnostischen");
        form.append(  " oder therapeutischen Maßnahmen.");
        form.append(  " eingesetzt werden. Die kommerzielle Nutzung");
        form.append(  " ist untersagt. Das Eigentum und das Urheberrecht");
        form.append(  " liegen bei John Sample. Es ist verboten,");
        form.append(  " das MIDPPackage oder einzelne Teile daraus");
        form.append(  " zurückzuentwickeln, zu dekompilieren oder zu");
        form.append(  " disassemblieren. Dies gilt jedoch nur insoweit,");
        form.append(  " wie das jeweils anwendbare Recht ungeachtet dieser");
        form.append(  " Begrenzung eine solche Möglichkeit ausdrücklich erlaubt.");
        form.append(  " Jedem  MitaNex-Package Benutzer müssen die Lizenzbestimmungen");
        form.append(  " bekannt gemacht werden. Das MitaNex-Package");
        form.append(  " darf verteilt werden, solange es nicht verändert");
        form.append(  " wird und diese Lizenzbestimmungen enthalten sind.");
        form.append(  " Das MitaNex-Package wird so ausgeliefert,");
        form.append(  " wie Sie es bekommen haben. Es besteht keinerlei");
        form.append(  " Anspruch auf Unterstützung, Fehlerbeseitigung oder");
        form.append(  " Softwareupdates. Trotz größtmöglicher Sorgfalt während Entwicklung und Test sind Fehler");
        form.append(  " nicht ausgeschlossen. Die Nutzung geschieht auf eigenes Benutzerrisiko.");
        form.append(  " Alle Schadensersatzansprüche, die aus direkter oder");
        form.append(  " indirekter Benutzung von MitaNex-Package entstehen,");
        form.append(  " werden hiermit zurückgewiesen.\n\n");
        // This marks the English text as a non-binding translation and points readers back to the
        // German terms.
        form.append(  "ENGLISH\n: (this is not an obligatory translation from german, please read the german terms of usage-conditions):");
        form.append(  " The MitaNex-Package");
        form.append(  " (MitaNexTagCreator,MitaNexTagSearch,MitaNexSystemProps,");
        form.append(  " MitaNexFileView,MitaNexSavedFileView,MitaNexEdit,MitaNexAbout,MitaNexHelp)");
        form.append(  " may not used for diagnostic or therapeutic terms.");
        form.append(  " Commercial use is not allowed.");
        form.append(  " The property and copyright are with John Sample.");
        form.append(  " Back-developing, disassembling , decompiling of the MIDPPackage or individual sections is forbidden.");
        form.append(  " Each MitaNex Package User must read the license carefully and acknowledge to these terms of conditions.");
        form.append(  " The MitaNex Package may be distributed, as long as it is not changed and these license regulations is contained.");
        form.append(  " The MitaNex Package is delivered AS IS" );
        form.append(  " There is not any requirement on support, error correction or software update.");
        form.append(  " Despite maximal attention during development and test, errors are not impossible.");
        form.append(  " The use occurs on own user risk!");
        form.append(  " All claims for damages, which develop from direct or indirect use of MitaNex Package, are hereby rejected.");
        // EXIT type with priority 1. It is the only command on the form, so it is the only way out
        // of this screen.
        exitCommand = new Command("Exit",Command.EXIT, 1);

        form.addCommand(exitCommand);
        // Without this listener, pressing Exit would not reach commandAction.
        form.setCommandListener(this);

        // The form only becomes visible here, after all text and the command are in place.
        this.display.setCurrent(form);
    }
    /**
     * Nothing is released on pause, so the built form survives until destroyApp.
     */
    public void pauseApp(){}
    /**
     * The unconditional flag is ignored. Cleanup always clears the current screen and drops the
     * form reference.
     */
    public void destroyApp(boolean unconditional){
        display.setCurrent(null);
        form = null;
    }
    /**
     * Any command other than exitCommand is ignored. destroyApp is called explicitly because
     * notifyDestroyed does not invoke it.
     */
    public void commandAction(Command command, Displayable displayable){
        if (command == exitCommand){
           destroyApp(false);
           this.notifyDestroyed();
        }

    }
}
