/*
 * Checked exception that ZCFormula throws, wrapping the script evaluator's error.
 */
package com.dalledor.apps.iform.core.data;

public class ZCFormulaException extends Exception
{
	public ZCFormulaException(Throwable cause)
	{
		super(cause);
	}

	public ZCFormulaException()
	{
	}
}
