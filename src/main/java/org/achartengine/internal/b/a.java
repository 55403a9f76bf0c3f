package org.achartengine.internal.b;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Calculate "smart ticks" from a given minimum, maximum and a tick count.
 * Usage: call a.a(min, max, ticks) and you'll get a list
 * with 'just above' min, 'just below' max, ticks are added with a 'nice' step
 * and the number of ticks is about as high as the desired number.
 */
public class a {

	/** The numberformat to round the numbers. */
	private static final NumberFormat format = NumberFormat.getNumberInstance();

	/**
	 * Calculate a list of "smart ticks". This static method computes a list
	 * of doubles, each representing a tick value on an axis. The list is a
	 * nicely subdivided axis with a rounded tick interval length between ticks.
	 * 
	 * @param minimum -
	 *            the lower bound of the data set
	 * @param maximum -
	 *            the highest bound of the data set
	 * @param desiredNbTicks -
	 *            the number of ticks we would like to have
	 * @return a list with the tick values
	 */
	public static List a(double minimum,
			double maximum,
			int desiredNbTicks) {
		// The shared static format is reset on every call. Five fraction digits drops float noise,
		// for example 0.30000000000000004 becomes 0.3.
		format.setMaximumFractionDigits(5);
		List ticks = new ArrayList();
		double[] boundsAndIntervals = computeBounds(minimum, maximum, desiredNbTicks);
		// Example: 0..10 with 5 ticks gives step 2 and bounds 0 and 10, so 10/2 + 1 = 6 ticks.
		// Equal bounds give 0/0 = NaN, which casts to 0, so there is one tick at minimum.
		int nbSteps = (int) ((boundsAndIntervals[1] - boundsAndIntervals[0]) / boundsAndIntervals[2]);
		nbSteps += 1;
		double roundedValue;
		double nextValue;
		for (int i = 0; i < nbSteps; i++) {
			nextValue = boundsAndIntervals[0] + (i * boundsAndIntervals[2]);
			try {
				// Format then parse rounds to five decimals in the default locale. If parsing
				// fails, the raw value is kept.
				roundedValue = format.parse(format.format(nextValue)).doubleValue();
			} catch (ParseException e) {
				roundedValue = nextValue;
			}
			ticks.add(roundedValue);
		}
		return ticks;
	}

	/**
	 * Computes an array of three element. The elements are: the first tick,
	 * the last tick and the tick interval.
	 * 
	 * @param minimum -
	 *            the lower bound of the data set
	 * @param maximum -
	 *            the highest bound of the data set
	 * @param desiredNbTicks -
	 *            the number of ticks we would like to have
	 * @return a double array with three elements: the first tick, the last
	 *         tick, and the tick interval
	 */
	private static double[] computeBounds(double minimum, double maximum, int desiredNbTicks) {
		// Bounds within 1e-7 count as equal: one tick with a zero interval.
		if (Math.abs(minimum - maximum) < 0.0000001f) {
			return new double[] { minimum, minimum, 0 };
		}

		boolean isInverted = false;
		double lowerBound;
		double higherBound;
		if (minimum > maximum) {
			isInverted = true;
			lowerBound = maximum;
			higherBound = minimum;
		} else {
			lowerBound = minimum;
			higherBound = maximum;
		}
		// Example: 0..7 with 5 ticks gives 1.4, which rounds up to a nice 2, so the bounds are 0
		// and 6.
		double tickInterval = niceStep(Math.abs(higherBound - lowerBound) / desiredNbTicks);
		// ticks stay inside the data range: just above the lower bound, just below the higher bound
		double boundsLower = Math.ceil(lowerBound / tickInterval) * tickInterval;
		double boundsHigher = Math.floor(higherBound / tickInterval) * tickInterval;
		if (isInverted) {
			// Inverted input returns descending bounds and a negative interval, so ticks still run
			// from minimum toward maximum.
			return new double[] { boundsHigher, boundsLower, tickInterval * -1 };
		} else {
			return new double[] { boundsLower, boundsHigher, tickInterval };
		}
	}

	/**
	 * Computes a nice step length given a steplength.
	 * 
	 * @param stepLength the length of a tick step
	 * @return the nice step length (1, 2, 5 or 10 times a power of ten)
	 */
	private static double niceStep(double stepLength) {
		double niceStepLength;

		double log10 = Math.log10(stepLength);
		int floorLog10 = (int) Math.floor(log10);

		// now compute the difference between minimum step and the next 'one' from
		// the floor of the log scale
		double diff = Math.pow(10d, -floorLog10) * stepLength;

		if (diff > 5) {
			niceStepLength = 10;
		} else if (diff > 2) {
			niceStepLength = 5;
		} else if (diff > 1) {
			niceStepLength = 2;
		} else {
			// Reached only when diff is 1, up to rounding.
			niceStepLength = diff;
		}
		return niceStepLength * Math.pow(10, floorLog10);
	}

	/**
	 * Converts a list of numbers to a float array.
	 * 
	 * @param values the values to be converted
	 * @return the float array
	 */
	public static float[] b(List values) {
		int length = values.size();
		float[] result = new float[length];
		for (int i = 0; i < length; i++) {
			// Each element must be a Float. Any other type throws ClassCastException, and null
			// throws NullPointerException.
			result[i] = (Float) values.get(i);
		}
		return result;
	}

}
