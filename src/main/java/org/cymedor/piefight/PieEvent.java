/*
 * Event a pie sends its listener: FINISHED after a state's last frame, or EXPIRED.
 */
package org.cymedor.piefight;

public class PieEvent {
	
	public static int TYPE_FINISHED = 0;
	public static int TYPE_EXPIRED = 1;

	private int type;

	public PieEvent() {
	}

	public PieEvent(int eventType) {
		type = eventType;
	}
	
	public int getType(){
		return this.type;
	}
}
