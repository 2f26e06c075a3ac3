package MitaNex;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class MitaNexTagCreator extends MIDlet implements CommandListener {

	private String url = "http://www.tags.example/research/mitanex/dicomexamples/dicomtags.txt"; 

	private RecordStore recordStore = null;

//	a display object is needed to show anything
	private Display display = Display.getDisplay( this );

//	many gui components to use	
	private Gauge gauge;
    
	private TextField sourceField;
    
	private Form form;
    
	private StringBuffer propertyBuffer;
    
	private Command exitCommand;
	private Command goCommand;
	
// 	write startmemory output
    private void showMemory() {
    	// gc runs first so the free figure leaves out collectable garbage, though the request may
    	// be ignored. propertyBuffer must be created before propertyLine is called.
    	Runtime rt = Runtime.getRuntime();
	    rt.gc();
    	long free = rt.freeMemory();
	    long total = rt.totalMemory();
	
	    this.propertyBuffer = new StringBuffer( 50 );

	    form.append( "Free Memory = " + free + "\n" );
	    form.append( "Total Memory = " + total + "\n" );

	    form.append(propertyLine( "microedition.configuration" ) );
	    form.append(propertyLine( "microedition.profiles" ) );
	    form.append(propertyLine( "microedition.platform" ) );
	    form.append(propertyLine( "microedition.locale" ) );
	    form.append(propertyLine( "microedition.encoding" ) );
	    form.append(propertyLine( "microedition.encodingClass" ) );
	    form.append(propertyLine( "microedition.http_proxy" ) );
	}
	
//	stringbuffer for application properties output
    private String propertyLine( String s ) {
    	// Returns name = "value", or <undefined> for an absent property. The buffer is reset on
    	// each call, and the returned String is separate from it.
    	String value = System.getProperty( s );

	    this.propertyBuffer.setLength( 0 );
	    this.propertyBuffer.append( s );
	    this.propertyBuffer.append( " = " );
	    if( value == null ) this.propertyBuffer.append( "<undefined>" );
	    else { this.propertyBuffer.append( "\"" ); this.propertyBuffer.append( value ); this.propertyBuffer.append( "\"" ); }
	    this.propertyBuffer.append( "\n" );
	    return this.propertyBuffer.toString();
	}
	
//	startApp 
//	set up the gui components and display them	
   	public void startApp()
	{
		this.form = new Form( "MIDPDTagCreator" );
		// Limited to 100 characters of URL input, starting with the default URL. loadTags reads
		// whatever the field holds when Go is pressed.
		this.sourceField = new TextField( "Source-Datei (at this time not needed for imagedecoding, may last long period!):", this.url, 100, TextField.URL );
		form.append( this.sourceField );
		
		this.goCommand = new Command( "Go", Command.SCREEN, 1 );
		this.exitCommand = new Command( "Exit", Command.EXIT, 1 );
		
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
	
	    if( c == this.goCommand )
        {
            // Go is removed while loading so it cannot be pressed again mid-load. The load runs in
            // its own thread, so this callback returns at once; Go comes back when it ends, after
            // the alert if it failed.
            this.form.removeCommand( this.goCommand );
            new Thread() { public void run() {
        	try
            {
			    url = sourceField.getString();
			    loadTags( url );
            }
            catch( Exception e )
            {
                Alert alert = new Alert( "Fehler!" );
                alert.setString( "Exception: " + e.getMessage() + " # " + e.toString() );
                alert.setType( AlertType.ERROR );
                alert.setTimeout( 5000 );
                display.setCurrent( alert );
            }
		    form.addCommand( goCommand );
            }}.start();
        }
    }
    

    /**
     * Reads the URL's content byte by byte into the record store MitaNexTagDB, replacing its
     * previous contents.
     */
    void loadTags( String url ) throws Exception
    {
        StreamConnection	conn = null;
        InputStream		in = null;
        int 			retVal = 0;
        StringBuffer		tmpAttr = new StringBuffer();
        
	    this.form.append( "Protokoll:\n" );
	    
	    // --- open connection --------
        this.form.append( "-Init\n" );

        try 
        {
      	    // open Connection 
            conn = (StreamConnection)Connector.open( url );
    
            // --- open inputStream -------
            in = conn.openInputStream();
            
            this.form.append( "-HTTP OK\n" );

            // TagDB anlegen
            // 	neue DB starten, vorhandene löschen
            this.openTagStore( "MitaNexTagDB" );
            try 
        	{
    		  	this.form.append( "-TagDB OK\n" );
    		  		    
    		  	int j = 0;
    		  	boolean eof = false;
    		  	StringItem numItems = new StringItem( "", "-Tag(s): 0" );
    		  	this.form.append( numItems );
    		  	    
    		  	// A tag is stored on the second CR or LF seen since the last store. With CR LF
    		  	// line ends, that is one tag per line. With a lone CR or LF, two lines join into
    		  	// one tag: ab\ncd\n stores abcd. An empty CR LF line stores an empty tag, and text
    		  	// after the last line break is not stored.
    		  	boolean firstCR = false;
    		  	while( !eof ) 
    		  	{
      			    retVal = in.read();
      			    if( retVal == -1 ) eof = true;
      			    else 
      			    {
      				    // Each byte becomes one char, so only single-byte text maps one to one.
      				    if( (retVal != 13) && (retVal != 10) )
      					    tmpAttr.append( (char) retVal );
      				
      				    if( ((retVal == 13) || (retVal == 10)) && (firstCR == true) ) {
      					    firstCR = false;
      					    this.addTag( tmpAttr.toString() );
      					    j++;
      					    tmpAttr.delete( 0, tmpAttr.length() );
      					    // Clearing retVal keeps the next test from re-arming firstCR on the
      					    // same character.
      					    retVal = 0;
      				    }
      				
      				    if( ((retVal == 13) || (retVal == 10)) && (firstCR == false) )
      					    firstCR = true;
      			    }
      		  	}
    		  
    		  // Reached only if the whole stream was read. A failure inside closes the store
    		  // below and reaches the caller's alert.
    		  numItems.setText( "-Tag(s): " + j );
    	    }
            finally { this.closeTagStore(); }
	    } 
	    finally 
	    {		
            // Closed in every case, including the failures above: the stream first, then its
            // connection.
            if( in != null ) in.close();
            if( conn != null ) conn.close();
	    }
	}	// loadTags
 
	 
      
    // löscht eine vorhandene DB und erzeugt sie neu
    public void openTagStore( String recordStoreName ) throws RecordStoreException
    {
    	// löschen
    	try
    	{
          // Deleting first makes every load start from an empty store. A missing store throws, and
          // that is ignored.
          RecordStore.deleteRecordStore( recordStoreName );
		}
        catch( Exception e ) { ; }

	    // neue erzeugen; a creation failure reaches the caller
	    this.recordStore = RecordStore.openRecordStore( recordStoreName, true );
    }
    

    // schließt die DB wieder
    public void closeTagStore() throws RecordStoreNotOpenException, RecordStoreException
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
    public synchronized void addTag( String tag ) throws RecordStoreException {
    	// getBytes uses the platform default encoding. MitaNexTagSearch decodes with new
    	// String(data), which uses the same default. A failure reaches the caller.
    	byte data[] = tag.getBytes();
    	
    	this.recordStore.addRecord( data, 0, data.length );
    }
    

    /**
     * Returns the text of the last record the enumeration yields, or "" for an empty store or on
     * any failure. recordStore must be open.
     */
    public String lastTag() {
    	String tag = "";
    	try
    	{
    	  RecordEnumeration re = this.enumerateTags();
          while( re.hasNextElement() ) {
            byte data[] = re.nextRecord();
    	    tag = new String( data );
	      }
	      return tag;
        }
 	    catch( Exception e ) { ; }
 	    return tag;
    }
    

    // all records in the database can be enumerated
    // a synchronized method ensures that only one thread can unlock the data at a time
    public synchronized RecordEnumeration enumerateTags() throws RecordStoreNotOpenException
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
