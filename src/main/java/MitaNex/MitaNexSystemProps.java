/*
 * Shows device information in two stages. First, a canvas paints gray and color test strips and
 * copies its own capabilities into the MIDlet's public fields. Then a form lists system
 * properties, date and time zone, display colors, those canvas values, default font metrics, the
 * suite's record stores, memory and the thread count. The form appears on a pointer tap or when a
 * 50-second timer fires, whichever comes first. It must be built after the canvas has been shown,
 * because it reads the fields that showNotify writes. Exit quits, and DelDB deletes every record
 * store and then quits.
 */
package MitaNex;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

// 	zeigt alle definierten

public class MitaNexSystemProps extends MIDlet
{
  /**
   * Canvas capabilities are written by SplashCanvas.showNotify and read once by the PropsForm
   * constructor. Until the canvas has been shown they keep their defaults, 0 and false.
   */
  public int canvasWidth;
  public int canvasHeight;
  public boolean pointerEvents;
  public boolean motionEvents;
  public boolean repeatEvents;
  public boolean doubleBuffered;
  
  private PropsForm propsForm;
  /**
   * This is private, but the nested classes read it directly through their midlet reference.
   */
  private Display display = Display.getDisplay( this );


  /**
   * Builds its whole report in the constructor, so the values are a snapshot from the moment the
   * form is created; nothing refreshes them later.
   */
  public static class PropsForm extends Form implements CommandListener {

        /**
         * A scratch buffer reused by every propertyLine call; appendProperties creates it, so it
         * must run before any propertyLine call.
         */
        private StringBuffer sb;
	      
        private DateField dateField;
        private Calendar cal;
        private TimeZone tz;

        private Command exitCommand;
        private Command delCommand;
        
        private Font font;
	
	      /**
	       * Points to whichever store openStore opened last; the listing loop replaces it for each
	       * store.
	       */
	      private RecordStore recordStore;
	      
	      private Runtime rt;
      
        private final MitaNexSystemProps midlet;
    
        private void appendProperties() {
      	    // The capacity of 50 is only a starting size; the buffer grows for longer lines.
      	    sb = new StringBuffer( 50 );

	          append( propertyLine( "microedition.configuration" ) );
	          append( propertyLine( "microedition.profiles" ) );
	          append( propertyLine( "microedition.platform" ) );
	          append( propertyLine( "microedition.locale" ) );
	          append( propertyLine( "microedition.encoding" ) );
	          append( propertyLine( "microedition.encodingClass" ) );
	          append( propertyLine( "microedition.http_proxy" ) );
	        }

         /**
          * Clears the shared buffer and returns a new String from it, so earlier results stay
          * intact. For example, with no proxy property set, the result is microedition.http_proxy
          * = <undefined> followed by a newline.
          */
         private String propertyLine( String s ) {
    	      String value = System.getProperty( s );

	          sb.setLength( 0 );
	          sb.append( s );
	          sb.append( " = " );
	          // A defined value is wrapped in double quotes, which shows empty or space-padded
	          // values.
	          if( value == null ) sb.append( "<undefined>" );
	          else { sb.append( "\"" ); sb.append( value ); sb.append( "\"" ); }
	          sb.append( "\n" );
	              return sb.toString();
	         }


