/*
 * Entry point of the application. The constructor publishes itself as the static instance, loads
 * the four fonts and builds the canvas on its start screen. startApp hands start-up to AppStarter
 * on a new thread. The first call to startApp0123456789 shows the canvas, initialises it and
 * starts its game thread; later calls only resume it. Pausing and destroying both save
 * preferences.
 */
package tdf;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class TDFMidlet extends MIDlet {

	public static TDFMidlet instance;
	public TDFImageFont font[];
	public static final byte NUMBER_OF_FONTS = 4;
	public TDFPref pref = new TDFPref();
	public TDFCanvas MainCanvas;
	public boolean started = false;
	public int couleurCurseur = 0xddd47c;

	public TDFMidlet() {
		// Set before the fonts and canvas are built, so code run from their constructors can
		// already reach this object through instance.
		this.instance = this;
		this.font = new TDFImageFont[NUMBER_OF_FONTS];
		this.font[0] = new TDFImageFont("FT_TDF09");
		this.font[1] = new TDFImageFont("police_banderole");
		this.font[2] = new TDFImageFont("FT_HandelGothicBT_10_000000_ffffff");
		this.font[3] = new TDFImageFont("FT_HandelGothicBT_10_ffffff_000000");

		this.MainCanvas = new TDFCanvas(this);
		MainCanvas.setState(TDFPref.startScreen);
		
	}

	public void startApp() {
		new Thread(new AppStarter(this)).start();

	}

	public void pauseApp() {
		// Exceptions from pausing or saving are swallowed.
		try { 
			this.MainCanvas.pauseGame();
			pref.save();
		}
		catch(Exception e) {
		}
	}

	public static void quitApp() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public void destroyApp(boolean unconditional) {
		this.pref.save();
		if(pref.modified) pref.save();
	}
	
    public void startApp0123456789() {
		if(!started) {
			started = true;
			Display.getDisplay(this).setCurrent(MainCanvas);
			MainCanvas.init();
			MainCanvas.gameThread.start();
		}
    	else MainCanvas.resumeGame();		
    }
    
    public void pauseApp0123456789() {
    	pauseApp();
    }
	
    public void destroyApp0123456789(boolean unconditional) {
    	destroyApp(unconditional);
    }
    
}
