/*
 * Animates one pie from an image strip holding one frame per pie width, with a frame range per
 * state kept in a RangeCounter. The board's timer calls tick, which moves the frame on only after
 * a paint; paint draws the current frame and the shrinking hit bar below it. Once a state's last
 * frame has been painted, paint reports FINISHED to the listener, which then picks the next state
 * through setState.
 */
package org.cymedor.piefight;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Pie {
	public static final int STATE_INIT = 0;
	public static final int STATE_RISING = 1;
	public static final int STATE_BLINK = 2;
	public static final int STATE_SHOW = 3;
	public static final int STATE_IDLE = 4;

	public static final int STATE_HIT = 5;
	public static final int STATE_MISS = 6;
	public static final int STATE_DONE = 7;
	public static final int STATE_GONE = 8;

	Image image;
	RangeCounter[] animators; // one frame range per state.

	/**
	 * Length of the bar under the pie in 5 px units; a shot sets it to 4 and each tick shrinks it
	 * by one.
	 */
	int hitLevel;

	PieListener listener;

	int state;

	int screenX;
	int width;
	int height;
	int screenLeft;
	int screenY;
	boolean dirty = false;

	// set after a paint; tick() only advances a painted frame
	boolean painted = false;

	public Pie(Image i) {
		image = i;
		animators = new RangeCounter[8];
	}

	/**
	 * Frame ranges as (first frame, count): SHOW uses frames 0 to 6, RISING 11 to 14, HIT 39 to
	 * 49. IDLE has a single frame, so it finishes on every paint. Must run before setState, which
	 * indexes these counters.
	 */
	public void initAnimators() {
		animators[STATE_IDLE] = new RangeCounter(0, 1);
		animators[STATE_INIT] = new RangeCounter(7, 5);
		animators[STATE_RISING] = new RangeCounter(11, 4);
		animators[STATE_BLINK] = new RangeCounter(15, 4);

		animators[STATE_SHOW] = new RangeCounter(0, 7);
		animators[STATE_HIT] = new RangeCounter(39, 11);
		animators[STATE_MISS] = new RangeCounter(27, 12);
		animators[STATE_DONE] = new RangeCounter(20, 7);

		setState(STATE_IDLE);
	}

	public void resetBar() {
		hitLevel = 4;
	}

	public void setListener(PieListener callback) {
		listener = callback;
	}

	/**
	 * Relies on the state numbering: INIT goes to RISING and BLINK to SHOW; from SHOW upward it
	 * sends EXPIRED instead.
	 */
	public void advanceState() {

		if (state < STATE_SHOW) {
			setState(++state);
		} else {
			notifyListener(PieEvent.TYPE_EXPIRED);
		}
	}

	private void notifyListener(int eventCode) {
		if (listener == null) {
			return;
		}
		PieEvent pe = new PieEvent(eventCode);
		listener.onPieEvent(this, pe);
	}

	public void paint(Graphics g) {

		int hitBarY = screenY + height + 1;
		int barWidth = (hitLevel * 5);

		// Centers the bar: with width 30 and hitLevel 4 it is 20 px wide and starts 5 px right of
		// screenLeft.
		int barX = (screenLeft + (width / 2)) - (barWidth / 2);

		clearRect(g, screenLeft, screenY);

		int imageOffset = getCurrentFrame();

		// Clips to the pie's box plus the bar strip so only one frame of the strip shows; frame 11
		// at width 30 shifts the strip 330 px left.
		g.clipRect(screenLeft, screenY, width, height + 5);

		// the strip holds one frame per pie width
		g.drawImage(image, screenLeft - scaleWidth(imageOffset), screenY,
				Graphics.LEFT | Graphics.TOP);

		// if we painted the last frame of the state, signal the cycle done
		if (animators[state].isAtMax()) {
			notifyListener(PieEvent.TYPE_FINISHED);

		}

		if (hitLevel > 0) {
			g.fillRect(barX, hitBarY, barWidth, 3);

		}

		painted = true;
	}

	public void tick() {
		if (!painted) {
			return;

		}

		// A frame only advances once it has been painted, so no frame is skipped when painting
		// lags behind the timer.
		animators[state].advance();

		if (hitLevel > 0) {
			hitLevel--;
		}

		painted = false;
	}

	/**
	 * Leaves the colour black for the bar drawn after it.
	 */
	public void clearRect(Graphics g, int startScreenX, int startScreenY) {
		g.setColor(0xFFFFFF);
		g.fillRect(startScreenX, startScreenY, width, height + 4);
		g.setColor(0x000000);
	}

	public void setScreenX(int x) {
		screenLeft = x;
	}

	public void setScreenY(int y) {
		screenY = y;
	}

	public void setWidth(int w) {
		width = w;
	}

	public void setHeight(int h) {
		height = h;
	}

	public int getState() {
		return state;

	}

	public void setState(int newState) {

		state = newState;
		// painted is cleared so the new state's first frame is shown before tick advances it.
		painted = false;
		animators[state].reset();

		if (newState == STATE_IDLE) {
			// Going idle hides the hit bar at once.
			hitLevel = 0;
		}

	}

	public int getCurrentFrame() {
		return animators[state].getValue();
	}

	private int scaleWidth(int x) {
		return width * x;
	}

	private int getHeightOffset(int imgFrame) {
		return height;
	}
}
