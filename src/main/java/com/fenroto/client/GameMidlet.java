/*
 * Runs the game as a MIDlet: startApp builds one Game canvas, shows it on the display and starts
 * it. Static fields give the rest of the program the running instance, the canvas and the display.
 */
package com.fenroto.client;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Game;

public class GameMidlet extends MIDlet {
	/**
	 * Set by the constructor; getProperty, exit and gotoURL all go through it, so they need a
	 * constructed MIDlet.
	 */
	public static GameMidlet midletInstance;
	public boolean bRunning = false;
	public static Game canvas;
	public static Display display;

	public GameMidlet() {
		midletInstance = this;
		
	}

	public static String getProperty(String key) {
		return midletInstance.getAppProperty(key);
	}

	protected void startApp() {
		// The guard keeps a later startApp call, such as one after a pause, from building and
		// starting a second Game.
		if (!bRunning) {
			bRunning = true;
			display = Display.getDisplay(this);
			canvas = new Game();
			display.setCurrent(canvas);
			
			canvas.start();
		}

	}

	protected void pauseApp() {

	}

	protected void destroyApp(boolean unconditional) {

	}

	public void exit() {
		try {

			midletInstance.destroyApp(true);
			midletInstance.notifyDestroyed();
			midletInstance = null;
			
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	public static void gotoURL(String site) {

		try {
			midletInstance.pauseApp();
			midletInstance.platformRequest(site);

		} catch (Exception e) {

			e.printStackTrace();
		}

	}
}
