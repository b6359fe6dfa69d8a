/*
 * Adds or deducts a customer's points by a whole number the user enters. onCreate reads the
 * customer and the "increasePoint" flag from the launching intent and sets the titles to match.
 * The OK handler validates the input, makes a deduction negative, disables the button and calls
 * ServiceAdapter. mhandler receives the reply: on success it returns the signed amount as "points"
 * with RESULT_OK and finishes, otherwise it re-enables the button and shows a message.
 */
package com.cyvefen.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ShopCustomerItem;

public class ChangeCustomerPointsActivity extends AppCompatActivity {

    private TextView titleTextView;;
    private EditText pointValEdit;
    private TextView subjectTextView;
    private Button okButton;
    private ShopCustomerItem shopCustomerItem;
    /**
     * Chosen by the caller; false means deduct.
     */
    private boolean increasePointMode;
    /**
     * Holds the signed amount last sent, as text. It is set before the service call because the
     * success reply returns it; for example, deducting 5 stores "-5".
     */
    private String pointValue = "0";

    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String func = bundle.getString("func");

            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                if (statusError == null) {
                    Toast.makeText(ChangeCustomerPointsActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(ChangeCustomerPointsActivity.this, statusError);
                }

                // Undoes the disabled saving state set in the OK handler, so the user can retry.
                okButton.setEnabled(true);
                okButton.setText("确定");
            } else if (func.equals(ServiceAdapter.RPC_CHANGE_SHOP_CUSTOMER_POINTS)) {
                String retLogId = bundle.getString("retData");

                // The current action replies "SUCCESS" when the change was made (else e.g.
                // "INSUFFICIENT_POINTS").
                if (retLogId.equals("SUCCESS")) {
                    Bundle resData = new Bundle();
                    resData.putString("points", pointValue);

                    Intent intent = new Intent();
                    intent.putExtras(resData);
                    setResult(Activity.RESULT_OK, intent);

                    finish();
                } else {
                    okButton.setEnabled(true);
                    okButton.setText("确定");

                    Toast.makeText(getApplicationContext(), "更改积分失败。", Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    public ChangeCustomerPointsActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_customer_points);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        shopCustomerItem = (ShopCustomerItem) bundle.getSerializable("shopCustomerItem");
        // Bundle.getBoolean returns false for a missing key, so a caller that omits the flag gets
        // deduct mode.
        increasePointMode = bundle.getBoolean("increasePoint");

        pointValEdit = (EditText)findViewById(R.id.changeCustomerPointsValueEditText);

        titleTextView = (TextView)findViewById(R.id.changeCustomerPointsTitleTextView);;
        subjectTextView = (TextView)findViewById(R.id.changeCustomerPointsSubjectTextView);

        TextView noteTextView = (TextView)findViewById(R.id.changeCustomerPointsNotesTextView);
        // Only deduct mode shows the note view; otherwise the two modes differ just in their
        // titles.
        if (increasePointMode) {
            noteTextView.setVisibility(View.GONE);

            titleTextView.setText("手动增加积分");
            subjectTextView.setText("增加积分");
        } else {
            noteTextView.setVisibility(View.VISIBLE);

            titleTextView.setText("手动扣除积分");
            subjectTextView.setText("扣除积分");
        }

        okButton = (Button)findViewById(R.id.changeCustomerPointsOKButton);
    }

    public void changeCustomerPointsBackButtonPress(View view) {
        finish();
    }

    public void changeCustomerPointsOKButtonPress(View view) {
        // The checks run in order (empty, not an integer according to AppGlobal.isInteger, then
        // not positive), and only the first one that fails is reported.
        if (pointValEdit.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "请输入积分", Toast.LENGTH_LONG).show();
        } else if (!AppGlobal.isInteger(pointValEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "积分必须是整数", Toast.LENGTH_LONG).show();
        } else {
            int pointVal = Integer.parseInt(pointValEdit.getText().toString());

            // Zero and negative entries fall to the message below, because the sign comes from the
            // mode rather than from the user's input.
            if (pointVal > 0) {
                okButton.setEnabled(false);
                okButton.setText("保存中 ...");

                if (increasePointMode) {
                    pointValue = String.valueOf(pointVal);
                    // The reply comes back to mhandler as RPC_CHANGE_SHOP_CUSTOMER_POINTS.
                    ServiceAdapter.changeShopCustomerPoints(AppGlobal.getInstance().getShopInfo().getShopId(), shopCustomerItem.getShopCustomerId(), pointValue, "MANUALLY_UPDATE", "0", "手动增加 " + pointValue + " 积分", mhandler);
                } else {
                    // A deduction sends the negated value. For example, an entry of 20 sends
                    // "-20", and the description reads "手动扣除 -20 积分".
                    pointValue = String.valueOf(0 - pointVal);
                    ServiceAdapter.changeShopCustomerPoints(AppGlobal.getInstance().getShopInfo().getShopId(), shopCustomerItem.getShopCustomerId(), pointValue, "MANUALLY_UPDATE", "0", "手动扣除 " + pointValue + " 积分", mhandler);
                }
            } else {
                Toast.makeText(getApplicationContext(), "填入的积分不能小于0，扣除积分前面不需要添加负号（-）。", Toast.LENGTH_LONG).show();
            }
        }
    }
}
