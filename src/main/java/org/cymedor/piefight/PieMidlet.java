/*
 * Runs the application: it shows a splash form until Next, then creates the game canvas and routes
 * its commands. The canvas calls enableNext after a passing result, and the proceed command then
 * ends the level so that the next paint moves on; Exit ends the MIDlet. The IMAGES property sets
 * how many pies the board creates.
 */
package org.cymedor.piefight;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.midlet.MIDlet;

public class PieMidlet extends MIDlet implements CommandListener {
	private final String appName = "piefight";
	private final String nullLabel = "(null)";

	private Command exitCommand;
	private Command nextCommand;
	private Command proceedCommand = null;

	// new level button shown at end of level, if successful
	private boolean nextShown = false;

	private Display display;
	private GameCanvas gameCanvas;

	private String version;

	private boolean gameRunning = false;
	private boolean introDone = false;

	public int imageCount;

	public PieMidlet() {
		super();

		try {
			version = getAppProperty("MIDlet-Version");
		} catch (NullPointerException npex) {
			version = nullLabel;
		}
		if (version == null) {
			version = nullLabel;
		}
		
		try {
			// A missing or non-numeric IMAGES property falls back to 6 pies.
			imageCount = Integer.parseInt(getAppProperty("IMAGES"));
		} catch (NumberFormatException nfe) {
			imageCount = 6;
		} catch (NullPointerException npex) {
			imageCount = 6;
		}

		exitCommand = new Command("Exit", Command.EXIT, 1);
		nextCommand = new Command("Next", Command.OK, 1);
		// A separate object from nextCommand with the same label, so commandAction tells the
		// splash Next from the level Next by identity.
		proceedCommand = new Command("Next", Command.OK, 1);
	}

	// ////////////////////////////////////////
	// MIDLET HANDLING
	// ////////////////////////////////////////

	protected void startApp() {
		// startApp is also called from commandAction, so the display is fetched only once.
		if (display == null)
			display = Display.getDisplay(this);

		// show the splash screen until the user presses Next
		if (!introDone) {

			try {

				splashImage = ImageLoader.loadImage("/ss.png");

			} catch (Exception ex) {
			}

			ImageItem splashItem = new ImageItem(null, splashImage,
					Item.LAYOUT_CENTER, null);

			Form form = new Form(null);

			form.append(splashItem);

			form.addCommand(nextCommand);
			form.setCommandListener(this);

			display.setCurrent(form);

			return;

		} else {

			// Resuming while a game runs keeps the existing canvas.
			if (!gameRunning) {
				showGame();
			}

		}

	}

	protected void showGame() {
		// Kill image references...
		form = null;
		splashItem = null;
		splashImage = null;

		System.gc();
		gameCanvas = new GameCanvas(this);
		gameCanvas.addCommand(exitCommand);
		gameCanvas.setCommandListener(this);
		display.setCurrent(gameCanvas);

		gameRunning = true;
	}

	// adds the proceed command once until resetNext() is called
	protected void enableNext() {
		// The result screen calls this every frame; the flag keeps the command from being added
		// again.
		if (!nextShown) {
			nextShown = true;
			gameCanvas.addCommand(proceedCommand);
		}
	}

	protected void resetNext() {
		nextShown = false;
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void exit() {
		destroyApp(true);
		notifyDestroyed();
	}

	Image splashImage;

	ImageItem splashItem;

	Form form;

	public void commandAction(Command c, Displayable d) {
		if (c == nextCommand) {
			introDone = true;
			// Cleared so the startApp call below builds the game canvas.
			gameRunning = false; // prep for game show.

			startApp();
		}

		if (c == proceedCommand && nextShown) {
			// nextShown outweighs hitting next before the button
			// shown.

			gameCanvas.removeCommand(proceedCommand);

			// Phase 2 makes the next paint show the result once more and then load the next level.
			gameCanvas.endLevel();
			// like 1 sec delay
			
			try {
				// Blocks the command thread for one second.
				Thread.sleep(1000);
			} catch (Exception ex) {
			}

		}

		if (c == exitCommand) {
			exit();
		}
		System.gc();
	}

}
