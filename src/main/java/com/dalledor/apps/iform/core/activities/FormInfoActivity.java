/*
 * Shows one form's summary: its label, version, description and icon, loaded from the page whose
 * key arrives in the "PageId" extra. The icon is hidden, and the description widened to the left
 * edge, when the description is absent, there is no icon, or the screen is narrower than a set
 * dimension. The action-bar "open" item starts either the map or the list of pages for this form
 * and closes this screen. The info item opens the properties screen on top of it.
 */
package com.dalledor.apps.iform.core.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCPage;
import com.dalledor.apps.iform.core.util.Util;

import java.util.HashMap;

public class FormInfoActivity extends Activity {

    /**
     * Loaded once in onCreate; the menu handlers read its key, label and location flag from it.
     */
    private ZCPage mPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_info);

        Bundle b = getIntent().getExtras();
        // The caller must pass extras, or getExtras() is null; a missing "PageId" key yields 0.
        long formId = b.getLong("PageId");

        mPage = new ZCPage(formId);
        mPage.load();

        Util.prepareActionBar(this, getString(R.string.activity_form_info_title));
        // getActionBar() can return null, for example under a theme with no action bar, hence the
        // check.
        if (getActionBar() != null)
            getActionBar().setDisplayHomeAsUpEnabled(true);

        Util.prepareViewBackground(this, findViewById(R.id.form_info_activity_background));

        TextView txtFormName = (TextView) findViewById(R.id.form_info_activity_form_name);
        txtFormName.setText(mPage.getLabel());
        TextView txtFormVersion = (TextView) findViewById(R.id.form_info_activity_form_version);
        // The localized version label is followed by the page's version number.
        txtFormVersion.setText(String.format("%s %d", getString(R.string.prefs_version), mPage.getVersion()));
        String formDescription = mPage.getDescription();

        boolean validDescription = true;

        TextView txtFormDescription = (TextView) findViewById(R.id.form_info_activity_form_description);

        // A null or empty description, or the literal text "Description", counts as having no
        // description.
        if (formDescription == null || formDescription.length() <= 0 || formDescription.equals("Description")) {
            validDescription = false;
        } else {
            txtFormDescription.setText(mPage.getDescription());
        }

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        // getDimension returns pixels for this density, so it compares directly with the screen
        // width from getSize.
        int minimumIconWidth = (int) getResources().getDimension(R.dimen.form_info_view_show_icon_minimum_width);

        Bitmap bitmap = mPage.getIcon();

        ImageView formIcon = (ImageView) findViewById(R.id.form_info_activity_form_icon);

        // Any one of the three conditions hides the icon; only when all three fail is the bitmap
        // shown.
        if (!validDescription || bitmap == null || screenWidth < minimumIconWidth) {
            View svDescription = findViewById(R.id.form_info_activity_form_description_scroll);
            formIcon.setVisibility(View.GONE);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) svDescription.getLayoutParams();

            // ALIGN_PARENT_START exists only from API 17. ALIGN_PARENT_LEFT is added on every
            // version. Any non-zero value turns such a rule on, so 1 acts as RelativeLayout.TRUE.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START, 1);
            }

            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
        } else {
            formIcon.setImageBitmap(mPage.getIcon());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_form_info_action, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This maps each menu item id to its drawable for Util to apply before the menu is
        // displayed.
        HashMap<Integer, Integer> hmIcons = new HashMap<>();
        hmIcons.put(R.id.activity_form_info_action_open, R.drawable.action_bar_right_arrow);
        hmIcons.put(R.id.activity_form_info_action_info, R.drawable.action_bar_info);

        Util.prepareActionBarMenuItems(this, menu, hmIcons);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        if (id == R.id.activity_form_info_action_open) {
            Intent intent;
            // The map opens only when the form allows location changes and a network is available.
            // Without a network the list opens instead, with a toast; without the permission it
            // opens silently.
            if (mPage.isLocationChangeAllowed()) {
                if (Util.isNetworkAvailable(this)) {
                    intent = new Intent(this, PagesMapActivity.class);

                } else {
                    intent = new Intent(this, PagesActivity.class);
                    Util.displayToast(this, getString(R.string.msg_map_requires_internet));
                }

            } else {
                intent = new Intent(this, PagesActivity.class);
            }

            intent.putExtra("PageId", mPage.getPrimaryKey());
            intent.putExtra("FormName", mPage.getLabel());
            startActivity(intent);
            // finish() takes this screen off the back stack, so Back from the pages screen skips
            // it.
            finish();

            return true;
        }

        if (id == R.id.activity_form_info_action_info) {
            Intent intent;

            intent = new Intent(this, FormInfoPropertiesActivity.class);
            intent.putExtra("PageId", mPage.getPrimaryKey());
            // No finish here, so Back from the properties screen returns to this one.
            startActivity(intent);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
