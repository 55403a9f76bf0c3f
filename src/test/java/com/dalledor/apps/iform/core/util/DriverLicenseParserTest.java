/*
 * Checks DriverLicenseParser.parse, which turns AAMVA licence text into a map of named fields, or
 * null when the text lacks the expected header; plain JUnit with no Android runtime.
 */
package com.dalledor.apps.iform.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.time.LocalDate;
import java.time.Period;
import java.util.HashMap;

public class DriverLicenseParserTest {

    @Test
    public void readsTheFieldsOfAnAamvaLicence() {
        // The header is '@', newline, record separator and carriage return, then the type 'ANSI '
        // or 'AAMVA'; each element after it ends with a newline.
        HashMap fields = DriverLicenseParser.parse("@\n\u001e\rANSI 636000030001DL00310100DLDCSDOE\nDACJOHN\n"
                + "DAG1 MAIN ST\nDAISPRINGFIELD\nDAJIL\nDAK627010000\nDAQD1234567\nDBA01312030\nDBB07041980\n");
        assertEquals("ANSI", fields.get("type"));
        // Separate given-name and last-name elements are joined as given name, space, last name.
        assertEquals("JOHN DOE", fields.get("name"));
        assertEquals("JOHN", fields.get("givenName"));
        assertEquals("DOE", fields.get("lastName"));
        assertEquals("1 MAIN ST", fields.get("address1"));
        assertEquals("SPRINGFIELD", fields.get("city"));
        assertEquals("IL", fields.get("state"));
        assertEquals("627010000", fields.get("zip"));
        assertEquals("D1234567", fields.get("licenseNumber"));
        // Dates arrive as MMDDYYYY and are stored as YYYYMMDD, so 01312030 becomes 20300131.
        assertEquals("20300131", fields.get("expirationDate"));
        // isExpired compares the expiration date with today, so this 2030 date gives 0.
        assertEquals("0", fields.get("isExpired"));
        assertEquals("19800704", fields.get("birthday"));
        // age is the whole years from birthday to today, so the expected value is computed the
        // same way rather than fixed.
        assertEquals(String.valueOf(Period.between(LocalDate.of(1980, 7, 4), LocalDate.now()).getYears()), fields.get("age"));

        fields = DriverLicenseParser.parse("@\n\u001e\rAAMVA6360000102DL00390187DLDAAROE,JANE\nDBA01012001\n");
        assertEquals("AAMVA", fields.get("type"));
        // A single name element is kept as it came, comma included.
        assertEquals("ROE,JANE", fields.get("name"));
        // An expiry in 2001 lies in the past, giving 1.
        assertEquals("1", fields.get("isExpired"));
        // raw is the input with its newlines and carriage returns removed.
        assertEquals("@\u001eAAMVA6360000102DL00390187DLDAAROE,JANEDBA01012001", fields.get("raw"));
    }

    @Test
    public void hairColourIsNotTheWeightInKilograms() {
        // Weight and hair colour are read from their own element codes, each under its own key.
        HashMap fields = DriverLicenseParser.parse("@\n\u001e\rANSI 636000030001DL00310100DLDAX077\nDAZBRO\n");
        assertEquals("077", fields.get("weightKG"));
        assertEquals("BRO", fields.get("hairColor"));
    }

    @Test
    public void rejectsTextThatIsNotAnAamvaLicence() {
        // Text without the full header gives null: a URL, an unknown type after the header, and
        // 'ANSI' without the separators.
        assertNull(DriverLicenseParser.parse("https://example.invalid/product/42"));
        assertNull(DriverLicenseParser.parse("@\n\u001e\rISO 9999"));
        assertNull(DriverLicenseParser.parse("@ANSI"));
    }
}
