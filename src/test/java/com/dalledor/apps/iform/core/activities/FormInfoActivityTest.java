/*
 * Robolectric tests for the form info screen and the properties screen it opens, run against the
 * form that the fixture's inspectionForm() seeds under PAGE. The static open helper starts a
 * screen from a "PageId" extra, the same way the info button's intent does. The rows helper turns
 * a properties list into one string so that a whole list can be checked with one assert. Because
 * Robolectric only records the intents a screen starts, the first test opens the properties screen
 * itself, using the page id that the recorded intent carried.
 */
package com.dalledor.apps.iform.core.activities;

import static com.dalledor.apps.iform.core.activities.FormFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FormInfoActivityTest {

    /**
     * Runs before every test, so each test finds the seeded form with the ids that PAGE and the
     * fixture's other constants name.
     */
    @Before
    public void seed() {
        inspectionForm();
    }

    /** The intent the tile's info button sends. */
    static <T extends Activity> T open(Class<T> type, long pageId) {
        // The page id goes in as a long, and the tests read it back with getLongExtra, so an int
        // extra would not be found.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("PageId", pageId);
        // setup() takes the activity through create, start and resume, so its views and menu exist
        // before the test touches them.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Each adapter row adds "|key=value", so the string for a list with two rows looks like
     * "|Version=3|Created by=ann". An empty list gives "".
     */
    static String rows(Activity a, int listId) {
        ListView list = a.findViewById(listId);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convert view makes the adapter build a fresh row, so the result does not
            // depend on which rows a laid-out list would show.
            View row = list.getAdapter().getView(i, null, list);
            sb.append('|').append(((TextView) row.findViewById(R.id.form_info_properties_list_key)).getText())
                    .append('=').append(((TextView) row.findViewById(R.id.form_info_properties_list_value)).getText());
        }
        return sb.toString();
    }

    @Test
    public void formInfoShowsTheFormAndOpensItsPropertiesAndItsRecords() {
        // FORMINFO_PROPERTYLIST picks the built-in properties and sets their order.
        // FORMINFO_CUSTOMPROPERTYLIST is read as key,value pairs, so "Owner,Ops,Site" gives
        // Owner=Ops and a Site row with an empty value, as the assert on the custom list expects.
        db().execSQL("UPDATE ZCPage SET DESCRIPTION=?, CREATED_BY=?, REFERENCE_ID_3=? WHERE ID=?", new Object[]{
                "Checks pumps", "ann", "FORMINFO_PROPERTYLIST=Version,created_by;FORMINFO_CUSTOMPROPERTYLIST=Owner,Ops,Site", PAGE});
        FormInfoActivity info = open(FormInfoActivity.class, PAGE);
        assertEquals("inspection", text(info, R.id.form_info_activity_form_name));
        assertEquals("Version 3", text(info, R.id.form_info_activity_form_version));
        assertEquals("Checks pumps", text(info, R.id.form_info_activity_form_description));

        // The info menu item only records an intent for the properties screen, so the test builds
        // that screen from the recorded page id.
        shadowOf(info).clickMenuItem(R.id.activity_form_info_action_info);
        Intent next = shadowOf(info).getNextStartedActivity();
        assertEquals(FormInfoPropertiesActivity.class.getName(), next.getComponent().getClassName());
        FormInfoPropertiesActivity properties = open(FormInfoPropertiesActivity.class, next.getLongExtra("PageId", 0));
        assertEquals("|Version=3|Created by=ann", rows(properties, R.id.form_info_properties_activity_list_view_meta));
        assertEquals("|Owner=Ops|Site=", rows(properties, R.id.form_info_properties_activity_list_view_custom));

        // The open item starts the pages screen for the same page and finishes the info screen, so
        // Back does not lead back to it.
        shadowOf(info).clickMenuItem(R.id.activity_form_info_action_open);
        next = shadowOf(info).getNextStartedActivity();
        assertEquals(PagesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(PAGE, next.getLongExtra("PageId", 0));
        assertTrue(info.isFinishing());
    }

    @Test
    public void withoutAChosenListAllSixPropertiesShow() {
        // With no list set in REFERENCE_ID_3, all six built-in properties show in a fixed order.
        // The dates only need to be non-empty, and both user names come out empty.
        FormInfoPropertiesActivity properties = open(FormInfoPropertiesActivity.class, PAGE);

        assertTrue(rows(properties, R.id.form_info_properties_activity_list_view_meta).matches(
                "\\|ID=1\\|Version=3\\|Modified date=.+\\|Modified by=\\|Created date=.+\\|Created by="));
        assertEquals("", rows(properties, R.id.form_info_properties_activity_list_view_custom));
    }
}
