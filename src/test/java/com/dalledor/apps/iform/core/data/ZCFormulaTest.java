/*
 * Evaluates a formula that trims nulls from a list and joins it, checking that each null goes
 * while the zero and the empty text keep their places.
 */
package com.dalledor.apps.iform.core.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZCFormulaTest {

    @Test
    public void trimNullsDropsEveryNullAndKeepsZerosAndEmptyText() throws Exception {
        assertEquals("1,0,,2", String.valueOf(ZCFormula.eval("iformbuilder.trim_nulls([1, null, null, 0, '', 2]).join()")));
    }
}
