/*
 * Edits or deletes one courier, which is passed in as a serialized CourierItem. Name and website
 * edits, or a confirmed delete, go through ServiceAdapter by courier id alone, with no shop id,
 * and replies return through mhandler, keyed by "func". Both buttons are disabled while a request
 * is pending. A successful reply returns RESULT_OK with an "action" of "UPDATE" or "DELETE" and
 * the courier item. Failures restore the buttons and show a toast.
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
import com.cyvefen.android.data.CourierItem;

public class EditCourierActivity extends AppCompatActivity
{

	private EditText courierNameEdit;
	private EditText courierWebsiteEdit;
    private Button updateButton;
    private Button deleteButton;
	/**
	 * Courier being edited. On a successful update its name and website are overwritten in place,
	 * and this same object is returned to the caller.
	 */
	private CourierItem courierInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_courier);


		Intent intent = this.getIntent();
		Bundle data = intent.getExtras();

        // The launching intent must carry a Serializable CourierItem under "courierItem"; both
        // edit fields are prefilled from it.
        courierInfo = (CourierItem)data.getSerializable("courierItem");

		courierNameEdit = (EditText)findViewById(R.id.editCourierNameEditText);
		courierNameEdit.setText(courierInfo.getCourierName());

		courierWebsiteEdit = (EditText)findViewById(R.id.editCourierWebsiteEditText);
		courierWebsiteEdit.setText(courierInfo.getCourierWebsite());

        updateButton = (Button)findViewById(R.id.editCourierUpdateButton);
        deleteButton = (Button)findViewById(R.id.editCourierDeleteButton);
	}

	public void editCourierBackButtonPress(View view)
    {
        this.finish();
    }

    public void editCourierUpdateButtonPress(View view)
    {
        // Only the name is required. The website is sent as typed and may be empty.
        if (courierNameEdit.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "请输入快递公司名称", Toast.LENGTH_LONG).show();
        } else {
            deleteButton.setEnabled(false);
            updateButton.setEnabled(false);
            updateButton.setText("保存中 ...");
            ServiceAdapter.updateCourier(courierInfo.getCourierId(), courierNameEdit.getText().toString(),
                                        courierWebsiteEdit.getText().toString(), mhandler);
        }
    }

    public void editCourierDeleteButtonPress(View view)
    {
        // Nothing is sent until the user confirms; the cancel button only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("删除")
                .setMessage("您确定要删除吗?")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        deleteButton.setEnabled(false);
                        updateButton.setEnabled(false);
                        deleteButton.setText("删除中 ...");
                        ServiceAdapter.deleteCourier(courierInfo.getCourierId(), mhandler);
                    }
                }).setNegativeButton("取消", null).show();
    }

    /**
     * Dispatches on "func". Each request branch re-enables the button that request did not start
     * from, and sets the other by the "retData" result.
     */
    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String func = bundle.getString("func");

            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                if (statusError == null) {
                    Toast.makeText(EditCourierActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(EditCourierActivity.this, statusError);
                }
                // Any service error resets both buttons and labels, since it may answer either
                // request.
                updateButton.setEnabled(true);
                updateButton.setText("保存");
                deleteButton.setEnabled(true);
                deleteButton.setText("删除");
            } else if (func.equals(ServiceAdapter.RPC_UPDATE_COURIER)) {
                String result = bundle.getString("retData");
                deleteButton.setEnabled(true);

                if (result.equals("SUCCESS")) {
                    // Both fields are copied into the item only after "SUCCESS", so the returned
                    // item matches what the server accepted.
                    courierInfo.setCourierName(courierNameEdit.getText().toString());
                    courierInfo.setCourierWebsite(courierWebsiteEdit.getText().toString());

                    Bundle resData = new Bundle();
                    resData.putString("action", "UPDATE");
                    resData.putSerializable("courierItem", courierInfo);

                    Intent intent = new Intent();
                    intent.putExtras(resData);

                    EditCourierActivity.this.setResult(RESULT_OK, intent);
                    EditCourierActivity.this.finish();
                } else {
                    updateButton.setEnabled(true);
                    updateButton.setText("保存");
                    Toast.makeText(getApplicationContext(), "更新快递信息失败", Toast.LENGTH_LONG).show();
                }
            } else if (func.equals(ServiceAdapter.RPC_DELETE_COURIER)) {
                String result = bundle.getString("retData");
                // The update button is re-enabled at once. Only the delete button waits on the
                // result, and on success the activity finishes.
                updateButton.setEnabled(true);

                if (result.equals("SUCCESS")) {
                    Bundle resData = new Bundle();
                    resData.putString("action", "DELETE");
                    // The returned item is the unchanged original, and "DELETE" tells the caller
                    // to treat it as removed.
                    resData.putSerializable("courierItem", courierInfo);

                    Intent intent = new Intent();
                    intent.putExtras(resData);

                    EditCourierActivity.this.setResult(RESULT_OK, intent);
                    EditCourierActivity.this.finish();
                } else {
                    deleteButton.setEnabled(true);
                    deleteButton.setText("删除");
                    Toast.makeText(getApplicationContext(), "删除快递信息失败", Toast.LENGTH_LONG).show();
                }
            }
        }
    };
}
