/*
 * Tests drive PieMidlet through MicroEmulator's headless runner and check the game through its
 * fields. start launches the MIDlet and await polls the display until a screen of the wanted class
 * shows. press runs commandAction on the display's serial queue and waits for it, the way the host
 * delivers commands. play reaches the game canvas, stops its timer and sets every pie idle, so
 * tests can set pie states by hand, paint to off-screen graphics and read state, lives, hits and
 * level settings. The last test checks RangeCounter on its own, with no MIDlet.
 */
package org.cymedor.piefight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Each test starts PieMidlet in MicroEmulator's headless runner, as the host does.
public class PieMidletTest {

	/**
	 * Set by start and showGame; JUnit makes a new test instance for each test, so both begin
	 * null.
	 */
	private PieMidlet midlet;
	private GameCanvas canvas;

	// an old board's timer would repaint the next test's screen
	@After
	public void stopTimer() {
		// The null checks cover tests that never reach the game screen, such as the RangeCounter
		// test, which leaves canvas null.
		if (canvas != null && canvas.timer != null)
			canvas.timer.cancel();
	}

	private void start() {
		// The MIDlet class name is the runner's argument, and the instance it started is then read
		// back from MIDletBridge.
		Headless.main(new String[] { "--usesystemclassloader",
				"org.cymedor.piefight.PieMidlet" });
		midlet = (PieMidlet) MIDletBridge.getCurrentMIDlet();
	}

	// Display.setCurrent is asynchronous
	private Displayable await(Class type) throws InterruptedException {
		// Polls up to 100 times, 50 ms apart, so a screen has about five seconds to appear before
		// the test fails.
		for (int i = 0; i < 100; i++) {
			Displayable d = Display.getDisplay(midlet).getCurrent();
			if (type.isInstance(d))
				return d;
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getName() + " shown");
	}

