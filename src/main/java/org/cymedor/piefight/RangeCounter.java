/*
 * Counts through an inclusive frame range, clamped at both ends so it stays at the last frame.
 * RangeCounter(11, 4) covers 11 to 14; advancing at 14 leaves 14, so isAtMax stays true until
 * reset.
 */
package org.cymedor.piefight;

class RangeCounter {
	int minValue;
	int maxValue;
	int current;

	// no error checking.
	public RangeCounter(int start, int frameCount) {
		minValue = start;
		maxValue = (start + (frameCount - 1));

		current = minValue;
	}

	public int advance() {
		current++;

		if (current < minValue)
			current = minValue;
		if (current > maxValue)
			current = maxValue;

		return current;
	}

	public int retreat() {
		current--;

		if (current < minValue)
			current = minValue;
		if (current > maxValue)
			current = maxValue;

		return current;
	}

	public void reset() {
		current = minValue;
	}

	// return current
	public int getValue() {
		return current;
	}

	public boolean isAtMax() {
		return (current == maxValue);
	}
}
