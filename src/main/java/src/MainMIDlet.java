/*
 * MIDlet entry point: it builds the game canvas, shows it on start, pauses the game before
 * reporting a pause, and reports destruction straight away.
 */
package src;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMIDlet extends MIDlet {

  	BrakCanvas gameCanvas;

		public MainMIDlet() {
			//Create the instance of your custom canvas class
			gameCanvas = new BrakCanvas(this);
			// Asks the platform to make the MIDlet active, so startApp can put the canvas on
			// screen.
			resumeRequest();
		}

		public final void pauseApp()
        {
			gameCanvas.pauseGame();
			notifyPaused();
		}

		public final void startApp(){

            Display.getDisplay(this).setCurrent(gameCanvas);
		}

		public final void destroyApp(boolean unconditional){
			notifyDestroyed();
		}

	}
