/*
 * Polls an HTTP server for JPEG frames and shows the newest one centred in the applet, optionally
 * inside a drawn frame with a frame-rate readout, a progress bar and branding. start launches a
 * worker thread whose run loop calls requestImage on a timer; each request appends a byte buffer,
 * a one-element offset array and an open stream to three Vectors that must stay index-aligned.
 * CheckImagesCollection drains available bytes from every queued stream, marks a buffer complete
 * when the JPEG end marker appears, and turns the head of the queue into the displayed Image.
 * realFramesInterval adapts to measured arrival times, to a settings file reread every five
 * seconds, and to errors and stalls. update paints the frame or a placeholder, and stop and
 * destroy close the queued streams.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

public class WebCam_Viewer extends Applet implements Runnable {
int  BrandType = 0;        /* 0 = default branding, 1 = partner branding */
Image imageJPEG = null;
String imageCodeBase = "";
/**
 * Milliseconds the server reports between frames; set by FRAMEINTERVAL or the settings file, it
 * seeds realFramesInterval and, above 1200, enables the progress bar.
 */
long serverFrameInterval = 1000;
String imageFileName = "capture0.jpg";
String parametersFileName = "ViewerParams.ini";
int maxImageLength = 1024000;
/**
 * Consecutive polls without a completed frame that run tolerates before showing the off-line
 * placeholder; readParameters sets it to serverFrameInterval/10 with a floor of 200.
 */
long maxNumberOfReadAttempts = 200;
/**
 * requestImage returns early only while more than this many streams are queued, so up to 11
 * requests can be in flight.
 */
int maxNumbOfRequestsInQueue = 10;

long imageReadingWasStartedAt = 0;
long imageWasPaintedAt = 0;
long framesPerSecondWasChangedAt = 0;
/**
 * Adaptive delay in milliseconds between requests; it is 10000 until init copies
 * serverFrameInterval into it.
 */
double realFramesInterval = 10000;
String lastFrameRateStr = "";
int receivedImages;
/**
 * Time the head of the queue began waiting; run uses it to drop a head request pending longer than
 * twice realFramesInterval.
 */
long FirstImageReadingWasStarted = 0;

/**
 * Parallel queues: index i of listBytes, listReadOffset and listInStream describe the same
 * request, so each add and remove must touch all three.
 */
Vector listBytes = new Vector();
Vector listReadOffset = new Vector();
Vector listInStream = new Vector();
long ReadAttempts = 0;
long finalizationWasRun = 0;

/**
 * Stays false until a frame decodes or the server is judged unreachable, and selects between the
 * connecting and OFF LINE placeholders.
 */
boolean receivedAnswerFromServer = false;
String  drawBorder = "ON";
long    CurrentImageNumber = 0;
/**
 * A negative value requests the single fixed imageFileName; otherwise numbered files cycle from 0
 * to this value inclusive.
 */
int     maxNumbOfImages = -1;
String  imageFileExtension = ".jpg";
/**
 * Displayed size, replaced by a decoded frame's size when both dimensions exceed 50.
 */
int     imageW = 160;
int     imageH = 120;
int     numberOfBadImages = 0;

int borderW;
int borderH;
int RectLeft;
int RectTop;
int posX;
int posY;
Color backColor = Color.white;

boolean diagMode = false;

String[] diag_buffer = new String[20];
/**
 * Index of the last stored diagnostic line; -1 means the buffer is empty.
 */
int diag_Position = -1;

/**
 * Volatile so run sees the null written by stop and leaves its loop.
 */
volatile Thread thread = null;

Vector PTZ_Polygons = new Vector();
Vector PTZ_Colors = new Vector();