        public PropsForm( MitaNexSystemProps midlet, String title ) {
          super( title );
          this.midlet = midlet;
          
          recordStore = null;
          cal = Calendar.getInstance();
          // DATE_TIME shows both parts; a DateField created without a date shows no date or time
          // until one is set.
          dateField = new DateField( "", DateField.DATE_TIME );
	    
	      append( "(available/default supported Properties)" );
	      append( "\n-----\n" );
	      
	      appendProperties();

	      append( "-----\n" );

	      append( dateField );
		
	      append( "Time in ms: " + System.currentTimeMillis() + "\n" );

	      // Reads the zone of the Calendar created above, which is the device's default zone.
	      tz = cal.getTimeZone();
	      append( "Timezone: " + tz.getID() + "\n" );
	      append( "Daylight saving: " + tz.useDaylightTime() + "\n" );
	      
	      append( "-----\n" );
	
	      append( "display - IsColor: " + midlet.display.isColor() + "\n" );
	      // For a color display, numColors counts colors; otherwise it counts gray levels, so only
	      // the label changes.
	      if( midlet.display.isColor() == true )
	        append( "display - Num.Colors: " + midlet.display.numColors() + "\n" );
	      else
	        append( "display - Num.Grays: " + midlet.display.numColors() + "\n" );

	      append( "-----\n" );

	      append( "Canvas - Width: " + midlet.canvasWidth + "\n" );
	      append( "Canvas - Height: " + midlet.canvasHeight + "\n" );
	      append( "Canvas - PointerEvents: " + midlet.pointerEvents + "\n" );
	      append( "Canvas - MotionEvents: " + midlet.motionEvents + "\n" );
	      append( "Canvas - RepeatEvents: " + midlet.repeatEvents + "\n" );
	      append( "Canvas - DoubleBuffered: " + midlet.doubleBuffered + "\n" );

	      append( "-----\n" );
	      
	      font = Font.getDefaultFont();
	      
	      append( "Font - DefaultHeight: " + font.getHeight() + "\n" );
	      append( "Font - DefaultSize: " + font.getSize() + "\n" );
	      append( "Font - DefaultIsItalic: " + font.isItalic() + "\n" );
	      append( "Font - DefaultIsBold: " + font.isBold() + "\n" );
	      append( "Font - DefaultIsPlain: " + font.isPlain() + "\n" );
	      append( "Font - DefaultIsUnderlined: " + font.isUnderlined() + "\n" );

	      append( "-----\n" );
	      
	      int running = 0;
	      int n = 0;
	      // Returns null when this suite owns no record stores, which selects the "no RMS-DBs"
	      // branch.
	      String listOfrecStores[] = RecordStore.listRecordStores();
	      if( listOfrecStores != null ) {
	        append( "to delete all DBs press delDB\n" );
	        try {
	          while( running == 0 ) {
	      	    append( "MIDP DB - Name: " + listOfrecStores[ n ] + "\n" );
		    // Opens without create, so a store that is missing raises an exception instead of
		    // being made.
		    openStore( listOfrecStores[ n ] );
		    // Size and available size are in bytes.
		    append( "->Size: " + recordStore.getSize() + "\n" );
		    append( "->avail. Size: " + recordStore.getSizeAvailable() + "\n" );
		    append( "->Version: " + recordStore.getVersion() + "\n" );
		    append( "->stored Recs: " + recordStore.getNumRecords() + "\n" );
		    // Each store is closed before the next one is opened, so the single recordStore field
		    // never holds two open stores.
		    closeStore();
		    n++;
		    if( listOfrecStores[ n ] == null ) 
		      running = 1;
	          }
	        }
	        catch( Exception e ) { ; }
	      }
	      else 
	        append( "no RMS-DBs on device\n" );

	      append( "-----\n" );
	      
	      rt = Runtime.getRuntime();
	      append( "Avail.Mem.: " + rt.totalMemory() + "\n" );
	      append( "Free Mem.: " + rt.freeMemory() + "\n" );
	      // Running a collection between the two freeMemory readings shows how much memory was
	      // reclaimable.
	      rt.gc();
	      append( "Free Mem. after garbage Coll.: " + rt.freeMemory() + "\n" );

	      append( "-----\n" );
	      append( "active Threads: " + Thread.activeCount() + "\n" );
		
	      exitCommand = new Command( "Exit", Command.EXIT, 1 );
	      delCommand = new Command( "DelDB", Command.SCREEN, 1 );
	      
	      this.addCommand( exitCommand );
	      this.addCommand( delCommand );
	      
	      this.setCommandListener( this );		
	
	    }
	    
	    
	    public void commandAction( Command c, Displayable s ) {

	      if( c == exitCommand ) {
	        // notifyDestroyed does not call destroyApp, so cleanup is invoked by hand first.
	        midlet.destroyApp( false );
		midlet.notifyDestroyed();
	      }
	      
	      if( c == delCommand ) {
	        int running = 0;
	        int n = 0;
	        String listOfrecStores[] = RecordStore.listRecordStores();
	        if( listOfrecStores != null ) {
	          try {
	            while( running == 0 ) {
		      // The stores were all closed by the constructor's listing, so nothing here is still
		      // held open by this form.
		      RecordStore.deleteRecordStore( listOfrecStores[ n ] );
		      n++;
		      if( listOfrecStores[ n ] == null ) 
		        running = 1;
	            }
	          }
	          catch( Exception e ) { ; }
	        }
	        // The MIDlet exits after the delete attempt whether or not every deletion succeeded.
	        midlet.destroyApp( false );
		midlet.notifyDestroyed();
	      }      	        
	    }
	    
	    
	    // versucht eine vorhandene DB zu öffnen
	    public void openStore( String recordStoreName ) throws RecordStoreException
            {
        	// false means a missing store raises RecordStoreNotFoundException to the caller.
        	this.recordStore = RecordStore.openRecordStore( recordStoreName, false );
            }    
  
    	
	    // schließt die DB wieder
	    public void closeStore () throws RecordStoreNotOpenException, RecordStoreException
	    {	
              // This requires a prior successful openStore, otherwise recordStore is null.
              this.recordStore.closeRecordStore();
	    }


  }      // PropsForm


