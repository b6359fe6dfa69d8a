/*
 * Edits a customer's notes: it shows the text passed in the "shopCustomerNotes" extra and, on OK,
 * returns the edited text under the same key with RESULT_OK, while the back button finishes
 * without setting a result.
 */
package com.cyvefen.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.cyvefen.android.R;

public class ChangeCustomerNotesActivity extends AppCompatActivity {

    private EditText notesEdit;

    public ChangeCustomerNotesActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_customer_notes);

        Intent intent = getIntent();

        notesEdit = (EditText)findViewById(R.id.changeCustomerNotesContentEditText);
        notesEdit.setText(intent.getStringExtra("shopCustomerNotes"));
    }

    public void changeCustomerNotesBackButtonPress(View view) {
        finish();
    }

    public void changeCustomerNotesOKButtonPress(View view) {
        Intent intent = new Intent();
        // Returns whatever the field holds, even an empty string; nothing is validated.
        intent.putExtra("shopCustomerNotes", notesEdit.getText().toString());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
