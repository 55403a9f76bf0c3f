/*
 * Static helpers shared across the app: message dialogs and toasts, bitmap and JSON conversion, a
 * network check, password validation, and mapping form field types to keyboard input types. The
 * branding helpers read the shared ZCCompanyInfo on every call and apply its colors and background
 * image to action bars, menu icons and views. Util keeps no state of its own. handArrayMessage
 * joins its lines and passes them to handleMessage, and jsonObjectToMap walks nested JSON through
 * two mutually recursive helpers.
 */
package com.dalledor.apps.iform.core.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {
	/**
	 * Puts up a message box
	 * @param parent - used as the parent to generated UI component
	 * @param message - message in the message box
	 * @param title - title of the message box
	 */
	public static void handleMessage(Context parent, String message, String title)
	{
		// A null or empty title falls back to "Notice", so the dialog always has a heading.
		String _title = title;
		if(_title == null || _title.length() == 0) 
		{
			_title = "Notice";
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		builder.setTitle(_title);
		builder.setMessage(message);
		// With a null listener, the OK button only closes the dialog and runs no callback.
		builder.setPositiveButton(android.R.string.ok, null);
		// show() builds and displays the dialog, then returns at once without waiting for the user
		// to press OK.
		builder.show();
	}
	
	/**
	 * Joins the lines of message into one dialog text; the message array must be non-null.
	 */
	public static void handArrayMessage(Context parent, String[] message, String title)
	{
		String _title = title;
		if(_title == null || _title.length() == 0) 
		{
			_title = "Notice";
		}
		StringBuilder sb = new StringBuilder();
		for(int i=0; i<message.length; i++)
		{
			// The separator is added only between elements, so {"a","b"} becomes "a\nb" with no
			// trailing newline, and an empty array gives an empty message.
			if(i > 0)
			{
				sb.append("\n");
			}
			sb.append(message[i]);
		}
		
		handleMessage(parent, sb.toString(), _title);
	}
	
	/**
	 * Convenience to convert a bitmap as a byte array
	 * @param bitmap
	 * @return byte array representation of the bitmap
	 */
	public static byte[] getBitmapAsByteArray(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 0 is ignored and the bytes reproduce the pixels
        // exactly.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
        return outputStream.toByteArray();
    }

	/**
	 * Converts a list of Long values into an array of Integer values for XML-RPC
	 * @param list - list of Long values
	 * @return the converted array, or null if the list is null or empty
	 */
	public static Object[] convertArrayListToObjectArrayForXMLRPC(ArrayList list)
	{
		// Null or empty input returns null rather than an empty array, so callers must handle
		// null.
		if(list == null || list.size() == 0)
		{
			return null;
		}
		Object[] result = new Object[list.size()];
		for(int i=0; i<list.size(); i++)
		{
			// Each element must be a Long or the cast throws ClassCastException; intValue keeps
			// only the low 32 bits, so 4294967297L becomes 1.
			result[i] = ((Long) list.get(i)).intValue();
		}
		return result;
	}
	
	/**
	 * Check the database and see if the password does contains data yet or not
	 * @param passwordToTest - if the valid data is NULL then check current password if valid
	 */
	public static boolean validatePassword(String passwordToTest)
	{
		// When a last good password is stored, the check is an exact, case-sensitive equals, and a
		// null passwordToTest gives false.
		String validation = EMApplication.getInstance().getLastGoodPassword();
	    if (validation != null && validation.length() > 0) {
	    	
	    	return validation.equals(passwordToTest);
	    }
	    else
	    {
	    	// With no stored password, passwordToTest is ignored and the result comes from the
	    	// database helper's initializeDatabase.
	    	return EMApplication.getDatabaseHelper().initializeDatabase();
	    }
	}
	
	public static String escapeForJavascript(String text)
	{
		// Escapes the text for use inside a JavaScript string literal, turning quotes and
		// backslashes into backslash escapes.
		return StringEscapeUtils.escapeEcmaScript(text);
	}
	
	/**
	 * Check if the network is available or not
	 * @return true if it is available, false otherwise
	 */
	public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager 
              = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Both checks are needed: a network that is present but still connecting reports false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
	
	/**
	 * Display a toast message with default duration been short
	 * @param context - application context
	 * @param message - message to be displayed
	 */
	public static void displayToast(Context context, String message)
	{
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

    /**
     * Brands the activity's action bar by hiding the home icon and logo, filling it with the
     * company base color, and showing the title in the top text color at normal weight. It does
     * nothing when the activity has no action bar. Any exception is only printed, which can leave
     * the bar partly styled.
     */
    public static void prepareActionBar(Activity context, String title)
    {
        if(context.getActionBar() != null)
        {
            ZCCompanyInfo companyInfo = ZCCompanyInfo.getSharedCompanyInfo();
            try {
                context.getActionBar().setDisplayShowHomeEnabled(false);
                context.getActionBar().setDisplayUseLogoEnabled(false);
                context.getActionBar().setIcon(android.R.color.transparent);

                context.getActionBar().setBackgroundDrawable(new ColorDrawable(companyInfo.getBaseColorInt()));

                // A null title is replaced with "", so the spans below always have text to cover.
                if(title == null)
                {
                    title = "";
                }

                Spannable spannable = new SpannableString(title);
                // Both spans cover the whole title, and INCLUSIVE_INCLUSIVE also styles any text
                // later inserted at either end.
                spannable.setSpan(new ForegroundColorSpan(companyInfo.getTopTextColorInt()), 0 , spannable.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                spannable.setSpan(new StyleSpan(Typeface.NORMAL), 0, spannable.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                context.getActionBar().setTitle(spannable);
                // Forces the options menu to be rebuilt after the bar changes.
                context.invalidateOptionsMenu();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same steps as the Activity overload, applied to a dialog's action bar.
     */
    public static void prepareActionBar(Dialog context, String title)
    {
        if(context.getActionBar() != null)
        {
            ZCCompanyInfo companyInfo = ZCCompanyInfo.getSharedCompanyInfo();
            try {
                context.getActionBar().setDisplayShowHomeEnabled(false);
                context.getActionBar().setDisplayUseLogoEnabled(false);
                context.getActionBar().setIcon(android.R.color.transparent);

                context.getActionBar().setBackgroundDrawable(new ColorDrawable(companyInfo.getBaseColorInt()));

                if(title == null)
                {
                    title = "";
                }

                Spannable spannable = new SpannableString(title);
                spannable.setSpan(new ForegroundColorSpan(companyInfo.getTopTextColorInt()), 0 , spannable.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                // The only difference from the Activity overload is this bold title style.
                spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, spannable.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                context.getActionBar().setTitle(spannable);
                context.invalidateOptionsMenu();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tints menu icons with the company top text color. Map keys are menu item ids and values are
     * drawable resource ids, both as Integer.
     */
    public static void prepareActionBarMenuItems(Context context, Menu menu, HashMap map)
    {
        ZCCompanyInfo companyInfo = ZCCompanyInfo.getSharedCompanyInfo();
        int topTextColor = companyInfo.getTopTextColorInt();

        try {
            Set<Map.Entry> set = map.entrySet();
            for (Iterator it = set.iterator(); it.hasNext(); )
            {
                Map.Entry entry = (Map.Entry)(it.next());
                // Ids not present in this menu are skipped, so one map can serve menus that
                // differ.
                MenuItem item = menu.findItem((Integer)entry.getKey());
                if(item != null) {
                    // mutate gives this drawable its own state, so the color filter does not tint
                    // other users of the same resource.
                    Drawable drawable = context.getResources().getDrawable((Integer) entry.getValue()).mutate();
                    // MULTIPLY turns white icon pixels into the top text color and leaves
                    // transparent pixels transparent.
                    drawable.setColorFilter(topTextColor, PorterDuff.Mode.MULTIPLY);
                    item.setIcon(drawable);
                }
            }
        } catch (Exception e) {
            // The try block wraps the whole loop, so the first failing entry stops all remaining
            // entries from being tinted.
            e.printStackTrace();
        }
    }

    public static void prepareViewBackground(Context context, View view)
    {
        // When the company has no background bitmap, the view keeps its current background.
        Bitmap backgroundImage = ZCCompanyInfo.getSharedCompanyInfo().getAppBackground();
        if(backgroundImage != null)
        {
            BitmapDrawable drawable=new BitmapDrawable(context.getResources(), backgroundImage);
            // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackground(drawable);
            } else {
                view.setBackgroundDrawable(drawable);
            }
        }
    }

    /**
     * JSONObject.NULL is matched by identity and yields an empty map, while a real object is
     * converted deeply.
     */
    public static Map jsonObjectToMap(JSONObject jsonObject) throws JSONException {
        Map map = new HashMap();

        if(jsonObject != JSONObject.NULL) {
            map = jsonObjectToMapHelperToMap(jsonObject);
        }

        return map;
    }

    /**
     * Recurses through nested data, so {"a":[1,{"b":2}]} becomes a Map where "a" maps to a List
     * [1, Map{b=2}].
     */
    private static Map jsonObjectToMapHelperToMap(JSONObject jsonObject) throws JSONException {
        Map map = new HashMap();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Strings, numbers, booleans and JSONObject.NULL values are stored unchanged; only
            // arrays and objects are converted.
            Object value = jsonObject.get(key);

            if (value instanceof JSONArray) {
                value = jsonObjectToMapHelperToList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = jsonObjectToMapHelperToMap((JSONObject) value);
            }

            map.put(key, value);
        }
        return map;
    }

    /**
     * Keeps the array's element order and converts nested arrays and objects in the same way as
     * the map helper.
     */
    private static List jsonObjectToMapHelperToList(JSONArray jsonArray) throws JSONException {
        List list = new ArrayList();

        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);
            if (value instanceof JSONArray) {
                value = jsonObjectToMapHelperToList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = jsonObjectToMapHelperToMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * Maps an iForm field type code to Android InputType flags for an edit text; codes without a
     * case below get plain text.
     */
    public static int getTextEditInputType(int iFormType)
    {
        int textType = InputType.TYPE_CLASS_TEXT;
        switch(iFormType)
        {
            case 3:
                // Gives a numeric keyboard that accepts a minus sign and a decimal point.
                textType = InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER;
                break;

            case 4:
                textType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
                break;

            case 5:
                textType = InputType.TYPE_CLASS_NUMBER;
                break;

            case 6:
                textType = InputType.TYPE_CLASS_PHONE;
                break;

            case 8:
                textType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                break;

            // Listed for clarity only: these codes, like any unknown code, keep TYPE_CLASS_TEXT.
            case 0:
            case 1:
            case 2:
            case 7:
            default:
                break;
        }

        return textType;
    }
}
