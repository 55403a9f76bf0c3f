/*
 * Shows a push message from the "Message" intent extra in a title-less activity, tinted with the
 * company colours when they can be read. onDoneClick closes it.
 */
package com.dalledor.apps.iform.core.server.gcm;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;

public class GcmAlertDialog extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_notification);

        // Show message
        TextView messageTextView = (TextView)findViewById(R.id.dialog_notification_message);
        messageTextView.setText(getIntent().getStringExtra("Message"));

        // Any exception while applying the company colours is swallowed, which leaves the layout's
        // own colours in place.
        try{
            findViewById(R.id.titlebar).setBackgroundColor(ZCCompanyInfo.getSharedCompanyInfo().getBaseColorInt());
            ((TextView)findViewById(R.id.dialog_title)).setTextColor(ZCCompanyInfo.getSharedCompanyInfo().getTopTextColorInt());
        }catch (Exception e){}
    }

    public void onDoneClick(View view) {
        finish();
    }
}
