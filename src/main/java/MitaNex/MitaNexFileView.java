/*
 * Fetches a user-given URL over HTTP and, depending on the answer, shows the error text, lists the
 * links found in an HTML or text page, or walks the binary body as a DICOM file. A DICOM body's
 * tag lines, image rows and an image description go into record stores. Go and Get each start a
 * thread that calls loadDicom. It reads through readBytes, whose push-back fields let a few bytes
 * be read ahead and replayed, and the result screens are shown from that thread. resourceList and
 * linkList are filled and emptied together, so a shown link text and its URL share one index.
 */
package MitaNex;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class MitaNexFileView extends MIDlet implements CommandListener {
	/**
	 * Gates only console output; nothing else depends on it.
	 */
	boolean debug = false;
	/**
	 * Holds the last bytes read while recording, at most eight, with the oldest at index 0. After
	 * stopRecording, readBytes hands them out again in order before it reads the stream.
	 */
	private int[] pushBack = new int[8];	
	/**
	 * Counts bytes consumed for the tag loop's stop test. Each byte taken from the stream adds
	 * one, and each replayed byte takes one back.
	 */
	private long bytesRead; 
	/**
	 * While recording, the index of the newest filled slot, with -1 meaning empty. After recording
	 * stops, it counts down the bytes still to replay, and -1 again means reads go to the stream.
	 */
	private int pushBackCount;
	/**
	 * Slot of the last replayed byte; it starts at -1, so the first replay uses slot 0.
	 */
	private int pushBackIndex;
	private boolean recording; 	
	/**
	 * Status lines, HTTP error text and parsed tag lines accumulate here. They are cleared only by
	 * the New command.
	 */
	private List resultList = new List("Results", Choice.IMPLICIT);
	/**
	 * Shows link texts or frame sources. Get reads the URL at the same index in linkList, so the
	 * two lists must always be appended to and deleted from in step.
	 */
	private List resourceList = new List("Ressources", Choice.IMPLICIT);	
	/**
	 * Holds the resolved URLs matching resourceList entries. It is never set as the current
	 * screen.
	 */
	private List linkList = new List("Links", Choice.IMPLICIT);
	/**
	 * The stream of the current connection, opened by loadDicom and read by readBytes and the text
	 * loops.
	 */
	InputStream input = null;
	/**
	 * Initial text of the URL field, later overwritten by Go or Get with the address being loaded.
	 */
	private String currentUrl = "http://dicom-samples.example/research/mitanex/dicomexamples";
	/**
	 * Tag-line store of the current DICOM load, opened fresh for each file.
	 */
	private RecordStore dicomStore = null;
	private Display display = Display.getDisplay(this);
	private TextField urlField;
	private Form mainForm;
	private Command exitCommand, goCommand, getCommand, newCommand;

	/**
	 * Builds a new form and new commands on each call. Exit is put on the form and both lists. The
	 * lists receive this listener only when loadDicom shows them.
	 */
	public void startApp() {
		mainForm = new Form("MIDPDFileView");
		urlField = new TextField("File/Dir/.html (transf.may last 2-30min., no feedb.):", currentUrl, 100, TextField.URL);           
		mainForm.append(urlField);
		goCommand = new Command("Go", Command.SCREEN, 1);
		exitCommand = new Command("Exit", Command.EXIT, 1);
		getCommand = new Command("Get", Command.SCREEN, 1);
		newCommand = new Command("New", Command.SCREEN, 1);
		resultList.addCommand(exitCommand);
		resultList.addCommand(newCommand);
		resourceList.addCommand(exitCommand);
		resourceList.addCommand(getCommand);
		mainForm.addCommand(goCommand);
		mainForm.addCommand(exitCommand);
		mainForm.setCommandListener(this);
		display.setCurrent(mainForm);

	}

	public void pauseApp() {
	}

	/**
	 * Clears the screen and drops the form; nothing else is released here.
	 */
	public void destroyApp(boolean unconditional) {
		display.setCurrent(null);
		mainForm=null;
	}

	/**
	 * The command checks are separate ifs, not else-ifs, so each test runs for every command.
	 */
	public void commandAction(Command command, Displayable d) {
		if (command == exitCommand) {
			destroyApp(false);
			notifyDestroyed();
		}   
		if (command == getCommand) {
			if (resourceList.size() != 0) {
				// The URL must be read before the loop below empties both lists, since the
				// selected index refers to them.
				currentUrl = linkList.getString(resourceList.getSelectedIndex());
				// Deleting from the last index down keeps the remaining indexes valid. Deleting
				// from both lists at once keeps their pairing.
				for (int z = resourceList.size()-1; z >= 0; z--) {
					resourceList.delete(z);
					linkList.delete(z);
				}	
				// the download runs in its own thread, so the command callback returns at once
				new Thread() { public void run() {
				try {
					loadDicom(currentUrl);                              						
				} catch (Exception e) {
					if(debug)System.out.println("Error");
					// Failures show as an error alert for 5000 ms; the load itself is abandoned.
					Alert errorAlert = new Alert("Fehler!");
					errorAlert.setString("Exception: " + e.getMessage() + " # " + e.toString());
					errorAlert.setType(AlertType.ERROR);
					errorAlert.setTimeout(5000);
					display.setCurrent(errorAlert);
				} 
				}}.start();
			} else {
				// With no links to choose from, Get just returns to the URL form.
				mainForm.setCommandListener(this);
				display.setCurrent(mainForm);
			}
		}  
		if (command == newCommand) {
			// Only the result list is cleared. The link lists keep their entries until the next
			// Get.
			for (int z = resultList.size()-1; z >= 0; z--) {
				resultList.delete(z);					
			}	
			mainForm.setCommandListener(this);
			display.setCurrent(mainForm);

		}
		if (command == goCommand) {			
			// Go is removed while its own thread loads, and comes back when the load ends
			mainForm.removeCommand(goCommand);
			new Thread() { public void run() {
			try {
				// The field is read inside the thread, so the address used is the one shown when
				// the thread starts.
				currentUrl = urlField.getString();
				loadDicom (currentUrl);  
			} catch (Exception e) {
				Alert errorAlert = new Alert("Fehler!");
				errorAlert.setString("Exception: " + e.getMessage() + " # " + e.toString());
				errorAlert.setType(AlertType.ERROR);
				errorAlert.setTimeout(5000);
				display.setCurrent(errorAlert);
			}				
			// Re-added after a successful load and also after a caught exception, so the form
			// becomes usable again either way.
			mainForm.addCommand(goCommand);
			}}.start();
		}	
	}
			
	/**
	 * Combines four byte values, each expected in 0..255, into an unsigned 32-bit number held in a
	 * long. For example, {1,2,0,0} gives 1+512 = 513 in little-endian order and 2*65536+16777216 =
	 * 16908288 in big-endian order. offset selects where the four bytes start.
	 */
	long readInt32(int buf[], boolean littleEndian, int offset) {
		long res;				
		if (littleEndian==true) res = (buf[0+offset]+256L*buf[1+offset]+65536L*buf[2+offset]+16777216L*buf[3+offset]); 
		else res = (buf[3+offset]+256L*buf[2+offset]+65536L*buf[1+offset]+16777216L*buf[0+offset]);       					
		return(res); 			 
	}

	/**
	 * Reverses the first four elements in place. A big-endian field can then be read with
	 * readInt32(..., true), which is how the tag loop handles big-endian data.
	 */
	void swapBytes4(int[] buf) {
		int help; 
		help=buf[0]; buf[0]=buf[3]; buf[3]=help;		
		help=buf[1]; buf[1]=buf[2]; buf[2]=help;
	}	

	/**
	 * Same as readInt32 for two bytes. For example, {52,18} gives 52+256*18 = 4660 in
	 * little-endian order and 18+256*52 = 13330 in big-endian order.
	 */
	long readInt16(int buf[], boolean littleEndian, int offset) {
		long res;				
		if (littleEndian==true) res = (buf[0+offset]+256*buf[1+offset]); 
		else res = (buf[1+offset]+256*buf[0+offset]);       					
		return(res); 			 
	}	
	
	/**
	 * Exchanges the first two elements, so a big-endian 16-bit field can be read as little-endian.
	 */
	void swapBytes2(int[] buf) {
		int help; 
		help=buf[0]; buf[0]=buf[1]; buf[1]=help;		
	}
	
   /**
    * Leaves pushBackCount where it is, so the bytes just recorded are replayed by the next reads
    * instead of being lost.
    */
   void stopRecording() {
	  recording = false;           
   }

   /**
    * Empties the push-back buffer before a look-ahead. Up to eight bytes can then be recorded and
    * replayed.
    */
   void startRecording() {
	    recording = true;
	    pushBackIndex = -1;
	    pushBackCount = -1; 
   }
	 
   /**
    * Drops any bytes still waiting for replay, so the next read comes straight from the stream.
    */
   void resetReader() {	  
	    recording = false;
	    pushBackIndex = -1;
	    pushBackCount = -1; 
   }
   
   // reads anz bytes; while recording the last 8 bytes are kept so they can be replayed afterwards
   int readBytes(int b[], int anz) throws Exception {
	 // Set when any byte of this call is -1, which the stream returns at its end. A replayed -1
	 // sets it too.
	 boolean eof = false; 
	 try { 
	     for (int i=0; i<anz; i++) {	    	 
	         // Recording reads the stream and keeps a copy. When a ninth byte arrives, all slots
	         // shift down by one. For example, after ten recorded bytes the slots hold bytes 3 to
	         // 10 and pushBackCount stays at 7.
	         if (recording) {
	             pushBackCount++; 
	             if (pushBackCount>7) {	            	 
	            	 pushBackCount = 7;
	            	 pushBack[0]=pushBack[1];
	            	 pushBack[1]=pushBack[2];
	            	 pushBack[2]=pushBack[3];
	            	 pushBack[3]=pushBack[4];
	            	 pushBack[4]=pushBack[5];
	            	 pushBack[5]=pushBack[6];
	            	 pushBack[6]=pushBack[7];
	             }	            		            	            
	             bytesRead++;
	             pushBack[pushBackCount] = input.read();
	             b[i] = pushBack[pushBackCount];	             	                
	           }
	         // In normal mode, with nothing waiting for replay, the byte comes from the stream.
	         // When recording, neither this branch nor the next one runs.
	         if (! recording && pushBackCount == -1) {
	        	 bytesRead++;
	        	 b[i] = input.read();
	         }
	         // Replay mode. For example, after four recorded bytes pushBackCount is 3. A two-byte
	         // read then returns slots 0 and 1, leaving pushBackCount 1 and pushBackIndex 1.
	         if (! recording && pushBackCount != -1){
	             pushBackCount--;
	             pushBackIndex++;
	             bytesRead--;
	             b[i] = pushBack[pushBackIndex];
	         }	         
	      	 if (b[i] == -1) eof = true;
	     }           	 	 
	     // Returns 0 when no byte was -1. The return of 1 in the finally block replaces this
	     // result and also replaces any exception thrown after eof was set. Otherwise exceptions
	     // reach the caller.
	     return(0);
	 } finally {
		if (eof == true) return(1);
	 }
   }	  

   // reads len bytes; the first b.length bytes are kept in b, the rest is skipped
   private int readValue(int b[], long len) throws Exception {
	 // Keeps at most b.length bytes and reads the rest one at a time without storing it. For
	 // example, len 2000 with a 1500-slot buffer keeps 1500 and skips 500. Skipping stops at the
	 // first end-of-stream, and the last read's flag is returned.
	 int keep = (int) Math.min(len, b.length);
	 int err = readBytes(b, keep);
	 int[] skip = new int[1];
	 for (long s = keep; s < len && err == 0; s++) err = readBytes(skip, 1);
	 return(err);
   }

   /**
    * Subtracts the value with its low eight bits cleared, leaving those bits for non-negative
    * input: 4660 gives 4660-4608 = 52.
    */
   public int lowByte(int i) {
	    int low;
	    low = i - (i >> 8 << 8);
	   return (low);
	}
   /**
    * Shifts away the low eight bits: 4660 gives 18.
    */
   public int highByte(int i) {
	    int high;
	    high = (i >> 8);
	   return(high);
	}
	
/**
 * Opens the URL and branches three ways. A status other than 200 shows the body as error text. An
 * HTML or .txt address is scanned for links, which fill resourceList and linkList. Any other 200
 * answer is read as DICOM: tag lines go to resultList and a tag store, pixel rows to an image
 * store, and key=value image settings to a description store. Exceptions other than the tolerated
 * open errors propagate to the calling thread, which shows them as an alert.
 */
void loadDicom(String dicomUrl) throws Exception {
	HttpConnection httpConn = null;
	input = null;
	// Shared by both text loops. Once the stream ends, read returns -1 without throwing, and the
	// cast turns that into the same character every time. Fifty equal characters in a row
	// therefore end the loop.
	char lastChar = '?';
	int repeatCount = 0;
	try {
		// An exception thrown after the connection object exists is tolerated so the response code
		// can still be asked for below. A failed open is rethrown.
		httpConn = (HttpConnection) Connector.open(dicomUrl);
		input = httpConn.openInputStream(); 			   	
		} catch (Exception e) {
			// an error status throws here too and is read below; without a connection the open failed
			if (httpConn == null) throw e;
			}	
	int httpResponse = 0;
	if (httpConn!=null) httpResponse = httpConn.getResponseCode();           	  
	else httpResponse = 0;
	// A first answer other than 200 is retried once with a trailing slash. For example,
	// ".../dicomexamples" becomes ".../dicomexamples/".
	if (httpResponse !=200) {		
		if (input!=null) input.close(); 			    	   
		if (httpConn!=null) httpConn.close();
		resultList.append("HTTP-Problem: "+httpResponse+" Url: "+dicomUrl+" Trying alternative...", null);
		dicomUrl = dicomUrl + '/';	    	   
		// Errors of the second open are ignored. The response code is then read from whatever
		// httpConn holds.
		try {
			httpConn = (HttpConnection) Connector.open(dicomUrl);   
			input = httpConn.openInputStream();
			} catch (Exception e) {
				}
		httpResponse = httpConn.getResponseCode(); 
	}			
	String contentType = httpConn.getType();
	// An empty string replaces a missing type so the startsWith tests below work.
	if (contentType == null) contentType = "";
	String fileName = httpConn.getFile();
	String connectionUrl = httpConn.getURL();
	// HttpConnection gives -1 here when the length is unknown. The next line then substitutes
	// 65535 as the read limit.
	long fileLength = httpConn.getLength();
	String hostPort = httpConn.getHost()+":"+httpConn.getPort();  
	if (debug) System.out.println("Connection Details: Type:" + contentType+" File:" + fileName+ " Url:" + connectionUrl + " Length:" + fileLength + " Host:" + hostPort+" Response:"+httpResponse+" dicomUrl:"+dicomUrl); 
	// compatible to connections that don't return length information
	if (fileLength <= 0) fileLength = 65535;						
	// Collects the error body character by character until an exception, 50 equal characters, or
	// fileLength characters. It then shows the whole body as one list entry.
	if (httpResponse !=200) {
		resultList.append("HTTP-Error: "+httpResponse+" Url: "+dicomUrl, null);							
		int endOfInput = 0;						
		char c1 = '?';	
		int i1 = 0;
		String line1 = "";
		do {
			try {  
				i1 = i1 + 1;
				c1 = (char) input.read();
				line1 = line1+c1;		
				if (debug) System.out.print(c1);				
			} catch (Exception e) { endOfInput = 1;  }
			if (lastChar != c1)  { lastChar = c1; repeatCount = 0; }
			else {
				repeatCount = repeatCount + 1;
				if (repeatCount >= 50) endOfInput = 1;   
			}      
		} while (endOfInput == 0 && i1 <= fileLength); 
		if (input!=null) input.close();
		if (httpConn!=null) httpConn.close(); 
		resultList.append(line1, null);
		resultList.setCommandListener(this);
		display.setCurrent(resultList);				  
	}    
	// html or text data: collect the links to other addresses
	if ((contentType.startsWith("text/html") || (dicomUrl.indexOf(".txt")>= 0) || (dicomUrl.indexOf(".TXT")>= 0)) && httpResponse == 200 ) {							
		if ((dicomUrl.indexOf(".HTM") >= 0) || (dicomUrl.indexOf(".ASP") >= 0) || (dicomUrl.indexOf(".PL") >= 0) ||
				(dicomUrl.indexOf(".PHP") >=0) || (dicomUrl.indexOf(".JSP")  >=0)|| (dicomUrl.indexOf(".htm") >= 0) ||
				(dicomUrl.indexOf(".asp") >= 0) || (dicomUrl.indexOf(".pl") >= 0) || (dicomUrl.indexOf(".php") >=0) || (dicomUrl.indexOf(".jsp")  >=0)) {    					  
			dicomUrl = dicomUrl.substring(0,dicomUrl.lastIndexOf('/',(dicomUrl.length()-2))+1);    					  
		} else {
			// Any other address gets a trailing slash, so relative links join it as a directory.
			if (dicomUrl.charAt(dicomUrl.length()-1)  == '/') {
			} else { 
				dicomUrl = dicomUrl+'/';
				}    					  
		}   				  
		// Scanner state for anchors. isAnchor starts at "<A ", isHref at "HREF=", and isHrefDone
		// once the URL ends, after which link text is collected. isHrefQuotet is false only while
		// inside a quoted URL.
		int endOfInput = 0;
		char c = '+';
		char q = '+';
		String commandTest = "";
		String linkText = "";
		String linkUrl = "";
		boolean isAnchor = false;
		boolean isHref = false;
		boolean isHrefDone = false;
		boolean isHrefQuotet = true;
		boolean isSrc = false;
		boolean isFrame = false;
		boolean isBase = false;
		boolean isBaseHref=false;
		int nestingDepth = 0;
		int ii2 = 0;				
		do {
			try {
				ii2 = ii2 + 1;
				// q keeps the original character for collected URLs and text. c is upper-cased for
				// matching; only a to z are shifted, by 32.
				c = (char) input.read();	               					
				} catch (Exception e) {	endOfInput = 1; }
				q = c;
				if (c >= 'a') {
					if ( c <= 'z') {
						c = (char)(c-32);
						}					
					}
				// commandTest is a sliding window of the last printable characters, trimmed at the
				// end of each pass to seven. With the new character it holds eight during the
				// tests, for example "<A HREF=".
				if (c >= ' ') commandTest = commandTest+c;    					
				// While inside a BASE href, original-case characters build the new base address.
				// Quotes and '>' are left out.
				if (isBaseHref == true && c != '>' && c!='"') {
					dicomUrl = dicomUrl + q;
				}
				// The length check lets the opening quote pass, since dicomUrl was just emptied.
				// The closing quote then ends the base and gives it a trailing slash.
				if (isBaseHref == true && c == '"' && (dicomUrl.length() != 0)) {
					if (dicomUrl.charAt(dicomUrl.length()-1)  == '/') {
					} else { 
						dicomUrl = dicomUrl+'/';
						}
					isBaseHref = false;   
					isBase = false;
				}
				// An unquoted base ends at '>' with the same trailing-slash rule.
				if (isBaseHref == true && c == '>' && (dicomUrl.length() != 0)) {					
					if (dicomUrl.charAt(dicomUrl.length()-1)  == '/') {
					} else { 
						dicomUrl = dicomUrl+'/';
						}
					isBaseHref = false;   
					isBase = false;
				}
				// BASE is only recognised outside anchors and frames.
				if (isAnchor == false && isFrame == false && isBase == false && commandTest.indexOf("<BASE")>= 0){
					isBase = true;
				}	        
				if (isBase == true && isBaseHref == false && commandTest.indexOf("HREF=") >= 0) {
					isBaseHref = true;    					  
					// Numbered line; not used.
					dicomUrl = "";	// the base address replaces the page's
				}        
				// A quote seen before any URL character marks the href as quoted.
				if (isHref == true && isHrefDone == false && c == '"' && (linkUrl.length() == 0)) {
					isHrefQuotet = false;   
				}
				// URL characters are collected in original case; quotes and '>' are never part of
				// it.
				if (isHref == true && isHrefDone == false && c != '"' && c != '>') {
					linkUrl = linkUrl + q;
				}
				// A quoted URL ends at its closing quote. An unquoted one ends at '>' or a space,
				// tested below.
				if (isHref == true && isHrefDone == false && isHrefQuotet == false && c=='"' && (linkUrl.length() != 0)) {
					isHrefDone = true;    										    			  
					isHrefQuotet = true;
				}
				if (isHref == true && isHrefDone == false && isHrefQuotet == true && c=='>') {
					isHrefDone = true;    										    			  
					isHrefQuotet = true;
				}
				if (isHref == true && isHrefDone == false && isHrefQuotet == true && c==' ') {
					isHrefDone = true;    										    			  
					isHrefQuotet = true;
				}
				// Link text is collected only at depth 0, so characters of nested tags stay out of
				// it.
				if (isHref == false && isHrefDone == true && nestingDepth == 0 && c != '<' && c != '>') {
					   linkText = linkText + q;
				}
				// nesting depth of tags inside the link text
				if (isHref == false && isHrefDone == true && c=='<' && ! commandTest.startsWith("</A>")) {
						   // Each '<' inside the link text raises the depth and each '>' lowers
						   // it. The closing anchor's own '<' and '>' cancel out before the end
						   // test below sees "</A>" in the window.
						   nestingDepth++;
				}
				if (isHref == false && isHrefDone == true && c=='>' && ! commandTest.startsWith("</A>")) {
						   nestingDepth--;	
				}    				
				// Ends the link once "</A>" is in the window and no nested tag is open, then
				// resets the anchor state for the next link.
				if (isHref == false && isHrefDone == true && nestingDepth == 0 && commandTest.indexOf("</A>")>= 0) {
					if (linkUrl.indexOf("MAILTO:") >=0 || linkUrl.indexOf("mailto:") >=0) {
						// mailto links are skipped
					} else {								
						// A link with no visible text shows its URL instead.
						if (linkText.length() == 0) linkText = linkUrl;  
						// connect the relative path to the req url
						if (linkUrl.compareTo("/") == 0) linkUrl = "..";	    						    						    					   	 	     							    						  	     				 
						if (linkUrl.startsWith("HTTP") || linkUrl.startsWith("http")) {
						} else {	
							if (linkUrl.startsWith("/")) {
								linkUrl = "http://"+hostPort+linkUrl;
								} else {
									linkUrl = dicomUrl+linkUrl;				    								  
									}
							}  
						// Appended together so the URL and its text keep the same index.
						linkList.append(linkUrl, null);				 
						resourceList.append(linkText, null);	    					 
					}
					linkUrl = ""; 
					linkText = ""; 		
					isHrefDone = false;
					isAnchor = false;  																												  
				}   				    
				// The opening tag's '>' ends the href phase; text collection starts with the next
				// character.
				if (isHref == true && isHrefDone == true && c=='>') {						  
					isHref = false;  																													
				}   			    			    
				// An anchor is not started while a frame source is being read.
				if (isSrc == false && isAnchor == false && commandTest.indexOf("<A ")> -1) {
					isAnchor = true; 
				}
				if (isAnchor == true && isHref == false && isHrefDone == false && commandTest.indexOf("HREF=") >= 0) {
					isHref = true;  
				}	
				// Frame source characters are collected up to the closing quote. The opening quote
				// was already consumed by the inner loop below.
				if (isSrc == true && c  != '"') {
					linkUrl = linkUrl + q;
				}    				  
				if (isSrc == true && c  == '"') {		
					 // The raw source is shown in the list while the resolved URL is stored; both
					 // use the same joining rules as anchors.
					 String frameSource = linkUrl;							 
					// connect the relative path to the req url
					if (linkUrl.compareTo("/") == 0) linkUrl = "..";	    						    						    					   	 	     							    						  	     				 
					if (linkUrl.startsWith("HTTP") || linkUrl.startsWith("http")) {
					} else {							
						if (linkUrl.startsWith("/")) {
							linkUrl = "http://"+hostPort+linkUrl;
							} else {
								linkUrl = dicomUrl+linkUrl;				    								  
							}
					}  
					linkList.append(linkUrl, null);	    					 
					resourceList.append(frameSource, null);
					linkUrl = "";     				  
					linkText = "";			  	
					isSrc = false;
					isFrame = false;  																												  
				}   
				// indexOf also matches longer tag names that begin with "<FRAME".
				if (isAnchor == false && isFrame == false && commandTest.indexOf("<FRAME") >= 0) {
					isFrame = true; 
				}
				if (isFrame == true && isSrc == false && commandTest.indexOf("SRC=") >= 0) {
					// Consumes characters up to the quote that opens the source. A -1 from the
					// stream, cast to char, ends the input.
					isSrc = true; 
					// skip up to the opening quote of the frame source
					try {
						do {
							ii2 = ii2 + 1;
							c = (char) input.read();
							if (c == (char) -1) endOfInput = 1;
						} while (c!='"' && endOfInput == 0);	
					} catch (Exception e) {	endOfInput = 1;}					
				}			
				// Drops the oldest character so the window never grows past eight.
				if (commandTest.length() >= 8) commandTest = commandTest.substring(1);
				if (lastChar != c)  { lastChar = c; repeatCount = 0;
				} else {
					repeatCount = repeatCount + 1;
					if (repeatCount >= 50) endOfInput = 1;									    	
				}      					                				
			} while (endOfInput == 0 && ii2 <= fileLength); 
			// After the scan ends by limit, exception or repeats, the connection is closed and the
			// link list shown.
			if (input!=null) input.close();
			if (httpConn!=null) httpConn.close(); 
			resourceList.setCommandListener(this);
			display.setCurrent(resourceList);	
	}
	// will not be executed	if html or text, or after an error status	
	if ((! contentType.startsWith("text/html") && connectionUrl.indexOf(".txt")< 0 &&  connectionUrl.indexOf(".TXT")< 0) && httpResponse == 200 ) {
		   
	try {
				
				// the file name for all the digest files
				String fileOut = "noname";
				// Derives a short tag for the store names. For example, ".../scan_image_01.dcm"
				// gives "scan_image_01", which is cut to "scan_image". The current time in
				// milliseconds is appended, so repeated loads of one file get new stores.
				if (dicomUrl.lastIndexOf('/')!=-1) fileOut = dicomUrl.substring(dicomUrl.lastIndexOf('/')+1); 
				if (fileOut.lastIndexOf('.')!=-1) fileOut = fileOut.substring(0,fileOut.lastIndexOf('.'));
				if (fileOut.length() > 10) fileOut =fileOut.substring(0,10);		
				long fileOutC = System.currentTimeMillis();			         
				fileOut = "-"+fileOut+"-"+fileOutC;			
				
				resultList.append("HTTP OK", null);	 
			   
				// Three stores share this suffix: MIDPDdt for tag lines, MIDPDid for image rows
				// and MIDPDfi for the description. openStore deletes any older store of the same
				// name first.
				dicomStore = openStore("MIDPDdt"+fileOut); 
				// default settings dicom image
				int bitDepth = 12;
				int resY = 512;
				int resX = 512;
				int smallestPixVal = 0;
				int highestPixVal = 65535;			
				int sPP = 1;
				int pC = 0;
				int numberOfImages = 1;
				String pM = "MONOCHROME2";
				int imageDataId = 0;			
				// Resets reader state for this stream. bytesRead starts at -1, so after the 128
				// preamble bytes it is set to 127.
				bytesRead=-1;
				pushBackCount=-1;
				pushBackIndex=-1;
				recording=false;
			
				// preamble
			    for(int t=0; t<128; t++) input.read(); 				    				   				   			    
			    bytesRead=127;	
				resultList.append("Preamble OK",null);
			    // read magic
				int buf4[] = new int[4]; 	    				   		
				resultList.append("Dicomfile ?",null);
			    readBytes(buf4, 4);
			    // Four fixed bytes after the preamble mark the file with a header. Otherwise the
			    // stream is reopened below and parsed from its first byte.
			    if (buf4[0] == 68 && buf4[1] == 73 && buf4[2] == 67 && buf4[3] == 77)
			    	{resultList.append("DICOM 3 Pt.10(5)",null);
			    	writeString(dicomStore,"DICOM 3 Pt.10(5)"); }
			    else {
			    	// no preamble: start again from the beginning
			    	httpConn.close();
			    	// A fresh connection restarts at byte 0, and reader state is reset to match.
			    	input.close();
			    	httpConn = (HttpConnection) Connector.open(dicomUrl);   
					input = httpConn.openInputStream();  	
					bytesRead=-1;
					pushBackCount=-1;
					pushBackIndex=-1;
					recording=false;			    	
			    	resultList.append("kein DICOM 3 PT.10(5) -> ACR/NEMA/Komaptibilit\u00e4tsmodus", null);
					writeString(dicomStore,"kein DICOM 3 PT.10(5) -> ACR/NEMA/Komaptibilit\u00e4tsmodus"); }	    			    	
				// Element layout mode. Mode 0 is tag then a 4-byte length. Mode 1 is tag, 4 bytes
				// of VR field, then a 4-byte length. Mode 2 is tag, 2-byte VR, then a 2-byte
				// length. The mode can change between elements.
				int vr=0; 
				boolean littleEndian = true;
				// Set when the transfer syntax asks for the other byte order; applied once the
				// header group is left.
				int syntaxWasChanged = 0;				
				boolean syntaxLittleEndian = true;		
				int compressedBitStream = 0;				
				int jpgCompressed = 0;					
				int[] tagProbe = new int[4];
				int[] vrProbe = new int[4];
				// read the first tag ahead and replay it in the main loop
				startRecording();
				readBytes(tagProbe, 4);
				readBytes(vrProbe, 4);
				long probeLength = readInt32(vrProbe, true, 0);
				// readInt32 in little-endian order gives 67108864 only for the bytes {0,0,0,4},
				// the value 4 read in big-endian order.
				if (littleEndian && probeLength == 67108864L) {
					littleEndian = false;
					resultList.append("should be BigEndian oriented", null);
					writeString(dicomStore, "should be BigEndian oriented");
				} else {
					resultList.append("should be LittleEndian oriented", null);
					writeString(dicomStore, "should be LittleEndian oriented");
				}
				// Codes in this first group select mode 1 and those in the next select mode 2; no
				// match leaves mode 0. Each code is checked at both ends of the probe, so
				// byte-swapped data is also recognised.
				if ((vrProbe[0] == 79 && vrProbe[1] == 66) || (vrProbe[0] == 79 && vrProbe[1] == 87) ||
						(vrProbe[0] == 83 && vrProbe[1] == 81) || (vrProbe[0] == 85 && vrProbe[1] == 78) ||
						(vrProbe[3] == 79 && vrProbe[2] == 66) || (vrProbe[3] == 79 && vrProbe[2] == 87) ||
						(vrProbe[3] == 83 && vrProbe[2] == 81) || (vrProbe[3] == 85 && vrProbe[2] == 78)) {
					vr = 1;
				} else if ((vrProbe[0] == 65 && vrProbe[1] == 69) || (vrProbe[0] == 65 && vrProbe[1] == 83) ||
						(vrProbe[0] == 65 && vrProbe[1] == 84) || (vrProbe[0] == 67 && vrProbe[1] == 83) ||
						(vrProbe[0] == 68 && vrProbe[1] == 65) || (vrProbe[0] == 68 && vrProbe[1] == 83) ||
						(vrProbe[0] == 68 && vrProbe[1] == 84) || (vrProbe[0] == 70 && vrProbe[1] == 76) ||
						(vrProbe[0] == 70 && vrProbe[1] == 68) || (vrProbe[0] == 73 && vrProbe[1] == 83) ||
						(vrProbe[0] == 76 && vrProbe[1] == 79) || (vrProbe[0] == 76 && vrProbe[1] == 84) ||
						(vrProbe[0] == 80 && vrProbe[1] == 78) || (vrProbe[0] == 83 && vrProbe[1] == 72) ||
						(vrProbe[0] == 83 && vrProbe[1] == 76) || (vrProbe[0] == 83 && vrProbe[1] == 83) ||
						(vrProbe[0] == 83 && vrProbe[1] == 84) || (vrProbe[0] == 84 && vrProbe[1] == 77) ||
						(vrProbe[0] == 85 && vrProbe[1] == 73) || (vrProbe[0] == 85 && vrProbe[1] == 76) ||
						(vrProbe[0] == 85 && vrProbe[1] == 83) ||
						(vrProbe[3] == 65 && vrProbe[2] == 69) || (vrProbe[3] == 65 && vrProbe[2] == 83) ||
						(vrProbe[3] == 65 && vrProbe[2] == 84) || (vrProbe[3] == 67 && vrProbe[2] == 83) ||
						(vrProbe[3] == 68 && vrProbe[2] == 65) || (vrProbe[3] == 68 && vrProbe[2] == 83) ||
						(vrProbe[3] == 68 && vrProbe[2] == 84) || (vrProbe[3] == 70 && vrProbe[2] == 76) ||
						(vrProbe[3] == 70 && vrProbe[2] == 68) || (vrProbe[3] == 73 && vrProbe[2] == 83) ||
						(vrProbe[3] == 76 && vrProbe[2] == 79) || (vrProbe[3] == 76 && vrProbe[2] == 84) ||
						(vrProbe[3] == 80 && vrProbe[2] == 78) || (vrProbe[3] == 83 && vrProbe[2] == 72) ||
						(vrProbe[3] == 83 && vrProbe[2] == 76) || (vrProbe[3] == 83 && vrProbe[2] == 83) ||
						(vrProbe[3] == 83 && vrProbe[2] == 84) || (vrProbe[3] == 84 && vrProbe[2] == 77) ||
						(vrProbe[3] == 85 && vrProbe[2] == 73) || (vrProbe[3] == 85 && vrProbe[2] == 76) ||
						(vrProbe[3] == 85 && vrProbe[2] == 83)) {
					vr = 2;
				}
				if (vr == 0) {
					resultList.append("Impl.VR.", null);
					writeString(dicomStore, "Impl.VR.");
				}
				if (vr == 1) {
					resultList.append("Expl.VR.(1)", null);
					writeString(dicomStore, "Expl.VR.(1)");
				}
				if (vr == 2) {
					resultList.append("Expl.VR.(2)", null);
					writeString(dicomStore, "Expl.VR.(2)");
				}
				int parsing = 1;
				int[] grnrBuf = new int[2];
				int[] elnrBuf = new int[2];
				int[] vrShort = new int[2];
				int[] vrLong = new int[4];
				int[] lenShort = new int[2];
				int[] lenLong = new int[4];
				// Element values longer than 1500 bytes are truncated to this buffer by readValue.
				int[] valueBuf = new int[1500];
				long len2 = 0;
				String tagValue = "";
				byte[] graysValueRed = new byte[6];
				byte[] graysValueGreen = new byte[6];
				byte[] graysValueBlue = new byte[6];
				byte[] graysRed = null;
				byte[] graysGreen = null;	    				   		
				byte[] graysBlue = null;
				// Set when mode 2 switches to mode 0. Mode 0 then reads one element and switches
				// back to mode 2.
				int zeroDrop = 0;	    						    					
				stopRecording();
				do {					
					int vrerr1 = 0;
					int vrerr2 = 0;
					int errorcode = 0;
				    int grnrErr = readBytes(grnrBuf, 2);  				    			  				    
				    int elnrErr = readBytes(elnrBuf, 2);  
				    // after a transfer syntax change the byte order is switched once the meta header group is left
				    if (syntaxWasChanged==1) {
					   if (littleEndian && grnrBuf[1]>2) {  littleEndian = syntaxLittleEndian;
					          syntaxWasChanged = 0;
					          if (debug) System.out.println("Switching to new Endian"); }
				   	   if (! littleEndian && grnrBuf[0]>2) { littleEndian = syntaxLittleEndian;
					   		  syntaxWasChanged = 0;
					   		  if (debug) System.out.println("Switching to new Endian"); }					    							   
				    }	    				   
				    switch (vr) {
					    case 0: 
					    	    // Mode 0 reads only a 4-byte length. Big-endian fields are swapped
					    	    // so every later read can use little-endian order.
					    	    vrerr1 = readBytes(lenLong, 4); 
					            if (littleEndian==false) { swapBytes2(grnrBuf); swapBytes2(elnrBuf); swapBytes4(lenLong); }			    	    			    	    				    	   						    	   
					    	    if (zeroDrop==1)  { vr = 2;
						    	    resultList.append("Expl.VR (2)", null);
						    	    writeString(dicomStore,"Expl.VR (2)");					    	    
						       }					    	    	     
					            len2 = readInt32(lenLong, true, 0);					    	    
				            	break;
					    case 1: 
					    	    // Recording the next four bytes allows an undo. If the VR turns
					    	    // out to be a short-form code, these bytes belong to the next
					    	    // element and are replayed. The 2-byte length then comes from the
					    	    // last two VR-field bytes.
					    	    vrerr1 = readBytes(vrLong, 4);
					    	    startRecording(); 
					    	    vrerr2 = readBytes(lenLong, 4);				    	
					            if (littleEndian==false) { swapBytes2(grnrBuf); swapBytes2(elnrBuf); swapBytes4(lenLong); }
					            if ((vrLong[0] == 65 &&  vrLong[1] == 69) || (vrLong[0] == 65 &&  vrLong[1] == 83) ||								
						          (vrLong[0] == 65 &&  vrLong[1] == 84) || (vrLong[0] == 67 &&  vrLong[1] == 83) ||
						          (vrLong[0] == 68 &&  vrLong[1] == 65) || (vrLong[0] == 68 &&  vrLong[1] == 83) ||
					        	  (vrLong[0] == 68 &&  vrLong[1] == 84) || (vrLong[0] == 70 &&  vrLong[1] == 76) ||
					        	  (vrLong[0] == 70 &&  vrLong[1] == 68) || (vrLong[0] == 73 &&  vrLong[1] == 83) ||
						          (vrLong[0] == 76 &&  vrLong[1] == 79) || (vrLong[0] == 76 &&  vrLong[1] == 84) ||
						          (vrLong[0] == 80 &&  vrLong[1] == 78) || (vrLong[0] == 83 &&  vrLong[1] == 72) ||
						          (vrLong[0] == 83 &&  vrLong[1] == 76) || (vrLong[0] == 83 &&  vrLong[1] == 83) ||
						          (vrLong[0] == 83 &&  vrLong[1] == 84) || (vrLong[0] == 84 &&  vrLong[1] == 77) ||
						          (vrLong[0] == 85 &&  vrLong[1] == 73) || (vrLong[0] == 85 &&  vrLong[1] == 76) ||
						          (vrLong[0] == 85 &&  vrLong[1] == 83))
					            {vr = 2;					               
					              resultList.append("Expl.VR (2)",null);
					              writeString(dicomStore,"Expl.VR (2)");
					              vrShort[0]=vrLong[0]; vrShort[1]=vrLong[1]; lenShort[0]=vrLong[2]; lenShort[1]=vrLong[3];
					              len2=readInt16(lenShort,littleEndian, 0); stopRecording(); }
					            else len2 = readInt32(lenLong, true, 0); 					  
					            break;   
					    case 2:  
					    	    // Mode 2 reads a 2-byte VR and a 2-byte length.
					    	    vrerr1 = readBytes(vrShort, 2);				       
					            vrerr2 = readBytes(lenShort, 2);				       
					            if (littleEndian==false) { swapBytes2(grnrBuf); swapBytes2(elnrBuf); swapBytes2(lenShort); }
					            // A long-form code followed by two zero bytes means those bytes
					            // were reserved. The mode switches to 1 and the real 4-byte length
					            // is read next. Each pattern is also checked byte-swapped.
					            if ((vrShort[0] == 79 &&  vrShort[1] == 66 && lenShort[0] == 0 && lenShort[1] == 0) ||
					            	(vrShort[0] == 79 &&  vrShort[1] == 87 && lenShort[0] == 0 && lenShort[1] == 0) ||
						            (vrShort[0] == 85 &&  vrShort[1] == 78 && lenShort[0] == 0 && lenShort[1] == 0) ||
						      		(lenShort[0] == 79 &&  lenShort[1] == 66 && vrShort[0] == 0 && vrShort[1] == 0) ||
						      		(lenShort[0] == 79 &&  lenShort[1] == 87 && vrShort[0] == 0 && vrShort[1] == 0) ||
						      		(lenShort[0] == 85 &&  lenShort[1] == 78 && vrShort[0] == 0 && vrShort[1] == 0)) 
						            {vr = 1;
					                 resultList.append("Expl.VR.(1)",null);
					                 writeString(dicomStore,"Expl.VR.(1)");				               
					                 vrerr2 = readBytes(lenLong, 4);
					                 if (littleEndian==false) swapBytes4(lenLong);
					                 vrLong[0] = vrShort[0]; vrLong[1] = vrShort[1]; vrLong[2] = lenShort[0]; vrLong[3] = lenShort[1];
					                 len2 = readInt32(lenLong, true, 0);			                 		                 
					                }
					            else {
					            	// This code with zero bytes switches to mode 0 with zeroDrop,
					            	// reading a 4-byte length.
					            	if ((lenShort[0] == 83 &&  lenShort[1] == 81 && vrShort[0] == 0 && vrShort[1] == 0) ||
					            		  (vrShort[0] == 83 &&  vrShort[1] == 81 && lenShort[0] == 0 && lenShort[1] == 0)) 
					            		{  vr = 0;
					            		   zeroDrop = 1;
					            		   resultList.append("Expl.VR.(0)",null);
						                   writeString(dicomStore,"Expl.VR.(0)");
						                   vrerr2 = readBytes(lenLong, 4);
						                   if (littleEndian==false) swapBytes4(lenLong);
						                   vrLong[0] = vrShort[0]; vrLong[1] = vrShort[1]; vrLong[2] = lenShort[0]; vrLong[3] = lenShort[1];
						                   len2 = readInt32(lenLong, true, 0);
					            		 } 
					            	else len2 = readInt16(lenShort, true, 0); 					            	
					            }					            
					            break;					    
					    default:
					            break;
					    }
				    // Buffers were swapped for big-endian data, so little-endian reading gives the
				    // true number.
				    long grnr = readInt16(grnrBuf, true, 0);					    
				    // A negative sum can only come from -1 end-of-stream bytes; it is made
				    // positive.
				    if (grnr < 1) grnr = grnr * -1;
				    // Group values of 65534 and above are capped at 65534, which the labels below
				    // show as "SEQUENZ".
				    if (grnr >= 65534 ) grnr = 65534;
				    long elnr = readInt16(elnrBuf, true, 0);
				    if (elnr < 1) elnr = elnr * -1;			    			    
				    if (debug) System.out.println("grnr,elnr:"+grnr+"#"+elnr+"len:"+len2);
				    String vr1 = " : ";
					switch (vr) {
						case 0:  vr1 = "implVR" +vr1; break;
						case 1:  {
								 String vrName;
								 if (grnr != 65534 ) vrName  = String.valueOf((char) vrLong[0])+String.valueOf((char) vrLong[1])+
											 String.valueOf((char) vrLong[2])+String.valueOf((char) vrLong[3]);
								 else vrName = "SEQUENZ";
								 vr1 = vrName + vr1; 
								 break;
								 }
						case 2:  {
								 String vrName;
								 if (grnr != 65534) vrName  = String.valueOf((char) vrShort[0])+String.valueOf((char) vrShort[1]);
								 else vrName = "SEQUENZ";
								 vr1 = vrName + vr1;
								 break;
								 }
						default: break;
					}					 
				    vr1=" , "+vr1;
				    String sLen = String.valueOf(len2);
				    // Four 255 bytes give 255+255*256+255*65536+255*16777216 = 4294967295, shown
				    // as text instead.
				    if (sLen.indexOf("4294967295") != -1) sLen = "UNDEFINED LENGTH";
				    String tagLine = ")  , "+sLen + vr1;  
				    // Builds the zero-padded hex tag. For example, group 40, element 16 with
				    // length 2 in mode 2 gives "(0028,0010)  , 2 , US : " when the VR bytes spell
				    // US.
				    String elementPart = "0000";
				    String hexNumber = Integer.toHexString((int) elnr);
					elementPart = elementPart.substring(0,4-hexNumber.length())+hexNumber+tagLine;
					hexNumber = Integer.toHexString((int) grnr);
					tagLine = "("+"0000".substring(0,4-hexNumber.length())+hexNumber+","+elementPart;				    
				    // Values are read only for lengths 1 to 4999999, plus the pixel element when
				    // empty or compressed. For zero or undefined lengths nothing is skipped, so
				    // the next pass reads the bytes right after the length as a new element.
				    if (len2 > 0 && len2 < 5000000 || (len2 == 0 && grnr ==32736 && elnr == 16) || (compressedBitStream == 1 && grnr ==32736 && elnr == 16)) {
				       if ((grnr == 32992 && elnr == 16) || (grnr ==32736 && elnr ==16)) {	        			    	
						  // pixel data
						  resetReader(); 
						  RecordStore imageDataStore = openStore("MIDPDid"+fileOut); 
				   	      // Taken before any row is written, so the description can name the first
				   	      // image record.
				   	      imageDataId = imageDataStore.getNextRecordID();	        				    	
				    	  // Bytes per sample follow bitDepth. For example, 12 bits give 2 bytes,
				    	  // and with resX 512 each row is 1024 bytes.
				    	  if (compressedBitStream == 0 && jpgCompressed == 0 ) {		    	    	
				    		   int bytes = 1;
				    		   if ( bitDepth > 8 && bitDepth <= 16)  bytes = 2; 	
				    		   if ( bitDepth >16 && bitDepth <= 24)  bytes = 3; 	
				    		   if ( bitDepth >24 && bitDepth <= 32)  bytes = 4; 	
				    		   int packing1 =1;	
				    		   int packing2=1;
							   // Interleaved samples (pC 0) widen each row by sPP. Planar ones
							   // multiply the row count by sPP.
							   if (sPP > 1) {
								   if (pC == 0) {
									   packing1 =sPP;   
								   } else packing2=sPP;
							   }
				               int[] buf = new int[resX*bytes*packing1];
				               byte[] rowBytes = new byte[resX*bytes*packing1]; 
							   int imZahl=0;
							   do {
							     // Each full row becomes one record. A row whose read hit end of
							     // stream is not stored, and reading stops there.
							     errorcode = readBytes (buf,resX*bytes*packing1);							 
							     if (errorcode==0) {
								   for (int ii = 0; ii<resX*bytes*packing1; ii++)	rowBytes[ii]=(byte) buf[ii]; 		   
								   writeBytes(imageDataStore,rowBytes);								  
								 }
							     imZahl++;								   
							   } 
							   while (errorcode == 0 && imZahl <= (resY*packing2));								 							   
				               tagLine = tagLine+" Imagedata-Bits (uncompressed)";									
				    	     }		
				    	   		    	    				    	     
				    	    // RLE lossless: header, offset table, then the segments
				    	    if (compressedBitStream == 1)  {
				    	      int[] rleWord=new int[4];
				    	      // The first word is skipped. The second gives the length of the
				    	      // following block, which readValue passes over, keeping at most four
				    	      // bytes.
				    	      readBytes(rleWord,4);
				    	      readBytes(rleWord,4);
				    	      if (littleEndian==false) swapBytes4(rleWord);				    	      
				    	      long rleBasicLength = readInt32(rleWord,true,0);
				    	      if (debug) System.out.println("rleBasicLength:"+rleBasicLength);
				    	      readValue(rleWord, rleBasicLength);
				    	      readBytes(rleWord,4);
				    	      readBytes(rleWord,4);
				    	      if (littleEndian==false) swapBytes4(rleWord);				    	      
				    	      // The next tag is skipped and its length taken as the frame length,
				    	      // used as the end of the last segment.
				    	      long rleFrameLength = readInt32(rleWord,true,0);
				    	      if (debug) System.out.println("rleFrameLength:"+rleFrameLength);
				    	      // read the relevant Segment Info
				    	      errorcode =  readBytes(rleWord,4);
				    	      if (littleEndian==false) swapBytes4(rleWord);						    			
				    		  long rleSegmentNr = readInt32(rleWord,true,0);
				    		  if (debug) System.out.println("Segmentnrs:"+rleSegmentNr);
				    		  // The header holds a segment count and fifteen offsets, 64 bytes in
				    		  // all. A zero offset is replaced by the frame length. For example,
				    		  // with 3 segments at 64, 1000 and 2000, segment 3 ends at the frame
				    		  // length.
				    		  long[] rleSegmentLocations = new long[15];					    		
				    		  for (int seg=0; seg< 15; seg++)
							  {errorcode =  readBytes(rleWord,4);
							   if (littleEndian==false) swapBytes4(rleWord);					        
							   rleSegmentLocations[seg]=readInt32(rleWord,true,0); 							    	   						   
				    	       if (rleSegmentLocations[seg]==0) {
				    	          rleSegmentLocations[seg]=rleFrameLength;
				    	       }
				    	       if (debug) System.out.println("SegmentLocation:"+rleSegmentLocations[seg]);	    	           
				    	      }		    		    		  
				    		  int[] imageLine = new int[1];				    		  
							  // Colour RLE data is recorded as planar, one segment per sample, in
							  // the description.
							  if (sPP > 1) {
								   pC = 1;
							  }				           
							  // Segments are decoded one byte per pixel, so a row holds resX
							  // bytes.
							  byte[] rowBytes = new byte[resX]; 
							  // rleOffset counts the bytes read from the RLE header's start, as the segment offsets do; each segment ends where the next starts, the last at the frame's end
							  int rleOffset=64;
							  for (int cR=0; cR<rleSegmentNr; cR++) {							  
							  int yi=0;
							  int xi=0;
							  // Each pass takes one control byte. The segment ends at the next
							  // segment's offset or at end of stream.
							  for (long fP=rleSegmentLocations[cR] ; fP < rleSegmentLocations[cR+1] && rleOffset < rleSegmentLocations[cR+1] ; fP++)  
							  {rleOffset++;
							   errorcode = readBytes (imageLine, 1);
							   if (errorcode> 0 || rleOffset>= 
								   rleSegmentLocations[cR+1]) {fP = rleSegmentLocations[cR+1];if(debug)System.out.println("stopped");}						   					   
							   if ( yi < resY) {
								   // The control byte is read as signed. 0 to 127 copies the next
								   // n+1 bytes, so 2 copies 3. -1 to -127 repeats the next byte
								   // -n+1 times, so 253 gives -3 and repeats it 4 times. -128 is
								   // passed over.
								   byte dataCount = (byte) imageLine[0]; 
								   if ( dataCount<=127 && dataCount>=0) {
									   // literal run
									   for (int ii=0; ii < dataCount+1; ii++) {					   
									   rleOffset++;
									   if (rleOffset<=rleSegmentLocations[cR+1]) errorcode = readBytes (imageLine, 1);							   								   
									   else { ii=255; fP=rleSegmentLocations[cR+1]; }
									   if (errorcode> 0) { ii=dataCount; }
									   rowBytes[xi] = (byte) imageLine[0];
									   xi=xi+1;
									   // A full row is stored and the next one starts; rows beyond
									   // resY in a segment are not decoded.
									   if (xi >= resX) { xi =0; yi++;								   							   								   						   														   	
										  writeBytes(imageDataStore,rowBytes);								  								  								   										 
									   }								   
									   }								   
									}
								   if ( dataCount<=-1 && dataCount>=-127) {
									   // repeated byte
									   rleOffset++;
									   errorcode = readBytes (imageLine, 1); 							       
									   if ( rleOffset>rleSegmentLocations[cR+1] ) { fP=rleSegmentLocations[cR+1]; }
									   else {		
									   if (errorcode==0) {									   									   
										for (int ii=0; ii <  -dataCount+1; ii++) {
										 rowBytes[xi] = (byte) imageLine[0];
										 xi=xi+1;
										 if (xi >= resX) {
										  xi =0; 
										  yi++; 									  						   																											
										  writeBytes(imageDataStore,rowBytes);								  								  								   										 										
										  }
										}							   
									   }
									 }
								   }
								}
							  }					        
				    		 if(debug)System.out.println("WrittenLines for sequence:"+yi+"#"+cR+"#"+rleSegmentLocations[cR]+"#"+ rleSegmentLocations[cR+1]+"#"+rleOffset);	
				    		}
				            tagLine = tagLine+" Imagedata-Bits (rle-lossless-compressed)";	    		   	   	    		  
				    	  }	    				    				    	     		    				    	  
				    	  // Compressed JPEG data is not read; errorcode 1 ends parsing after this
				    	  // element's line.
				    	  if (jpgCompressed > 0) { errorcode=1;
				    	     tagLine = tagLine+" Imagedata-Bits (jpg-compressed, not supported in these version)";
				    	  }    	    			   	  	    				    	  
				    	  // Palette images get the three 6-byte descriptors and then the three
				    	  // tables appended after the image rows. This happens only if a red table
				    	  // was read.
				    	  if (graysRed!=null) {
    						writeBytes(imageDataStore,graysValueRed);
    						writeBytes(imageDataStore,graysValueGreen);
    						writeBytes(imageDataStore,graysValueBlue);					    					
	    					writeBytes(imageDataStore,graysRed);
	    					writeBytes(imageDataStore,graysGreen);
	    					writeBytes(imageDataStore,graysBlue);
	    				  }				    	  
				    	  closeStore(imageDataStore);				    	
				       } else {  
				    	   // Any other element's value goes into valueBuf. len2 is clipped so the
				    	   // conversions below never read past the buffer.
				    	   errorcode = readValue(valueBuf, len2); 
				    	   if (len2 > valueBuf.length) len2 = valueBuf.length;
				       }				   
					   // Pixel data and the palette descriptors and tables get no text value here;
					   // the tables are handled below.
					   if ((grnr == 32992 && elnr == 16) || (grnr ==32736 && elnr ==16)) ;	
						else {
							if ((grnr == 40 && elnr == 4353) || (grnr == 40 && elnr == 4354) || (grnr == 40 && elnr == 4355) ||
									(grnr == 40 && elnr == 4609) || (grnr == 40 && elnr == 4610) || (grnr == 40 && elnr == 4611)) ;
							else {	 
								 String valueText = "";
								 switch (vr) {
	                             	case 0:  tagLine = tagLine+"implizit Value"; 	 					 
	                             	         // implicit VR: a 2-byte value is read as US in the file's byte order, any other as text
	                             	         if (len2==2) tagValue = String.valueOf(readInt16(valueBuf,littleEndian,0));
	                             	         else { tagValue = ""; for (long i24=0; i24<len2;i24++) tagValue = tagValue+String.valueOf((char) valueBuf[(int) i24]); }
	        			                     break;				                    	    		 
	                             	// For the two numeric codes tested here, 2-byte values become
	                             	// 16-bit numbers and 1-byte values the byte itself. Four-byte
	                             	// values become 32-bit numbers below. Any other code or length
	                             	// is shown as characters.
	                             	case 1:  if ((vrLong[0]==85 && vrLong[1]==83 && len2 <=2) ||
	                            		          (vrLong[0]==85 && vrLong[1]==76 && len2 <=2)) {
	                            		        if (littleEndian && len2==2) valueText = String.valueOf(readInt16(valueBuf,true,0));
	                            		        if (littleEndian==false && len2==2) valueText = String.valueOf(readInt16(valueBuf,false,0));
	                            		        if (len2==1) valueText = String.valueOf(valueBuf[0]);
	                            		        tagValue = valueText;
	                            		       } 	                            		       
	                            		        else { if ((vrLong[0]!=85 ||  vrLong[1]!=83 || len2 !=4) &&
	                            		        		   (vrLong[0]!=85 ||  vrLong[1]!=76 || len2 !=4)) {
	                            		        	   valueText = "";
	                            		        	   for (long i24=0; i24<len2;i24++)	{valueText = valueText+String.valueOf((char) valueBuf[(int) i24]);
	                            		               }
	                            		        	   tagValue = valueText;
	                            		        	 } else {
	                            		        	  if (littleEndian) valueText = String.valueOf(readInt32(valueBuf,true,0));
	                            		        	  if (littleEndian==false) valueText = String.valueOf(readInt32(valueBuf,false,0));	
	                            		        	  tagValue = valueText;
	                            		               }
	                            		         }                     
	               		// Mode 1 lines carry the four VR-field characters followed by the value.
	               		tagLine = tagLine+String.valueOf((char) vrLong[0])+String.valueOf((char) vrLong[1])+String.valueOf((char) vrLong[2])+String.valueOf((char) vrLong[3])+valueText;
	        			break;
				     // Mode 2 uses the same number rules as mode 1 but appends only the value to
				     // the line.
				     case 2: if ((vrShort[0]==85 && vrShort[1]==83 && len2 <=2) ||
	                            		   (vrShort[0]==85 && vrShort[1]==76 && len2 <=2)) {                       		   
                       		        if (littleEndian && len2==2) valueText = String.valueOf(readInt16(valueBuf,true,0));
                       		        if (littleEndian==false && len2==2) valueText = String.valueOf(readInt16(valueBuf,false,0));
                       		        if (len2==1) valueText = String.valueOf(valueBuf[0]); 
                       		        tagLine = tagLine+valueText; 
                       		        tagValue = valueText;
                       		        }                      		         
                       		        else { 
                       		        	if ((vrShort[0]==85 &&  vrShort[1]==83 && len2 ==4) ||
                       		        	    (vrShort[0]==85 &&  vrShort[1]==76 && len2 ==4)) {
                       		        	  if (littleEndian) valueText = String.valueOf(readInt32(valueBuf,true,0));
                       		        	  if (littleEndian==false) valueText = String.valueOf(readInt32(valueBuf,false,0));
                       		        	  tagLine = tagLine+valueText;
                       		        	  tagValue = valueText;	
                       		        	 }
                       		        	   else { 
                       		        	   valueText = "";
                       		        	   for (long i24=0; i24<len2;i24++)	{valueText = valueText+String.valueOf((char) valueBuf[(int) i24]);                       		             
                       		        	   }
                       		              tagLine = tagLine+valueText;
                       		              tagValue = valueText;	                            		              
	 						  }		             
	         }
	         break;    				 
	        default :  valueText = "";
	                   for (long i24=0; i24<len2;i24++)	{valueText = valueText+String.valueOf((char) valueBuf[(int) i24]);	                		 
	        	  }
	               tagLine = tagLine+valueText; 
	     }
		}										    			
		// palette color lookup table descriptors
		if (grnr ==40 && (elnr == 4353 || elnr == 4354 || elnr == 4355)) { 
			int nrY,start,bit;
			if (elnr == 4353) {
				nrY = (int) readInt16(valueBuf,littleEndian,0);
				start = (int) readInt16(valueBuf,littleEndian,2);
				bit = (int) readInt16(valueBuf,littleEndian,4);
				tagLine = tagLine+"Count "+nrY+" Start "+start+" Bit "+bit;
				for (int re=0; re<6; re++) graysValueRed[re] = (byte) valueBuf[re];
				}
			if (elnr == 4354) {
				nrY = (int) readInt16(valueBuf,littleEndian,0);
				start = (int) readInt16(valueBuf,littleEndian,2);
				bit = (int) readInt16(valueBuf,littleEndian,4);
				tagLine = tagLine+"Count "+nrY+" Start "+start+" Bit "+bit;
				for (int re=0; re<6; re++) graysValueGreen[re] = (byte) valueBuf[re];				
				}
			if (elnr == 4355) {
				nrY = (int) readInt16(valueBuf,littleEndian,0);
				start = (int) readInt16(valueBuf,littleEndian,2);
				bit = (int) readInt16(valueBuf,littleEndian,4);					    							
				tagLine = tagLine+"Count "+nrY+" Start "+start+" Bit "+bit;	
				for (int re=0; re<6; re++) graysValueBlue[re] = (byte) valueBuf[re];
			}
		}							    
		// palette color lookup table data
		if (grnr ==40 && (elnr == 4609 || elnr == 4610 || elnr == 4611)) { 				
			if (elnr == 4609) {
				tagLine = tagLine+"lut r ";			
				graysRed = new byte[(int) len2];
				for (int re=0; re<len2; re++) graysRed[re] = (byte) valueBuf[re];
				}					    				  
			if (elnr == 4610) {
				tagLine = tagLine+"lut g ";				
				graysGreen = new byte[(int) len2];
				for (int re=0; re<len2; re++) graysGreen[re] = (byte) valueBuf[re];
				}
			if (elnr == 4611) {					    				  
				tagLine = tagLine+"lut b ";					    	
				graysBlue = new byte[(int) len2];
				for (int re=0; re<len2; re++) graysBlue[re] = (byte) valueBuf[re];
			}								    				
		} 
		if (grnr ==2 && elnr ==16) { // transfer syntax
		  // Prefix tests on the syntax text. An explicit order sets the target byte order, and a
		  // mismatch schedules the switch applied at the top of the loop. The two other prefixes
		  // select RLE or JPEG handling. A syntax matching none keeps the previous values.
		  if (tagValue.startsWith("1.2.840.10008.1.2.1")) syntaxLittleEndian = true;
		  if (tagValue.startsWith("1.2.840.10008.1.2.2")) syntaxLittleEndian = false;
		  if (littleEndian!=syntaxLittleEndian) syntaxWasChanged = 1;
		  if (tagValue.startsWith("1.2.840.10008.1.2.5")) compressedBitStream = 1; 
		  if (tagValue.startsWith("1.2.840.10008.1.2.4")) jpgCompressed=255;
		  // The verification note goes to the top of the result list, not the end.
		  resultList.insert(0,"Endian verified: ", null);
		  writeString(dicomStore,"Endian verified: ");
  
		}								    
		// Image settings come from the text form of numeric values. Text that is not a decimal
		// number makes parseInt throw, which ends the load with an error alert.
		if (grnr ==40 && elnr ==16) resY = Integer.parseInt(tagValue);  
		if (grnr ==40 && elnr ==17) resX = Integer.parseInt(tagValue);
		if (grnr ==40 && elnr ==6) pC = Integer.parseInt(tagValue);
		if (grnr ==40 && elnr ==257) bitDepth = Integer.parseInt(tagValue); 
		if (grnr ==40 && elnr ==262) smallestPixVal = Integer.parseInt(tagValue);
		if (grnr ==40 && elnr ==263) highestPixVal = Integer.parseInt(tagValue);
		if (grnr ==40 && elnr ==2) sPP = Integer.parseInt(tagValue); 								    	
		if (grnr ==40 && elnr ==4) pM = tagValue;
		  } 
		  }
		  // Any end-of-stream flag stops the loop, but only after this element's line is stored.
		  if (grnrErr==1) parsing=0;   
		  if (elnrErr==1) parsing=0;
		  if (vrerr1==1) parsing=0;  
	  	  if (vrerr2==1) parsing=0;
		  if (errorcode==1) parsing=0;
		  if (debug) System.out.println(tagLine);						                           					     				    
	      resultList.append(tagLine,null);
	      writeString(dicomStore,tagLine);
	      
	      // Image data reads also count, so a pixel element longer than about 10000 bytes ends
	      // parsing right after it.
	      if(bytesRead>10000) parsing=0;  // stop after an unusual amount of tag data
	   } while (parsing == 1);
		        		        
		// The summary line is inserted at the top of the results.
		resultList.insert(0,"--> Image: "+resX+"x"+resY+"x"+bitDepth, null); 
		// Later tests override earlier ones. For example, "PALETTE COLOR" gives 20, and
		// MONOCHROME2 with 16 bits and RLE gives 1. Other interpretations keep 0.
		int imageType = 0;  
		if (pM.indexOf("RGB")!= -1 && sPP==3 && pC==0) imageType = 10;			    				
		if (pM.indexOf("RGB")!= -1 && sPP==3 && pC==1) imageType = 11;
		if (pM.indexOf("PALETTE")!= -1) imageType = 20;
		if (pM.indexOf("MONOCHROME2")!= -1 && sPP==1) imageType = 0;					   	   
		if (pM.indexOf("MONOCHROME2")!= -1 && bitDepth==16 && compressedBitStream==1) imageType = 1;
		// image description record store
	    RecordStore dicomFileStore = openStore("MIDPDfi"+fileOut);				
		writeString(dicomFileStore,"Version=0.1");	        				    	
		writeString(dicomFileStore,"DataFileName=MIDPDid"+fileOut);
		writeString(dicomFileStore,"TagFileName=MIDPDdt"+fileOut);
		writeString(dicomFileStore,"CommentFileName=MIDPDcs"+fileOut);
		writeString(dicomFileStore,"ResX="+resX);
		writeString(dicomFileStore,"ResY="+resY);
		writeString(dicomFileStore,"Depth="+bitDepth);
		writeString(dicomFileStore,"IsColorImage="+imageType);
		writeString(dicomFileStore,"SmallestPixVal="+smallestPixVal);	            				   
		writeString(dicomFileStore,"HighestPixVal="+highestPixVal);
		writeString(dicomFileStore,"NumberOfImages="+numberOfImages);
		// Points at the first image record, taken from the image store before writing.
		writeString(dicomFileStore,"DataStartId="+imageDataId);					
		closeStore(dicomFileStore);
	  	if (debug) System.out.println("Resx"+resX+"Resy"+resY+"Depth"+bitDepth+pM+"SamplesPerPixel"+sPP+"PlanarConfig"+pC+"IsColor"+imageType+"SmallestPixVal"+smallestPixVal+"HighestPixVal"+highestPixVal);
		resultList.addCommand(exitCommand);
		resultList.setCommandListener(this);
	    display.setCurrent(resultList);	
	           	   
	    closeStore(dicomStore);
  } finally {	
	   // Runs on every exit from the DICOM branch, including exceptions, so the stream and
	   // connection are closed.
	   if (input!=null) input.close();     	   
	   if (httpConn!=null) httpConn.close();
  }    
	}	       
}		 
/**
 * Deleting first means the returned store is always new and empty. The delete's exception, for
 * example when no store of that name exists, is ignored.
 */
public RecordStore openStore(String recordStoreName) throws RecordStoreException {
	  RecordStore rs = null;
	    // Test if a store by this name exists, and if so delete it
	    try {
	      RecordStore.deleteRecordStore(recordStoreName); 
	    } catch (Exception e) {
	    }
	    rs = RecordStore.openRecordStore(recordStoreName, true);
  return rs;
}
/**
 * Closes the store whether or not it holds records.
 */
public void closeStore(RecordStore store) throws
RecordStoreNotOpenException, RecordStoreException {
  if (store.getNumRecords() == 0) {
    store.closeRecordStore();
  }
  else {
    store.closeRecordStore();
  }
}
/**
 * Stores the text as one record using the platform default encoding. Synchronized on the MIDlet,
 * so writes from different load threads do not interleave.
 */
public synchronized void writeString(RecordStore store, String message) throws RecordStoreException {
	  byte[] recData = message.getBytes(); 
	  store.addRecord(recData, 0, recData.length);
}
/**
 * Stores the whole array as one record; callers reuse their arrays after the call returns.
 */
public synchronized void writeBytes(RecordStore store, byte[] output) throws RecordStoreException {    
	  store.addRecord(output, 0, output.length);
}

}