	// the command with this label on the screen, or null
	private static Command command(Displayable d, String label) throws Exception {
		// The command list is reached by reflection and setAccessible; labels match exactly with
		// equals, and the first match wins.
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		Vector commands = (Vector) m.invoke(d);
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			if (c.getLabel().equals(label))
				return c;
		}
		return null;
	}

	// as the host does, on its event thread
	private void press(Displayable d, String label) throws Exception {
		Command c = command(d, label);
		assertNotNull(label + " not shown", c);
		// The latch makes press block until the action has run on the event thread, so the caller
		// sees its effects; the test fails if this takes over 10 seconds.
		CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(midlet).callSerially(() -> {
			midlet.commandAction(c, d);
			done.countDown();
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	private void showGame() throws Exception {
		// Next on the splash Form leads to the game canvas.
		press(await(Form.class), "Next");
		canvas = (GameCanvas) await(GameCanvas.class);
		// showNotify starts the board's timer
		for (int i = 0; canvas.timer == null && i < 100; i++)
			Thread.sleep(50);
		// Fails if the timer is still null after about five seconds of polling.
		assertNotNull(canvas.timer);
	}

	// the game screen with its timer stopped, so the test sets pie states
	private void play() throws Exception {
		start();
		showGame();
		canvas.timer.cancel();
		// Timer.cancel does not stop a task already running, so the sleep lets any current tick
		// finish before the pie states are reset.
		Thread.sleep(300);
		for (int p = 0; p < canvas.pieCount; p++)
			canvas.board.pies[p].setState(Pie.STATE_IDLE);
	}

	// an off-screen Graphics of the canvas's size
	private Graphics graphics() {
		return Image.createImage(canvas.canvasWidth, canvas.canvasHeight)
				.getGraphics();
	}

	private void paint() {
		canvas.paint(graphics());
	}

	// releases the level's last pie and shows the result of hits pies hit
	private void endLevel(int hits) {
		// With no pies left, releasing one more is what ends the level; the hit count set
		// afterwards is the one the result screen painted next shows.
		canvas.piesLeft = 0;
		canvas.board.releasePie(canvas.board.pies[0]);
		canvas.hitCount = hits;
		paint();
	}

	@Test
	public void splashThenNextShowsTheBoard() throws Exception {
		start();
		Form splash = (Form) await(Form.class);
		assertNotNull(((ImageItem) splash.get(0)).getImage());

		showGame();
		Pie[] pies = canvas.board.pies;
		// The positions describe a grid filled row by row: pies 0 and 2 share a row with 2 further
		// right, and pie 3 sits below pie 0 in its column.
		assertEquals(6, pies.length);
		assertEquals(pies[0].screenY, pies[2].screenY);
		assertTrue(pies[2].screenLeft > pies[0].screenLeft);
		assertEquals(pies[0].screenLeft, pies[3].screenLeft);
		assertTrue(pies[3].screenY > pies[0].screenY);
		assertEquals(5, canvas.lives);
		assertEquals(20, canvas.targetCount);
	}

	@Test
	public void digitKeysShootPies() throws Exception {
		play();
		Pie[] pies = canvas.board.pies;
		pies[0].setState(Pie.STATE_RISING);
		pies[1].setState(Pie.STATE_INIT);
		pies[2].setState(Pie.STATE_BLINK);
		pies[3].setState(Pie.STATE_SHOW);

		// Keys 0, 7 and star press no pie, so no life is lost.
		canvas.keyPressed(Canvas.KEY_NUM0);
		canvas.keyPressed(Canvas.KEY_NUM7);
		canvas.keyPressed(Canvas.KEY_STAR);
		assertEquals(5, canvas.lives);

		for (int key = Canvas.KEY_NUM1; key <= Canvas.KEY_NUM5; key++)
			canvas.keyPressed(key);
		// Keys 1 to 5 shoot pies 0 to 4: the rising pie is hit, the init and blink pies become
		// misses, and the showing and idle pies become done, while lives drop from 5 to 0.
		assertEquals(Pie.STATE_HIT, pies[0].getState());
		assertEquals(1, canvas.hitCount);
		assertEquals(Pie.STATE_MISS, pies[1].getState());
		assertEquals(Pie.STATE_MISS, pies[2].getState());
		assertEquals(Pie.STATE_DONE, pies[3].getState());
		assertEquals(Pie.STATE_DONE, pies[4].getState());
		assertEquals(0, canvas.lives);

		pies[5].setState(Pie.STATE_RISING);
		// With lives at 0, key 6 neither changes the rising pie nor counts a hit.
		canvas.keyPressed(Canvas.KEY_NUM6);
		assertEquals(Pie.STATE_RISING, pies[5].getState());
		assertEquals(1, canvas.hitCount);
	}

	@Test
	public void lastPieEndsTheLevelAndOnlyAPassOffersNext() throws Exception {
		play();
		endLevel(11);
		// With targetCount 20, 11 hits (55%) brings no Next and 12 (60%) does, so the pass line
		// lies between them.
		assertEquals(1, canvas.phase);
		assertNull(command(canvas, "Next"));

		canvas.hitCount = 12;
		paint();
		assertNotNull(command(canvas, "Next"));
	}

	@Test
	public void nextAfterAPassStartsLevelTwo() throws Exception {
		play();
		endLevel(20);
		// The pie and lives are set to odd values so the asserts below show that starting the
		// level resets them.
		canvas.board.pies[1].setState(Pie.STATE_HIT);
		canvas.lives = 0;

		press(canvas, "Next");
		// the repaint that removing Next asks for starts the level
		canvas.serviceRepaints();
		// Levels count from 0: the first level is 0, and Next after a pass moves to 1, with a
		// target of 30 and 75% required.
		assertEquals(1, canvas.level);
		assertEquals(30, canvas.targetCount);
		assertEquals(75, canvas.requiredPercent);
		assertEquals(5, canvas.lives);
		assertEquals(0, canvas.hitCount);
		assertEquals(0, canvas.phase);
		for (int p = 0; p < canvas.pieCount; p++)
			assertEquals(Pie.STATE_IDLE, canvas.board.pies[p].getState());
		assertNull(command(canvas, "Next"));
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		play();
		press(canvas, "Exit");
		// After Exit, MIDletBridge no longer reports this MIDlet as current.
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void levelTableThenFormulaCappedAt95() throws Exception {
		play();
		// For level 2, piesLeft is set equal to targetCount, 40 each.
		canvas.setLevel(2);
		assertEquals(40, canvas.piesLeft);
		assertEquals(40, canvas.targetCount);
		assertEquals(60, canvas.requiredPercent);
		assertEquals(14, canvas.tickThreshold);
		assertEquals(2, canvas.difficulty);

		canvas.setLevel(10);
		assertEquals(80, canvas.targetCount);
		assertEquals(90, canvas.requiredPercent);
		assertEquals(16, canvas.tickThreshold);
		assertEquals(4, canvas.difficulty);

		// At level 13 both target and percent read 95, the cap the test name gives.
		canvas.setLevel(13);
		assertEquals(95, canvas.targetCount);
		assertEquals(95, canvas.requiredPercent);
		assertEquals(18, canvas.tickThreshold);
	}

	@Test
	public void finishedAnimationMovesThePieOn() throws Exception {
		play();
		Pie pie = canvas.board.pies[0];
		// Each pair is a state and the state a FINISHED event moves it to: a hit goes back to
		// idle, while a miss or done pie goes back to show.
		int[][] cycle = { { Pie.STATE_INIT, Pie.STATE_RISING },
				{ Pie.STATE_RISING, Pie.STATE_BLINK },
				{ Pie.STATE_BLINK, Pie.STATE_SHOW },
				{ Pie.STATE_HIT, Pie.STATE_IDLE },
				{ Pie.STATE_MISS, Pie.STATE_SHOW },
				{ Pie.STATE_DONE, Pie.STATE_SHOW } };
		for (int i = 0; i < cycle.length; i++) {
			pie.setState(cycle[i][0]);
			canvas.board.onPieEvent(pie, new PieEvent(PieEvent.TYPE_FINISHED));
			assertEquals(cycle[i][1], pie.getState());
		}

		// the fourth painted frame of a rising pie is its last
		Graphics g = graphics();
		pie.setState(Pie.STATE_RISING);
		// Three rounds of paint then tick leave the pie rising; the fourth paint ends the
		// animation and moves it to blink.
		for (int frame = 0; frame < 3; frame++) {
			pie.paint(g);
			pie.tick();
		}
		assertEquals(Pie.STATE_RISING, pie.getState());
		pie.paint(g);
		assertEquals(Pie.STATE_BLINK, pie.getState());
	}

	@Test
	public void releaseKeepsToDifficultyAndCountsShotsDown() throws Exception {
		play();
		Pie[] pies = canvas.board.pies;
		int left = canvas.piesLeft;
		canvas.board.releasePie(pies[0]);
		// With pie 0 already released, releasing pie 1 leaves it idle, and only the one release is
		// taken from piesLeft.
		canvas.board.releasePie(pies[1]);
		assertEquals(Pie.STATE_INIT, pies[0].getState());
		assertEquals(Pie.STATE_IDLE, pies[1].getState());
		assertEquals(left - 1, canvas.piesLeft);

		canvas.piesLeft = 1;
		pies[0].setState(Pie.STATE_IDLE);
		canvas.board.releasePie(pies[0]);
		assertEquals(0, canvas.piesLeft);
		// Taking the last pie ends nothing yet; the level ends only on a release at zero, as
		// endLevel does.
		assertEquals(0, canvas.phase);
	}

	@Test
	public void livesComeBackAfterTickThresholdFrames() throws Exception {
		play();
		Graphics g = graphics();
		canvas.lives = 3;
		canvas.frameTicks = 0;
		// tickThreshold + 1 frames pass with no life gained; the next frame adds one, taking lives
		// from 3 to 4.
		for (int frame = 0; frame <= canvas.tickThreshold; frame++)
			canvas.drawPlaying(g);
		assertEquals(3, canvas.lives);
		canvas.drawPlaying(g);
		assertEquals(4, canvas.lives);

		canvas.lives = 5;
		// At 5 lives, even tickThreshold + 2 frames add none.
		for (int frame = 0; frame <= canvas.tickThreshold + 1; frame++)
			canvas.drawPlaying(g);
		assertEquals(5, canvas.lives);
	}

	@Test
	public void rangeCounterStaysInItsRange() {
		RangeCounter counter = new RangeCounter(7, 5);
		// A retreat from 7 stays at 7, and five advances end at 11, with isAtMax true there.
		assertEquals(7, counter.retreat());
		for (int i = 0; i < 5; i++)
			counter.advance();
		assertEquals(11, counter.getValue());
		assertTrue(counter.isAtMax());
	}
}
