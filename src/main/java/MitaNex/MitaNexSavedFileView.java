/*
 * Browses record stores whose names start with "MIDPDfi". Each is a header of key=value records
 * that names three companion stores (image rows, tag strings, comments) and gives the image's
 * size, depth, value range and colour layout. The MIDlet is the one CommandListener for every
 * screen: commandAction branches on which Displayable fired, changes shared fields, then sets the
 * listener and the current screen for the next step. A file must be opened through File, Menu,
 * Select before Image, Tags or Comments react, because those entries act only while selectedIndex
 * is not -1. The nested ImageCanvas reads the open data store and the MIDlet's metadata fields
 * directly, sets itself up in showNotify once per entry from the main list, and paints either the
 * image or, in windowing mode, a histogram whose bounds drive the grayscale window.
 */
package MitaNex;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class MitaNexSavedFileView extends MIDlet implements CommandListener
{
  /**
   * When set, progress and errors are printed to standard output; otherwise most caught exceptions
   * leave no trace.
   */
  boolean debug = false;

  /**
   * The four stores of the selected file: header, tags, image data and comments. They stay open
   * from Select until another Select, Delete, Rename/Copy or exit closes them.
   */
  private RecordStore fileStore = null;
  private RecordStore tagStore = null;
  private RecordStore dataStore = null;
  private RecordStore commentStore = null;
  /**
   * Each enumeration lives for one header or comment scan and is then destroyed and set to null.
   */
  private RecordEnumeration recordEnum = null;
  private RecordEnumeration commentEnum = null;

  private Display display;
  private List mainList;
  private List fileList;
  private TextBox commentBox;
  private List tagList;
  private List imageMenu;
  private List tagMenu;
  private List fileMenu;
  private List zoomList;
  private List zoomShortList;
  private List lightenList;
  private List foundTagsList;
  private TextBox searchBox;
  private TextBox renameBox;
  private Form infoForm;
  private Command exitCommand, okCommand, backCommand, menuCommand;

  /**
   * While false, Ok on the main list does nothing at all.
   */
  private boolean hasStores = false;
  /**
   * Position in fileList of the open file, or -1 when none is open; the Image, Tags and Comments
   * entries and the close calls in several branches test for -1.
   */
  private int selectedIndex = -1;
  private String[] storeNames;
  private ImageCanvas imageCanvas;
  /**
   * Vertical step, in screen pixels, between drawn image rows.
   */
  private int rowStep = 1;
  /**
   * Cleared each time Image is chosen so that ImageCanvas.showNotify runs its full setup again.
   */
  private boolean initialized = false;
  /**
   * windowing switches the canvas to the histogram screen; histogramCached keeps the counted
   * histogram until another file is selected; commentsLoaded and tagsLoaded make the comment and
   * tag stores be read once per selected file.
   */
  private boolean windowing,histogramCached,commentsLoaded,tagsLoaded;
  /**
   * The three companion store names, taken from the header's DataFileName=, TagFileName= and
   * CommentFileName= records.
   */
  private String searchTerm,previewName,dataFileName,tagFileName,commentFileName;

  /**
   * Metadata parsed from the header on Select, plus view settings shared with the canvas. zoomX
   * and zoomY hold the chosen zoom: negative values magnify (-2 draws each pixel twice), positive
   * values skip source pixels (4 draws every fourth), 0 and 1 show the image one to one.
   * histogramScale magnifies the histogram curves.
   */
  private int resX, resY, bitDepth, highestPixVal, smallestPixVal, colorRange, photometric, samplesPerPixel, numberOfImages, dataStartId, zoomX, zoomY, histogramScale;
  /**
   * Decides, when Ok is pressed in renameBox, whether the source stores are kept (Copy) or deleted
   * (Rename).
   */
  private boolean copyMode = false;

/**
 * The constructor.
 */
public MitaNexSavedFileView()
  {
    // The Display is fetched once; every screen change goes through it.
    display = Display.getDisplay(this);
  }

/**
 * onResume
 */
  public void onResume()
  {
  }

/**
 * onIdle
 */
  public void onIdle()
  {
  }

/**
 * buildUi
 */
  public void buildUi()
  {
    // Only stores whose name begins with "MIDPDfi" are listed as saved files.
    fileList = new List("FileSelect",List.EXCLUSIVE);
    // listRecordStores returns null when the suite owns no record stores, which leaves hasStores
    // false.
    storeNames = RecordStore.listRecordStores();
    int i = -1;
    if(storeNames != null){
      try{
        while (i<storeNames.length-1){
          i++;
          if(storeNames[i].indexOf("MIDPDfi")==0)fileList.append(storeNames[i],null);
        }
        // i ends at storeNames.length - 1, so any existing store, even one not starting with
        // "MIDPDfi", sets hasStores.
        if (i>=0) hasStores = true;
      }
      catch(Exception e){}
    }else hasStores=false;   
    
    tagList = new List("DicomTags",List.EXCLUSIVE);
    // The comment editor holds at most 1024 characters, and saving writes its whole text into one
    // record.
    commentBox = new TextBox("Comments","",1024,TextField.ANY);
    imageCanvas = new ImageCanvas(this);
    mainList = new List("SavedFileView - no file selected",List.EXCLUSIVE);
    mainList.append("File",null);
    mainList.append("Image",null);
    mainList.append("Tags",null);
    mainList.append("Comments",null);
    fileMenu = new List("File Commands",List.EXCLUSIVE);
    fileMenu.append("Select",null);
    fileMenu.append("Delete",null);
    fileMenu.append("Rename",null);
    fileMenu.append("Copy",null);
    foundTagsList = new List("Found Tags",List.EXCLUSIVE);
    searchBox = new TextBox("Searchterm","",50,TextField.ANY);
    // Names built from this box carry at most ten typed characters between the prefix and the time
    // stamp.
    renameBox = new TextBox("Rename DB","",10,TextField.ANY);
    // Entry order matters: commandAction maps index 0 to +10000, index 5 to reset and index 10 to
    // -10000.
    lightenList = new List("Lighten/Darken",List.EXCLUSIVE);
    lightenList.append("+10000",null);
    lightenList.append("+1000",null);
    lightenList.append("+100",null);
    lightenList.append("+10",null);
    lightenList.append("+1",null);
    lightenList.append("reset",null);    
    lightenList.append("-1",null);
    lightenList.append("-10",null);
    lightenList.append("-100",null);    
    lightenList.append("-1000",null);
    lightenList.append("-10000",null);
    // commandAction acts by index: 0 paint mode, 1 histogram, 2 inversion, 3 brightness, 4 zoom.
    // Entries 0, 2, 3 and 4 are relabelled with the current setting.
    imageMenu = new List("Image Commands",List.EXCLUSIVE);
    imageMenu.append("Paintmode (>Standard<, Steinberg)",null);
    imageMenu.append("Histogram/Windowing",null);
    imageMenu.append("Inversion (off)",null);
    imageMenu.append("Lighten+/Darken- (0)",null);
    imageMenu.append("Zoom+/- (0)",null);
    // Index 0 maps to -16, index 4 to 0 and index 8 to 16, as the bracketed numbers show.
    zoomList = new List("Zoom",List.EXCLUSIVE);
    zoomList.append("x16 (-16)",null);
    zoomList.append("x8 (-8)",null);
    zoomList.append("x4 (-4)",null);
    zoomList.append("x2 (-2)",null);
    zoomList.append("normal (0)",null);
    zoomList.append("x0.5 (2)",null);
    zoomList.append("x0.25 (4)",null);
    zoomList.append("x0.125 (8)",null);
    zoomList.append("x0.0625 (16)",null);
    // Shown only in histogram mode, where indexes 0 to 4 give histogramScale -16, -8, -4, -2 and
    // 0.
    zoomShortList = new List("Zoom",List.EXCLUSIVE);
    zoomShortList.append("x16",null);
    zoomShortList.append("x8",null);
    zoomShortList.append("x4",null);
    zoomShortList.append("x2",null);
    zoomShortList.append("normal",null); 
    tagMenu= new List("Tag Commands",List.EXCLUSIVE);
    tagMenu.append("Search",null);
    tagMenu.append("Anonymize",null);
    // All screens share these four Command objects; commandAction tells them apart by identity, so
    // Back and Menu act differently although both have type BACK.
    exitCommand = new Command("Exit", Command.EXIT, 1);
    okCommand = new Command("Ok", Command.SCREEN, 1);
    backCommand = new Command("Back", Command.BACK, 1);
    menuCommand = new Command("Menu", Command.BACK, 1);
    mainList.addCommand(exitCommand);
    mainList.addCommand(okCommand);
    foundTagsList.addCommand(backCommand);
    searchBox.addCommand(backCommand);
    searchBox.addCommand(okCommand);
    renameBox.addCommand(backCommand);
    renameBox.addCommand(okCommand);
    lightenList.addCommand(backCommand);
    lightenList.addCommand(okCommand);
    fileList.addCommand(backCommand);
    fileList.addCommand(menuCommand);
    tagList.addCommand(backCommand);
    tagList.addCommand(menuCommand);
    commentBox.addCommand(backCommand);
    commentBox.addCommand(okCommand);
    fileMenu.addCommand(backCommand);
    fileMenu.addCommand(okCommand);
    imageCanvas.addCommand(backCommand);
    imageCanvas.addCommand(menuCommand);
    imageMenu.addCommand(backCommand);
    imageMenu.addCommand(okCommand);
    zoomList.addCommand(backCommand);
    zoomList.addCommand(okCommand);
    zoomShortList.addCommand(backCommand);
    zoomShortList.addCommand(okCommand);
    tagMenu.addCommand(backCommand);
    tagMenu.addCommand(okCommand);
    
    // Only the main list gets its listener here; every other screen receives it in commandAction
    // right before it is shown.
    mainList.setCommandListener(this);
    display.setCurrent(mainList);
  }

/**
 * Entry point.
 */
  public void startApp()
  {
    // The whole UI, store list included, is rebuilt on each call, so a later startApp starts again
    // at the main list with the list read anew.
    buildUi();
  }

/**
 * Does nothing.
 */
  public void pauseApp()
  {
  }

/**
 * Closes the open record stores and releases the display.
 *
 * @param unconditional   ignored
 */
  public void destroyApp(boolean unconditional)
  {
    // Stores are open only while a file is selected. The four closes share one try, so the first
    // close that throws skips those after it.
    if (selectedIndex != -1) {
      try {
        closeStore(fileStore);
        closeStore(tagStore);
        closeStore(dataStore);  
        closeStore(commentStore);
      }catch(Exception e){}
    }
    display.setCurrent(null);
    mainList = null;
  }

/**
 * Respond to commands.  The <b>exitCommand</b> will cause
 * do destroyApp()
 *
 * @param c   the Command activated by the user
 * @param d   the Displayable the Command was activated on
 */
  public void commandAction(Command c, Displayable d)
  {
    // Ok copies the chosen value into both axes and into the imageMenu label; the image shows it
    // only after Back on imageMenu invalidates the drawn image.
    if(d==zoomList){
      if(c==backCommand) {imageMenu.setCommandListener(this);display.setCurrent(imageMenu);}
      if(c==okCommand){
        if(zoomList.getSelectedIndex()==0)zoomX=-16;
        if(zoomList.getSelectedIndex()==1)zoomX=-8;
        if(zoomList.getSelectedIndex()==2)zoomX=-4;
        if(zoomList.getSelectedIndex()==3)zoomX=-2;
        if(zoomList.getSelectedIndex()==4)zoomX=0;
        if(zoomList.getSelectedIndex()==5)zoomX=2;
        if(zoomList.getSelectedIndex()==6)zoomX=4;
        if(zoomList.getSelectedIndex()==7)zoomX=8;
        if(zoomList.getSelectedIndex()==8)zoomX=16;
        zoomY=zoomX;
        imageMenu.set(4,"Zoom+/- ("+zoomX+")",null);
        imageMenu.setCommandListener(this);
        display.setCurrent(imageMenu);
      }
    }
    // The chosen value lowers the shift applied to each bin count when the histogram is next
    // painted.
    if(d==zoomShortList){
      if(c==backCommand) {imageCanvas.setCommandListener(this);display.setCurrent(imageCanvas);}
      if(c==okCommand){
        if(zoomShortList.getSelectedIndex()==0)histogramScale=-16;
        if(zoomShortList.getSelectedIndex()==1)histogramScale=-8;
        if(zoomShortList.getSelectedIndex()==2)histogramScale=-4;
        if(zoomShortList.getSelectedIndex()==3)histogramScale=-2;
        if(zoomShortList.getSelectedIndex()==4)histogramScale=0;
        imageCanvas.setCommandListener(this);
        display.setCurrent(imageCanvas);
      }      
    }    
    // Each step adds to the current brightness, index 5 sets it to 0, and setBrightness keeps the
    // result within -65535..65535; 65000 plus 1000 gives 65535.
    if(d==lightenList){
      if(c==backCommand) {imageMenu.setCommandListener(this);display.setCurrent(imageMenu);}
      if(c==okCommand){
        if(lightenList.getSelectedIndex()==0)imageCanvas.setBrightness(imageCanvas.getBrightness()+10000);
        if(lightenList.getSelectedIndex()==1)imageCanvas.setBrightness(imageCanvas.getBrightness()+1000);
        if(lightenList.getSelectedIndex()==2)imageCanvas.setBrightness(imageCanvas.getBrightness()+100);
        if(lightenList.getSelectedIndex()==3)imageCanvas.setBrightness(imageCanvas.getBrightness()+10);
        if(lightenList.getSelectedIndex()==4)imageCanvas.setBrightness(imageCanvas.getBrightness()+1);
        if(lightenList.getSelectedIndex()==5)imageCanvas.setBrightness(0);
        if(lightenList.getSelectedIndex()==6)imageCanvas.setBrightness(imageCanvas.getBrightness()-1);
        if(lightenList.getSelectedIndex()==7)imageCanvas.setBrightness(imageCanvas.getBrightness()-10);
        if(lightenList.getSelectedIndex()==8)imageCanvas.setBrightness(imageCanvas.getBrightness()-100);
        if(lightenList.getSelectedIndex()==9)imageCanvas.setBrightness(imageCanvas.getBrightness()-1000);
        if(lightenList.getSelectedIndex()==10)imageCanvas.setBrightness(imageCanvas.getBrightness()-10000);
        imageMenu.set(3,"Lighten+/Darken- ("+imageCanvas.getBrightness()+")",null);
        imageMenu.setCommandListener(this);
        display.setCurrent(imageMenu);
      }
    }
    
    if(d==imageMenu){
      // Leaving the menu invalidates the image, so the next paint draws it afresh with the current
      // zoom, brightness, inversion and paint mode.
      if(c==backCommand){ imageCanvas.setCommandListener(this);imageCanvas.invalidateImage();display.setCurrent(imageCanvas);}
      if(c==okCommand){
        if(imageMenu.getSelectedIndex()==0)
           {
            imageCanvas.setSteinberg(!imageCanvas.isSteinberg());
            if (imageCanvas.isSteinberg()) imageMenu.set(0,"Paintmode (Standard, >Steinberg<)",null); else imageMenu.set(0,"Paintmode (>Standard<, Steinberg)",null);
           }
        if(imageMenu.getSelectedIndex()==2)
           {
            imageCanvas.setInverted(!imageCanvas.isInverted());
            if (imageCanvas.isInverted()) imageMenu.set(2,"Inversion (on)",null); else imageMenu.set(2,"Inversion (off)",null);
           }
        // The title shows the file's value range and the current offset, for example
        // "L/D:0-4095:100".
        if(imageMenu.getSelectedIndex()==3){lightenList.setTitle("L/D:"+smallestPixVal+"-"+highestPixVal+":"+imageCanvas.getBrightness());lightenList.setCommandListener(this);display.setCurrent(lightenList);}
        if(imageMenu.getSelectedIndex()==4){zoomList.setCommandListener(this);display.setCurrent(zoomList);}
        // In histogram mode the canvas paints histogram curves and the arrow keys move window
        // bounds instead of panning.
        if(imageMenu.getSelectedIndex()==1){windowing=true;imageCanvas.setCommandListener(this);display.setCurrent(imageCanvas);}
        if(imageMenu.getSelectedIndex()==5){}
      }
    }
      
    if(d==foundTagsList){
      if(c==backCommand) {tagList.setCommandListener(this);display.setCurrent(tagList);}
    }
    
    if(d==searchBox){
      if(c==backCommand) {tagMenu.setCommandListener(this);display.setCurrent(tagList);}
      if(c==okCommand){
        searchTerm=searchBox.getString();
        // An empty search becomes the literal term "empty", matching only entries that contain
        // that word.
        if(searchTerm.length()==0) searchTerm = "empty";        
        foundTagsList.setTitle(searchTerm);
        // Old results are deleted from the end down so the indexes stay valid; matching is a
        // case-sensitive substring test.
        for (int i = foundTagsList.size()-1;i>=0;i--) foundTagsList.delete(i);
        for (int i = 0;i<tagList.size();i++) if(tagList.getString(i).indexOf(searchTerm)>=0)foundTagsList.append(tagList.getString(i),null);
        foundTagsList.setCommandListener(this);
        display.setCurrent(foundTagsList);
      }     
    }
    
    if(d==tagMenu){
      if(c==backCommand) {tagList.setCommandListener(this);display.setCurrent(tagList);}
      if(c==okCommand){
        if(tagMenu.getSelectedIndex()==0){searchBox.setCommandListener(this);display.setCurrent(searchBox);}
        if(tagMenu.getSelectedIndex()==1){
          for (int i = 0;i<tagList.size();i++){ 
            // Only entries where "(0010", the patient group, starts within the first seven
            // characters and that still hold a ':' are changed. Everything from the first ':' on
            // is cut off, and the shortened text is written back. The list is filled in record-id
            // order, so list index i holds record id i+1. If the tags were never loaded the list is
            // empty and nothing changes.
            if ((tagList.getString(i).indexOf("(0010")>=0)&&(tagList.getString(i).indexOf("(0010")<=6)&&(tagList.getString(i).indexOf(":")>=0)){   
              tagList.set(i,tagList.getString(i).substring(0,tagList.getString(i).indexOf(":")),null);
              try { //save entry in db
                tagStore.setRecord(i+1, tagList.getString(i).getBytes(), 0, tagList.getString(i).length());
              }
              catch (Exception e){if(debug) System.out.println("Error in anonymizing dbrecord"+e.toString());}
            }
          }
          tagList.setCommandListener(this);
          display.setCurrent(tagList); 
        }
      }     
    }    
    
    if(d==imageCanvas){
      if(c==menuCommand){
        // In histogram mode Menu opens the histogram magnification list instead of the image menu.
        if(windowing){zoomShortList.setCommandListener(this);display.setCurrent(zoomShortList);}
        else{imageMenu.setCommandListener(this);display.setCurrent(imageMenu);}
      }
      // Back first leaves histogram mode for the image menu; only a Back from the plain image
      // returns to the main list.
      if(c==backCommand) {if(windowing){windowing=false;imageMenu.setCommandListener(this);display.setCurrent(imageMenu);}else {mainList.setCommandListener(this);display.setCurrent(mainList);}}
    }
    
    if(d==commentBox){
      if(c==okCommand){
        try {           
          // Empty text is stored as "empty". The text overwrites the record whose id equals the
          // record count, the last one when ids run from 1 without gaps; with no records, id 0
          // makes setRecord throw and the catch adds record 1 instead.
          if (commentBox.getString().length()==0)commentBox.setString("empty");
          commentStore.setRecord(commentStore.getNumRecords(), commentBox.getString().getBytes(), 0, commentBox.getString().getBytes().length);
        }
        catch (Exception e){
          if(debug) System.out.println("Error in Adding to RecordStore "+e.toString());
          try {commentStore.addRecord(commentBox.getString().getBytes(), 0, commentBox.getString().getBytes().length);}
          catch (Exception f) {}
        }
        mainList.setCommandListener(this);
        display.setCurrent(mainList);
      } 
      if(c==backCommand) {mainList.setCommandListener(this);display.setCurrent(mainList);}
    }
    
    if(d==tagList){
      if(c==menuCommand) {tagMenu.setCommandListener(this);display.setCurrent(tagMenu);}
      if(c==backCommand) {mainList.setCommandListener(this);display.setCurrent(mainList);}
    }    
    
    if (d==renameBox){
      if(c==backCommand) {fileList.setCommandListener(this);display.setCurrent(fileList);}      
      if(c==okCommand){
        if(debug)System.out.println("Copying/Renaming");
        boolean failed = false;
        // Every new store name ends in "-", the typed text, "-" and the current milliseconds; the
        // Copy and Rename prefill cuts the name at its last '-' to drop that stamp again.
        String suffix =  "-"+renameBox.getString()+"-"+System.currentTimeMillis();
        
        try {
          // All stores of the current file are closed before copying; the steps below reopen the
          // sources by name.
          closeStore(fileStore);
          closeStore(tagStore);
          closeStore(dataStore);
          closeStore(commentStore);
        }catch(Exception e){if(debug)System.out.println(e.toString());
        }
    
        // The selected header is read again, only for the three companion store names.
        selectedIndex = fileList.getSelectedIndex();
        if (selectedIndex>=0) {
          try{fileStore = openStore(fileList.getString(selectedIndex));}  
          catch (Exception e){failed = true; if (debug) System.out.println(e.toString());}                 // Open RecordStore
          try {  
            recordEnum =  enumerateRecords(fileStore); // Enumeration of Datarecords 
            while(recordEnum.hasNextElement()){
              byte[] record = recordEnum.nextRecord();
              String element = new String(record);
              if (element.indexOf("Version=")==0){}
              if (element.indexOf("DataFileName=")==0) {dataFileName = element.substring(13);}
              if (element.indexOf("TagFileName=")==0) {tagFileName = element.substring(12);}
              if (element.indexOf("CommentFileName=")==0) {commentFileName = element.substring(16);}
              if (debug) System.out.println(element);
            }
          }
          catch (Exception e){failed = true; if (debug) System.out.println(e.toString());}
          
          recordEnum.destroy();
          recordEnum = null;
        }
  
        //Creating copies of MIDPDfi, MIDPDid, MIDPDdt (a failed copy is closed and deleted below)
        RecordStore fi = null, id = null, dt = null, cs = null;
        try {
          if (debug) System.out.println("Copying fi");
          // The header copy keeps every record in order but replaces records 2, 3 and 4 with names
          // pointing at the new data, tag and comment stores, so those ids must hold the three
          // name records in the source header.
          fi = openStore("MIDPDfi"+suffix);
          for(int x=1;x<=fileStore.getNumRecords();x++){
            if (x==2) addStringRecord(fi,"DataFileName=MIDPDid"+suffix);
            else if (x==3) addStringRecord(fi,"TagFileName=MIDPDdt"+suffix);
            else if (x==4) addStringRecord(fi,"CommentFileName=MIDPDcs"+suffix);
            else addBytesRecord(fi,fileStore.getRecord(x));
          }
          closeStore(fi);
          closeStore(fileStore);

          if (debug) System.out.println("Copying id");
          // Data and tag records are appended in id order; a new store numbers them from 1, so
          // DataStartId and the tag list's index rule still hold in the copy when the source ids
          // have no gaps.
          dataStore = openStore(dataFileName);
          id = openStore("MIDPDid"+suffix);
          for(int x=1;x<=dataStore.getNumRecords();x++){
              addBytesRecord(id,dataStore.getRecord(x));
          }   
          closeStore(id);
          closeStore(dataStore);
          
          if (debug) System.out.println("Copying dt");
          tagStore = openStore(tagFileName);
          dt = openStore("MIDPDdt"+suffix);
          for(int x=1;x<=tagStore.getNumRecords();x++){
            addBytesRecord(dt,tagStore.getRecord(x));
          } 
          closeStore(dt);
          closeStore(tagStore);

        }catch (Exception e){
          failed = true; if(debug) System.out.println("Error Rename DB fi,id,dt: "+e.toString());
        }
           
        // The comments are copied in a try of their own, so their failure is recorded even when
        // the other three copies succeeded.
        try {
          if (debug) System.out.println("Copying cs");
          commentStore = openStore(commentFileName); 
          cs = openStore("MIDPDcs"+suffix);
          for(int x=1;x<=commentStore.getNumRecords();x++){
            addBytesRecord(cs,commentStore.getRecord(x));
          } 
          closeStore(cs);
          closeStore(commentStore);
        }catch (Exception e){  
          failed = true; if(debug)System.out.println("Error Rename DB cs: "+e.toString());
        }
        
        //Delete old Datafiles
        if (failed == false){
          // Rename deletes the four source stores and renames the list entry in place; Copy keeps
          // them and appends the new header name.
          if (copyMode==false){
            selectedIndex = fileList.getSelectedIndex();
            try { RecordStore.deleteRecordStore(fileList.getString(selectedIndex)); } //deleting FileRecordStore
            catch(Exception e){}
            try { RecordStore.deleteRecordStore(dataFileName); }  // deleting Datenrecord (dataStore)
            catch(Exception e){}
            try { RecordStore.deleteRecordStore(tagFileName); } // deleting Dicom Tags (tagStore)
            catch(Exception e){}
            try { RecordStore.deleteRecordStore(commentFileName); } // deleting Dicom Comments (commentStore)
            catch(Exception e){}
            fileList.set(selectedIndex,"MIDPDfi"+suffix,null);
          }
          else fileList.append("MIDPDfi"+suffix,null);
        }
        else{
          // An open store cannot be deleted; closing one that is closed already throws.
          try { closeStore(fi); } catch(Exception e){}
          try { closeStore(id); } catch(Exception e){}
          try { closeStore(dt); } catch(Exception e){}
          try { closeStore(cs); } catch(Exception e){}
          // The copies are deleted by name whether or not each one was created.
          try { RecordStore.deleteRecordStore("MIDPDfi"+suffix); } //deleting copied FileRecordStore
          catch(Exception e){}
          try { RecordStore.deleteRecordStore("MIDPDid"+suffix); } //deleting copied dataStore
          catch(Exception e){}
          try { RecordStore.deleteRecordStore("MIDPDdt"+suffix); } //deleting copied tagStore
          catch(Exception e){}
          try { RecordStore.deleteRecordStore("MIDPDcs"+suffix); } //deleting copied commentStore
          catch(Exception e){}
        }             
        // Either way no file stays open, so the renamed or copied file must be selected again.
        mainList.setTitle("SavedFileView - No File"); // reset title of mainList
        selectedIndex = -1; // reset selectedIndex
        fileList.setCommandListener(this);
        display.setCurrent(fileList);
      }
    }    
    
    if (d==fileMenu){
      if(c==backCommand) {fileList.setCommandListener(this);display.setCurrent(fileList);}
      if(c==okCommand){
        if(fileMenu.getSelectedIndex()==3){
          copyMode = true;
          // a local index: the selected file stays selected until Ok
          int selectedIndex = fileList.getSelectedIndex();
          renameBox.setTitle("CopyDB: "+fileList.getString(selectedIndex));
          // Pre-fills the box with the store name from index 8, just after the prefix "MIDPDfi-",
          // up to its last '-', which leaves out the time stamp that rename appends. A name with no
          // '-' at or after index 8 makes substring throw.
          renameBox.setString(fileList.getString(selectedIndex).substring(8,fileList.getString(selectedIndex).lastIndexOf('-')));
          renameBox.setCommandListener(this);
          display.setCurrent(renameBox);
        }
        
        // Rename fills the box as Copy does but clears copyMode, so a successful Ok deletes the
        // source stores.
        if(fileMenu.getSelectedIndex()==2){
          copyMode = false;
          int selectedIndex = fileList.getSelectedIndex();
          renameBox.setTitle("RenDB: "+fileList.getString(selectedIndex));
          renameBox.setString(fileList.getString(selectedIndex).substring(8,fileList.getString(selectedIndex).lastIndexOf('-')));
          renameBox.setCommandListener(this);
          display.setCurrent(renameBox);
        }

        if(fileMenu.getSelectedIndex()==1){ // Delete Datafile
          // Any open file is closed first, as an open store cannot be deleted.
          if (selectedIndex != -1) {
            try {
              closeStore(fileStore);
              closeStore(tagStore);
              closeStore(dataStore);  
              closeStore(commentStore); 
            }  catch(Exception e){}
          }
          
          // The header is opened again for the companion names; the data, tag and comment stores
          // are deleted by name, then the header is closed and deleted and its list entry removed.
          selectedIndex = fileList.getSelectedIndex();
          if (selectedIndex>=0) {
            try{fileStore = openStore(fileList.getString(selectedIndex));}  catch (Exception e){}                 // Open RecordStore
            try {  
              recordEnum =  enumerateRecords(fileStore); // Enumeration of Datarecords 
              while(recordEnum.hasNextElement()){
                byte[] record = recordEnum.nextRecord();
                String element = new String(record);
                if (element.indexOf("Version=")==0){}
                if (element.indexOf("DataFileName=")==0) {dataFileName = element.substring(13);}
                if (element.indexOf("TagFileName=")==0) {tagFileName = element.substring(12);}
                if (element.indexOf("CommentFileName=")==0) {commentFileName = element.substring(16);}
                if (debug) System.out.println(element);
              }
            }
            catch (Exception e){}
            recordEnum.destroy();
            recordEnum = null;
            System.gc();
            // Deleting all files
            try{ RecordStore.deleteRecordStore(dataFileName); }  // deleting Datenrecord (dataStore)
            catch(Exception e){}
            try{ RecordStore.deleteRecordStore(tagFileName); } // deleting Dicom Tags (tagStore)
            catch(Exception e){}
            try { RecordStore.deleteRecordStore(commentFileName); } // deleting Dicom Comments (commentStore)
            catch(Exception e){}
            try { closeStore(fileStore); RecordStore.deleteRecordStore(fileList.getString(selectedIndex)); } //deleting FileRecordStore
            catch(Exception e){}
            fileList.delete(selectedIndex);
          }
          selectedIndex = -1; // reset selectedIndex
          mainList.setTitle("SavedFileView - No File"); // reset title of mainList
          fileList.setCommandListener(this);
          display.setCurrent(fileList);
        }
        
        if(fileMenu.getSelectedIndex()==0){ //Select File
          if (selectedIndex != -1) {
            try {
              closeStore(fileStore);
              closeStore(tagStore);
              closeStore(dataStore); 
              closeStore(commentStore);    
            }  catch(Exception e){}
          }
          
          selectedIndex = fileList.getSelectedIndex();
          if (selectedIndex>=0) {
            mainList.setTitle("SavedFileView - "+ fileList.getString(selectedIndex));
            try{fileStore = openStore(fileList.getString(selectedIndex));}  catch (Exception e){}                 // Open RecordStore
            // Header records are matched by key prefix, so their order in the store does not
            // matter; a value that Integer.parseInt rejects throws out of the loop and leaves the
            // remaining records unread.
            try {  
              recordEnum =  enumerateRecords(fileStore); // Enumeration of Datarecords 
              while(recordEnum.hasNextElement()){
                byte[] record = recordEnum.nextRecord();
                String element = new String(record);
                if (element.indexOf("Version=")==0){}
                if (element.indexOf("DataFileName=")==0) {dataFileName = element.substring(13);}
                if (element.indexOf("TagFileName=")==0) {tagFileName = element.substring(12);}
                if (element.indexOf("CommentFileName=")==0) {commentFileName = element.substring(16);}
                if (element.indexOf("ResX=")==0) {resX=Integer.parseInt(element.substring(5));}
                if (element.indexOf("ResY=")==0) { resY=Integer.parseInt(element.substring(5));}
                if (element.indexOf("Depth=")==0) { bitDepth=Integer.parseInt(element.substring(6));}
                if (element.indexOf("SmallestPixVal=")==0) {smallestPixVal=Integer.parseInt(element.substring(15));}
                if (element.indexOf("HighestPixVal=")==0) {highestPixVal=Integer.parseInt(element.substring(14));}
                // IsColorImage holds the layout code the canvas branches on; codes 10 and 11 give
                // three samples per pixel, every other code one.
                if (element.indexOf("IsColorImage=")==0){
                  photometric=Integer.parseInt(element.substring(13));
                  switch(photometric){
                    case 0: samplesPerPixel = 1; break;   //Grayscale
                    case 10: samplesPerPixel = 3; break;  //Colorimage with interleaved R-G-B
                    case 11: samplesPerPixel = 3; break;  //Colorimage R_G_B subsequently 
                    default: samplesPerPixel = 1; break;
                  }
                }
                if (element.indexOf("NumberOfImages=")==0) {numberOfImages=Integer.parseInt(element.substring(15));}
                if (element.indexOf("DataStartId=")==0) {dataStartId=Integer.parseInt(element.substring(12));}
                if (debug) System.out.println(element);
              }
            }
            catch (Exception e){}
            recordEnum.destroy();
            recordEnum = null;
            System.gc();
            // The companion stores are opened by the names just read; an empty name or a failed
            // open leaves the field null.
            try { tagStore = openStore(tagFileName); }  // Open TagStore
            catch (Exception e){}
            try { dataStore = openStore(dataFileName); }  // Open dataStore
            catch (Exception e){}
            try { commentStore = openStore(commentFileName); }  // Open commentStore
            catch (Exception e){}  
            // Per-file view state is reset: zoom 0, histogram to be recounted, tags and comments
            // to be reloaded, pan back at the top-left corner.
            zoomX = 0;
            zoomY = 0;
            histogramCached = false;
            commentsLoaded = false;
            tagsLoaded = false;
            for (int i = tagList.size()-1;i>=0;i--) tagList.delete(i);
            imageCanvas.resetPan();
          }
          mainList.setCommandListener(this);
          display.setCurrent(mainList);
        }
      }
    }    
    
      if (d==fileList){
        if(c==backCommand) {mainList.setCommandListener(this);display.setCurrent(mainList);}
        if(c==menuCommand) {fileMenu.setCommandListener(this);display.setCurrent(fileMenu);}
      }
    
    
    // main list
    if(d==mainList){
      if(c==exitCommand) {
        destroyApp(false); 
        notifyDestroyed();
      }
      // File is reachable whenever any store exists; Image, Tags and Comments also need an open
      // file.
      if((hasStores)&&(c==okCommand)){
        if(mainList.getSelectedIndex()==0){//File
          fileList.setCommandListener(this);
          display.setCurrent(fileList);
        }        
        if (selectedIndex != -1) {
          if(mainList.getSelectedIndex()==1){//Image
            imageCanvas.setCommandListener(this);
            // Clearing initialized makes the canvas recompute depth, scale, zoom and window in
            // showNotify.
            initialized = false;
            display.setCurrent(imageCanvas);
          }       
          if(mainList.getSelectedIndex()==2){//Tags
            // Tags are read once per selected file. List position i holds record id i+1.
            if(tagsLoaded == false){
              try {
                for (int i = 1;i<=tagStore.getNumRecords();i++){
                  byte[] record = tagStore.getRecord(i);
                  String element = new String(record);
                  tagList.append(element,null);
                }
              } catch (Exception e) {}
              System.gc();
              tagsLoaded=true;
            }
            tagList.setCommandListener(this);
            display.setCurrent(tagList);
          }        
          if(mainList.getSelectedIndex()==3){//Comments
            // Comment records are joined without separators into the editor text; commentsLoaded
            // is set even when reading fails.
            if (commentsLoaded == false){ 
              try {   
                String tmp="";             
                commentEnum = enumerateRecords(commentStore);
                while(commentEnum.hasNextElement()){
                  byte[] record = commentEnum.nextRecord();
                  tmp+= new String(record);
                }
                commentBox.setString(tmp);
              } catch (Exception e) {if(debug) System.out.println("Error in CommentList- Recordstore: "+e.toString());}
              commentsLoaded=true;
              commentEnum.destroy();
              commentEnum = null;
              System.gc();
            }
            commentBox.setCommandListener(this);
            display.setCurrent(commentBox);
          }          
        }
      }
    }
  }
   

/**
 * openStore, closeStore, enumerateRecords, addStringRecord, addBytesRecord
 */  
  
  public RecordStore openStore(String name) throws RecordStoreException{
    // Returns null for an empty name or a failed open; a missing store is created, because
    // createIfNecessary is true.
    RecordStore rs = null;
    
    if (name.length() != 0) {
      try{ 
        rs = RecordStore.openRecordStore(name, true);
      } 
      catch (RecordStoreException e){
    
      }
    }
    return rs;  
  }
  
  /**
   * Both branches close the store. getNumRecords throws RecordStoreNotOpenException on a closed
   * store, and a null store throws NullPointerException; every caller wraps these calls in a try.
   */
  public void closeStore(RecordStore rs) throws RecordStoreNotOpenException, RecordStoreException{
    // Close Recordstore
    if (rs.getNumRecords() == 0) {
      rs.closeRecordStore();
    } 
    else {
       rs.closeRecordStore();
    }          
  }
    
  public synchronized void addStringRecord(RecordStore rs, String data) throws RecordStoreException{
    // An empty string is stored as "empty". A failure reaches the caller.
    if (data.length() < 1) data = "empty"; 
    byte[] rec = data.getBytes();
    
    rs.addRecord(rec,0,rec.length);
  }
  
  /**
   * No filter and no comparator: every record is returned, in an order MIDP leaves to the
   * implementation, and keepUpdated tracks changes made during the scan.
   */
  public synchronized RecordEnumeration enumerateRecords(RecordStore rs) throws RecordStoreNotOpenException{
            return rs.enumerateRecords(null,null,true);
  }
  
  /**
   * The whole array becomes one new record; any failure reaches the caller.
   */
  public synchronized void addBytesRecord(RecordStore rs, byte[] data) throws RecordStoreException{
    rs.addRecord(data,0,data.length);
  }  

/**
 * static Class ImageCanvas
 */  
   
  public static class ImageCanvas extends Canvas{

    private Display display; 
    /**
     * Source pixel shown at the screen's top-left corner, moved by panStep per arrow press.
     */
    private int panX,panY; 
    private byte[] rowBytes,rowBytesG,rowBytesB;
    /**
     * byteDepth is bytes per stored sample, set from bitDepth in showNotify; shift is the right
     * shift that brings the value range into 0..255 for grayscale.
     */
    private int byteDepth,shift;
    private byte[] paletteHeader,paletteData;
    /**
     * The Range arrays hold a palette's entry count, first mapped value and bits per entry; the
     * Lut arrays hold the colours; the hist arrays hold one bin per screen column.
     */
    private int[] redRange,greenRange,blueRange,redLut,greenLut,blueLut,histR,histG,histB;
    /**
     * winStartSel and winEndSel are window bounds in histogram bins; windowStart and windowEnd are
     * the same bounds in raw values (bin << shiftC); depthShift fits that window into 0..255,
     * negative meaning a left shift.
     */
    private int histShiftR,histShiftG,histShiftB,winStartSel,winEndSel,windowStart,windowEnd,depthShift; 
    /**
     * A pan flag is false while its step still waits to be applied in paint. imageDrawn false asks
     * for a full redraw, overviewDrawn false for the overview, cursorPending false for the touch
     * marker.
     */
    private boolean isCenter,imageDrawn,cursorPending,panLeftDone,panRightDone,panUpDone,panDownDone,overviewDrawn,inverted,steinberg; 
    /**
     * Error rows for Steinberg dithering: the current screen row and the next.
     */
    private int[] errorRow,errorNextRow;
    /**
     * zoomX, zoomY and their counters are working copies used while drawing; posX and posY hold
     * the last touch; scaleX and scaleY fit the whole image on screen; shiftC is the histogram bin
     * shift.
     */
    private int panStep,posX,posY,x1,y1,scaleX,scaleY,zoomX,zoomY,zoomX1,zoomY1,zoomCountX,zoomCountY,shiftC;
    private Timer timer;
    private RepaintTask repaintTask;
    /**
     * The owning MIDlet, whose fields supply metadata, the open data store, zoom and the windowing
     * flag.
     */
    private final MitaNexSavedFileView mAinstance;
    private int brightness;

    /**
     * Called by RepaintTask on the timer thread; repaint only queues a paint request for the UI
     * thread.
     */
    private void requestRepaint()
    {
        repaint();
    }

    public void setBrightness(int brightness) {
      this.brightness = brightness;
      // The value is added to each grayscale sample before shifting and to each inverted palette
      // channel.
      if (this.brightness>65535) this.brightness=65535;
      if (this.brightness<-65535) this.brightness=-65535;
    }
    
    public int getBrightness(){
      return brightness;
    }
    
    public void setInverted(boolean inverted) {
      this.inverted = inverted;
    }
    
    public boolean isInverted(){
      return inverted;
    }

    public void setSteinberg(boolean steinberg) {
      this.steinberg = steinberg;
    }

    public boolean isSteinberg(){
      return steinberg;
    }

    /**
     * Steinberg paint mode: Floyd-Steinberg error diffusion turns the gray value at screen column
     * posX black or white (threshold 128) and passes the error on: 7/16 to the right, 3/16 down-left,
     * 5/16 down and 1/16 down-right. Column 0 starts a new screen row. The arrays are offset by one.
     */
    private int dither(int gray, int posX) {
      // At column 0 the row that gathered errors for the line below becomes current and a zeroed
      // row replaces it; the width + 3 length fits indexes posX to posX + 2 at the last column.
      // Gray 100 gives level 0 and error 100, passing 43 right, 18 down-left, 31 down and 6
      // down-right.
      if (posX == 0) { errorRow = errorNextRow; errorNextRow = new int[getWidth()+3]; }
      gray += errorRow[posX+1];
      int level = (gray < 128) ? 0 : 255;
      errorRow[posX+2] += (gray-level)*7/16;
      errorNextRow[posX] += (gray-level)*3/16;
      errorNextRow[posX+1] += (gray-level)*5/16;
      errorNextRow[posX+2] += (gray-level)/16;
      return level;
    }
     
    /**
     * The histogram arrays get one bin per screen column, so bin indexes must stay below
     * getWidth().
     */
    public ImageCanvas(MitaNexSavedFileView main_Instance) {
      super();
      mAinstance = main_Instance;
      panX = 0;
      panY = 0; 
      histR = new int[getWidth()];
      histG = new int[getWidth()];
      histB = new int[getWidth()];
    }
 
    protected void keyPressed(int keycode) { 
      // Up and Down move the upper bound, Left and Right the lower bound, one bin at a time with
      // start kept below end; the raw bound is the bin shifted back by shiftC, so bin 127 with
      // shiftC 5 gives 4064.
      if (mAinstance.windowing){
        if (getGameAction(keycode) == Canvas.UP){winEndSel --;if (winEndSel<=winStartSel) winEndSel = winStartSel + 1;windowEnd = winEndSel << shiftC;}
        if (getGameAction(keycode) == Canvas.DOWN){winEndSel ++;if (winEndSel>(mAinstance.highestPixVal+1) >> shiftC) winEndSel = (mAinstance.highestPixVal+1) >> shiftC;windowEnd = winEndSel << shiftC;}
        if (getGameAction(keycode) == Canvas.LEFT){winStartSel --;if (winStartSel<0) winStartSel=0;windowStart = winStartSel << shiftC;}
        if (getGameAction(keycode) == Canvas.RIGHT){winStartSel ++;if (winStartSel>=winEndSel) winStartSel = winEndSel - 1;windowStart = winStartSel << shiftC;}
        // For a window width w up to 255, depthShift becomes minus the largest n with w << n at
        // most 255 (w 60 gives -2); for wider windows it is the smallest n with w >> n at most 255
        // (w 1000 gives 2).
        if ((windowEnd - windowStart) <= 255){
          depthShift=0;
          do{
            depthShift++;
          }while (255 >> depthShift >= windowEnd - windowStart);
          depthShift--;
          depthShift = -depthShift;
        }
        else{
          depthShift=0;
          do {
           depthShift++;
          }while (((windowEnd - windowStart) >> depthShift) > 255);
        }
        repaint();         
      }
      else{      
        // Each arrow press restarts a four-second timer whose task forces a full image redraw, so
        // quick presses lead to one redraw after the last; until then paint draws only the
        // overview. A cancelled Timer cannot be reused, so a new one is made.
        if (getGameAction(keycode) == Canvas.UP) {
            try{
              timer.cancel();
              timer = new Timer();
              timer.schedule(new RepaintTask(this),4*1000);
            }
            catch (Exception e){}        
          panUpDone = false;
          overviewDrawn=false;
          repaint();
        }
        if (getGameAction(keycode) == Canvas.DOWN) {
            try{
              timer.cancel();
              timer = new Timer();
              timer.schedule(new RepaintTask(this),4*1000);
            }
            catch (Exception e){}
          panDownDone = false;
          overviewDrawn=false;
          repaint();
        }
        if (getGameAction(keycode) == Canvas.LEFT) {
          try{
            timer.cancel();
            timer = new Timer();
            timer.schedule(new RepaintTask(this),4*1000);
          }
          catch (Exception e){}
          panLeftDone = false;
          overviewDrawn=false;
          repaint();
        }
        if (getGameAction(keycode) == Canvas.RIGHT){
          try{
            timer.cancel();
            timer = new Timer();
            timer.schedule(new RepaintTask(this),4*1000);
          }
          catch (Exception e){}
          panRightDone = false;
          overviewDrawn=false;
          repaint();
        }        
      }  
    }

    /**
     * Java bytes are signed; the mask turns -1 into 255.
     */
    protected int toUnsigned(byte value) {
      return value & 0xFF;
    }

    /**
     * The grayscale callers clamp values to highestPixVal so that value >> shiftC lands inside the
     * arrays.
     */
    protected void addHistogramSample(int red, int green, int blue) {
      histR[red>>shiftC]++;
      histG[green>>shiftC]++;
      histB[blue>>shiftC]++;
    }
    
    protected void paint(Graphics graphics) {  
      if(mAinstance.windowing){
        // The histogram is counted over all pixels once per file; the pan is set to 0 for the
        // count and stays there for the next image view.
        if (mAinstance.histogramCached == false){
          int red=0,green=0,blue=0,cols=mAinstance.resX,rows=mAinstance.resY;
          panX=0;
          panY=0;
          shiftC = 0;
          for(int i=0;i < getWidth();i++) { histR[i]=0;histG[i]=0;histB[i]=0; } // reset Array

          // shiftC sets the histogram bin of a value as value >> shiftC, the first shift from 1 on
          // that brings highestPixVal below getWidth(): 1 for 255, 5 for 4095 on a 176 pixel wide
          // screen. The window selection uses the same shift, so a marker column and a window bound
          // refer to the same bin.
          do {
           shiftC++;
          }while ((mAinstance.highestPixVal >> shiftC) >= getWidth());
          if (mAinstance.debug) System.out.println("Histogram conversion: "+shiftC+" highestValue:"+(mAinstance.highestPixVal >> shiftC));
          winStartSel = 0;
          // The markers start at the outer bins, 0 and highestPixVal >> shiftC; the raw window
          // bounds keep their previous values until a key moves a marker.
          winEndSel = mAinstance.highestPixVal >> shiftC; 

          graphics.setGrayScale(255);
          graphics.fillRect(0, 0, getWidth(), getHeight());  
              
          try {              
            if (mAinstance.photometric == 0){ //Grayscale
              // Each image row is one record, numbered from DataStartId; samples are little-endian
              // with byteDepth bytes each, so bytes 0x2C, 0x01 give 300.
              for (int y=panY;y<rows;y++) { //Dataread
                rowBytes = mAinstance.dataStore.getRecord(mAinstance.dataStartId+y);
                
                for (int x=panX;x<cols;x++){
                  int rowIndex;
                  if (byteDepth == 1) { rowIndex = toUnsigned(rowBytes[x*(byteDepth)]);}
                  else { if (byteDepth == 2) { rowIndex = (toUnsigned(rowBytes[x*byteDepth + 1]) << 8) + toUnsigned(rowBytes[x*byteDepth]);}
                  else { if (byteDepth == 3) { rowIndex = (toUnsigned(rowBytes[x*byteDepth + 2]) << 16) + (toUnsigned(rowBytes[x*byteDepth + 1]) << 8) + toUnsigned(rowBytes[x*byteDepth]);}        
                  else  { rowIndex = 0;}}}
                    
                  // Raw pixel values, the units of the window bounds, capped at highestPixVal.
                  if (rowIndex > mAinstance.highestPixVal) rowIndex = mAinstance.highestPixVal;
                  if (rowIndex < 0) rowIndex = 0;
                  // Green and blue get the same value, so the three curves coincide for grayscale.
                  green=rowIndex;
                  blue=rowIndex;
                  addHistogramSample(rowIndex,green,blue);
                }
              }  
            }
    
            if (mAinstance.photometric == 1){ //Grayscale, high and low byte in separate rows
              for (int y=panY;y<rows;y++) { //Dataread
                // The high bytes of row y are in record DataStartId + y and the low bytes resY
                // records later.
                rowBytes = mAinstance.dataStore.getRecord(mAinstance.dataStartId+y);
                rowBytesG = mAinstance.dataStore.getRecord(mAinstance.dataStartId+y+mAinstance.resY);
                    
                for (int x=panX;x<cols;x++){
                  int value = (toUnsigned(rowBytes[x]) << 8) + toUnsigned(rowBytesG[x]);
                  if (value > mAinstance.highestPixVal) value = mAinstance.highestPixVal;
                  if (value < 0) value = 0;
                  addHistogramSample(value,value,value);
                }
              }  
            }    
              
            // Three bytes per pixel are read at x * 3, each channel counted in its own curve;
            // depths other than one byte count as 0.
            if (mAinstance.photometric==10){ //Colorimage with interleaved R-G-B
              for (int y=panY;y<rows;y++) { //Dataread
                rowBytes = mAinstance.dataStore.getRecord(mAinstance.dataStartId+y);
                for (int x=panX;x<cols;x++){
                  int r, g, b;
                  if (byteDepth == 1) { 
                    r = toUnsigned(rowBytes[x*byteDepth*mAinstance.samplesPerPixel]); 
                    g = toUnsigned(rowBytes[x*byteDepth*mAinstance.samplesPerPixel+1]);
                    b = toUnsigned(rowBytes[x*byteDepth*mAinstance.samplesPerPixel+2]);
                  }
                  else { r = 0; g = 0; b = 0; }
                  if (r < 0) r = 0;
                  if (g < 0) g = 0;
                  if (b < 0) b = 0;                       
                  addHistogramSample(r,g,b);
                }
              }
            }
    
            if (mAinstance.photometric==11){ //Colorimage with RRRRR GGGG BBBBB
              for (int y=panY;y<rows;y++) { //Dataread
                rowBytes = mAinstance.dataStore.getRecord(mAinstance.dataStartId+y);
                // Red rows start at DataStartId, green rows resY records later, blue rows 2 * resY
                // later.
                rowBytesG = mAinstance.dataStore.getRecord(mAinstance.dataStartId+y+mAinstance.resY);
                rowBytesB = mAinstance.dataStore.getRecord(mAinstance.dataStartId+y+mAinstance.resY*2);

                for (int x=panX;x<cols;x++){
                  int r, g, b;
                  if (byteDepth == 1) { r = toUnsigned(rowBytes[x]); g = toUnsigned(rowBytesG[x]); b = toUnsigned(rowBytesB[x]);}
                  else { r = 0; g = 0; b = 0; }
                  if (r < 0) r = 0;
                  if (g < 0) g = 0;
                  if (b < 0) b = 0;                       
                  addHistogramSample(r,g,b);
                }
              }
            }

            if (mAinstance.photometric == 20){ //Image with PaletteTable
              for (int y=panY;y<rows;y++) { //Dataread
                rowBytes = mAinstance.dataStore.getRecord(mAinstance.dataStartId+y);
                for (int x=panX;x<cols;x++){
                  int rowIndex; int r; int g; int b;
                  if (byteDepth == 1) { 
                    rowIndex = toUnsigned(rowBytes[x*(byteDepth)]); 
                    r = rowIndex; g = rowIndex; b = rowIndex;
                  }
                  else { 
                    if (byteDepth == 2) { 
                      rowIndex = (toUnsigned(rowBytes[x*byteDepth + 1]) << 8) + toUnsigned(rowBytes[x*byteDepth]); r = rowIndex; g = rowIndex; b = rowIndex;
                    }
                    else { 
                      if (byteDepth == 3) { 
                        r = toUnsigned(rowBytes[x*byteDepth + 2]); g = toUnsigned(rowBytes[x*byteDepth + 1]); b = toUnsigned(rowBytes[x*byteDepth]);
                    }
                    else { 
                      r = 0; g = 0; b = 0;
                    }}
                  }
                  // Each value is clamped into its channel's table range before lookup, so the
                  // curves count palette colours, not raw indexes.
                  if (r < redRange[1]) r = redRange[1];
                  if (r > redRange[1]+redRange[0]-1) r = redRange[1]+redRange[0]-1;
                  if (g < greenRange[1]) g = greenRange[1];
                  if (g > greenRange[1]+greenRange[0]-1) g = greenRange[1]+greenRange[0]-1;
                  if (b < blueRange[1]) b = blueRange[1];
                  if (b > blueRange[1]+blueRange[0]-1) b = blueRange[1]+blueRange[0]-1;

                  // Table entry 0 holds the colour of the first mapped value.
                  addHistogramSample(redLut[r-redRange[1]],greenLut[g-greenRange[1]],blueLut[b-blueRange[1]]);
                }
              }  
            }

          }
          catch (Exception e)  {if (mAinstance.debug) System.out.println("Error in Histogramcount: "+e);}
          // Set even when counting stopped on an exception, so a partial count is kept until
          // another file is selected.
          mAinstance.histogramCached = true;
        }

        if (mAinstance.debug) System.out.println("Histo-Resize:"+mAinstance.histogramScale);
        // Per curve, the loop stops at the first shift with max >> shift at most the screen height
        // and then takes one off; max 1000 and height 200 stop at 3 and leave 2, so the tallest
        // bin plots at 250.
        int max = 0;
        for(int i=0; i < getWidth(); i++) {
          if(histR[i] > max) {max = histR[i];}// Max-Value search
        }
        int shift = 0;
        do {
         shift++;
        }while ((max >> shift) > getHeight());
        shift--;  
        histShiftR = shift;
        // histogramScale -2, -4, -8 or -16 takes 1 to 4 more off the shift, magnifying the curve
        // up to sixteen times; the shift never drops below 0.
        if (mAinstance.histogramScale == -2) histShiftR--;
        if (mAinstance.histogramScale == -4) histShiftR -= 2;
        if (mAinstance.histogramScale == -8) histShiftR -= 3;
        if (mAinstance.histogramScale == -16) histShiftR -= 4;
        if (histShiftR<0) histShiftR=0;
          
        graphics.setGrayScale(255);
        graphics.fillRect(0, 0, getWidth(), getHeight()); 
        graphics.setColor(255,0,0);
        // Each curve joins bin i-1 to bin i, with x the bin and y counted up from the bottom row.
        for(int i=1; i < getWidth(); i++) {
          graphics.drawLine(i-1,getHeight()-1-(histR[i-1] >> histShiftR), i,getHeight()-1-(histR[i] >> histShiftR));
        }

        max = 0;
        for(int i=0; i < getWidth(); i++) {
          if(histG[i] > max) {max = histG[i];}// Max-Value search
        }
        shift = 0;
        do {
         shift++;
        }while ((max >> shift) > getHeight());
        shift--;  
        histShiftG = shift;
        if (mAinstance.histogramScale == -2) histShiftG--;
        if (mAinstance.histogramScale == -4) histShiftG -= 2;
        if (mAinstance.histogramScale == -8) histShiftG -= 3;
        if (mAinstance.histogramScale == -16) histShiftG -= 4;
        if (histShiftG<0) histShiftG=0;
        graphics.setColor(0,255,0);
        for(int i=1; i < getWidth(); i++ ) {
          graphics.drawLine(i-1,getHeight()-1-(histG[i-1] >> histShiftG),i,getHeight()-1-(histG[i] >> histShiftG));
        }

        max = 0;
        for(int i=0; i < getWidth(); i++) {
          if(histB[i] > max) {max = histB[i];}// Max-Value search
        }
        shift = 0;
        do {
         shift++;
        }while ((max >> shift) > getHeight());
        shift--;  
        histShiftB = shift;
        if (mAinstance.histogramScale == -2) histShiftB--;
        if (mAinstance.histogramScale == -4) histShiftB -= 2;
        if (mAinstance.histogramScale == -8) histShiftB -= 3;
        if (mAinstance.histogramScale == -16) histShiftB -= 4;
        if (histShiftB<0) histShiftB=0;
        graphics.setColor(0,0,255);
        for(int i=1; i < getWidth(); i++ ) {
          graphics.drawLine(i-1,getHeight()-1-(histB[i-1] >> histShiftB),i,getHeight()-1-(histB[i] >> histShiftB));
        }

        if (mAinstance.debug) System.out.println("WinStartSel: "+winStartSel+" WinEndSel: "+winEndSel+" WindowStart: "+windowStart+" WindowEnd: "+windowEnd);
        graphics.setColor(0,0,0);
        
        // Black vertical lines mark the window bounds at their bin columns.
        graphics.drawLine(winStartSel,0,winStartSel,getHeight());
        graphics.drawLine(winEndSel,0,winEndSel,getHeight());
      }
      else{
        // Pan steps are applied once per arrow press; left and up stop at 0, right and down grow
        // without a limit here.
        if (panLeftDone == false) {
          panX -= panStep;
          if (panX < 0) panX = 0;
          panLeftDone = true;
        }
        if (panRightDone == false) {
          panX += panStep;
          panRightDone = true;
        } 
        if (panUpDone == false) {
            panY -= panStep;
            if (panY < 0) panY = 0;
          panUpDone = true;
        }
        if (panDownDone == false) {
          panY += panStep;
          panDownDone = true;
        }

        // rightX and bottomY end the visible source area: screen size times the skip factor,
        // screen size at zoom 0 or 1, or screen size divided by the magnification. Width 176, zoom
        // 4 and panX 0 give 704, clamped to a resX of 512.
        int rightX = panX, bottomY = panY;
        
        if (mAinstance.zoomX > 1){
          rightX += getWidth() * mAinstance.zoomX;
          bottomY += getHeight() * mAinstance.zoomY;
        }
        if ((mAinstance.zoomX == 1)||(mAinstance.zoomX == 0)) {
          rightX += getWidth();
          bottomY += getHeight();
        }
        if (mAinstance.zoomX < 0){
          if (mAinstance.zoomX == -2) {
            rightX += getWidth()>>1;
            bottomY += getHeight()>>1;
          }
          if (mAinstance.zoomX == -4) {
            rightX += getWidth()>>2;
            bottomY += getHeight()>>2;
          }
          if (mAinstance.zoomX == -8) {
            rightX += getWidth()>>3;
            bottomY += getHeight()>>3;
          }
          if (mAinstance.zoomX == -16) {
            rightX += getWidth()>>4;
            bottomY += getHeight()>>4;
          }
        }

        if (rightX > mAinstance.resX) rightX = mAinstance.resX;
        if (bottomY > mAinstance.resY) bottomY = mAinstance.resY;

        // The overview draws the image area at fit scale as a black box and the visible part as a
        // white box crossed by two lines; zoomX is scaleX plus log2 of the magnification, so
        // scaleX 2 with zoom -2 gives 3 and a box width >> 3 wide.
        if (overviewDrawn == false) {
          if (mAinstance.zoomX == -16) zoomX1 = 4;
          if (mAinstance.zoomX == -8) zoomX1 = 3;
          if (mAinstance.zoomX == -4) zoomX1 = 2;
          if (mAinstance.zoomX == -2) zoomX1 = 1;
          if ((mAinstance.zoomX == 0)||(mAinstance.zoomX==1)) zoomX1 = 0;
          if (mAinstance.zoomX == 2) zoomX1 = -1;
          if (mAinstance.zoomX == 4) zoomX1 = -2;
          if (mAinstance.zoomX == 8) zoomX1 = -3;
          if (mAinstance.zoomX == 16) zoomX1 = -4;
          
          zoomX = scaleX+zoomX1;
          if (zoomX < 0) zoomX = 0;
          graphics.setGrayScale(255);
          graphics.fillRect(0,0,getWidth(),getHeight());
          graphics.setGrayScale(0);
          graphics.fillRect(0,0,mAinstance.resX >> scaleX, mAinstance.resY >> scaleY); 
          graphics.setGrayScale(255);
          graphics.fillRect(panX >> scaleX, panY >> scaleX, getWidth()>>zoomX, getHeight()>>zoomX);
          graphics.setGrayScale(0);
          graphics.drawLine(panX >> scaleX, panY >> scaleY, (panX >> scaleX)+(getWidth()>>zoomX), (panY >> scaleY)+(getHeight()>>zoomX));
          graphics.drawLine((panX >> scaleX)+(getWidth()>>zoomX), panY >> scaleY, panX >> scaleX, (panY >> scaleY)+(getHeight()>>zoomX));
        }
        // A touch marks its point once with a red 2x2 square; a full redraw in the same paint
        // covers it.
        if (cursorPending == false){
          cursorPending = true;
          graphics.setColor(255,0,0);  
          graphics.fillRect(posX,posY,2,2);
        }
        if (imageDrawn == false) {
          graphics.setGrayScale(255);
          graphics.fillRect(0,0,getWidth(),getHeight());  
          // A fresh error row at each full redraw means the first dither call carries no error in.
          errorNextRow = new int[getWidth()+3];
      
          try {
            if(mAinstance.zoomX < 0) {
              // With magnification the source step is 0 for zoomX1 draws and 1 on the next, so
              // zoom -4 (zoomX1 3) draws each source pixel in four columns and each row four
              // times.
              zoomX=0;zoomX1 = -mAinstance.zoomX-1;zoomY=0;zoomY1 = -mAinstance.zoomY-1;
              zoomCountX=0; zoomCountY=0;
            }
            // Zoom 0 is written back as 1, so both mean one to one from here on.
            if ((mAinstance.zoomX==0)||(mAinstance.zoomX==1)){mAinstance.zoomX=1;mAinstance.zoomY=1;zoomX=1;zoomY=1;zoomCountX=0;zoomCountY=0;zoomX1=0;zoomY1=0;}
            // With reduction the loops step by the zoom value, drawing every n-th source pixel and
            // row.
            if (mAinstance.zoomX > 1) {
              zoomX=mAinstance.zoomX;
              zoomY=mAinstance.zoomY;
              zoomCountX=0;
              zoomCountY=0;
              zoomX1=0;
              zoomY1=0;
            }
            // Once the histogram screen was used, grayscale codes use depthShift fitted to the
            // chosen window instead of the range shift from showNotify.
            if (mAinstance.histogramCached == true) {
              if (mAinstance.photometric < 10) shift = depthShift;
              if (mAinstance.debug) System.out.println("highPixVal:"+mAinstance.highestPixVal+" smallPixVal:"+mAinstance.smallestPixVal+" depthConv:"+shift+" resx:"+mAinstance.resX+" resy:"+mAinstance.resY+" depth:"+mAinstance.bitDepth+" byteDepth:"+byteDepth+" realColCount:"+mAinstance.colorRange+" scaleX:"+scaleX+" scaleY:"+scaleY);
            }
            if (mAinstance.debug) System.out.println("ZoomSelX:"+mAinstance.zoomX+" ZoomSelY:"+mAinstance.zoomY+" zoomX:"+zoomX+" zoomY:"+zoomY+" zoomX1:"+zoomX1+" zoomY1:"+zoomY1+" ZoomCountX:"+zoomCountX+" ZoomCountY:"+zoomCountY);

            int posY = 0;

            if (mAinstance.photometric == 0){ //Grayscale
              for (int y=panY;y<bottomY;y+=zoomY) { //Dataread
                // Each pass reads one source row; with magnification zoomY is 0 on most passes, so
                // the same row is read again for the next screen row.
                rowBytes = mAinstance.dataStore.getRecord(mAinstance.dataStartId+y);
                
                int posX = 0;
                if(mAinstance.zoomX < 0) {
                  zoomCountY++;
                  if(zoomCountY > zoomY1) { zoomY=1; zoomCountY = 0; }
                  else {zoomY=0;}
                }
                for (int u=panX;u<rightX;u+=zoomX){
                  if(mAinstance.zoomX < 0) {
                    zoomCountX++;
                    if(zoomCountX > zoomX1) { zoomX=1; zoomCountX = 0; }                    
                    else {zoomX=0;}
                  }
                  int rowIndex;
                  if (byteDepth == 1) { rowIndex = toUnsigned(rowBytes[u*(byteDepth)]);}
                  else { if (byteDepth == 2) { rowIndex = (toUnsigned(rowBytes[u*byteDepth + 1]) << 8) + toUnsigned(rowBytes[u*byteDepth]);}
                  else { if (byteDepth == 3) { rowIndex = (toUnsigned(rowBytes[u*byteDepth + 2]) << 16) + (toUnsigned(rowBytes[u*byteDepth + 1]) << 8) + toUnsigned(rowBytes[u*byteDepth]);}        
                  else  { rowIndex = 0;}}}
                  
                  // Grayscale pipeline: subtract the window start, set values above the window's
                  // width (windowEnd - windowStart) to 0, add brightness, clamp at 0, shift, cap
                  // at 255, then invert. For example, with a start of 1000 and a shift of 2, a
                  // raw value of 1500 becomes 500 and then 125.
                  rowIndex -= windowStart;
                  if (rowIndex > windowEnd - windowStart) rowIndex=0; //Windowing - linear in extracted Range

                  rowIndex += brightness;
                  if (rowIndex < 0) rowIndex = 0;
                  
                  if (shift > 0) rowIndex >>= shift;
                  if (shift < 0) rowIndex <<= -shift;
                  if (rowIndex > 255) rowIndex = 255;
                  if (inverted) rowIndex = 255 - rowIndex;
                  // posX is the screen column, so Steinberg dithering spreads error along screen
                  // pixels, not source pixels.
                  graphics.setGrayScale(steinberg ? dither(rowIndex,posX) : rowIndex);
                  graphics.drawLine(posX,posY,posX,posY);          // einzelnen Punkt setzen
                  posX++;  
                }
                posY += mAinstance.rowStep;
              }    
            }
            
            if (mAinstance.photometric == 1){ //Grayscale, high and low byte in separate rows
              for (int y=panY;y<bottomY;y+=zoomY) { //Dataread
                rowBytes = mAinstance.dataStore.getRecord(mAinstance.dataStartId+y);
                rowBytesG = mAinstance.dataStore.getRecord(mAinstance.dataStartId+y+mAinstance.resY);
                
                int posX = 0;
                if(mAinstance.zoomX < 0) {
                  zoomCountY++;
                  if(zoomCountY > zoomY1) { zoomY=1; zoomCountY = 0; }
                  else {zoomY=0;}
                }
                for (int u=panX;u<rightX;u+=zoomX){
                  if(mAinstance.zoomX < 0) {
                    zoomCountX++;
                    if(zoomCountX > zoomX1) { zoomX=1; zoomCountX = 0; }                    
                    else {zoomX=0;}
                  }
                  
                  // The grayscale pipeline of code 0.
                  int rowIndex = ((toUnsigned(rowBytes[u]) << 8) + (toUnsigned(rowBytesG[u]))-windowStart);

                  if (rowIndex > windowEnd - windowStart) rowIndex=0; //Windowing - linear in extracted Range
                  rowIndex += brightness;
                  if (rowIndex < 0) rowIndex = 0;
                  if (shift > 0) rowIndex >>= shift;
                  if (shift < 0) rowIndex <<= -shift;
                  if (rowIndex > 255) rowIndex = 255;
                  if (inverted) rowIndex = 255 - rowIndex;
              
                  graphics.setGrayScale(steinberg ? dither(rowIndex,posX) : rowIndex);
                  graphics.drawLine(posX,posY,posX,posY);          // einzelnen Punkt setzen
                  posX++;  
                }
                posY += mAinstance.rowStep;
              }  
            }         
            
            if (mAinstance.photometric==10){ //Colorimage with interleaved R-G-B
              for (int y=panY;y<bottomY;y+=zoomY) { //Dataread
                rowBytes = mAinstance.dataStore.getRecord(mAinstance.dataStartId+y);
                
                int posX = 0;
                if(mAinstance.zoomX < 0) {
                  zoomCountY++;
                  if(zoomCountY > zoomY1) { zoomY=1; zoomCountY = 0; }
                  else {zoomY=0;}
                }
                for (int u=panX;u<rightX;u+=zoomX){
                  if(mAinstance.zoomX < 0) {
                    zoomCountX++;
                    if(zoomCountX > zoomX1) { zoomX=1; zoomCountX = 0; }                    
                    else {zoomX=0;}
                  } 
                  int rowIndex;
                  // The three bytes pack into 0xRRGGBB for setColor; windowing and brightness do
                  // not touch colour codes.
                  if (byteDepth == 1) { rowIndex = (toUnsigned(rowBytes[u*byteDepth*mAinstance.samplesPerPixel])<<16) + (toUnsigned(rowBytes[u*byteDepth*mAinstance.samplesPerPixel+1])<<8) + toUnsigned(rowBytes[u*byteDepth*mAinstance.samplesPerPixel+2]);}
                  else  { rowIndex = 0;}

                  if (rowIndex < 0) rowIndex = 0;
                  // XOR with 0xFFFFFF inverts each channel, so 0x102030 becomes 0xEFDFCF.
                  if (inverted) rowIndex ^= 0xFFFFFF;
              
                  graphics.setColor(rowIndex);
                  graphics.drawLine(posX,posY,posX,posY);          // einzelnen Punkt setzen
                  posX++;  
                }
                posY += mAinstance.rowStep;
              }  
            }
    
            if (mAinstance.photometric==11){ //Colorimage with RRRRR GGGG BBBBB
              for (int y=panY;y<bottomY;y+=zoomY) { //Dataread
                rowBytes = mAinstance.dataStore.getRecord(mAinstance.dataStartId+y);
                rowBytesG = mAinstance.dataStore.getRecord(mAinstance.dataStartId+y+mAinstance.resY);
                rowBytesB = mAinstance.dataStore.getRecord(mAinstance.dataStartId+y+mAinstance.resY*2);
                
                int posX = 0;
                if(mAinstance.zoomX < 0) {
                  zoomCountY++;
                  if(zoomCountY > zoomY1) { zoomY=1; zoomCountY = 0; }
                  else {zoomY=0;}
                }
                for (int u=panX;u<rightX;u+=zoomX){
                  if(mAinstance.zoomX < 0) {
                    zoomCountX++;
                    if(zoomCountX > zoomX1) { zoomX=1; zoomCountX = 0; }                    
                    else {zoomX=0;}
                  }
                  int rowIndex;
                  // Same packing, with the channels taken from three planes resY records apart.
                  if (byteDepth == 1) { rowIndex = (toUnsigned(rowBytes[u])<<16) + (toUnsigned(rowBytesG[u])<<8) + (toUnsigned(rowBytesB[u]));}
                  else  { rowIndex = 0;}
                  if (rowIndex < 0) rowIndex = 0;
                  if (inverted) rowIndex ^= 0xFFFFFF;
              
                  graphics.setColor(rowIndex);
                  graphics.drawLine(posX,posY,posX,posY);          // einzelnen Punkt setzen
                  posX++;  
                }
                posY += mAinstance.rowStep;
              }  
            }
            if (mAinstance.photometric == 20){ //Image with PaletteTable

              for (int y=panY;y<bottomY;y+=zoomY) { //Dataread
                rowBytes = mAinstance.dataStore.getRecord(mAinstance.dataStartId+y);

                int posX = 0;
                if(mAinstance.zoomX < 0) {
                  zoomCountY++;
                  if(zoomCountY > zoomY1) { zoomY=1; zoomCountY = 0; }
                  else {zoomY=0;}
                }
                for (int u=panX;u<rightX;u+=zoomX){
                  if(mAinstance.zoomX < 0) {
                    zoomCountX++;
                    if(zoomCountX > zoomX1) { zoomX=1; zoomCountX = 0; }                    
                    else {zoomX=0;}
                  }
                  int rowIndex;
                  if (byteDepth == 1) { rowIndex = toUnsigned(rowBytes[u*(byteDepth)]); }
                  else { if (byteDepth == 2) { rowIndex = (toUnsigned(rowBytes[u*byteDepth + 1]) << 8) + toUnsigned(rowBytes[u*byteDepth]);}
                  else { if (byteDepth == 3) { rowIndex = (toUnsigned(rowBytes[u*byteDepth + 2]) << 16) + (toUnsigned(rowBytes[u*byteDepth + 1]) << 8) + toUnsigned(rowBytes[u*byteDepth]);}
                  else  { rowIndex = 0;}}}
                  // Keeps the value between redRange[1] and redRange[1] + redRange[0] - 1, and
                  // takes the start off, as table entry 0 holds the first mapped value. All three
                  // tables are indexed with the red bounds.
                  if (rowIndex < redRange[1]) rowIndex = redRange[1];
                  if (rowIndex > redRange[1]+redRange[0]-1) rowIndex = redRange[1]+redRange[0]-1;
                  rowIndex -= redRange[1];
                  // Inversion flips each table channel with XOR 255 before brightness is added;
                  // the plain branch uses the table colours unchanged.
                  if (inverted) {
                    // Each lightened channel stays within 0..255.
                    graphics.setColor(Math.max(0,Math.min(255,brightness+(redLut[rowIndex] ^ 255))),
                        Math.max(0,Math.min(255,brightness+(greenLut[rowIndex] ^ 255))),
                        Math.max(0,Math.min(255,brightness+(blueLut[rowIndex] ^ 255))));
                  }
                  else graphics.setColor(redLut[rowIndex],greenLut[rowIndex],blueLut[rowIndex]);
                  graphics.drawLine(posX,posY,posX,posY);             
                  posX++;
                }
                posY += mAinstance.rowStep;
              }
            }
    
          }
          catch (Exception e){
            // Any exception while drawing, such as a missing row record, leaves a black cross over
            // the screen.
            graphics.setColor(0);
            graphics.drawLine(0,0,getWidth(),getHeight());
            graphics.drawLine(0,getHeight(),getWidth(),0);
          }
          // Set even after such a failure, so repaints for cursor or overview do not redraw the
          // image until it is invalidated or the timer fires.
          imageDrawn = true;
        }
      }  
    }
  
    /**
     * Touch and drag only move the marker; they do not pan.
     */
    protected void pointerPressed(int x, int y) {
      cursorPending=false;
      posX = x;
      posY = y;
      repaint();
    }
  
    protected void pointerDragged(int x, int y) {    
    cursorPending=false; 
      posX = x;
      posY = y;
      repaint();
    }

    /**
     * Called on leaving the image menu so the settings changed there appear on the next paint.
     */
    public void invalidateImage() {
      imageDrawn = false;
    }

    /**
     * Called on Select, so the next image view starts at the top-left corner.
     */
    public void resetPan() {
      panX = 0;
      panY = 0;
    }

    /**
     * The setup runs only after the MIDlet cleared initialized, which happens each time Image is
     * chosen; each such entry resets inversion, paint mode and brightness and refits the zoom,
     * while a return from the image menu keeps them.
     */
    protected void showNotify() {
      if (mAinstance.initialized==false) {
        mAinstance.initialized=true;
        if (timer != null) timer.cancel();
        timer = new Timer();
        repaintTask = new RepaintTask(this);
              
        inverted = false;
        steinberg = false;
        brightness = 0;
        byteDepth = 1;
          
        imageDrawn = false;
        cursorPending = true;
        panStep = 10;
        panLeftDone = true;
        panRightDone = true;
        panUpDone = true;
        panDownDone = true;
        overviewDrawn = true;
         
        // Bytes per sample follow bitDepth: up to 8 bits one byte, 9 to 16 two, 17 to 24 three, 25
        // to 32 four.
        if ((mAinstance.bitDepth > 8) && (mAinstance.bitDepth<=16)){byteDepth = 2;}
        if ((mAinstance.bitDepth > 16) && (mAinstance.bitDepth<=24)){byteDepth = 3;}
        if ((mAinstance.bitDepth > 24) && (mAinstance.bitDepth<=32)){byteDepth = 4;}

        // 2 << (bitDepth - 1) is 2 to the power bitDepth, so 12 bits give 4096; a highestPixVal
        // above that sets the range to 0..4095.
        mAinstance.colorRange = 2 << (mAinstance.bitDepth-1);
        if (mAinstance.highestPixVal > mAinstance.colorRange){mAinstance.smallestPixVal=0;mAinstance.highestPixVal = mAinstance.colorRange-1;}

        // shift ends as the smallest right shift bringing the range under 256: a range of 4000 is
        // below 4096 but not below 2048, so shift is 4 and 4000 >> 4 is 250.
        if (mAinstance.highestPixVal-mAinstance.smallestPixVal < 65536) shift = 8; //16Bit
        if (mAinstance.highestPixVal-mAinstance.smallestPixVal < 32768) shift = 7;
        if (mAinstance.highestPixVal-mAinstance.smallestPixVal < 16384) shift = 6; 
        if (mAinstance.highestPixVal-mAinstance.smallestPixVal < 8192) shift = 5;
        if (mAinstance.highestPixVal-mAinstance.smallestPixVal < 4096) shift = 4;
        if (mAinstance.highestPixVal-mAinstance.smallestPixVal < 2048) shift = 3; 
        if (mAinstance.highestPixVal-mAinstance.smallestPixVal < 1024) shift = 2;
        if (mAinstance.highestPixVal-mAinstance.smallestPixVal < 512) shift = 1; //9Bit
        if (mAinstance.highestPixVal-mAinstance.smallestPixVal < 256) shift = 0; 
        
        // scaleX and scaleY are the smallest shifts that fit each axis on screen, then both take
        // the larger; resX 512 on a 176 wide screen needs 2 (128 columns), which selects zoom 4.
        scaleX=0;
        while (getWidth() < mAinstance.resX >> scaleX) scaleX++;
        scaleY=0;
        while (getHeight() < mAinstance.resY >> scaleY) scaleY++;  
        if (scaleX > scaleY) scaleY = scaleX;
        else scaleX = scaleY;
        // A scale of 0 leaves the zoom value as it was.
        if ((scaleX > 0) && (scaleX < 2)) mAinstance.zoomX = 2;
        if ((scaleX >= 2) && (scaleX < 4)) mAinstance.zoomX = 4;
        if ((scaleX >= 4) && (scaleX < 8)) mAinstance.zoomX = 8;
        if (scaleX >= 8) mAinstance.zoomX = 16;    
        mAinstance.zoomY = mAinstance.zoomX;
        mAinstance.imageMenu.set(4,"Zoom+/- ("+mAinstance.zoomX+")",null);

        // The window starts as the file's full value range, with the range shift as its depth
        // shift.
        depthShift = shift;
        windowStart = mAinstance.smallestPixVal;
        windowEnd = mAinstance.highestPixVal;    
                
        if (mAinstance.debug) System.out.println("highPixVal:"+mAinstance.highestPixVal+" smallPixVal:"+mAinstance.smallestPixVal+" depthConv:"+shift+" resx:"+mAinstance.resX+" resy:"+mAinstance.resY+" depth:"+mAinstance.bitDepth+" byteDepth:"+byteDepth+" realColCount:"+mAinstance.colorRange+" scaleX:"+scaleX+" scaleY:"+scaleY);
            
        if (mAinstance.photometric == 20){ //Image with PaletteTable
          try{                              
            redRange = new int[3];
            greenRange = new int[3];
            blueRange = new int[3];
                
            // The palette is in the data store's last five records, found by counting back from
            // the record count: three headers of three little-endian 16-bit values (entry count,
            // first mapped value, bits per entry) for red, green and blue, then the red, green and
            // blue tables.
            paletteHeader = mAinstance.dataStore.getRecord(mAinstance.dataStore.getNumRecords()-5);
            redRange[0] = toUnsigned(paletteHeader[0])+toUnsigned(paletteHeader[1])*256;
            redRange[1] = toUnsigned(paletteHeader[2])+toUnsigned(paletteHeader[3])*256;
            redRange[2] = toUnsigned(paletteHeader[4])+toUnsigned(paletteHeader[5])*256;
            paletteHeader = mAinstance.dataStore.getRecord(mAinstance.dataStore.getNumRecords()-4);
            greenRange[0] = toUnsigned(paletteHeader[0])+toUnsigned(paletteHeader[1])*256;
            greenRange[1] = toUnsigned(paletteHeader[2])+toUnsigned(paletteHeader[3])*256;
            greenRange[2] = toUnsigned(paletteHeader[4])+toUnsigned(paletteHeader[5])*256;
            paletteHeader = mAinstance.dataStore.getRecord(mAinstance.dataStore.getNumRecords()-3);
            blueRange[0] = toUnsigned(paletteHeader[0])+toUnsigned(paletteHeader[1])*256;
            blueRange[1] = toUnsigned(paletteHeader[2])+toUnsigned(paletteHeader[3])*256;
            blueRange[2] = toUnsigned(paletteHeader[4])+toUnsigned(paletteHeader[5])*256;

            redLut = new int[redRange[0]];
            greenLut = new int[greenRange[0]];
            blueLut = new int[blueRange[0]];

            int paletteShift;
            int lutIndex = 0;
            paletteData = mAinstance.dataStore.getRecord(mAinstance.dataStore.getNumRecords()-2);
            paletteShift = 0;
            // A table with more bytes than entries holds 16-bit little-endian entries, shifted
            // right by 8 when bits is 16; otherwise each byte is one entry. 256 entries in 512
            // bytes at 16 bits yield values 0..255.
            if ((redRange[0] < paletteData.length) && (redRange[2]==16)) paletteShift = 8;
            
            if (redRange[0] < paletteData.length) {
              for (int i=0;i < paletteData.length;i+=2){
                redLut[lutIndex]=toUnsigned(paletteData[i])+toUnsigned(paletteData[i+1])*256;
                
                if (paletteShift != 0) redLut[lutIndex] =  redLut[lutIndex] >> paletteShift;

                lutIndex++;
              }
            }
            if (redRange[0] >= paletteData.length) {
              for (int i = 0;i < paletteData.length;i++){
                redLut[lutIndex] =  (toUnsigned(paletteData[i]));
                lutIndex++;
              }
            }                   
            // The green and blue tables are read the same way as the red one.
            lutIndex = 0;           
            paletteData = mAinstance.dataStore.getRecord(mAinstance.dataStore.getNumRecords()-1);
            
            paletteShift = 0;
            if ((greenRange[0] < paletteData.length) && (greenRange[2]==16)) paletteShift = 8;
            
            if (greenRange[0] < paletteData.length) {
              for (int i=0;i < paletteData.length;i+=2){
                greenLut[lutIndex]=toUnsigned(paletteData[i])+toUnsigned(paletteData[i+1])*256;
              
                if (paletteShift != 0) greenLut[lutIndex] =  greenLut[lutIndex] >> paletteShift;

                lutIndex++;
              }
            }
            if (greenRange[0] >= paletteData.length) {
              for (int i = 0;i < paletteData.length;i++){
                greenLut[lutIndex] =  (toUnsigned(paletteData[i]));
                lutIndex++;
              }
            }                   
                    
            lutIndex = 0;   
            
            paletteData = mAinstance.dataStore.getRecord(mAinstance.dataStore.getNumRecords());
            
            paletteShift = 0;
            if ((blueRange[0] < paletteData.length) && (blueRange[2]==16)) paletteShift = 8;
            
            if (blueRange[0] < paletteData.length) {
              for (int i=0;i < paletteData.length;i+=2){
                blueLut[lutIndex]=toUnsigned(paletteData[i])+toUnsigned(paletteData[i+1])*256;
                
                if (paletteShift != 0)
                  blueLut[lutIndex] =  blueLut[lutIndex] >> paletteShift;

                lutIndex++;
              }
            }
            if (blueRange[0] >= paletteData.length) {
              for (int i = 0;i < paletteData.length;i++){
                blueLut[lutIndex] =  (toUnsigned(paletteData[i]));
                lutIndex++;
              }
            }         
           
            if (mAinstance.debug) System.out.println("Image with Color-Palette");
            if (mAinstance.debug) System.out.println("Count r,g,b "+redRange[0]+","+greenRange[0]+","+blueRange[0]+" Start r,g,b"+redRange[1]+","+greenRange[1]+","+blueRange[1]+"Bit "+redRange[2]+","+greenRange[2]+","+blueRange[2]+" shiftColor"+paletteShift);
                  
          }
          catch (Exception e){
            if (mAinstance.debug) System.out.println("Color Palette Error");
          }
        }
      }
    }
    
    /**
     * Runs on the Timer's thread four seconds after the last pan key: it drops the overview and
     * requests a full image redraw.
     */
    private static class RepaintTask extends TimerTask {
      private final ImageCanvas canvas;

      private RepaintTask(ImageCanvas canvas) {
        this.canvas = canvas;
      }

      public void run() {
          canvas.overviewDrawn = true; 
          canvas.imageDrawn = false;
          canvas.requestRepaint();
      }
    }
  }
}
