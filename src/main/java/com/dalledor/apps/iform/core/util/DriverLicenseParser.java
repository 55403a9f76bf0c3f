/*
 * Turns the text of an AAMVA or ANSI identification barcode into a map of named fields.
 * parse(String) checks the header, then looks up the line value of each tag in a fixed name-to-tag
 * table. Birth and expiry dates are reordered from MMddyyyy to yyyyMMdd and used to add age and
 * isExpired entries. Old and new name fields are then filled from each other, a full name is built
 * when none was read, and the input without line breaks is stored as raw.
 */
package com.dalledor.apps.iform.core.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DriverLicenseParser {

    /**
     * Built anew on each call; keys are output names and values are three-letter tags. A key put a
     * second time replaces the first, so classificationCode, restrictionCode and endorsementsCode
     * are read from DCA, DCB and DCD.
     */
    private static HashMap ansiMap() {
        HashMap map = new HashMap();
        map.put("name",  "DAA");
        map.put("address1",  "DAG");
        map.put("city",  "DAI");
        map.put("state",  "DAJ");
        map.put("zip",  "DAK");
        map.put("licenseNumber",  "DAQ");
        map.put("classificationCode",  "DAR");
        map.put("restrictionCode",  "DAS");
        map.put("endorsementsCode",  "DAT");
        map.put("classificationCode",  "DCA");
        map.put("restrictionCode",  "DCB");
        map.put("endorsementsCode",  "DCD");
        map.put("expirationDate",  "DBA");
        map.put("birthday",  "DBB");
        map.put("sex",  "DBC");
        map.put("issueDate",  "DBD");
        map.put("height",  "DAU");
        map.put("weight",  "DAW");
        map.put("eyeColor",  "DAY");
        map.put("hairColor",  "DAZ");
        map.put("ssn",  "DBK");
        map.put("permitClassificationCode",  "PAA");
        map.put("permitExpirationDate",  "PAB");
        map.put("permitIdentifier",  "PAC");
        map.put("permitIssueDate",  "PAD");
        map.put("permitRestrictionCode",  "PAE");
        map.put("permitEndorsementCode",  "PAF");
        map.put("lastName",  "DAB");
        map.put("firstName",  "DAC");
        map.put("middleName",  "DAD");
        map.put("familyName",  "DCS");
        map.put("givenName",  "DCT");
        map.put("nameSuffix",  "DAE");
        map.put("namePrefix",  "DAF");
        map.put("address2",  "DAH");
        map.put("residenceAddress1",  "DAL");
        map.put("residenceAddress2",  "DAM");
        map.put("residenceCity",  "DAN");
        map.put("residenceState",  "DAO");
        map.put("residenceZip",  "DAP");
        map.put("heightCM",  "DAV");
        map.put("weightKG",  "DAX");
        map.put("issueTimestamp",  "DBE");
        map.put("numDups",  "DBF");
        map.put("medicalCodes",  "DBG");
        map.put("nonResidentIndicator",  "DBI");
        map.put("uniqueCustomerIdentifier",  "DBJ");
        map.put("akaBirthday",  "DBL");
        map.put("akaSSN",  "DBM");
        map.put("akaName",  "DBN");
        map.put("akaLastName",  "DBO");
        map.put("akaFirstName",  "DBP");
        map.put("akaMiddleName",  "DBQ");
        map.put("akaSuffix",  "DBR");
        map.put("organDonor",  "DBH");
        return map;
    }

    /**
     * Expects yyyyMMdd. It takes the year difference and subtracts one if this year's birthday has
     * not come yet: born in month 6 on day 15 with today being month 6 day 10, the difference
     * drops by one. Returns 0 if the text cannot be parsed.
     */
    private static int calAge(String s){
    	int age = 0;
    	try {
    		GregorianCalendar bday = new GregorianCalendar();
            DateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
			Date date = sdf.parse(s);
			bday.setTime(date);
	    	GregorianCalendar today  = new GregorianCalendar();
	    	age = today.get(Calendar.YEAR) - bday.get(Calendar.YEAR);
	    	if(bday.get(Calendar.MONTH) > today.get(Calendar.MONTH)){
	    		age--;
	    	}
	    	else if (bday.get(Calendar.MONTH) == today.get(Calendar.MONTH)){
	    		if(bday.get(Calendar.DAY_OF_MONTH) > today.get(Calendar.DAY_OF_MONTH)){
	    			age--;
	    		}
	    	}
		} catch (ParseException e) {
			e.printStackTrace();
		}
        return age;

    }

    /**
     * Reorders MMddyyyy text into yyyyMMdd by parsing and reformatting; text that cannot be parsed
     * is returned unchanged.
     */
    private static String dateFormatConvert(String s){
    	String ans = s;
    	try {
    		GregorianCalendar bday = new GregorianCalendar();
            DateFormat inputsdf = new SimpleDateFormat("MMddyyyy", Locale.US);
			Date date = inputsdf.parse(s);
			bday.setTime(date);
			DateFormat outputsdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
			ans = outputsdf.format(bday.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}  
        return ans;
    }

    /**
     * Expects yyyyMMdd, which parses to the midnight that starts that day, so the date counts as
     * expired from that midnight on. Only a parsable date later than now gives false.
     */
    private static boolean isExpired(String s) {
    	boolean ans = true;
    	try {
    		GregorianCalendar expDate = new GregorianCalendar();
            DateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
			Date date = sdf.parse(s);
			expDate.setTime(date);
	    	GregorianCalendar today  = new GregorianCalendar();
	    	long diff = today.getTimeInMillis() - expDate.getTimeInMillis();
	    	
	    	if(diff < 0){
	    		ans = false;
	    	}
		} catch (ParseException e) {
			e.printStackTrace();
		}
        return ans;
    }
    /**
     * Finds the first occurrence of the tag anywhere in the data, not only at a line start, and
     * returns the rest of that line; "DAQ123456\n" gives "123456". Returns "" when the tag is
     * absent.
     */
    private static String parse(String tag, String data) {
        Pattern p = Pattern.compile(tag + "([^\r\n]+)");
        Matcher matcher = p.matcher(data);
        if(matcher.find())
            return matcher.group(1);
        return "";
    }

    public static HashMap parse(String data) {
        HashMap map = null;

        // The data must start with '@' and hold "ANSI " or "AAMVA" at positions 4 to 8; anything
        // else returns null. The type is stored without spaces, as "ANSI" or "AAMVA".
        if (data.length() >= 9 && data.charAt(0) == '@') {
            String typeStr = data.substring(4, 9);
            if (typeStr.equals("ANSI ") || typeStr.equals("AAMVA")) {
                map = new HashMap();
                map.put("type",  typeStr.replaceAll(" ", ""));

                Iterator i = ansiMap().entrySet().iterator();
                while (i.hasNext()) {
                    Map.Entry entry = (Map.Entry)i.next();
                    String tag = (String)entry.getValue();
                    String val = parse(tag, data);
                    // Empty values are not stored, so a missing tag leaves its key absent, and the
                    // null checks below rely on that.
                    if (val.length() != 0){
                    	if (entry.getKey().equals("birthday")){
                    		val = dateFormatConvert(val);
                    		// age is computed from the reordered, untrimmed value; the stored
                    		// birthday is then trimmed.
                    		map.put("age", Integer.toString(calAge(val)));
                    	}
                    	else if(entry.getKey().equals("expirationDate")){
                    		val = dateFormatConvert(val);
                    		map.put("isExpired", Integer.toString(isExpired(val) ? 1 : 0));
                    	}
                        map.put(entry.getKey(), val.trim());
                    }
                }

                String name = (String)map.get("name");
                String givenName = (String)map.get("firstName");
                String familyName = (String)map.get("lastName");
                String middleName = (String)map.get("middleName");
                String cGivenName = (String)map.get("givenName");
                String cFamilyName = (String)map.get("familyName");

                // Copies old and new name fields in both directions, so if either the first/last
                // or the given/family form was read, both keys end up present.
                if (givenName == null && cGivenName != null) {
                    map.put("firstName",  cGivenName);
                    givenName = cGivenName;
                }
                if (cGivenName == null && givenName != null) {
                    map.put("givenName",  givenName);
                }
                if (familyName == null && cFamilyName != null) {
                    map.put("lastName",  cFamilyName);
                    familyName = cFamilyName;
                }
                if (cFamilyName == null && familyName != null) {
                    map.put("familyName",  familyName);
                }
                // A full name is assembled only when no DAA value was found, with the middle name
                // and its space only when present.
                if (name == null){
                    StringBuilder sb = new StringBuilder();
                    sb.append(givenName);
                    sb.append(' ');
                    if (middleName != null){
                        sb.append(middleName);
                        sb.append(' ');
                    }
                    sb.append(familyName);

                    map.put("name",  sb.toString());
                }

                map.put("raw",  data.replaceAll("[\r\n]+", ""));
            }
        }

        return map;
    }

}
