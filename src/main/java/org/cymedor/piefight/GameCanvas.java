/*
 * Runs the game screen: a timer drives the board, which ticks the pies and asks this canvas to
 * repaint, and paint draws either the playing field with its HUD or the end-of-level result.
 * setLevel fixes how many pies may be released, the hit percentage needed and how fast spent lives
 * come back. Key presses go to the board, which spends a life per shot and reports hits back
 * through registerHit. The phase field picks the screen: 0 playing, 1 result after the last pie is
 * used, and 2 result once more followed by the next level, set through endLevel from the midlet's
 * proceed command.
 */
package org.cymedor.piefight;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {

	private static int defaultPieWidth = 30;
	private static int defaultPieHeight = 25;

	/**
	 * Milliseconds between board ticks; every tick also forces a repaint.
	 */
	private static int timerPeriod = 140;

	private static final int MODE_TITLE = 0;
	private static final int MODE_PLAY = 1;
	private static final int MODE_RESULT = 2;

	public int pieCount;

	// canvas layout hints
	private Font smallFont;
	private Font hudFont; // for right side counters
	private int lineHeight;

	Image backBuffer;
	Image gameOverImage;
	Image winImage;
	Image okImage;

	Timer timer;

	PieBoard board;

	int levelCounter;
	int scratchY;

	int canvasWidth, canvasHeight;

	boolean visible = false; // false safe, not showing

	int maxLives = 5;

	int lives = maxLives;
	int frameTicks = 0;

	int hudX;
	int hudY;
	int hudSpacing;

	int hitLabelX;
	int leftLabelX;

	// baseline y of the hud counters
	int hudLabelY;

	int hitCount = 0;
	int piesLeft;
	int targetCount;
	/**
	 * 0 draws play, 1 draws the result, 2 draws the result and then advances to the next level
	 * within the same paint.
	 */
	int phase;

	int level;
	int requiredPercent;
	int difficulty;

	// when to get extra lives?
	int tickThreshold;

	PieMidlet midlet;
	Display display;

	private Image loadImageFrom(String path) throws IOException {
		return Image.createImage(path);
	}
	
	public GameCanvas(PieMidlet inMidlet) {
		super();

		midlet = inMidlet;
		pieCount = inMidlet.imageCount;

		display = Display.getDisplay(midlet);

		canvasWidth = getWidth();
		canvasHeight = getHeight();

		// draw into an off-screen image when the platform does not double buffer
		if (!isDoubleBuffered()) {
			backBuffer = Image.createImage(canvasWidth, canvasHeight);
		}

		// the board
		board = new PieBoard(this, canvasWidth, canvasHeight);

		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		
		lineHeight = smallFont.getHeight() + 1;

		hudFont = smallFont;

		hudY = canvasHeight - 10;
		hudX = 5;
		hudSpacing = 10;

		// set up level details
		setLevel(0);

		hitLabelX = (canvasWidth / 2) + 20;
		leftLabelX = (canvasWidth) - 2;

		hudLabelY = hudY + 8;

	}

	/**
	 * Resets hits and lives and loads one level's settings: levels 0 to 9 come from the table,
	 * later ones from a formula. Example for level 13: 95 pies (30 + 65), and a requirement of 70
	 * + 26 = 96; that is over 95, so tickThreshold grows by 1 to 9 and the requirement is capped
	 * at 95.
	 */
	protected void setLevel(int levelIndex) {

		hitCount = 0;
		lives = maxLives;

		switch (levelIndex) {

		case 0:
			piesLeft = 20;
			targetCount = 20;
			tickThreshold = 8;
			requiredPercent = 60;
			difficulty = 1;
			break;
		case 1:
			piesLeft = 30;
			targetCount = 30;
			tickThreshold = 10;
			requiredPercent = 75;
			difficulty = 1;
			break;

		case 2:
			piesLeft = 40;
			targetCount = 40;
			tickThreshold = 7;
			requiredPercent = 60;
			difficulty = 2;
			break;
		case 3:
			piesLeft = 40;
			targetCount = 40;
			tickThreshold = 9;
			requiredPercent = 60;
			difficulty = 2;
			break;

		case 4:
			piesLeft = 40;
			targetCount = 40;
			tickThreshold = 9;
			requiredPercent = 75;
			difficulty = 2;
			break;

		case 5:
			piesLeft = 50;
			targetCount = 50;
			tickThreshold = 8;
			requiredPercent = 60;
			difficulty = 3;
			break;

		case 6:
			piesLeft = 50;
			targetCount = 50;
			tickThreshold = 8;
			requiredPercent = 70;
			difficulty = 3;
			break;

		case 7:
			piesLeft = 60;
			targetCount = 60;
			tickThreshold = 8;
			requiredPercent = 75;
			difficulty = 3;
			break;

		case 8:
			piesLeft = 60;
			targetCount = 60;
			tickThreshold = 9;
			requiredPercent = 70;
			difficulty = 3;
			break;

		case 9:
			piesLeft = 70;
			targetCount = 70;
			tickThreshold = 8;
			requiredPercent = 80;
			difficulty = 3;
			break;

		default:
			// piesLeft and targetCount start equal, so the result percentage is measured against
			// every pie of the level.
			targetCount = (piesLeft = 30 + (levelIndex * 5));
			tickThreshold = 8;
			requiredPercent = 70 + (levelIndex * 2);
			if (requiredPercent > 95) {
				//delta is the extra levels over 95 needed 
				tickThreshold += (requiredPercent - 95);
				requiredPercent = 95;
			}
			difficulty = 4;
			break;
		}

		// Doubled for every level, so level 0's 8 becomes 16 frames between regained lives.
		tickThreshold *= 2;
	}

	// digit keys select a pie, '1' being the first
	protected void keyPressed(int keyCode) {

		// KEY_NUM1 maps to 1 and so on; keys whose offset falls outside 1..pieCount are ignored by
		// the board before a life is spent.
		board.hitPie(keyCode - KEY_NUM0);
	}

	/**
	 * Each shot costs a life; with none left the shot is refused.
	 */
	protected boolean tryConsumeLife() {
		if (lives > 0) {
			lives--;
			return true;
		} else {
			return false;
		}
	}

	// start the board timer the first time the canvas is shown
	protected void showNotify() {
		visible = true;

		// showNotify can run again after hideNotify, so the timer is created only once; while
		// hidden the board still repaints but stops ticking pies.
		if (timer == null) {
			timer = new Timer();
			timer.scheduleAtFixedRate(board, 0, timerPeriod);
		}
	}

	protected void hideNotify() {
		visible = false;
	}

	protected boolean isVisible() {
		return visible;
	}

	protected int getDifficulty() {
		return difficulty;
	}

	// running out of pies ends the level
	protected void useShot() {
		// Example at level 0: twenty releases take piesLeft from 20 to 0; the next one goes below
		// zero, which clamps it to 0 and switches to the result screen.
		piesLeft--;

		if (piesLeft < 0) {
			piesLeft = 0;
			phase = 1;
		}
	}

	protected boolean hasShots() {
		return (piesLeft >= 0);
	}

	protected void nextLevel() {
		level++;
		// Pies go idle before the new settings apply, so no animation carries over into the next
		// level.
		board.resetAll();
		setLevel(level);
		System.gc();
	}

	// called when a rising pie is hit
	protected void registerHit() {
		hitCount++;
		// Each hit adds two frames toward tickThreshold, so hitting speeds up the regain of lives.
		frameTicks = frameTicks + 2;
	}

	protected void drawResult(Graphics g) {
		int ypos = 2;

		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, canvasWidth, canvasHeight + 10);

		g.setColor(0x000000);
		g.setFont(smallFont);

		ypos += lineHeight;
		g.drawString("End Level :" + (level + 1), 0, ypos, g.LEFT | g.BASELINE);
		ypos += lineHeight;
		g.drawString("Targets :" + targetCount, 0, ypos, g.LEFT | g.BASELINE);

		ypos += lineHeight;
		g.drawString("% req :" + requiredPercent, 0, ypos, g.LEFT | g.BASELINE);
		ypos += lineHeight;

		g.drawString("# hit :" + hitCount, 0, ypos, g.LEFT | g.BASELINE);

		ypos += lineHeight;

		// Integer division; 13 hits of 20 give 65, which passes a 60 requirement (NOT BAD) but not
		// the 80 needed for YOU RULE!.
		int percent = (hitCount * 100) / targetCount;

		g.drawString("% hit :" + percent, 0, ypos, g.LEFT | g.BASELINE);

		int status = 0;
		Image resultImage = null;

		if (percent >= requiredPercent)
			status = 1;

		if ((percent >= requiredPercent + 20) || (percent >= 95)) {

			status = 2;
		}

		String msg = null;

		switch (status) {

		case 0:
			msg = "GAME OVER";
			// Result images load on first use and are kept; a failed load leaves the field null,
			// and the load is tried again on the next frame.
			if (gameOverImage == null) {
				try {
					gameOverImage = ImageLoader.loadImage("/esNo85y.png");
				} catch (IOException ioex) {
				}
			}
			resultImage = gameOverImage;
			break;
		case 1:
			msg = "NOT BAD";
			if (okImage == null) {
				try {
					okImage = ImageLoader.loadImage("/esOK85y.png");
				} catch (IOException ioex) {
				}
			}
			resultImage = okImage;
			break;
		default:
			msg = "YOU RULE!";
			if (winImage == null) {
				try {
					winImage = ImageLoader.loadImage("/esWin75y.png");
				} catch (IOException ioex) {
				}
			}
			resultImage = winImage;
			break;

		}

		g.drawString(msg, 0, canvasHeight - 2, g.LEFT | g.BASELINE);

		g.drawImage(resultImage, (canvasWidth - 40), 0, g.LEFT | g.TOP);

		// Only a passing result offers the proceed command; enableNext adds it once even though
		// this runs every frame.
		if (status != 0)
			midlet.enableNext();

	}

	public void endLevel() {
		phase = 2;

	}

	public void drawPlaying(Graphics g) {

		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, canvasWidth, canvasHeight);

		// regain a life every tickThreshold frames
		if (frameTicks > tickThreshold) {
			if (lives < maxLives)
				lives++;
			// Resetting to 0 also discards any extra ticks that hits added beyond the threshold.
			frameTicks = 0;
		}

		frameTicks++;

		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, canvasWidth, canvasHeight);

		board.paintPies(g);

		// Restores the full clip after the pies narrowed it, so the HUD can draw anywhere.
		g.setClip(0, 0, canvasWidth, canvasHeight);
		g.setColor(0x000000);

		// Lives are a row of 8x4 bars 10 px apart: filled for lives left, outlined for spent ones.
		for (int i = 0; i < maxLives; i++) {
			if (i < lives) {
				g.fillRect(hudX + (hudSpacing * i), hudY, 8, 4);
			} else {
				g.drawRect(hudX + (hudSpacing * i), hudY, 8 - 1, 4 - 1);
			}
		}

		g.setFont(smallFont);

		g.drawString("piefight!", 5, hudY - 4, g.LEFT | g.BASELINE);

		g.setFont(hudFont);
		g.drawString(Integer.toString(hitCount), hitLabelX, hudLabelY,
				g.RIGHT | g.BASELINE);
		g.drawString(Integer.toString(piesLeft), leftLabelX, hudLabelY,
				g.RIGHT | g.BASELINE);

		g.drawString("Hit", hitLabelX, hudLabelY - 15, g.RIGHT | g.BASELINE);
		g.drawString("Left", leftLabelX, hudLabelY - 15, g.RIGHT | g.BASELINE);


	}

	public void paint(Graphics outerG) {
		Graphics g = outerG;

		// Without platform double buffering everything is drawn into backBuffer first and copied
		// to the screen at the end.
		if (backBuffer != null)
			g = backBuffer.getGraphics();

		if (phase > 0) {

			drawResult(g);

			if (phase > 1) {
				// Phase is cleared before nextLevel, so the following frame draws the new level in
				// play mode; resetNext lets the next passing result add the proceed command again.
				phase = 0;
				nextLevel();

				midlet.resetNext();
				System.gc();
			}

		} else {
			drawPlaying(g);
		}

		if (g != outerG)
			outerG.drawImage(backBuffer, 0, 0, g.LEFT | g.TOP);
	}
}
