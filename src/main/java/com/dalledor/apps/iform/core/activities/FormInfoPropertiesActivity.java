/*
 * Lists a form's properties in two lists, both drawn from the page named by the "PageId" extra.
 * The first shows standard fields such as id, version and the created and modified stamps. The
 * second shows free key/value pairs. Both lists are driven by semicolon-separated directives in
 * the page's referenceId3. Each list's height is set to its total row height, so every row shows
 * at once.
 */
package com.dalledor.apps.iform.core.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCPage;
import com.dalledor.apps.iform.core.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormInfoPropertiesActivity extends Activity {

    private ZCPage mPage;
    private ListView mMetaListView;
    private ListView mCustomListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_info_properties);

        Bundle b = getIntent().getExtras();
        long formId = b.getLong("PageId");

        mPage = new ZCPage(formId);
        mPage.load();

        Util.prepareActionBar(this, getString(R.string.activity_form_info_properties_title));
        getActionBar().setDisplayHomeAsUpEnabled(true);

        Util.prepareViewBackground(this, findViewById(R.id.form_info_properties_background_view));

        mMetaListView = (ListView) findViewById(R.id.form_info_properties_activity_list_view_meta);
        mCustomListView = (ListView) findViewById(R.id.form_info_properties_activity_list_view_custom);

        // Keys are lower case so directive names match in any case; each value holds a localized
        // label and the text shown.
        HashMap<String, String[]> metaValues = new HashMap<>();
        metaValues.put("id", new String[]{getString(R.string.form_info_properties_id), Long.toString(mPage.getPrimaryKey())});
        metaValues.put("version", new String[]{getString(R.string.form_info_properties_version), Integer.toString(mPage.getVersion())});
        metaValues.put("modified_date", new String[]{getString(R.string.form_info_properties_modified_date), mPage.getModifiedDate().toString()});
        metaValues.put("modified_by", new String[]{getString(R.string.form_info_properties_modified_by), mPage.getModifiedBy()});
        metaValues.put("created_date", new String[]{getString(R.string.form_info_properties_created_date), mPage.getCreatedDate().toString()});
        metaValues.put("created_by", new String[]{getString(R.string.form_info_properties_created_by), mPage.getCreatedBy()});

        List<String[]> metaPropertyList = new ArrayList<>();
        List<String[]> customPropertyList = new ArrayList<>();

        String referenceId3 = mPage.getReferenceId3();

        // For example, "FORMINFO_PROPERTYLIST=Version,ID;
        // FORMINFO_CUSTOMPROPERTYLIST=Owner,Ops,Zone" yields meta rows version then id, and custom
        // rows Owner=Ops and Zone with an empty value.
        if (referenceId3 != null && !referenceId3.isEmpty()) {
            String[] parts = referenceId3.split(";");
            String part;
            Pattern regex;
            Matcher matcher;

            for (String p : parts) {
                part = p.trim();

                // find() rather than matches() lets the directive sit anywhere in the part; names
                // hold only letters, digits and underscores, unknown names are skipped, and
                // repeated names are added again.
                regex = Pattern.compile("FORMINFO_PROPERTYLIST=([a-zA-Z0-9_]+(,[a-zA-Z0-9_]+)*)");
                matcher = regex.matcher(part);

                if (matcher.find()) {
                    String[] propList = matcher.group(1).split(",");

                    for (String prop : propList) {

                        if (metaValues.containsKey(prop.toLowerCase())) {
                            metaPropertyList.add(metaValues.get(prop.toLowerCase()));
                        }
                    }
                }

                // Custom keys and values cannot contain commas or semicolons, as those separate
                // entries and directives.
                regex = Pattern.compile("FORMINFO_CUSTOMPROPERTYLIST=([^,;]+(,[^,;]+)*)");
                matcher = regex.matcher(part);

                if (matcher.find()) {
                    String[] propList = matcher.group(1).split(",");

                    // Entries come in key,value pairs; a trailing key gets an empty value
                    for (int i = 0; i < propList.length; i++) {
                        String prop = propList[i];
                        String val = "";

                        if (i + 1 < propList.length) {
                            i++;
                            val = propList[i];
                        }

                        customPropertyList.add(new String[]{prop, val});
                    }
                }
            }
        }

        // When no directive named a known field, all six appear in a fixed order.
        if (metaPropertyList.isEmpty()) {
            metaPropertyList.add(metaValues.get("id"));
            metaPropertyList.add(metaValues.get("version"));
            metaPropertyList.add(metaValues.get("modified_date"));
            metaPropertyList.add(metaValues.get("modified_by"));
            metaPropertyList.add(metaValues.get("created_date"));
            metaPropertyList.add(metaValues.get("created_by"));
        }

        mMetaListView.setAdapter(new FormInfoPropertiesAdapter(this, metaPropertyList));
        mCustomListView.setAdapter(new FormInfoPropertiesAdapter(this, customPropertyList));

        setListViewHeightBasedOnChildren(mMetaListView);
        setListViewHeightBasedOnChildren(mCustomListView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public class FormInfoPropertiesAdapter extends ArrayAdapter {

        List mPropertyList;

        public FormInfoPropertiesAdapter(Context context, List propertyList) {
            super(context, R.layout.list_item_form_info_properties, R.id.form_info_properties_list_key, propertyList);
            this.mPropertyList = propertyList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView inflates the row and fills the key view with the array's toString();
            // the next lines replace that text with the real key and value.
            View view = super.getView(position, convertView, parent);
            TextView txtViewKey = (TextView) view.findViewById(R.id.form_info_properties_list_key);
            TextView txtViewValue = (TextView) view.findViewById(R.id.form_info_properties_list_value);

            txtViewKey.setText(((String[]) mPropertyList.get(position))[0]);
            txtViewValue.setText(((String[]) mPropertyList.get(position))[1]);

            return view;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        /**
         * Rows are shown for reading only, so none can be clicked or selected.
         */
        @Override
        public boolean isEnabled(int pos) {
            return false;
        }
    }

    /**
     * Adds the natural height of every row, plus the dividers between rows, and sets that as the
     * list's height, so the list needs no scrolling of its own.
     */
    private void setListViewHeightBasedOnChildren(ListView mListView) {
        ArrayAdapter adapter = (ArrayAdapter) mListView.getAdapter();

        if (adapter == null) {
            // No adapter set yet.
            return;
        }

        int totalHeight = 0;

        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row for each measurement.
            View listItem = adapter.getView(i, null, mListView);
            // With no constraint in either dimension each row reports its natural height.
            listItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = mListView.getLayoutParams();
        int divHeight = mListView.getDividerHeight();
        // Dividers sit only between rows; for example, six rows of 40 px with 1 px dividers give
        // 240 + 5 = 245 px.
        params.height = totalHeight + (divHeight * (adapter.getCount() - 1));
        mListView.setLayoutParams(params);
        mListView.requestLayout();
    }
}
