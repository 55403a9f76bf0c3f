/*
 * Three JUnit tests compare the lists of doubles from a.a with fixed expected lists, for ordinary
 * bounds, for equal bounds and for bounds given high first, each time with 5 as the third
 * argument.
 */
package org.achartengine.internal.b;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class TicksTest {

    @Test
    public void ticksUseANiceStepInsideTheBounds() {
        assertEquals(Arrays.asList(0.0, 2.0, 4.0, 6.0, 8.0, 10.0), a.a(0, 10, 5));
        assertEquals(Arrays.asList(0.0, 2.0, 4.0, 6.0), a.a(0, 7, 5));
        assertEquals(Arrays.asList(10.0, 20.0, 30.0, 40.0), a.a(5, 48, 5));
    }

    @Test
    public void equalBoundsGiveOneTick() {
        assertEquals(Arrays.asList(3.0), a.a(3, 3, 5));
    }

    @Test
    public void invertedBoundsGiveDescendingTicks() {
        assertEquals(Arrays.asList(10.0, 8.0, 6.0, 4.0, 2.0, 0.0), a.a(10, 0, 5));
    }
}
