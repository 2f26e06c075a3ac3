package MitaNex;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Lists every tag in MitaNexTagDB that contains the search term. The store name must match the
 * one MitaNexTagCreator writes.
 */
public class MitaNexTagSearch extends MIDlet implements CommandListener {

//	Beispiel zum Zugriff auf eine JME-RMS-Datenbank -----------------------
//	konkret: durchsucht die in einem RecordStore gespeicherten DICOM Tags

	
	private RecordStore recordStore = null;

	private String searchTerm = "";

//	a display object is needed to show anything
	private Display display = Display.getDisplay( this );

//	many gui components to use	
	private TextField searchField;
    
	private Form form;
    
	private StringBuffer propertyBuffer;
    
	private Command exitCommand;
	private Command goCommand;
	private Command backCommand;
	
//	startApp 
//	set up the gui components and display them	
   	public void startApp()
	{
		this.form = new Form( "MIDPDTagSearch" );
		this.searchField = new TextField( "Searchterm:", this.searchTerm, 100, TextField.ANY );
		form.append( this.searchField );
		
		this.goCommand = new Command( "Go", Command.SCREEN, 1 );
		this.exitCommand = new Command( "Exit", Command.EXIT, 1 );
		this.backCommand = new Command( "Back", Command.BACK, 1 );
		
		this.form.addCommand( this.goCommand );
		this.form.addCommand( this.exitCommand );
		
		this.form.setCommandListener( this );

		this.display.setCurrent( this.form );
	}

	public void pauseApp()
	{
	}


	public void destroyApp( boolean unconditional )
	{
//	release all resources
	    this.display.setCurrent( null );
	    this.form = null;
	}
	

    public void commandAction( Command c, Displayable s )
    {
        if( c == this.exitCommand )
        {
        	this.destroyApp( false );
        	this.notifyDestroyed();
        }
	
	    // from the results back to the form, for another search
	    if( c == this.backCommand ) this.display.setCurrent( this.form );
	
	    if( c == this.goCommand )
        {
        	try
            {
                this.form.removeCommand( this.goCommand );
			
			    this.searchTerm = this.searchField.getString();
			
			    // 	DICOM Attribut-Datenbank öffnen, wenn nicht vorhanden, wird sie erzeugt
              	this.openSearchStore( "MitaNexTagDB" );

			    List sResults = new List( "Suchergebnisse:", List.EXCLUSIVE );
			    sResults.addCommand( this.backCommand );
			    sResults.addCommand( this.exitCommand );
			    sResults.setCommandListener( this );
			    String tmp = "";
			
		    
		  	    int j = 0;
			    try {
			    RecordEnumeration re = this.enumerateRecords();
			    // The list is made current before it is filled. Entries appended afterwards still
			    // appear in it.
			    this.display.setCurrent( sResults );
		    	    
		  	    // Matching is a case-sensitive substring test. An empty term lists every record.
		  	    if( this.searchTerm.length() != 0 ) {
			      while( re.hasNextElement() ) {
				    j++;
				    byte data[] = re.nextRecord();
				    tmp = new String( data );
				    if( tmp.indexOf( this.searchTerm ) != -1 ) sResults.append( tmp, null );
			      };
			    } else {
			      while( re.hasNextElement() ) {
			    	j++;
				    byte data[] = re.nextRecord();
				    sResults.append( new String( data ), null );
			      }
			    }
		    
			    } finally {
		        // Closed only after the loop, since the enumeration reads from the open store, and
		        // also when it fails, before the alert shows.
		        this.closeSearchStore();
			    }
            }
            catch( Exception e )
            {
                Alert alert = new Alert( "Fehler!" );
                alert.setString( "Exception: " + e.getMessage() + " # " + e.toString() );
                alert.setType( AlertType.ERROR );
                alert.setTimeout( 5000 );
                this.display.setCurrent( alert );
            }
		    this.form.addCommand( this.goCommand );
        }
    }
      
    // versucht eine vorhandene DB zu öffnen, wenn nicht vorhanden, wird sie erzeugt
    public void openSearchStore( String recordStoreName ) throws RecordStoreException
    {
	    // neue erzeugen
	    // With create=true, an empty store is made if MitaNexTagCreator has not created one,
	    // and the search then finds nothing. A failure reaches the caller.
	    this.recordStore = RecordStore.openRecordStore( recordStoreName, true );
    }
    

    // schließt die DB wieder
    public void closeSearchStore() throws RecordStoreNotOpenException, RecordStoreException
    {	
      // Both branches close the store.
      if( this.recordStore.getNumRecords() == 0 )
      {
        this.recordStore.closeRecordStore();
      }
      else
      {
	    this.recordStore.closeRecordStore();
      }
    }


    // synchronized so that only one calling thread can write data at a time
    public synchronized void addRecord( String entry ) {
    	// Uses the default platform encoding, matching the new String(data) used when reading.
    	byte data[] = entry.getBytes();
    	
    	try
    	{
          this.recordStore.addRecord( data, 0, data.length );
        }
 	    catch( RecordStoreException e ) { ; }
    }
    

    /**
     * Returns the last record in enumeration order, or "" if the store is empty or reading fails.
     */
    public String lastRecord() {
    	String aRecord = "";
    	try
    	{
    	  RecordEnumeration re = this.enumerateRecords();
          while( re.hasNextElement() ) {
            byte data[] = re.nextRecord();
    	    aRecord = new String( data );
	      }
	      return aRecord;
        }
 	    catch( Exception e ) { ; }
 	    return aRecord;
    }
    

    // all records in the database can be enumerated
    // a synchronized method ensures that only one thread can unlock the data at a time
    public synchronized RecordEnumeration enumerateRecords() throws RecordStoreNotOpenException
    {
        // The enumerateRecords method returns a RecordEnumeration object that allows 
        // the program to traverse the records in a record store
        // We can optionally pass in a RecordFilter and a RecordCompartor that 
        // determine what records are considered for the enumeration and in 
        // what order the returned records must be traversed. Using null for both 
        // indicates that the program wants all the results in arrival order
        return this.recordStore.enumerateRecords( null, null, false );
    }

  
}