public void init() {
  	try {
  		String sTmp;
		sTmp = getParameter("COLOR");
		if (sTmp != null) {
			backColor = Color.decode(sTmp);
		}
		sTmp = getParameter("IMAGE");
		if (sTmp != null) {
			imageFileName=sTmp;
		}
		sTmp = getParameter("BORDER");
		if (sTmp != null) {
			drawBorder=sTmp;
		}
		String sPort = getParameter("PORT");
		if (sPort != null) {
			URL Addr_CodeBase = getCodeBase();
			String Addr_Protocol = Addr_CodeBase.getProtocol();
			String Addr_host = Addr_CodeBase.getHost();
			imageCodeBase=Addr_Protocol+"://"+Addr_host+":"+sPort+"/";
		} else {
			imageCodeBase="" + getCodeBase();
		}
		sTmp = getParameter("IMAGECODEBASE");
		if (sTmp != null) {
			imageCodeBase=sTmp;
		}
		sTmp = getParameter("MAXIMAGES");
		if (sTmp != null) {
			maxNumbOfImages = Integer.parseInt(sTmp);
		}
		sTmp = getParameter("IMAGEEXTENSION");
		if (sTmp != null) {
			imageFileExtension=sTmp;
		}
		sTmp = getParameter("FRAMEINTERVAL");
		if (sTmp != null) {
			serverFrameInterval = Integer.parseInt(sTmp);
		}
		// Because imageReadingWasStartedAt starts at 0, run issues its first request immediately
		// regardless of this value.
		realFramesInterval = serverFrameInterval;
		for(int i = 0; i < 6; i++){
			PTZ_Polygons.addElement(null);
			PTZ_Colors.addElement(Color.blue);
		}
	    } catch (Exception e) {
			// A bad number or colour skips the remaining parameters; the message is kept only if
			// diagMode is already on.
			addDiagString("Init Error: "+e.getMessage());
	    }

}

