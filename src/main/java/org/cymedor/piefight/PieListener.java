/*
 * Callback a pie uses to report animation events to the board.
 */
package org.cymedor.piefight;

public interface PieListener {
	public void onPieEvent(Pie pie, PieEvent pe);
}
