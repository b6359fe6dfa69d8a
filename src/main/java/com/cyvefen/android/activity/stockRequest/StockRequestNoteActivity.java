/*
 * Edits a free-text note: it shows the "notes" string from the launching intent, and on save
 * returns the box text under the same key with RESULT_OK. Back finishes without setting a result.
 */
package com.cyvefen.android.activity.stockRequest;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.R;

public class StockRequestNoteActivity extends AppCompatActivity {

    private EditText noteEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_request_note);

        Bundle bundle = getIntent().getExtras();

        noteEdit = (EditText)findViewById(R.id.stockRequestNoteEdit);
        // The launching intent must carry extras; if the "notes" key is missing, getString yields
        // null and the box starts empty.
        noteEdit.setText(bundle.getString("notes"));
    }


    public void backButtonPress(View v)
    {
        finish();
    }


    public void saveButtonPress(View v)
    {
        Bundle bundle = new Bundle();
        bundle.putString("notes", noteEdit.getText().toString());

        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(-1, intent);

        finish();
    }
}