public boolean mouseMove(Event e, int x, int y) {
	if(!drawBorder.equalsIgnoreCase("OFF")){
		// Hot zone over the branding area; with the 160x120 default and a 32-pixel border it spans
		// posX+103 to posX+192 and posY+130 to posY+174.
		if(x>posX+imageW-57&&x<posX+imageW+borderW&&y>posY+imageH+10&&y<posY+imageH+54){
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		} else {
 			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}
	return true;
}

public boolean mouseDown(Event e, int x, int y){
	if(!drawBorder.equalsIgnoreCase("OFF")){

		// a click in the top-left corner of the frame toggles the diagnostic overlay
		if(x>posX+1&&x<posX+10&&y>posY+1&&y<posY+10){
			diagMode =! diagMode;
			addDiagString("Diag Mode: "+diagMode);
		}
		if(x>posX+imageW-57&&x<posX+imageW+borderW&&y>posY+imageH+10&&y<posY+imageH+54){
			URL url;
			try {
				// Opens the branding page in the browser; a malformed URL is ignored.
				url = new URL("http://www.vendor.example");
				if (BrandType == 1) url = new URL("http://www.partner.example");
				getAppletContext().showDocument(url,"");
			} catch (MalformedURLException me) {}
		}
	}
	return true;
}

public boolean mouseUp(Event ev, int x, int y){

	// Returning true marks the event as handled.
	return true;
}

/**
 * Overrides update so AWT does not clear the applet first; only the strips around the image are
 * filled with the background colour, which avoids flicker.
 */
public void update(Graphics g) {
	if(!drawBorder.equalsIgnoreCase("OFF")){
		borderW = 32;
		borderH = 68;
		RectLeft = 16;
		RectTop = 7;
	} else {
		borderW = 0;
		borderH = 0;
		RectLeft = 0;
		RectTop = 0;
	}
	// Centres the framed area, e.g. a 320x240 applet with the bordered 192x188 area gives posX 64
	// and posY 26.
	posX = (size().width-(imageW+borderW))/2;
	posY = (size().height-(imageH+borderH))/2;

	Font smallItalicF = new Font("Helvetica", Font.BOLD | Font.ITALIC, 16);
	Font mediumBoldF = new Font("Helvetica", Font.BOLD, 20);
	Font smallBoldF = new Font("Helvetica", Font.BOLD, 12);
	Font largeItalicF = new Font("Helvetica", Font.BOLD | Font.ITALIC, 34);
	Font smallItalic2F = new Font("Helvetica", Font.BOLD | Font.ITALIC, 12);
	Font smallBold2F = new Font("Helvetica", Font.BOLD, 9);
	Font largeBoldF = new Font("Helvetica", Font.BOLD, 34);
	if(imageJPEG != null){
			g.drawImage(imageJPEG, posX+RectLeft, posY+RectTop, this);
	} else {
		if(receivedAnswerFromServer == false) {
			g.setColor(Color.black);
			g.fillRect(posX+RectLeft, posY+RectTop, imageW, imageH);
			g.setColor(Color.white);
			g.setFont(smallBoldF);
			g.drawString("Connecting to server...", posX+30,posY+30);
		} else {
			g.setColor(Color.blue);
			// Seven colour bars each imageW/7 wide; the last takes the remainder, e.g. 160 wide
			// gives six bars of 22 and a final one of 28.
			g.fillRect(posX+RectLeft+0*(imageW/7), posY+RectTop, imageW/7, imageH);
			g.setColor(Color.cyan);
			g.fillRect(posX+RectLeft+1*(imageW/7), posY+RectTop, imageW/7, imageH);
			g.setColor(Color.yellow);
			g.fillRect(posX+RectLeft+2*(imageW/7), posY+RectTop, imageW/7, imageH);
			g.setColor(Color.green);
			g.fillRect(posX+RectLeft+3*(imageW/7), posY+RectTop, imageW/7, imageH);
			g.setColor(Color.orange);
			g.fillRect(posX+RectLeft+4*(imageW/7), posY+RectTop, imageW/7, imageH);
			g.setColor(Color.red);
			g.fillRect(posX+RectLeft+5*(imageW/7), posY+RectTop, imageW/7, imageH);
			g.setColor(Color.magenta);
			g.fillRect(posX+RectLeft+6*(imageW/7), posY+RectTop, imageW-(6*(imageW/7)), imageH);
			g.setFont(largeBoldF);
			g.setColor(Color.black);
			g.drawString("OFF LINE", posX+20,posY+imageH-10);
		}
	}

	// Four strips cover the top, left, bottom and right of the applet outside the framed area.
	g.setColor(backColor);
	g.fillRect(0, 0, size().width, posY);
	g.fillRect(0, posY, posX, size().height);
	g.fillRect(posX, posY+imageH+borderH, imageW+borderW, size().height-(posY+imageH+borderH));
	g.fillRect(posX+imageW+borderW, posY, size().width-(posX+(imageW+borderW)), size().height);
	if(!drawBorder.equalsIgnoreCase("OFF")){

		g.setColor(Color.gray);
		g.fillRect(posX, posY, imageW+borderW,5);
		g.fillRect(posX, posY+imageH+9, imageW+borderW,57);
		g.fillRect(posX, posY+5,14, imageH+54);
		g.fillRect(posX+imageW+18, posY+5,14, imageH+54);
		g.setColor(Color.darkGray);
		g.drawLine(posX+14, posY+5,posX+imageW+17, posY+5);
		g.setColor(Color.black);
		g.drawLine(posX+14, posY+6,posX+imageW+16, posY+6);
		g.setColor(Color.darkGray);
		g.drawLine(posX+14, posY+5,posX+14, posY+imageH+8);
		g.setColor(Color.black);
		g.drawLine(posX+15, posY+6,posX+15, posY+imageH+7);
		g.setColor(Color.white);
		g.drawLine(posX+14, posY+imageH+8,posX+imageW+17, posY+imageH+8);
		g.setColor(Color.lightGray);
		g.drawLine(posX+15, posY+imageH+7,posX+imageW+17, posY+imageH+7);
		g.setColor(Color.white);
		g.drawLine(posX+imageW+17, posY+5,posX+imageW+17, posY+imageH+8);
		g.setColor(Color.lightGray);
		g.drawLine(posX+imageW+16, posY+6,posX+imageW+16, posY+imageH+7);

		g.setColor(Color.black);
		g.drawLine(posX+6, posY+8,posX+6, posY+imageH+7);
		g.drawLine(posX+8, posY+7,posX+8, posY+imageH+7);
		g.drawLine(posX+10, posY+6,posX+10, posY+imageH+7);
		g.drawLine(posX+imageW+21, posY+6,posX+imageW+21, posY+imageH+7);
		g.drawLine(posX+imageW+23, posY+7,posX+imageW+23, posY+imageH+7);
		g.drawLine(posX+imageW+25, posY+8,posX+imageW+25, posY+imageH+7);
		g.drawLine(posX+3, posY+imageH+60,posX+imageW+28, posY+imageH+60);
		g.drawLine(posX+3, posY+imageH+62,posX+imageW+28, posY+imageH+62);

		g.setColor(Color.white);
		g.drawLine(posX+3, posY+imageH+59,posX+imageW+28, posY+imageH+59);
		g.drawLine(posX+3, posY+imageH+61,posX+imageW+28, posY+imageH+61);

		g.setColor(Color.gray);
		g.fill3DRect(posX+13, posY+imageH+11,50,16, false);

		g.setColor(Color.black);
		g.fillRect(posX+15, posY+imageH+13,46,12);
		g.setFont(smallBold2F);
		g.setColor(new Color(0, 192, 192));
		// Picks a readable unit, e.g. 500 ms shows "2 fr/sec." and 5000 ms shows "12 fr/min.";
		// values outside these ranges keep the previous string.
		if(realFramesInterval>=5&&realFramesInterval<=1000){
			lastFrameRateStr = Math.round(1000/realFramesInterval)+" fr/sec.";
		}else if(realFramesInterval>=1001&&realFramesInterval<=60000){
			lastFrameRateStr = Math.round(60000/realFramesInterval)+" fr/min.";
		}else if(realFramesInterval>=60001&&realFramesInterval<=3600000){
			lastFrameRateStr = Math.round(3600000/realFramesInterval)+" fr/hr.";
		}
		g.drawString(lastFrameRateStr, posX+17,posY+imageH+22);
		if(serverFrameInterval>1200){
			// progress bar showing time elapsed towards the next frame
			g.setColor(Color.gray);
			g.fill3DRect(posX+13, posY+imageH+33,50,16, false);

			g.setColor(Color.black);
			g.fillRect(posX+15, posY+imageH+35,46,12);
			g.setColor(new Color(0, 192, 192));
			// Ticks are elapsed time over serverFrameInterval times 20, e.g. 1500 ms into a 3000
			// ms interval draws 10; negative or overflowing counts show all 20.
			double d = System.currentTimeMillis()-imageReadingWasStartedAt;
			d = d/serverFrameInterval;
			d = d * 20;
			long j = Math.round(d);
			if(j<0||j>20) j = 20;
			for(int i=0;i<j;i++){
				g.drawLine(posX+18+(i*2), posY+imageH+39, posX+18+(i*2), posY+imageH+43);
			}
		}

		// BrandType 0 draws the default logo text and web address that mouseDown's hot zone
		// covers; type 1 draws the partner name instead.
		if(BrandType == 0){
			g.setFont(smallItalicF);
			g.setColor(Color.red);
			g.drawString("A", posX+imageW-31,posY+imageH+28);

			g.setFont(largeItalicF);
			g.setColor(Color.blue);
			g.drawString("C", posX+imageW-27,posY+imageH+46);

			g.setFont(smallItalicF);
			g.setColor(Color.red);
			g.drawString("tive", posX+imageW-2,posY+imageH+28);

			g.setFont(mediumBoldF);
			g.setColor(Color.blue);
			g.drawString("W", posX+imageW-57,posY+imageH+46);

			g.setFont(smallBoldF);
			g.setColor(Color.blue);
			g.drawString("eb", posX+imageW-38,posY+imageH+46);

			g.setFont(smallItalic2F);
			g.setColor(Color.blue);
			g.drawString("am.", posX+imageW-2,posY+imageH+46);

			g.setFont(smallBold2F);
			g.setColor(new Color(0, 0, 128));
			g.drawString("www.vendor.example", posX+imageW-55,posY+imageH+54);
		}
		if(BrandType == 1){
			g.setFont(smallItalic2F);
			g.setColor(Color.blue);
			g.drawString("PartnerView", posX+imageW-30,posY+imageH+46);
		}
	}
	// Each diagnostic line is drawn twice, offset by one pixel, so it stays readable on light and
	// dark frames.
	if(diagMode){
		for (int i = 0; i <= diag_Position; i++) {
			g.setColor(Color.white);
			g.drawString(diag_buffer[i], 20+1, 20+(i*15)+1);
			g.setColor(Color.black);
			g.drawString(diag_buffer[i], 20, 20+(i*15));
		}
	}

}

/**
 * Does nothing unless diagMode is on; when all 20 slots are full the lines shift up, discarding
 * the oldest.
 */
public void addDiagString(String s) {
	if(diagMode){
		diag_Position++;
		if(diag_Position>(diag_buffer.length-1)){
			diag_Position = (diag_buffer.length-1);
			for(int i=0; i<(diag_buffer.length-1); i++){
				diag_buffer[i]=diag_buffer[i+1];
			}
		}
		diag_buffer[diag_Position]=s;
		repaint();
	}
}

public void start() {
	repaint();
	// stop replaces listInStream with null, so start must create a new Vector before the worker
	// thread touches it.
	listBytes.clear();
	listReadOffset.clear();
	listInStream = new Vector();
	thread = new Thread(this);
	thread.start();
}

public void destroy() {
	try{
		// Closing the streams makes any pending read on them stop; the buffers are left in their
		// queues.
		if (listInStream!=null) {
			for(int j = 0; j<listInStream.size();j++){
				((InputStream)listInStream.elementAt(j)).close();
			}
		}
		listInStream.clear();
		listInStream = null;
	} catch (Exception ex) {
		addDiagString("Destroy: "+ex.getMessage());
	}
}


public void stop() {
	try{
		// Clearing thread makes run's loop condition fail on its next pass.
		thread = null;
		if (listInStream!=null) {
			for(int j = 0; j<listInStream.size();j++){
				((InputStream)listInStream.elementAt(j)).close();
			}
		}
		listInStream.clear();
		listInStream = null;
	} catch (Exception ex) {
		addDiagString("Stop: "+ex.getMessage());
	}
}


public boolean imageUpdate(Image img, int infoflags,
                        int x, int y, int w, int h) {
	// Only an exact ALLBITS notification counts as complete; returning false then tells AWT no
	// further updates are needed.
	if( infoflags == ImageObserver.ALLBITS) {
		if(img.getWidth(null)>50&&img.getHeight(null)>50) {
			imageW = img.getWidth(null);
			imageH = img.getHeight(null);
		}
		repaint();
		return false;
	} else {
		return true;
	}
}

/**
 * Called by run every five seconds; only the "Server Frame Rate=" line changes state.
 */
private void readParameters(){
	try {
		URL url;
		url = new URL(imageCodeBase+parametersFileName);
		BufferedReader paramStream = new BufferedReader(new InputStreamReader(url.openStream()));
		String line;
		while ((line = paramStream.readLine()) != null) {
			int j = line.indexOf("Frame Size=");
			String s;
			if(j>=0){
				s = line.substring(11);
			}
			j = line.indexOf("Server Frame Rate=");
			if(j>=0){
				s = line.substring(18);
				serverFrameInterval = Integer.parseInt(s);
				// Moves the interval halfway toward the server value, e.g. 10000 and a server rate
				// of 2000 give 6000, with a floor of 50 ms.
				realFramesInterval = realFramesInterval+((serverFrameInterval-realFramesInterval)/2);
				if(realFramesInterval < 50) realFramesInterval = 50;
				addDiagString("Real Frames Interval: "+realFramesInterval);
				// e.g. 5000 ms allows 500 read attempts, while 1000 ms gives 100 and is raised to
				// 200.
				maxNumberOfReadAttempts = serverFrameInterval/10;
				if(maxNumberOfReadAttempts < 200) maxNumberOfReadAttempts = 200;
			}

		}
		paramStream.close();
	} catch (Exception ex){
		addDiagString("Read Parameters Error: "+ex.getMessage());
	}
}

/**
 * Each pass is followed by a 10 ms sleep, so timers below are checked about a hundred times a
 * second.
 */
public void run() {
	try {
		while (thread == Thread.currentThread()) {
			if(System.currentTimeMillis()-imageReadingWasStartedAt > realFramesInterval) {
				imageReadingWasStartedAt = System.currentTimeMillis();
				requestImage();
			}
			// Repainting every 300 ms keeps the progress bar moving between frames.
			if(System.currentTimeMillis()-imageWasPaintedAt > 300) {
				imageWasPaintedAt = System.currentTimeMillis();
				repaint();
			}
			if(CheckImagesCollection() == false){
				// ReadAttempts is reset only when an end marker is found, so about 200 passes, at
				// least two seconds, without a complete frame trigger the off-line path.
				if(ReadAttempts > maxNumberOfReadAttempts){
					addDiagString("Max number of Read Attempts: "+ReadAttempts);
					imageJPEG = null;
					receivedAnswerFromServer = true;
					requestImage();
				} else {
					ReadAttempts ++;
				}
			}

			// drop the oldest request if it has been pending too long and slow down
			if( listInStream.size()>0&&System.currentTimeMillis()-FirstImageReadingWasStarted>(realFramesInterval*2)){
					listBytes.removeElementAt(0);
					listReadOffset.removeElementAt(0);
					listInStream.removeElementAt(0);
					FirstImageReadingWasStarted = System.currentTimeMillis();
					// Each stall slows requests by 30%, capped at 10000 ms only when that also
					// exceeds the server interval.
					realFramesInterval = (realFramesInterval*1.3);
					addDiagString("Real Frames Interval: "+realFramesInterval);
					if(realFramesInterval > serverFrameInterval&& realFramesInterval > 10000) realFramesInterval = 10000;
			}
			// Every five seconds the settings file is reread and finalization and garbage
			// collection are requested.
			if(System.currentTimeMillis()-finalizationWasRun > 5000) {
				finalizationWasRun = System.currentTimeMillis ();
				readParameters();
				System.runFinalization();
				System.gc();
			}
			Thread.sleep(10);
			// Ends the loop when the applet is no longer active.
			if(!isActive()){
				thread = null;
			}
		}
	} catch (Exception ex) {
		addDiagString("Run: "+ex.getMessage());
		repaint();
	}
}



/**
 * Returns true when the queue is empty or its head just completed; only the head is shown, so
 * frames appear in request order even if later ones finish first.
 */
public boolean CheckImagesCollection(){
	int NumbReaded = 0;
    boolean imageReceived=listInStream.size()<=0;
	try{


		if ((listInStream.size()>0)){
			// an offset of -1 marks a completely received image
			if(((int[])listReadOffset.elementAt(0))[0]==-1) {
					receivedAnswerFromServer = true;
					try{
						imageJPEG = Toolkit.getDefaultToolkit().createImage((byte[])listBytes.elementAt(0));
					}  catch (Exception e1) {
						imageJPEG = null;
					}
					repaint();
					listBytes.removeElementAt(0);
					listReadOffset.removeElementAt(0);
					listInStream.removeElementAt(0);

					imageReceived=true;
					FirstImageReadingWasStarted = System.currentTimeMillis();
					receivedImages++;
					if(receivedImages >= 10){
						if(framesPerSecondWasChangedAt!=0){
							// Averages over ten frames, e.g. ten frames in 4000 ms set the
							// interval to 400; the first batch only starts the clock.
							realFramesInterval = (System.currentTimeMillis()- framesPerSecondWasChangedAt)/10;
							if(realFramesInterval > serverFrameInterval&& realFramesInterval > 10000) realFramesInterval = 10000;
							addDiagString("Real Frames Interval: "+realFramesInterval);
						}
						framesPerSecondWasChangedAt = System.currentTimeMillis();
						receivedImages = 0;
					}
			}
		}
	// Each in-progress stream is read in chunks of whatever is available until read returns zero
	// or less, so no call waits for more data.
	for (int j=0;j<listInStream.size();j++)  {
		if (((int[])listReadOffset.elementAt(j))[0]>=0){
			int oldReadOffset=((int[])listReadOffset.elementAt(j))[0];
        do {
			NumbReaded = ((InputStream)listInStream.elementAt(j)).read(
        	            													(byte[])listBytes.elementAt(j),
        	            													((int[])listReadOffset.elementAt(j))[0],
																		((InputStream)listInStream.elementAt(j)).available());
				if(NumbReaded>0) ((int[])listReadOffset.elementAt(j))[0]=((int[])listReadOffset.elementAt(j))[0]+NumbReaded;
		} while (NumbReaded > 0 );
			// look for the JPEG end-of-image marker (0xFF 0xD9) in the newly read data
			boolean foundImage=false;
			// Scans back from the end of the new data, starting one byte before the old offset so
			// a marker split across two reads is still found; in Java's signed bytes 0xFF is -1
			// and 0xD9 is -39.
			for(int i=((int[])listReadOffset.elementAt(j))[0]-2;i>=oldReadOffset-1&&i>=0;i--){
				if(i<((int[])listReadOffset.elementAt(j))[0]-1){
					if(((byte[])listBytes.elementAt(j))[i]==-1&&((byte[])listBytes.elementAt(j))[i+1]==-39){
					foundImage =true;
					ReadAttempts=0;
					break;
					}
				}
			}
			// A completed buffer is closed but stays queued until it reaches the head, where the
			// -1 offset makes it decode.
			if(foundImage){
				((int[])listReadOffset.elementAt(j))[0]=-1;
				((InputStream)listInStream.elementAt(j)).close();
			}
		}
	}
	} catch (Exception e) {
		addDiagString("Error reading buffers: "+e.getMessage());
	}


	return imageReceived;
}



public void requestImage(){
	try {
		if(listInStream.size()>maxNumbOfRequestsInQueue) return;
        URL url;
		// With MAXIMAGES 2 the number appended to the name cycles 0, 1, 2, 0.
		if(maxNumbOfImages<0){
			url = new URL(imageCodeBase+imageFileName);
        }else{
			url = new URL(imageCodeBase+imageFileName+CurrentImageNumber+imageFileExtension);
			CurrentImageNumber+=1;
			if(CurrentImageNumber>maxNumbOfImages){
				CurrentImageNumber=0;
			}
		}

        // Opening the connection runs on the worker thread, so a slow server delays the whole run
        // loop.
        InputStream inStream = url.openStream();
        byte[] bytes = new byte[maxImageLength];
		listBytes.addElement(bytes);

        int[] ReadOffset = new int[1];
		ReadOffset[0] = 0;
		listReadOffset.addElement(ReadOffset);

		// Starts the stall timer only when this request becomes the head of an empty queue.
		if(listInStream.size()<=0)
			FirstImageReadingWasStarted=System.currentTimeMillis();
		listInStream.addElement(inStream);

        repaint();
		numberOfBadImages=0;

	} catch (Exception e) {
       	// Each failure doubles the interval; after more than 10 consecutive failures the OFF LINE
       	// placeholder is shown and the counter stays at 11 until a request succeeds.
       	realFramesInterval = (realFramesInterval*2);
		if(realFramesInterval > serverFrameInterval&& realFramesInterval > 10000) realFramesInterval = 10000;
		addDiagString("Real Frames Interval: "+realFramesInterval);
		addDiagString("Request Image Error: "+e.toString());
		numberOfBadImages ++;
		if(numberOfBadImages > 10) {
			numberOfBadImages=11;
			imageJPEG = null;
			receivedAnswerFromServer = true;
		}
	}
}

}
