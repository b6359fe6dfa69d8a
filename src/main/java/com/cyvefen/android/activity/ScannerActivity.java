/*
 * Sets RESULT_CANCELED as soon as it is created, so every way out except confirm reports a cancel.
 * Confirm replaces that with RESULT_OK and the field's text. The starting screen reads
 * "scan_result" in its activity-result callback.
 */
package com.cyvefen.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.cyvefen.android.R;

/**
 * Reads a code (a SKU or barcode) for the screen that started it and hands it back as the
 * "scan_result" extra with RESULT_OK; back or cancel gives RESULT_CANCELED.
 *
 * The camera that reads the code on a real device is a device that can't be had here, so it is
 * replaced by typing the code into a field.
 */
public class ScannerActivity extends BasicActivity {

    private EditText codeEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scanner);

        codeEdit = (EditText) findViewById(R.id.scannerCodeEdit);

        // Leaving by the system back key returns this result as well.
        setResult(RESULT_CANCELED);
    }

    public void backButtonPress(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void confirmButtonPress(View v) {
        Intent intent = new Intent();
        // Whatever is in the field is returned, even empty text, so the caller has to check it.
        intent.putExtra("scan_result", codeEdit.getText().toString());
        setResult(RESULT_OK, intent);
        finish();
    }
}
