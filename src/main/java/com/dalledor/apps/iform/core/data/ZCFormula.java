package com.dalledor.apps.iform.core.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.util.ZLog;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * Evaluates JavaScript formulas with Rhino in one static context and scope shared by every call,
 * so variables a formula defines stay visible to later formulas.
 */
public class ZCFormula
{
	private static Context _context = null;
	private static ScriptableObject _scope = null;
	private static boolean _initialized = false;

	public static void init() throws ZCFormulaException
	{
		// Optimization level -1 runs scripts in interpreted mode instead of compiling them to JVM
		// classes, which Android cannot load.
		_context = (new ContextFactory()).enterContext();
		_context.setOptimizationLevel(-1);
		_scope = _context.initStandardObjects();

		// Set before the eval calls below because eval calls init while this flag is false;
		// setting it afterwards would recurse.
		_initialized = true;
		
		// Create iformbuilder object to hold useful javascript functions
		eval("var iformbuilder = new Object(); "											+ 

			 	// Math object
			 	"iformbuilder.math = new Object(); 									" 	+
				// Math.sum
				"iformbuilder.math.sum = function(myArray, myElement) { 				" + 
				"	var total = 0;														" +
				"	for (var i = 0; i < myArray.length; i++) {							" +
				"	if (myArray[i] === null) continue;									" +
				"	total += myArray[i][myElement];										" +
				"	}																	" +
				"	return total;														" + 
				"};																		"	+ 
				// Math.avg
				"iformbuilder.math.avg = function(myArray, myElement) { 				"	+ 
				"	var total = 0;														" +
				"	for (var i = 0; i < myArray.length; i++) { if (myArray[i] === null) continue; total += myArray[i][myElement];	}	" +
				"	return total/myArray.length;										" + 
				"};																		"	+ 
				"iformbuilder.trim_nulls = function(data) {"+
				"var c =0; var y; for (var x in data) { if (data[x] != null) { y = data[x]; if (y instanceof Object) y = iformbuilder.trim_nulls(y); } } for (c = data.length - 1; c >= 0; c--) { if (data[c] == null) data.splice(c,1); }"+
				"return data; };" +				
			
				"", false);
		
		// set user info in the iformbuilder object
		String userName = PreferenceManager.getDefaultSharedPreferences(EMApplication.getInstance().getApplicationContext()).getString("username", "");
		// Values are embedded in single-quoted JavaScript literals, so escaping keeps a quote in
		// the name from ending the literal.
		eval("iformbuilder.username = '" + Util.escapeForJavascript(userName) + "';", false);
		// The user is found by the stored username, which is empty when none was saved.
		ZCUser user = new ZCUser(ZCUser.getUserIdByUserName(userName));
		user.load();
		eval("iformbuilder.firstName = '" + Util.escapeForJavascript(user.getFirstName()) + "';", false);
		eval("iformbuilder.lastName = '" + Util.escapeForJavascript(user.getLastName()) + "';", false);
		eval("iformbuilder.email = '" + Util.escapeForJavascript(user.getEmail()) + "';", false);
	}
	
	public static void clearJavascriptState()
	{
	}
	
	// The formula is evaluated as given; no state is applied
	private static String updateJavascriptState(String formula)
	{
		return formula;
	}

	/**
	 * Default to no saving state - call set(formula, saveState) to provide save state
	 */
	public static Object set(String formula) throws ZCFormulaException
	{
		return eval(formula, false);
	}
	
	public static Object set(String formula, boolean saveState) throws ZCFormulaException
	{
		return eval(formula, saveState);
	}
	
	public static Object eval(String formula) throws ZCFormulaException
	{
		return eval(formula, false);
	}
	
	/**
	 * Evaluate ZCFormula and convert result to the appropriate Java object based on the element's data type (Integer, Double, etc.)
	 * @param formula	Formula to evaluate
	 * @param element	Element to get data type from
	 * @return			Java object representing the result of the evaluation
	 */
	public static Object eval(String formula, ZCElement element) throws ZCFormulaException
	{
		// Stays null for types without a formula result.
		Object result = null;
		switch (element.getDataType())
		{
			// These can all be treated as Strings
			case 1:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 25:
			case 26:
			{
				result = eval(formula);
				break;
			}
			
			// Numbers
			case 2:
			case 10:
			{
				result = evalNumber(formula);
				break;
			}
			
			// Dates
			case 3:
			case 4:
			case 5:
			{
				result = evalDate(formula);
				break;
			}
			
			// Booleans
			case 6:
			{
				result = evalBoolean(formula);
				break;
			}
			
			// Picklists
			case 7:
			case 8:
			{
				result = evalPickList(formula, element);
				break;
			}
			
			// MultiSelect
			case 9:
			{
				result = evalMultiSelect(formula, element);
				break;
			}
			
			// Images
			case 11:
			case 12:
			case 28:
			{
				result = evalImage(formula);
				break;
			}
			
			// Types without a formula result
			case 13:
			case 14:
			case 16:
			case 17:
			case 18:
			case 34:
			case 35:
			case 36:
			case 44:
			case 45:
			{
				break;
			}
			
			// AssignTo picklist
			case 24:
			{
				result = evalAssignTo(formula, element);
				break;
			}
			
			// Default to string
			default:
			{
				result = eval(formula);
				break;
			}
		}
		
		return result;
	}
	
