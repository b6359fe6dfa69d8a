/*
 * Lets the user change the current shop's code and name, starting from the values in the shop
 * object held by the AppGlobal singleton. saveButtonPress checks the input locally and only then
 * sends shop_id, code and name to the "edit_shop_code_name/update_code_name" service through
 * ServiceAdapter. Its onComplete callback either copies the new values into the shared shop object
 * and closes with RESULT_OK, or shows a toast and unlocks the form for another try.
 */
package com.cyvefen.android.activity.shop;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.activity.BasicActivity;

import org.json.JSONObject;

public class EditShopCodeNameActivity extends BasicActivity {
    private EditText codeEdit, nameEdit;
    private Button saveButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_shop_code_name);

        codeEdit = (EditText) findViewById(R.id.editShopCodeNameCodeEdit);
        nameEdit = (EditText) findViewById(R.id.editShopCodeNameNameEdit);
        saveButton =  (Button) findViewById(R.id.editShopCodeNameSaveButton);

        codeEdit.setText(AppGlobal.getInstance().getShop().getShopCode());
        nameEdit.setText(AppGlobal.getInstance().getShop().getShopName());
    }

    public void backButtonPress(View view){
        finish();
    }

    public void saveButtonPress(View view){
        // Checks run in order and only the first failing one shows a toast; for example a name of
        // "ab" is rejected, while "abc" passes on to the code checks.
        if(TextUtils.isEmpty(nameEdit.getText().toString())|| nameEdit.getText().toString().length() < 3) {
            Toast.makeText(getApplicationContext(), "请填写三个字符以上的店铺名称", Toast.LENGTH_LONG).show();
        }else if(TextUtils.isEmpty(codeEdit.getText().toString()) || codeEdit.getText().toString().length() < 3){
            Toast.makeText(getApplicationContext(), "请填写三个字符以上的店铺标识", Toast.LENGTH_LONG).show();
        }else if(!AppGlobal.isStringAlphaNumericHyphen(codeEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "店铺标识只能含英文和数字和横线(-)", Toast.LENGTH_LONG).show();
        }else{
            // The form is locked while the request is in flight so a second tap cannot send a
            // duplicate, and so the fields still hold the values that were sent when onComplete
            // copies them into the shop object.
            codeEdit.setEnabled(false);
            nameEdit.setEnabled(false);
            saveButton.setEnabled(false);
            saveButton.setText("保存中...");
            new ServiceAdapter("edit_shop_code_name/update_code_name", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String result, JSONObject responseContent) {
                    // Only the two recognised outcomes clear this flag, so any other result, any
                    // other return_data value, or an exception from getString ends in the generic
                    // failure toast.
                    boolean isFail = true;
                    if (result.equals("SUCCESS")) {
                        try {
                            String returnData = responseContent.getString("return_data");
                            if (returnData.equals("SUCCESS")) {
                                // The shared shop object is updated only after the server
                                // confirms, so other screens reading AppGlobal see the new code
                                // and name from then on.
                                AppGlobal.getInstance().getShop().setShopCode(codeEdit.getText().toString());
                                AppGlobal.getInstance().getShop().setShopName(nameEdit.getText().toString());
                                setResult(RESULT_OK);
                                finish();
                                isFail = false;
                            }else{
                                // A code that is already taken gets its own toast and clears
                                // isFail, so the generic failure toast is not shown as well, and
                                // the activity stays open for a new code.
                                if(returnData.equals("SHOP_CODE_EXISTS")){
                                    Toast.makeText(getApplicationContext(), "店铺标识已经存在，请更换店铺标识。", Toast.LENGTH_LONG).show();
                                    isFail = false;
                                }
                            }
                        } catch (Exception e) {

                        }
                    }
                    if(isFail){
                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }
                    // Runs for every outcome; on success the activity is already finishing.
                    codeEdit.setEnabled(true);
                    nameEdit.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                    //end onComplete
                }
            }).execute(
                    new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<String, String>("code", codeEdit.getText().toString()),
                    new Pair<String, String>("name", nameEdit.getText().toString())
            );
        }
    }
}
