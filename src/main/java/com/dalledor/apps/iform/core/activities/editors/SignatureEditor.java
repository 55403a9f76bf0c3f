/*
 * Lets the user draw a signature on a SignatureView and stores the drawn bitmap as the edited
 * value. After the layout is inflated, onLayoutInflated wires three buttons: clear empties the
 * drawing, cancel closes the screen and accept goes through the inherited onSaveClick.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.view.View;
import android.view.ViewStub;
import android.widget.Button;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.widget.SignatureView;

public class SignatureEditor extends EditorBase {

    /**
     * Set in onLayoutInflated; saveToDataObject reads it, so saving must not happen before the
     * layout has been inflated.
     */
    SignatureView _signatureView;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.editor_signature;
    }

    @Override
    protected void onLayoutInflated(ViewStub stub, View inflated) {
        _signatureView = (SignatureView) findViewById(R.id.signature_surface);
        assert _signatureView != null;

        Button button = (Button)findViewById(R.id.clear_button);
        assert button != null;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _signatureView.clear();
            }
        });

        // The same local is reused for each button, so each listener must be attached right after
        // its own lookup.
        button = (Button)findViewById(R.id.cancel_button);
        assert button != null;

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel only closes the screen; saveToDataObject is not called here, so
                // _dataObject keeps the value it had.
                finish();
            }
        });

        button = (Button)findViewById(R.id.accept_button);
        assert button != null;

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSaveClick(view);
            }
        });
    }

    /**
     * Replaces _dataObject with whatever bitmap the view returns at this moment, dropping the
     * earlier value.
     */
    @Override
    protected void saveToDataObject() {
        // Obtain the image from the view.
        _dataObject = _signatureView.getBitmap();
    }

}