	public static boolean evalBoolean(String formula) throws ZCFormulaException
	{
		Object result = eval(formula, false);
		
		// Any non-Boolean result, including null from a script error or undefined, gives false.
		if (result instanceof Boolean)
			return ((Boolean)result).booleanValue();
		else
			return false;
	}
	
	public static Number evalNumber(String formula) throws ZCFormulaException
	{
		Object result = eval(formula, false);
		
		if (result instanceof Number)
		{
			return (Number)result;
		}
		else
		{
			// A result that is not a Number, including null, gives 0.
			return 0;
		}
	}

	public static Date evalDate(String formula) throws ZCFormulaException
	{
		Object result = eval(formula, false);
		Date dateResult = null;
		
		try {
			// A null or non-String result throws here, and the catch leaves the date null.
			long dateLong = Date.parse((String)result);		
			dateResult = new Date(dateLong);	
		}
		catch (Exception e)
		{
		}

		return dateResult;
	}
	
	/**
	 * Accepts three result shapes: an array of keys, an array of sort orders, or a flag string
	 * where each character not equal to '0' selects the option at that position. For example,
	 * "101" selects the first and third options. Values matching no option are dropped.
	 */
	public static HashMap evalMultiSelect(String formula, ZCElement element) throws ZCFormulaException
	{
		Object result = eval(formula, false);
		HashMap<String, Boolean> selections = new HashMap<String, Boolean>();
		
		element.load();
		element.initializeOptionList();
		if (element.getOptionList() != null)
		{
			element.getOptionList().load();
			if (result instanceof String[])
			{
				// Get list of keys in this multi-select optionList
				String[] resultArray = (String[])result;
				List<String> keyList = Arrays.asList(element.getOptionList().getKeyValueArray());
				
				// Create new HashMap selections
				for (int i = 0; i < resultArray.length; ++i)
				{
					if (keyList.contains(resultArray[i]))
						selections.put(resultArray[i], true);
				}
			}
			else if (result instanceof Number[])
			{
				// Get list of sort orders for this multi-select optionList
				Number[] resultArray = (Number[])result;
				List<Integer> sortList = Arrays.asList(element.getOptionList().getSortOrderArray());
				
				// Create new HashMap selections
				for (int i = 0; i < resultArray.length; ++i)
				{
					Integer sortVal = resultArray[i].intValue();
					// The sort order and key arrays are read as parallel, so the sort order's
					// index picks the key.
					if (sortList.contains(sortVal))
						selections.put(element.getOptionList().getKeyValueArray()[sortList.indexOf(sortVal)], true);
				}
			}
			else if (result instanceof String)
			{
				// Get list of keys and sort values in this multi-select optionList
				String flags = (String)result;
				int size = element.getOptionList().getKeyValueArray().length;
				
				// Create new HashMap of selections
				for (int i = 0; i < flags.length() && i < size; ++i)
				{
					if (flags.charAt(i) != '0')
						selections.put(element.getOptionList().getKeyValueArray()[i], true);
				}
			}
		}
		
		return selections;
	}
	
	public static String evalPickList(String formula, ZCElement element) throws ZCFormulaException
	{
		Object result = eval(formula, false);
		String keyResult = null;
		
		element.load();
		element.initializeOptionList();
		if (element.getOptionList() != null)
		{
			element.getOptionList().load();
			
			// Attempt to get element based on sort order
			if ((result instanceof String && ((String)result).matches("\\d+(\\.0+)?")) || result instanceof Number)
			{
				Integer sortResult = null;
				
				// A trailing ".0" is accepted by the pattern above and is dropped before parsing
				if (result instanceof String)
					sortResult = Integer.parseInt(((String) result).replaceFirst("\\.0+$", ""));
				else
					sortResult = ((Number)result).intValue();
					
				List<Integer> sortList = Arrays.asList(element.getOptionList().getSortOrderArray());
				if (sortList.contains(sortResult))
					keyResult = element.getOptionList().getKeyValueArray()[sortList.indexOf(sortResult)];
			}
			
			// Attempt to get selection by Key value if previous attempts failed
			if (keyResult == null)
			{
				// Fallback to the value as a key, so a key "3" is still found when no option has
				// sort order 3.
				if (result instanceof String || result instanceof Number)
				{
					String keyString = result instanceof String ? (String)result : result.toString();
					List<String> keyList = Arrays.asList(element.getOptionList().getKeyValueArray());
					if (keyList.contains(keyString))
						keyResult = keyString;
				}
			}
		}
		
		return keyResult;
	}
	