  /**
   * Splash screen that makes itself current in its constructor, paints test strips, and hands over
   * to the form on a tap or after the timer. The next field is stored but never read.
   */
  public static class SplashCanvas extends Canvas {

        private Display display;

        private Displayable next;

        private Timer timer;
      
        private final MitaNexSystemProps midlet;
				
        
        public SplashCanvas(MitaNexSystemProps midlet, Display display, Displayable next) {
            
            this.midlet = midlet;
            timer = new Timer();
            this.display = display;
      
      this.next = next;
      
      display.setCurrent( this );
      
        }  // constructor
      

    /**
     * Empty on purpose: keys do not leave the splash; only a pointer press or the timer does.
     */
    protected void keyPressed( int keyCode ) {
      }


    /**
     * Paints nine strips of one-pixel-wide, three-pixel-tall lines, one line per value from 0 to
     * 254, so each strip has 255 lines. A strip wraps to a new row three pixels lower when x
     * reaches the canvas width.
     */
    protected void paint( Graphics g ) {
      int startX = 0;
      int startY = 14;
      int stepX = 1;
      int stepY = 2;
      
      // Clears the whole canvas to white, since paint must cover every pixel it owns.
      g.setGrayScale( 0xff );
      g.fillRect( 0, 0, getWidth(), getHeight() );
      
      // Grayscale example
      g.setGrayScale( 0x00 );
      // Anchor 0 is treated as TOP|LEFT, so the legend sits in the top-left corner.
      g.drawString("r,g,b 0xRRGGBB 0xGRAY",0,0,0);
      
      // all grays
      // individual
      for( int j = 0; j < 0xff; j++ )
      {
        g.setColor( j, j, j );			// grays
        g.drawLine( startX, startY, startX, (startY+stepY) );
        startX = startX + stepX;
        // On a 100-pixel-wide canvas, the 255 lines fill rows at y 14, 17 and 20, with 100, 100
        // and 55 lines.
        if( startX >= getWidth() )
        {
          startX = 0;
          startY = startY + (stepY + 1);
        }
      }
      
      // gray rgb
      startY = startY + (stepY+2);
      startX = 0;
      for( int j = 0; j < 0xff; j++ )
      {
        // Packs one value into all three channels; for example, j = 0x40 gives 0x404040.
        g.setColor( (j << 16) + (j << 8) + j );			// grays
        g.drawLine( startX, startY, startX, (startY+stepY) );
        startX = startX + stepX;
        if( startX >= getWidth() )
        {
          startX = 0;
          startY = startY + (stepY + 1);
        }
      }
      
      // grayscale
      startY = startY + (stepY+2);
      startX = 0;
      for( int j = 0; j < 0xff; j++ )
      {
        // setGrayScale lets the device pick the closest gray, which this strip compares with the
        // two RGB strips above.
        g.setGrayScale( j );			// grays
        g.drawLine( startX, startY, startX, (startY+stepY) );
        startX = startX + stepX;
        if( startX >= getWidth() )
        {
          startX = 0;
          startY = startY + (stepY + 1);
        }
      }
      
      // reds
      startY = 2 + startY + stepY;
      startX = 0;
      for( int j = 0; j < 0xff; j++ )
      {
        g.setColor( j, 0, 0);			// all to red
        g.drawLine( startX, startY, startX, (startY+stepY) );
        startX = startX + stepX;
        if( startX >= getWidth() )
        {
          startX = 0;
          startY = startY + (stepY + 1);
        }
      }
      
      // greens
      startY = 2 + startY + stepY;
      startX = 0;
      for( int j = 0; j < 0xff; j++ )
      {
        g.setColor( 0, j, 0);			// all to green
        g.drawLine( startX, startY, startX, (startY+stepY) );
        startX = startX + stepX;
        if( startX >= getWidth() )
        {
          startX = 0;
          startY = startY + (stepY + 1);
        }
      }
      
      // blues
      startY = 2 + startY + stepY;
      startX = 0;
      for( int j = 0; j < 0xff; j++ )
      {
        g.setColor( 0, 0, j);			// all to blue
        g.drawLine( startX, startY, startX, (startY+stepY) );
        startX = startX + stepX;
        if( startX >= getWidth() )
        {
          startX = 0;
          startY = startY + (stepY + 1);
        }
      }
      
      // blues Shifted
      startY = 2 + startY + stepY;
      startX = 0;
      for( int j = 0; j < 0xff; j++ )
      {
        // A plain j sets only the low byte, so this strip runs from black to blue.
        g.setColor( j );			// all to blue
        g.drawLine( startX, startY, startX, (startY+stepY) );
        startX = startX + stepX;
        if( startX >= getWidth() )
        {
          startX = 0;
          startY = startY + (stepY + 1);
        }
      }
      
      // greens Shifted
      startY = 2 + startY + stepY;
      startX = 0;
      for( int j = 0; j < 0xff; j++ )
      {
        // Shifting by 8 moves j into the green byte; for example, 0x80 becomes 0x008000.
        g.setColor( (j << 8)  );			// all to green
        g.drawLine( startX, startY, startX, (startY+stepY) );
        startX = startX + stepX;
        if( startX >= getWidth() )
        {
          startX = 0;
          startY = startY + (stepY + 1);
        }
      }
      
      // reds Shifted
      startY = startY + (stepY+2);
      startX = 0;
      for( int j = 0; j < 0xff; j++ )
      {
        // Shifting by 16 moves j into the red byte.
        g.setColor( (j << 16)  );			// all to red
        g.drawLine( startX, startY, startX, (startY+stepY) );
        startX = startX + stepX;
        if( startX >= getWidth() )
        {
          startX = 0;
          startY = startY + (stepY + 1);
        }
      }
    }


