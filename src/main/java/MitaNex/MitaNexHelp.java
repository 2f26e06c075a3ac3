/*
 * A MIDlet that shows a static tutorial for the package. startApp fills a Form with a four-item
 * index and then four sections: requirements, first-run steps, a version history and tips. It adds
 * a single Exit command, registers itself as listener and makes the form current. Pressing Exit
 * calls destroyApp, which clears the screen and the form reference, and then calls
 * notifyDestroyed. The display, form and command fields carry this state between the lifecycle
 * methods.
 */
package MitaNex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Shows the online tutorial of the MitaNex package.
 */
public class MitaNexHelp extends MIDlet implements CommandListener{
    /**
     * Looked up once at construction so that startApp and destroyApp use the same Display
     * instance.
     */
    private Display   display   = Display.getDisplay(this);
    /**
     * Holds the tutorial screen between startApp and destroyApp. It is null before the first start
     * and after destruction.
     */
    private Form      form;
    /**
     * Kept as a field because commandAction recognizes the exit request by comparing against this
     * exact object.
     */
    private Command   exitCommand;
    public MitaNexHelp(){
    }
    /**
     * A new Form is created on every call. Resuming after pauseApp therefore shows the tutorial
     * once instead of adding the text to an older screen.
     */
    public void startApp(){
        form = new Form("MIDPDHelp");
        form.append("Online Tutorial for the MIDPD-Package\n");
        form.append(  "=====\n");
        // Index entries 1 to 4 correspond to the "-->1:" to "-->4:" markers that open each section
        // below.
        form.append(  "1. What you need\n");
        form.append(  "2. 1st time run\n");
        form.append(  "3. Hist./Vers./Func.\n");
        form.append(  "4. Tips\n");
        form.append(  "=====\n");
        // Section 1 lists the server, image files, device memory, network and VM settings the
        // package needs.
        form.append(  "-->1:\n");
        form.append(  "* running http1.1-server (e.g. xitami [very easy to use], apache [more functions, professional use, allows absolute path-requests])\n");
        form.append(  "* source-images in the dicom-file-format (see part about history/version/functions for supported format-details, store these in your server-page-path\n");
        form.append(  "* java-midp-enabled-device (some devices have not enough memory for decoding and storing those data, try to free your memory [e.g.delete other midlets, the midlet-dbs])\n");
        form.append(  "* network-access over wlan, bluetooth, gprs, umts, gsm, ir, serial, ... see your device manual for details\n");
        form.append(  "* installed java-vm with networking enabled (on palm-pda switched off by default), enable proxy in vm if needed\n");
        form.append(  "=====\n");
        // Section 2 gives the first-run walkthrough as lettered steps a.) to l.), from serving a
        // small test file to viewing and troubleshooting the image.
        form.append(  "-->2:\n");
        form.append(  "a.) Save a small (~5-10kb -> for 1st fast test!) test-file into your web-path.\n");
        form.append(  "b.) Start the server\n");
        form.append(  "c.) Start your Midlet and the network-connection\n");
        form.append(  "d.) Read the License and Hints in MIDPD-Help and MIDPD-About (On Palm you can exit the selected Option over the Head-Menu)\n");
        form.append(  "e.) Select MIDPD-FileView, enter the URL to the file and press GO or enter a director - the build in browser will display a list of files.\n");
        form.append(  "f.) Please wait, during to the net-speed, hardware-power and image-size it lasts 1-30 minutes, see your server-log for errors. Please note that there are known problems with virtual Web-Names, instead use the real address or ip\n");
        form.append(  "g.) During connection there is no feedback, after the end there will be a protocol\n");
        form.append(  "h.) Start MIDPD-SavedFileView, select the file, selected filename will be shown on top\n");
        form.append(  "i.) Select Image, for imageviewing, you can scroll through with the cursor keys, after waiting 4 sec. image will be automatic redrawn.\n");
        form.append(  "j.) For more functions select the menu key: interactive Histogram (Window selection with cursor keys), Inversion, Zoom in/out, lighten/darken\n");
        form.append(  "k.) If there is a cross over the whole screen (after redraw, not during scrolling), there is some error with the image, try again and control protocol\n");
        form.append(  "l.) If the problems are still there send me an email with the problem-dicom-file\n");
        form.append(  "=====\n");
        // Section 3 lists versions newest first, starting with an outlook line.
        form.append(  "-->3:\n");
        // This and the following version entries up to 0.5.5 end without "\n". Their line breaks
        // depend on how the Form lays out separate items.
        form.append(  "OUTLOOK: 0.X.X Hotsync Manager is coming for Palm-based devices. Allows much faster image download and better selection-options, detailed tag description");
        form.append(  "0.9.0 added filecopy/-rename, added tagsearch/-anonymizing, bugfix commentstore, bugfix imagepaint-start-coords");
        form.append(  "0.8.0 added image-inversion for color/grayscale, added lighten/darken for grayscales, tagviewing/comment-viewing bugfixed, updated/extended help-section with tips");
        form.append(  "0.7.1 commentstore enabled, free text editing, automatic saving");
        form.append(  "0.7.0 graphical histogram functions for color/grayscale, windowing/streching for grayscale images");
        form.append(  "0.6.1 bugfixes in colormanagement, zooming, penpaint");
        form.append(  "0.6.0 negative and positive zoom function, debug-system.outs enable/disable functions, build with the new wtk1.04");
        form.append(  "0.5.5 external dicom-class project started for hotsync, applet and standalone viewer versions, port is based on MitaNexPackage, but a little optimized for j2se");
        // From 0.5.0 downward each entry ends with "\n", so every version starts on its own line.
        form.append(  "0.5.0 net-browser functions for easy file selection, html/txt parsing functions, html-frame-support\n");
        form.append(  "0.4.0 rle-support for color-rgb/pal and grayscale images, limited multiframe support\n");
        form.append(  "0.3.0 supports color-tables, massive decoder update, properties-section with better color-test, db-scan-function, supports db-deletion\n");
        form.append(  "0.2.2 added help-section, ibm websphere-test-trial for ipaq-pocketpc and palmos\n");
        form.append(  "0.2.1 properties section changed\n");
        form.append(  "0.2.0 1st public release, midp1.03-version full http1.1 support, rgb-color-coded images, error correction in decoder\n");
        form.append(  "0.1.0 first midp-version, supports, dicom-tag-db-get/study, dicomimage-online-get/offline view with: grayscale, uncompressed, resctrictions in dicomstructure\n");
        form.append(  "0.0.9 test with very restricted test-functions in the old KVM, discontinued\n");
        form.append(  "=====\n");
        // Section 4 collects tips on image tools, HTTP serving, securing network access and
        // protecting data on the device.
        form.append(  "-->4:\n");
        form.append(  "* Dicom Image generation/conversion/editing on desktops: e.g. with the free ImageJ-Toolkit and the Dicom-Plugin or the free XMedCon Dicom Toolkit\n");
        form.append(  "* Chromatek images: can be generated with our Desktop Toolkit or e.g. a Autocad / Photoshop Plugin, see also www.chromatek.com\n");
        form.append(  "* Http-serving: free beginner server: Xitami-webserver or advanced free Apache-Webserver\n");
        form.append(  "* You can find all software tips via searching the names of the tools with a web-search-engine like google\n");
        form.append(  "* For securing your connections via WLAN, enable WEP-key encryption (128bit not 64) and mac-filtering");
        form.append(  "* The webserver should also support only limited access to the data via ip-filtering (your device must have an unique ip), password check and https will be supported in later releases.");
        form.append(  "* The data on the devices are not encrypted at this development state, so you should anonymize the patient specific data. Upcoming releases will support blowfish, but the exact release Version is unknown at this state. On Palm devices you can lock the device with freeware tools or the internal (not very strong) keylock");
        // EXIT type with priority 1. This is the form's only command and its only exit path.
        exitCommand = new Command("Exit",Command.EXIT, 1);

        form.addCommand(exitCommand);
        // Registers this MIDlet to receive the Exit press in commandAction.
        form.setCommandListener(this);
        // The tutorial becomes visible only here, after all items and the command have been added.
        this.display.setCurrent(form);
    }
    /**
     * Nothing is released while paused. The form and command stay as built.
     */
    public void pauseApp(){}
    /**
     * Does the same cleanup whatever the unconditional flag says: it clears the current
     * displayable and drops the form reference.
     */
    public void destroyApp(boolean unconditional){
        display.setCurrent(null);
        form = null;
    }
    /**
     * Only exitCommand triggers shutdown; any other command is ignored. destroyApp is called first
     * because notifyDestroyed ends the MIDlet without calling it.
     */
    public void commandAction(Command command, Displayable displayable){
        if (command == exitCommand){
           destroyApp(false);
           this.notifyDestroyed();
        }

    }
}
