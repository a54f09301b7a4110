/*
 * Holds the pies and drives them: as the canvas's TimerTask it ticks every pie while the canvas is
 * shown and then forces a repaint, and as their listener it chooses each pie's next state when an
 * animation finishes. Idle and shown pies randomly rise again through releasePie, which respects
 * the difficulty limit and spends one of the level's pies. hitPie turns a digit key press into a
 * hit, a miss or a wasted shot.
 */
package org.cymedor.piefight;

import java.io.IOException;
import java.util.Date;
import java.util.Random;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PieBoard extends TimerTask implements PieListener {

	private static int pieWidth = 30;
	private static int pieHeight = 25;

	private static int startX = 10;
	private static int startY = 5;

	Pie pies[];

	GameCanvas canvas; // back ref

	Image images[];

	Random random = new Random((new Date()).getTime());

	int width;
	int height;

	public PieBoard(GameCanvas inCanvas, int inWidth, int inHeight) {
		canvas = inCanvas;
		width = inWidth;
		height = inHeight;
		images = new Image[2];
		try {
			images[0] = Image.createImage("/col-strip-t.png");
			// Both entries refer to the same strip, so the 10% pick below yields the same picture.
			images[1] = images[0];
		} catch (IOException ioex) {
			System.out.println("no image file !");
			// If the strip is missing, the constructor returns with pies left null.
			return;
		}

		pies = new Pie[canvas.pieCount];

		for (int x = 0; x < canvas.pieCount; x++) {
			if (Math.abs(random.nextInt() % 100) < 10)
				pies[x] = new Pie(images[1]);
			else
				pies[x] = new Pie(images[0]);

			// three pies per row
			pies[x].setScreenX(startX + (x % 3) * (pieWidth + 5));
			// Three pies per row: pie 4 sits in column 1, row 1, at x = 10 + 35 = 45 and y = 5 +
			// 35 = 40.
			pies[x].setScreenY(startY + (x / 3) * (pieHeight + 10));

			pies[x].setWidth(pieWidth);
			pies[x].setHeight(pieHeight);

			pies[x].setListener(this);
			pies[x].initAnimators();

			try {
				// Pauses 100 ms per pie, so six pies add 600 ms to construction.
				Thread.sleep(100);
			} catch (Exception ex) {
			}
		}
	}

	public void releasePie(Pie p) {
		// Difficulty caps how many pies may be in INIT or RISING at once.
		if (countActivePies() < canvas.getDifficulty()) {
			if (canvas.hasShots()) {
				p.setState(Pie.STATE_INIT);
				canvas.useShot();
			}
		}
	}

	public void resetAll() {
		for (int p = 0; p < canvas.pieCount; p++) {
			pies[p].setState(Pie.STATE_IDLE);
		}
	}

	public void onPieEvent(Pie pie, PieEvent pe) {

		// EXPIRED events are ignored; only FINISHED moves a pie on.
		if (pe.getType() == PieEvent.TYPE_FINISHED) {

			switch (pie.getState()) {
			case Pie.STATE_RISING:
				pie.setState(Pie.STATE_BLINK);
				break;
			case Pie.STATE_SHOW:

				// random - release another pie or go idle.
				if (Math.abs(random.nextInt()) % 100 < 10) {
					releasePie(pie);
				} else {
					pie.setState(Pie.STATE_IDLE);
				}

				break;
			case Pie.STATE_IDLE:
				// Per idle frame: 0 to 4 shows the pie, 96 to 99 tries to release it, and anything
				// else leaves it idle.
				int chance = Math.abs(random.nextInt()) % 100;

				if (chance < 5) {
					pie.setState(Pie.STATE_SHOW);
				}
				if (chance > 95) {
					releasePie(pie);
				}

				break;
			case Pie.STATE_HIT:
				pie.setState(Pie.STATE_IDLE);
				break;
			case Pie.STATE_MISS:
			case Pie.STATE_DONE:
				pie.setState(Pie.STATE_SHOW);
				break;
			default:
				// Covers INIT and BLINK, which advance to RISING and SHOW.
				pie.advanceState();
				break;

			}

		}

	}

	public void hitPie(int pieID) {
		if (pieID > canvas.pieCount)
			return;
		if (pieID < 1)
			return;

		// can we shoot yet?
		if (!canvas.tryConsumeLife())
			return;

		// Keys count from 1, the array from 0.
		pieID--;
		pies[pieID].resetBar();

		// A rising pie scores, INIT and BLINK count as a miss, and SHOW and IDLE as a wasted shot;
		// HIT, MISS and DONE only refill the bar.
		switch (pies[pieID].getState()) {
		case Pie.STATE_RISING:
			canvas.registerHit();
			pies[pieID].setState(Pie.STATE_HIT);
			break;
		}

		if (pies[pieID].getState() == Pie.STATE_INIT
				|| pies[pieID].getState() == Pie.STATE_BLINK) {
			pies[pieID].setState(Pie.STATE_MISS);
		}

		if (pies[pieID].getState() == Pie.STATE_SHOW
				|| pies[pieID].getState() == Pie.STATE_IDLE) {
			pies[pieID].setState(Pie.STATE_DONE);
		}
	}

	// Below does the method handoff from the canvas

	public void paintPies(Graphics g) {
		for (int p = 0; p < canvas.pieCount; p++) {
			// Each pie narrows the clip, so it is reset to the whole board before every pie.
			g.setClip(0, 0, width, height);
			pies[p].paint(g);
		}
	}

	public int firstPieState() {

		return pies[0].getCurrentFrame();

	}

	public int countActivePies() {

		int ret = 0;

		for (int p = 0; p < canvas.pieCount; p++) {
			if (pies[p].getState() == Pie.STATE_INIT
					|| pies[p].getState() == Pie.STATE_RISING) {
				ret++;
			}
		}
		return ret;
	}

	public void run() {

		// While hidden, animations freeze but the canvas still repaints.
		if (canvas.isVisible()) {
			for (int p = 0; p < canvas.pieCount; p++) {
				pies[p].tick();
			}
		}

		canvas.repaint();
		canvas.serviceRepaints();

		return;
	}

	public void drawImageAt(Graphics g, int imageID, int x, int y, int rules) {
		g.drawImage(images[imageID], x, y, rules);
	}
}