   protected void pointerPressed( int x, int y ) {
     showForm();
   }


   protected void showNotify() {

     // Called each time the canvas becomes visible; after 50000 ms (50 seconds) the task shows the
     // form if no tap came first.
     timer.schedule( new ShowFormTask( this ), 50000 );
     
     // These copies must exist before PropsForm is built, because its constructor prints them.
     midlet.canvasWidth = getWidth();
     midlet.canvasHeight = getHeight();
     midlet.pointerEvents = hasPointerEvents();
     midlet.motionEvents = hasPointerMotionEvents();
     midlet.repeatEvents = hasRepeatEvents();
     midlet.doubleBuffered = isDoubleBuffered();
     
   }

   
   private void showForm() {
   	
      // Cancelling stops a pending task, so a tap does not lead to a second form being built
      // later.
      timer.cancel();
      
      // Each call builds a fresh form, which repeats every measurement.
      midlet.propsForm = new PropsForm( midlet, "MIDPDSysProps" );
      display.setCurrent( midlet.propsForm );
       
   }

   /**
    * A TimerTask whose run executes on the Timer's background thread, not the UI thread.
    */
   private static class ShowFormTask
       
	   extends TimerTask {

        private final SplashCanvas canvas;
			  
			    
			    private ShowFormTask( SplashCanvas canvas ) {
			  this.canvas = canvas;	
		    }			
			    
			    public void run() {
	      canvas.showForm();
	    }
				  
	   }     // ShowFormTask						
   }     // SplashCanvas
        

  /**
   * The splash canvas makes itself current. propsForm is still null here and is created later by
   * showForm. On a resume the platform shows the current screen again, so nothing is rebuilt.
   */
  public void startApp() {

    // getCurrent is null only on the first start, so a resume does not create a second splash.
    if( display.getCurrent() == null ) new SplashCanvas( this, display, propsForm );

  }


  public void pauseApp() {
  }


  public void destroyApp( boolean unconditional ) {
//  Release all resources.
  display.setCurrent( null );

  // Drops the form together with its store and font references.
  propsForm = null;

  }

  
}      // MitaNexSystemProps
