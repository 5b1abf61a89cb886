/*
 * Exports the stored bookmark list as an HTML bookmark file with optional numbered PNG images,
 * imports such a file back in place of the list, and lets the user tick links parsed from the
 * current page to append to the list. Export and import run on a worker thread: startTask records
 * the action and run dispatches it to exportBookmarks or importFile. Both show a status form whose
 * back command sets the cancelled flag that their loops poll. Each bookmark is a five-slot Object
 * array: url, name, image bytes or null, a type Byte and a folder string. Picking runs
 * loadEntries, then showPage and commandAction, with selected[] holding tick states across
 * 25-entry pages until exportSelected hands the ticked entries to mergeEntries.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

public final class BookmarkExporter implements CommandListener, Runnable {
	private final Command		selectCommand = new Command(Resources.getString(154), Command.OK, 1);
	private final Command		cancelCommand = new Command(Resources.getString(155), Command.CANCEL, 0);
	private final Command		nextCommand = new Command(Resources.getString(295), Command.SCREEN, 0);
	private final Command		previousCommand = new Command(Resources.getString(296), Command.SCREEN, 0);
	private final Command		backCommand = new Command(Resources.getString(206), Command.SCREEN, 0);
	private StringItem 	statusItem;
	/**
	 * Entries parsed from the current page; each element is an array with the url at index 0 and
	 * the name at index 1.
	 */
	private Vector entries = null;
	private List pageList;
	private final FileBrowser 	navigator;
	/**
	 * Index range of the page on screen, with pageEnd exclusive and at most 25 past pageStart;
	 * entryCount is the total number of entries.
	 */
	private int 		pageStart,
						pageEnd,
						entryCount; 
	/**
	 * One tick flag per element of entries, indexed like entries rather than like the visible
	 * list; it is set to null once exportSelected has used it.
	 */
	private boolean		selected[];
	/**
	 * Set by the back command and cleared by showStatusForm; parseBookmarks, buildHtml and the
	 * image loop in exportBookmarks poll it and stop early.
	 */
	private boolean 	cancelled;
	public boolean 		exportImages;
	/**
	 * For each exported entry, the number used in its PNG file name, or 0 when no image file is
	 * written for it; buildHtml fills it.
	 */
	private int 		imageIndexes[] = null;
	/**
	 * First and last chunks of the written HTML; parseBookmarks skips both because they hold no
	 * anchor, img or param tag it matches.
	 */
	private final StringBuffer 	headerText = new StringBuffer("<!DOCTYPE NETSCAPE-Bookmark-file-1>\n<TITLE>Bookmarks</TITLE>\n<H1>Bookmarks</H1>\n<DL><p>\n"),
							footerText = new StringBuffer("</DL>");
	private int 		action;
	/**
	 * Counts OutOfMemoryError retries in run; the third failure makes run give up.
	 */
	private byte 		retryCount;
	private Thread 		worker;

	public BookmarkExporter(FileBrowser fileBrowser) { navigator = fileBrowser; }
	
	/**
	 * Scans the text one char at a time and reacts to '<a ', '<img' and '<par' tags, filling the
	 * current entry; a line break adds the entry once both url and name are set. For example, the
	 * line <DT><A HREF="a.htm">Home</A><PARAM NAME="fav" VALUE="2:/news"> ends up as url "a.htm",
	 * name "Home", type 2 and folder "/news". Returns null for null or empty input and on cancel.
	 */
	private Vector parseBookmarks( char[] input ) throws Exception {
		if (input == null || (input.length == 0)) return null;
		int inputLength, inputPos;
		char c;
		StringBuffer 
			url = new StringBuffer(),
			name = new StringBuffer(), 
			imgUrl = new StringBuffer(),
			folderStr = new StringBuffer();
		Vector result = new Vector();
		Object[] fav = new Object[5];
		inputLength = input.length;
		fav[0] = url.toString();
		fav[1] = name.toString();
		fav[2] = null;
		fav[3] = new Byte((byte) 0);
		fav[4] = folderStr.toString();
		inputPos = 0;
		while ( true ) {
			if ( cancelled ) return null;
			c = input[inputPos];	
			// a line break closes an entry once it has both url and name
			if ((c == '\n') && (url.length() != 0) && (name.length() != 0)) {
				// An entry whose line had no folder gets "/", which makes the folder check on the
				// next entry depend only on that entry's own value.
				if (((String)fav[4]).length() == 0 ) fav[4] = "/";
				result.addElement(fav);
				name.setLength(0);
				url.setLength(0);
				imgUrl.setLength(0);
				folderStr.setLength(0);
				// A fresh array is needed because the added one is now held by result.
				fav = new Object[5];
				fav[0] = url.toString();
				fav[1] = name.toString();
				fav[2] = null;
				fav[3] = new Byte((byte) 0);
				fav[4] = folderStr.toString();
			}
			if ( c == '<' ) { 
				switch( input[inputPos + 1] ) {
					case 'a': case 'A':
						if ((input[inputPos + 2] == ' ') && (input[inputPos + 3] != '\n')) {
							while (input[inputPos] != '\"') {
								if (input[inputPos] == '\n') break;
								inputPos ++;
							}
							inputPos ++;
							while (input[inputPos] != '\"') {
								if (input[inputPos] == '\n') break;
								url.append(input[inputPos]);
								inputPos ++;
							}
							fav[0] = url.toString();
							while (input[inputPos] != '>') {
								inputPos ++;
							}
							inputPos ++;
							while (input[inputPos] != '<') {
								name.append(input[inputPos]);
								inputPos ++;
							}
							fav[1] = name.toString();
						}
						break;
					case 'i': case 'I':
						if (((input[inputPos + 2] == 'm') || (input[inputPos + 2] == 'M')) && ((input[inputPos + 3] == 'g') || (input[inputPos + 3] == 'G'))) { 
							while (input[inputPos] != 's' && input[inputPos + 1] != 'r' && input[inputPos + 2] != 'c' 
								&& input[inputPos] != 'S' && input[inputPos + 1] != 'R' && input[inputPos + 2] != 'C') 
							{
								if (input[inputPos + 3] == '\n') break;
								inputPos ++;
							}
							while (input[inputPos] != '"') {
								if (input[inputPos] == '\n') break;
								inputPos ++;
							}
							inputPos ++;
							while (input[inputPos] != '"') {
								if (input[inputPos] == '\n') break;
								imgUrl.append(input[inputPos]);
								inputPos ++;
							}
							// Stays null when the src path is shorter than five chars, has a ".."
							// segment or names no existing file.
							fav[2] = loadBytes(imgUrl.toString());
						}
						break;
					case 'p': case 'P':
						if ((input[inputPos + 2] == 'a' || input[inputPos + 2] == 'A') && (input[inputPos + 3] == 'r' || input[inputPos + 3] == 'R')) {
							// For the param tag that buildHtml writes, +15 lands on the 'v' of
							// "fav", and the +4 with the following quote scan reach the first char
							// of the value.
							inputPos += 15;
							while (input[inputPos] != 'v' && input[inputPos + 1] != 'a' && input[inputPos + 2] != 'l' 
								&& input[inputPos] != 'V' && input[inputPos + 1] != 'A' && input[inputPos + 2] != 'L') 
							{
								if (input[inputPos + 3] == '\n') break;
								inputPos ++;
							}
							inputPos += 4;
							while (input[inputPos] != '"') {
								if (input[inputPos] == '\n') break;
								inputPos ++;
							}
							inputPos ++;
							// the value is a type digit, optionally followed by ':' and the folder
							try {
								// Only one char is read, so the type is a single digit; a
								// non-digit gives type 0.
								fav[3] = new Byte((byte) Integer.parseInt(String.valueOf(input[inputPos])));

							} catch (NumberFormatException e) {
								fav[3] = new Byte((byte) 0);
							}
							// Without ':' after the digit, the folder is "/".
							if(input[inputPos + 1] == ':'){
								inputPos += 2;
								while (input[inputPos] != '"' ) {
									if (input[inputPos] == '\n') break;
									folderStr.append(input[inputPos]);
									inputPos ++;
								}
								fav[4] = folderStr.toString();
							} else{
								fav[4] = "/";
							}
							// Type 3 is stored as 0.
							if(((Byte)fav[3]).byteValue() == 3){
								fav[3] = new Byte((byte) 0);
							}
						}
						break;
				}
			} 
			inputPos ++; // point to next char
			if (inputPos >= inputLength) break;
		}
		return result;
	}
	
	private static byte[] loadBytes(String url) throws Exception {
		return readFileBytes(url);
	}

	// returns the image data of each entry followed by the HTML chunks
	private Vector buildHtml( Vector entriesToExport ) {
		if ((entriesToExport == null) || entriesToExport.isEmpty()) return null;
		int numEntries = entriesToExport.size();
		Vector data = new Vector(0);
		StringBuffer buf[] = new StringBuffer[numEntries+2];
		buf[0] = headerText;
		buf[buf.length - 1] = footerText;
		String name;
		byte[] imageData;
		Byte fileType;
		String url,exportFolder;
		Object[] fav;
		int imageIndex = 0;
		imageIndexes = new int[numEntries];
		try {
			for( int i = 0; i < numEntries; i++ ) {	
				if ( cancelled ) return null;
				fav = (Object[])entriesToExport.elementAt(i);
				url = UrlUtil.escapeUrl((String)fav[0]);
				name = (String)fav[1];
				imageData = (byte[])fav[2];
				// An empty image array is treated like no image, so no file number is given for
				// it.
				if ( (imageData == null) || (imageData.length <= 0) ) imageData = null;
				fileType = (Byte)fav[3];
				// A type-4 entry is written with Resources.getLabel(0) as its link and never gets
				// an image number.
				if ( fileType.byteValue() == 4 ) url = Resources.getLabel(0); 
				exportFolder = (String)fav[4];
				data.addElement(imageData);
				buf[i+1] = new StringBuffer( "<DT><img src=\"" );
				if ( fileType.byteValue() != 4 ) {
					imageIndex ++;
					if ( exportImages && (imageData != null) ) {
						buf[i+1].append(imageIndex).append( ".png" );
						imageIndexes[i] = imageIndex;
					}
				} else {
					imageIndexes[i] = 0;
				}
				buf[i+1].append( '"' ).append( " alt=\"\" width=\"12\" height=\"12\" /><A HREF=\"" );
				buf[i+1].append(url).append( "\" a>" ).append(name).append("</A>");
				// This param tag is the form parseBookmarks reads back: type digit, ':' and
				// folder.
				buf[i+1].append("<PARAM NAME=\"fav\" VALUE=\"").append(fileType).append(':').append(exportFolder).append("\">");
				buf[i+1].append('\n');
			}
			data.addElement(buf);
			return data;
		} catch ( Throwable t ) {}
		return null;
	}

	/**
	 * Builds the HTML from Resources.bookmarkStack, writes it as bookmark.htm in the storage
	 * folder, then, when exportImages is set, writes each image as its number plus ".png". A build
	 * or write failure, or a cancel during the image loop, ends with navigator.onFailure.
	 */
	private void exportBookmarks() throws Exception, Error {
		System.gc();
		statusItem = new StringItem( Resources.getString(254), Resources.getString(255));
		showStatusForm();
		Vector file;
		// buildHtml gives null when it fails part way, so no partial vector reaches the writer.
		if ( (file = buildHtml(Resources.bookmarkStack)) == null || file.isEmpty() || imageIndexes == null || imageIndexes.length == 0 ) {
			navigator.onFailure();
			return;
		}
		int numEntries = file.size();
		statusItem.setText( Resources.getString(256));
		// The last element is the StringBuffer[] of HTML chunks, written with format 1.
		if ( writeEntry(file.elementAt(numEntries-1), new StringBuffer().append('/').append(AppContext.storageFolder).append( "bookmark" ).append( ".htm" ).toString(), 1) == false ) {
			AppContext.mainCanvas.setBusy(false);
			navigator.onFailure();
			return;
		}
		int imageIndex;
		if ( exportImages ) {
			// The bound stops before the last element, which is the HTML chunk array and not image
			// data.
			for( int i = 0; i < numEntries-1; i++ ) {
				if ( cancelled ) {
					navigator.onFailure();
					return;
				}
				if ( (imageIndex = imageIndexes[i]) != 0 ) {
					statusItem.setText(new StringBuffer().append(Resources.getString(257)).append(Integer.toString(i+1)).append('/').append(Integer.toString(numEntries-1)).toString());
					writeEntry(file.elementAt(i), new StringBuffer().append('/').append(AppContext.storageFolder).append(imageIndex).append(".png").toString(), 2);
				}
			}
		}
		AppContext.mainCanvas.setWaiting(false);
		navigator.onSuccess();
	}

	/**
	 * Points the file store at path, then either encodes every chunk to UTF-8 into memory and
	 * writes the whole result in one call (format 1), or writes the given bytes when there are
	 * any. Returns false only when writing to the in-memory stream throws.
	 */
	private boolean writeEntry( Object data, String path, int format ) throws Exception {
		AppContext.fileStore.setPath(path);
		int numStrings,i,len;
		StringBuffer sb[];
		char chars[];
		byte bytes[];
		if ( format == 1 ) {
			sb = (StringBuffer[])data;
			numStrings = sb.length;
			int encodedLength;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			for( i = 0; i < numStrings; i++ ) {
				// Header and footer show no count, so the counter runs 1 to numStrings-2, one step
				// per entry line.
				statusItem.setText(Resources.getString(256)+((i==0||i==numStrings-1)?"":(Integer.toString(i)+"/"+(numStrings-2))));
				chars = sb[i].toString().toCharArray();
				len = chars.length;
				// The first call, with a null target and true, gives the encoded length used to
				// size the array that the second call fills.
				encodedLength = Resources.encodeUtf8(chars, 0, len, null, 0, true);
				bytes = new byte[encodedLength];
				Resources.encodeUtf8(chars, 0, len, bytes, 0, false);
				try {
					out.write(bytes);
				} catch ( IOException e ) {
					return false;
				}
			}
			AppContext.fileStore.writeBytes(bos.toByteArray());
		} else {
			bytes = (byte[]) data;
			if ( (bytes != null) && (bytes.length > 0) ) AppContext.fileStore.writeBytes( bytes );
		}
		return true;
	}

	/**
	 * Parses the current page content; when nothing is found no list is shown and selected is left
	 * as it was.
	 */
	public final void loadEntries() {
		entries = AppContext.parseWml(0, AppContext.mainCanvas.activeView.currentPage.content, false, Integer.MAX_VALUE, null, false );
		pageStart = 0;
		if ( (entries != null) && !entries.isEmpty() ) {
			selected = new boolean[ entries.size() ];
			entryCount = entries.size();
			showPage();
		}
	}
	
	/**
	 * Builds a new list for the entries from pageStart up to pageEnd, restoring their ticks. With
	 * 60 entries and pageStart 50, pageEnd is 60, the title ends "51-60/60", and only the previous
	 * command is added.
	 */
	private void showPage() {
		entryCount = entries.size();
		pageEnd = Math.min( pageStart + 25, entryCount );
		Object[] o;
		String url;
		String name;
		pageList = new List( "", Choice.MULTIPLE );
		for( int i = pageStart; i < pageEnd; i++ ) {
			o = (Object[])entries.elementAt(i);
			url = UrlUtil.escapeUrl((String)o[0]);
			name = (String)o[1];
			pageList.append( new StringBuffer().append(name).append(' ').append(url).toString(), null );
			pageList.setSelectedIndex( i - pageStart, selected[i] );
		}
		pageList.setTitle( new StringBuffer().append(Resources.getString(259)).append(pageStart + 1).append('-').append(pageEnd).append('/').append(entryCount).toString());
		pageList.addCommand( selectCommand );
		pageList.addCommand( cancelCommand );
		if ( pageEnd != entryCount ) pageList.addCommand( nextCommand );
		if ( pageStart != 0 ) pageList.addCommand( previousCommand );
		pageList.setCommandListener( this );
		AppContext.showScreen( pageList );
	}
	
	/**
	 * Must run before pageStart changes, because list row i-pageStart maps back to entry i.
	 */
	private void readSelection() {
		for( int i = pageStart; i < pageEnd; i++ ) {
			selected[i] = pageList.isSelected(i - pageStart);
		}
	}

	/**
	 * Ticked entries become bookmarks with type 0, no image and UrlUtil.defaultPath as folder, and
	 * are appended to the existing list, not put in its place.
	 */
	private void exportSelected() {
		Vector exportedEntries = new Vector();
		Object[] o;
		for( int i = 0; i < entryCount; i++ ) {
			if ( selected[i] ) {
				o = new Object[5];
				o[0] = ((String[])entries.elementAt(i))[0];
				o[1] = ((String[])entries.elementAt(i))[1];
				o[2] = null;
				o[3] = new Byte( (byte) 0 );
				o[4] = UrlUtil.defaultPath;
				exportedEntries.addElement( o );
			}
		}
		selected = null;
		mergeEntries(exportedEntries, true);
		AppContext.showScreen(AppContext.mainCanvas);
		AppContext.mainCanvas.openScreen(18);
	}

	/**
	 * Reads the file as UTF-8 chars, parses it and puts the result in place of the bookmark list,
	 * then resets UrlUtil.defaultPath to "/" and clears UrlUtil.pending.
	 */
	private void importFile(String fileName) throws Exception {
		// Only names ending in ".htm" are imported, case-insensitively; other names fail without
		// showing the status form.
		if ( !fileName.toLowerCase().endsWith( ".htm" )) { navigator.onFailure(); return; }
		statusItem = new StringItem( Resources.getString(254), Resources.getString(260));
		showStatusForm();
		char[] data;
		if ( (data = (char[])readFile(new StringBuffer().append('/').append(AppContext.storageFolder).append(fileName).toString(), 1)) == null ) { navigator.onFailure(); return; }
		if (cancelled){
			navigator.onFailure();
			return;
		} 
		statusItem.setText( Resources.getString(255));
		Vector importedEntries;
		if ( (importedEntries = parseBookmarks( data )) == null ){
			navigator.onFailure();
			return;
		}
		mergeEntries(importedEntries, false);
		UrlUtil.defaultPath = "/";
		UrlUtil.pending = null;
		AppContext.mainCanvas.setWaiting(false);
		AppContext.mainCanvas.openScreen(18);
	}

	/**
	 * Resolves url against the storage folder and reads it as raw bytes; returns null for a url
	 * under five chars or one with a ".." segment.
	 */
	private static byte[] readFileBytes(String url) throws Exception {
		if (url == null || (url.length() < 5)) return null;
		if ( !isInsideFolder(url) ) return null;
		return (byte[])readFile( new StringBuffer().append('/').append(AppContext.storageFolder).append(url).toString(), 2 );
	}

	/**
	 * Splits on '/' and '\\' and returns false only when a segment is exactly "..": "img/../x.png"
	 * gives false, while "a..b/x.png" gives true.
	 */
	private static boolean isInsideFolder(String url) {
		int segStart = 0;
		int len = url.length();
		for ( int i = 0; i <= len; i++ ) {
			if ( (i == len) || (url.charAt(i) == '/') || (url.charAt(i) == '\\') ) {
				if ( (i - segStart == 2) && (url.charAt(segStart) == '.') && (url.charAt(segStart + 1) == '.') ) return false;
				segStart = i + 1;
			}
		}
		return true;
	}

	/**
	 * Returns null for a path under four chars or a missing file; format 1 decodes the bytes as
	 * UTF-8 into a char array sized to the file size, and any other format returns the bytes.
	 */
	private static Object readFile(String path, int format) throws Exception {
		if ( path == null || (path.length() < 4) ) return null;
		System.gc();
		AppContext.fileStore.setPath(path);
		if ( !AppContext.fileStore.exists()) return null;
		int size;
		byte[] bytes;
		char[] data;
		size = (int)AppContext.fileStore.getFileSize();
		bytes = AppContext.fileStore.readAllBytes();
		if ( format==1){
			data = new char[size];
			Resources.decodeUtf8(bytes, 0, bytes.length, data, 0);
			return data;
		}
		return bytes;
	} 

	/**
	 * Sorts the given entries by name, then puts them in place of the bookmark list.
	 */
	public static void saveEntries(Vector entriesToSave) {
		AppContext.sortByName(entriesToSave, 0, entriesToSave.size());
		mergeEntries(entriesToSave, false);
		AppContext.mainCanvas.openScreen(18);
	}
	
	/**
	 * With merge true the entries are appended to the list; otherwise the given vector itself
	 * becomes the list. Null or empty input leaves the list as it is and saves nothing.
	 */
	private static void mergeEntries(Vector entries, boolean merge) {
		if ((entries == null) || entries.isEmpty()) return;
		if ( Resources.bookmarkStack == null ) Resources.bookmarkStack = new Vector();
		int size;
		if ( merge ) {
			size = entries.size();
			for ( int i = 0; i < size; i++ ) Resources.bookmarkStack.addElement(entries.elementAt(i));
		} else {
			Resources.bookmarkStack = entries;
		}
		Resources.saveBookmarksIfAny();
	}

	private void showStatusForm() {
		AppContext.mainCanvas.setBusy(true);
		Form f = new Form(new StringBuffer().append(Resources.getString(253)).append("...").toString());
		f.append( statusItem );
		f.addCommand( backCommand );
		f.setCommandListener(this);
		// The flag is cleared here, so each task must show this form before it starts polling
		// cancelled.
		cancelled = false;
		AppContext.showScreen(f);
	}

	/**
	 * Paging commands keep the ticks of the page being left by calling readSelection before
	 * pageStart moves by 25.
	 */
	public final void commandAction(Command c, Displayable d) {
		if ( c == selectCommand ) {
			readSelection();
			exportSelected();
		} else if ( c == cancelCommand ) {
			AppContext.showScreen(AppContext.mainCanvas);
		} else if ( c == nextCommand ) {
			readSelection();
			pageStart += 25;
			showPage();
		} else if ( c == previousCommand ) {
			readSelection();
			pageStart -= 25;
			showPage();
		} else if ( c == backCommand ) {
			// Sets the flag the worker loops poll, then lowers the worker's priority; the thread
			// is not interrupted, and it clears worker itself when it ends.
			cancelled = true;
			stopWorker();
			AppContext.showScreen(AppContext.mainCanvas);
		}
	}

	/**
	 * A SecurityException shows an alert, any other Exception reports failure, and an
	 * OutOfMemoryError collects garbage and calls run again until retryCount reaches 3. The busy
	 * indicator is cleared in every case.
	 */
	public final void run() {		
		try {
			if (action == 27) { 
				exportBookmarks();
			} else if ( action == 28) {
				importFile(navigator.selectedName);
			}
		} catch (SecurityException e){
			AppContext.showAlert(Resources.getString(187), Resources.getString(226), AppContext.mainCanvas);
		} catch (Exception e) {
			navigator.onFailure();
		} catch (OutOfMemoryError e) {
			System.gc();
			if (++retryCount >= 3){
				if (AppContext.mainCanvas.activeView != null && AppContext.mainCanvas.activeView.currentPage != null){
					AppContext.mainCanvas.activeView.currentPage.setState(9);
				}
				return;
			}
			run();
		} finally{
			AppContext.mainCanvas.setBusy(false);
		}
		worker = null;
		// The status form may still wait to be shown (setCurrent takes effect later) while
		// getCurrent gives the canvas, which showScreen then leaves as it is: it is set here.
		AppContext.mainCanvas.display.setCurrent(AppContext.mainCanvas);
		AppContext.showScreen(AppContext.mainCanvas);
	}
	
	/**
	 * A call made while a worker is still set is ignored, so only one task runs at a time.
	 */
	public final void startTask(int id) {
		if (worker != null) return;
		action = id;
		worker = new Thread(this);
		worker.start();
	}

	private void stopWorker() {
		if (worker != null){
			worker.setPriority(Thread.MIN_PRIORITY);
		}
	}
	
}