	/**
	 * A positive number below the action option list length is an index into that list. A larger
	 * one is a user id, kept only if that user has a username; otherwise the value is looked up as
	 * a username. With 5 entries, 3 picks entry 3's primary key and 42 is user 42.
	 */
	public static Long evalAssignTo(String formula, ZCElement element) throws ZCFormulaException
	{
		Object result = eval(formula, false);
		Long idResult = null;
		
		element.load();
		element.loadActionOptionList();
		if (element.getActionOptionList() != null)
		{
			// Attempt to get element based on sort order
			if ((result instanceof String && ((String)result).matches("\\d+(\\.0+)?")) || result instanceof Number)
			{
				// Get user id; a trailing ".0" is dropped before parsing
				Long userId = null;
				if (result instanceof String)
					userId = Long.parseLong(((String)result).replaceFirst("\\.0+$", ""));
				else
					userId = ((Number)result).longValue();
				
				// Check to see if userId is a sort order instead
				if (userId > 0)
				{
					// Index 0 is never used, since the check above requires userId > 0.
					if (userId < element.getActionOptionList().length) // sort order of user
						idResult = element.getActionOptionList()[userId.intValue()].getPrimaryKey();
					else
					{
						ZCUser user = new ZCUser(userId);
						if (!user.getUserName().isEmpty())
							idResult = userId;
					}
				}
			}
			
			// Attempt to get selection by username
			if (idResult == null)
			{
				Long userId = null;
				if (result instanceof String || result instanceof Number)
				{
					String userName = result instanceof String ? (String)result : result.toString();
					userId = ZCUser.getUserIdByUserName(userName);
					// A non-positive id means no user has this username.
					if (userId > 0)
						idResult = userId;
				}
			}
		}
		
		return idResult;
	}
	
	public static Bitmap evalImage(String formula) throws ZCFormulaException
	{
		Bitmap bmp = null;
		Object base64Obj = eval(formula, false);
		
		if (base64Obj instanceof String && ((String)base64Obj).length() != 0)
		{
			// Check static cache to see if image has been recently converted
			if (lastConvertedImageBitmap != null && lastConvertedImageBase64Data.equals(base64Obj))
			{
				bmp = lastConvertedImageBitmap.copy(Bitmap.Config.ARGB_8888, false);
			}
			
			// Convert base64 data to bitmap
			if (bmp == null)
			{
				try
				{
					byte[] imageAsBytes = Base64.decode(((String)base64Obj).getBytes(), Base64.DEFAULT);
					// Undecodable bytes give a null bitmap, which the cache check above never
					// matches.
					bmp = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
					
					lastConvertedImageBase64Data = (String)base64Obj;
					lastConvertedImageBitmap = bmp;
				}
				catch (Exception e)
				{
					ZLog.d("ZCFormula", "Failed to decode image base64 data");
				}
			}
		}
		
		return bmp;
	}
	
	private static Bitmap lastConvertedImageBitmap = null;
	private static String lastConvertedImageBase64Data = "";
	
	public static Object evalSaveState(String formula) throws ZCFormulaException
	{
		return eval(formula, true);
	}

	
	/**
	 * Undefined becomes null. Runtime script errors (EcmaError) are logged and give null.
	 * Evaluator errors such as bad syntax are rethrown as ZCFormulaException.
	 */
	private static Object eval(String formula, boolean saveState) throws ZCFormulaException
	{
		if (!_initialized)
			init();
		
		// updateJavascriptState returns the formula unchanged, so saveState does not alter what is
		// evaluated.
		String str = saveState ? updateJavascriptState(formula) : formula;
		Object result = null;
		ZLog.d("ZCFormula", "Evaluating str in ZCFormula: " + str);

		try
		{
			if (_context == null)
				_context = (new ContextFactory()).enterContext();

			result = _context.evaluateString(_scope, 
											str, 
											"ZCFormula", 
											1, 
											null
										  	);

			if (result instanceof Undefined)
			{
				result = null;
			}
			else if (result != null)
			{
				ZLog.d("ZCFormula", "result: " + result);
			}
		}
		catch (EcmaError e)
		{
			ZLog.d("ZCFormula", "error:" + e.getMessage());
			result = null;
		}
		catch (EvaluatorException e)
		{
			ZLog.d("ZCFormula", "error:"+e.getMessage());
			throw new ZCFormulaException(e);
		}

		return result;
	}
}
