/*
 * Edits or deletes one category, which is passed in as a serialized CategoryItem. Both requests go
 * through ServiceAdapter with the current shop id from AppGlobal, and their replies come back
 * through mhandler, keyed by the bundle's "func" string. While a request is pending, both buttons
 * are disabled. On success the activity returns RESULT_OK with an "action" of "UPDATE" or "DELETE"
 * plus the category item. On failure it restores the buttons and shows a toast. AppGlobal must
 * already hold shop info before either request is sent.
 */
package com.cyvefen.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.data.CategoryItem;

public class EditCategoryActivity extends AppCompatActivity
{

	private EditText categoryEdit;
    private Button updateButton;
    private Button deleteButton;
	/**
	 * Category being edited. On a successful update its name is changed in place, and this same
	 * object is put into the result.
	 */
	private CategoryItem categoryInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_category);

		Intent intent = this.getIntent();
		Bundle data = intent.getExtras();

		// The launching intent must carry a Serializable CategoryItem under "categoryItem"; its
		// name prefills the edit field.
		categoryInfo = (CategoryItem)data.getSerializable("categoryItem");

		categoryEdit = (EditText)findViewById(R.id.editCategoryEditText);
        updateButton = (Button)findViewById(R.id.editCategoryUpdateButton);
        deleteButton = (Button)findViewById(R.id.editCategoryDeleteButton);

		categoryEdit.setText(categoryInfo.getCategoryName());
	}

	public void editCategoryBackButtonPress(View view)
    {
        this.finish();
    }

    /**
     * An empty name is rejected with a toast. Otherwise both buttons are disabled so an update and
     * a delete are never pending together, and the new name is sent with the shop id and category
     * id.
     */
    public void editCategoryUpdateButtonPress(View view)
    {
        if (categoryEdit.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "请输入种类名称", Toast.LENGTH_LONG).show();
        } else {
            updateButton.setEnabled(false);
            deleteButton.setEnabled(false);
            updateButton.setText("保存中 ...");
            ServiceAdapter.updateCategory(AppGlobal.getInstance().getShopInfo().getShopId(),
                                            categoryInfo.getCategoryId(), categoryEdit.getText().toString(), mhandler);
        }
    }

    /**
     * The delete request is sent only from the dialog's positive button. The negative button has a
     * null listener, so it just dismisses the dialog and leaves both buttons as they were.
     */
    public void editCategoryDeleteButtonPress(View view)
    {
        new AlertDialog.Builder(this)
                .setTitle("删除")
                .setMessage("您确定要删除吗?")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        updateButton.setEnabled(false);
                        deleteButton.setEnabled(false);
                        deleteButton.setText("删除中 ...");
                        ServiceAdapter.deleteCategory(AppGlobal.getInstance().getShopInfo().getShopId(),
                                                        categoryInfo.getCategoryId(), mhandler);
                    }
                }).setNegativeButton("取消", null).show();
    }

    /**
     * Dispatches on "func". The branch for each request re-enables the other button at once, and
     * handles the button it started from according to "retData".
     */
    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String func = bundle.getString("func");

            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                if (statusError == null) {
                    Toast.makeText(EditCategoryActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(EditCategoryActivity.this, statusError);
                }
                // A service error may answer either request, so both buttons and both labels are
                // reset.
                deleteButton.setEnabled(true);
                updateButton.setEnabled(true);
                updateButton.setText("保存");
                deleteButton.setText("删除");
            } else if (func.equals(ServiceAdapter.RPC_UPDATE_CATEGORY)) {
                String result = bundle.getString("retData");
                // The delete button is re-enabled right away; only the update button depends on
                // the outcome, and on success the activity finishes anyway.
                deleteButton.setEnabled(true);

                if (result.equals("SUCCESS")) {
                    // The name is written into the item only after "SUCCESS", so a rejected name
                    // never reaches the returned item.
                    categoryInfo.setCategoryName(categoryEdit.getText().toString());

                    Bundle resData = new Bundle();
                    resData.putString("action", "UPDATE");
                    resData.putSerializable("categoryItem", categoryInfo);

                    Intent intent = new Intent();
                    intent.putExtras(resData);

                    EditCategoryActivity.this.setResult(RESULT_OK, intent);
                    EditCategoryActivity.this.finish();
                } else if (result.equals("EXIST")) {
                    updateButton.setEnabled(true);
                    updateButton.setText("保存");
                    Toast.makeText(getApplicationContext(), "种类名称已经存在", Toast.LENGTH_LONG).show();
                } else {
                    updateButton.setEnabled(true);
                    updateButton.setText("保存");
                    Toast.makeText(getApplicationContext(), "更新种类失败", Toast.LENGTH_LONG).show();
                }
            } else if (func.equals(ServiceAdapter.RPC_DELETE_CATEGORY)) {
                String result = bundle.getString("retData");
                updateButton.setEnabled(true);

                if (result.equals("SUCCESS")) {
                    Bundle resData = new Bundle();
                    // The "action" value tells the caller that the item was deleted rather than
                    // updated; the item sent back is the one received, unchanged.
                    resData.putString("action", "DELETE");
                    resData.putSerializable("categoryItem", categoryInfo);

                    Intent intent = new Intent();
                    intent.putExtras(resData);

                    EditCategoryActivity.this.setResult(RESULT_OK, intent);
                    EditCategoryActivity.this.finish();
                } else {
                    deleteButton.setEnabled(true);
                    deleteButton.setText("删除");
                    Toast.makeText(getApplicationContext(), "删除种类失败", Toast.LENGTH_LONG).show();
                }
            }
        }
    };
}
