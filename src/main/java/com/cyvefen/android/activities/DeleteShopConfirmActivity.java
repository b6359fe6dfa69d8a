/*
 * Asks for the account password before deleting one shop, then sends the delete request through
 * ServiceAdapter with mhandler as the reply target. Each reply arrives as a Message whose bundle
 * "func" string names the call it answers. A successful delete is chained into a fetch of the
 * user's default shop, which replaces the global shop info before the activity returns RESULT_OK
 * with the deleted shop id. If no default shop is found, a LogoutEvent broadcast is sent and
 * RootActivity is started with FLAG_ACTIVITY_CLEAR_TOP. Error or rejection replies re-enable the
 * delete button and restore its label so the user can try again.
 */
package com.cyvefen.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ShopItem;

public class DeleteShopConfirmActivity extends AppCompatActivity
{

	private EditText passwordEdit;
	private Button deleteButton;
	/**
	 * Id of the shop to delete, read from the "shopId" extra; it is sent with the delete request
	 * and returned in the result intent.
	 */
	private String shopId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delete_shop_confirm);

        Intent intent = this.getIntent();
		// The launching intent must carry extras with a "shopId" string, since it is read
		// unconditionally here.
		shopId = intent.getExtras().getString("shopId");

		passwordEdit = (EditText)findViewById(R.id.deleteShopConfirmPasswordEditText);
        deleteButton = (Button)findViewById(R.id.deleteShopConfirmDeleteButton);
	}

	public void deleteShopConfirmBackButtonPress(View view)
    {
        finish();
    }

    /**
     * An empty password gets only a toast and no request. Otherwise the button is disabled and
     * relabelled as in progress, so further taps cannot send duplicate requests while a reply is
     * pending.
     */
    public void deleteShopConfirmDeleteButtonPress(View view)
    {
        if (passwordEdit.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "为了确保账号安全, 请输入密码。", Toast.LENGTH_LONG).show();
        } else {
            deleteButton.setEnabled(false);
            deleteButton.setText("处理中 ...");
            ServiceAdapter.deleteShop(passwordEdit.getText().toString(), shopId, mhandler);
        }
    }


	/**
	 * Receives every ServiceAdapter reply for this screen. The no-argument Handler constructor
	 * binds it to the looper of the thread that builds the activity, the main thread, so the UI
	 * changes below run there.
	 */
	Handler mhandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String func = bundle.getString("func");

            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                // A service error without a "statusError" string shows a generic network message;
                // one with it is passed to AppGlobal.showServiceStatusError.
                if (statusError == null) {
                    Toast.makeText(DeleteShopConfirmActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(DeleteShopConfirmActivity.this, statusError);
                }
                deleteButton.setEnabled(true);
                deleteButton.setText("删除");
            } else if (func.equals(ServiceAdapter.RPC_GET_DEFAULT_SHOP_INFO_BY_USER_ID)) {
                // After getting the default shop info from the server, global property 'shopInfo' will be updated by this
                ShopItem shopInfo = (ShopItem)bundle.getSerializable("retData");

                if (shopInfo.getShopId().equals("-1")) {
                    // User does not have any shop now, need use to create a new one
                    LocalBroadcastManager.getInstance(DeleteShopConfirmActivity.this).sendBroadcast(new Intent("LogoutEvent"));
                    // After the logout broadcast, clear-top finishes the activities above
                    // RootActivity, including this one, when RootActivity is already in the task.
                    Intent intent = new Intent(DeleteShopConfirmActivity.this, RootActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    DeleteShopConfirmActivity.this.startActivity(intent);

                    Toast.makeText(DeleteShopConfirmActivity.this, "对不起, 无法找到默认店铺。", Toast.LENGTH_LONG).show();
                } else {
                    // Only this branch replaces the global shop info, and it does so before the
                    // result is set and the activity finishes.
                    AppGlobal.getInstance().setShopInfo(shopInfo);

                    Intent intent = new Intent();
                    intent.putExtra("shopId", shopId);

                    DeleteShopConfirmActivity.this.setResult(RESULT_OK, intent);
                    DeleteShopConfirmActivity.this.finish();
                }
            } else if (func.equals(ServiceAdapter.RPC_DELETE_SHOP)) {
                // After deleting the shop, get the default shop from the server
                String result = bundle.getString("retData");

                // Only "SUCCESS" leaves the button disabled, because the default-shop request
                // reuses mhandler and its reply ends the flow. "INCORR_PASSWORD", "LAST" and any
                // other value each re-enable it and show their own message.
                if (result.equals("SUCCESS")) {
                    // Successfully deleted the shop
                    ServiceAdapter.getDefaultShopInfoByUserId(mhandler);
                } else if (result.equals("INCORR_PASSWORD")){
                    // Incorrect password
                    deleteButton.setEnabled(true);
                    deleteButton.setText("删除");
                    Toast.makeText(getApplicationContext(), "密码输入不正确", Toast.LENGTH_LONG).show();
                } else if (result.equals("LAST")){
                    // The last shop of the account cannot be deleted
                    deleteButton.setEnabled(true);
                    deleteButton.setText("删除");
                    Toast.makeText(getApplicationContext(), "无法删除全部店铺，请至少保留一个店铺在帐号中。", Toast.LENGTH_LONG).show();
                } else {
                    deleteButton.setEnabled(true);
                    deleteButton.setText("删除");
                    Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                }
            }
        }
    };
}
