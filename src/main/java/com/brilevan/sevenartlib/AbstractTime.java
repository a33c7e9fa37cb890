/*
 * Mutable holder of hour, minute and second floats with value equality. The no-argument
 * constructor starts all three at zero, and the copy constructor takes the three fields from
 * another instance.
 */
package com.brilevan.sevenartlib;

public final class AbstractTime {
	public float hourValue;
	public float minuteValue;
	public float secondValue;

	public AbstractTime() {
		reset();
	}

	public AbstractTime(float hour, float minute, float second) {
		this.hourValue = hour;
		this.minuteValue = minute;
		this.secondValue = second;
	}

	public AbstractTime(AbstractTime abstractTime) {
		this.hourValue = abstractTime.hourValue;
		this.minuteValue = abstractTime.minuteValue;
		this.secondValue = abstractTime.secondValue;
	}

	@Override
	public boolean equals(Object o) {
	    if (this == o) return true;
	    if (!(o instanceof AbstractTime)) return false;
	    AbstractTime t = (AbstractTime) o;
	    // The comparison uses ==, so a NaN field makes two instances unequal unless they are the
	    // same object, while 0 and -0 compare equal.
	    return t.secondValue == secondValue && t.minuteValue == minuteValue && t.hourValue == hourValue;
	}

	@Override
	public int hashCode() {
		// Consistent with equals: -0 becomes 0 first, since the two compare equal.
		return java.util.Arrays.hashCode(new float[] { hourValue + 0f, minuteValue + 0f, secondValue + 0f });
	}

	public void reset() {
		hourValue = 0;
		minuteValue = 0;
		secondValue = 0;
	}

	@Override
	public String toString() {
		return "[" + hourValue + ":" + minuteValue + ":" + secondValue + "]";
	}
}
