/*
 * Menu screen for staff features. When the shop lacks a valid enterprise subscription or trial,
 * the four entry labels are greyed out. Each handler still calls checkEnterpriseSubscription()
 * before acting. Two entries open ManageStaffActivity and StaffSalesActivity, and the other two
 * launch separate companion apps by package name, falling back to their download pages on the
 * official website.
 */
package com.cyvefen.android.activity.staff;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.Endpoints;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;

public class StaffActivity extends BasicActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_staff);

        // Only the label colours change here; the taps still reach the handlers, which are gated
        // by checkEnterpriseSubscription.
        if(!AppGlobal.getInstance().shopHasValidEnterpriseSubscriptionOrTrial()){
            ((TextView)findViewById(R.id.staffManageLabelText)).setTextColor(getResources().getColor(R.color.colorAppDisabledText));
            ((TextView)findViewById(R.id.staffSalesLabelText)).setTextColor(getResources().getColor(R.color.colorAppDisabledText));
            ((TextView)findViewById(R.id.staffSalesAppLabelText)).setTextColor(getResources().getColor(R.color.colorAppDisabledText));
            ((TextView)findViewById(R.id.staffStockAppLabelText)).setTextColor(getResources().getColor(R.color.colorAppDisabledText));
        }
    }

    public void backButtonPress(View view){
        finish();
    }

    public void manageStaffPress(View view){
        if(checkEnterpriseSubscription()){
            Intent intent = new Intent(this, ManageStaffActivity.class);
            startActivity(intent);
        }
    }

    public void staffSalesPress(View view){
        if(checkEnterpriseSubscription()){
            Intent intent = new Intent(this, StaffSalesActivity.class);
            startActivity(intent);
        }
    }

    public void openStockAppPress(View view){
        if(checkEnterpriseSubscription()){
            // getLaunchIntentForPackage returns null when the app is not installed. startActivity
            // then throws, and the catch opens the app's download page in a browser instead.
            try{
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.qzdian.stockmanager");
                startActivity(launchIntent);
            }
            catch(Exception ex){
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(Endpoints.getOfficialWebsiteURL()+"/products/stockmanagerapp/download.php"));
                startActivity(intent);
            }
        }
    }

    public void openSalesAppPress(View view){
        if(checkEnterpriseSubscription()){
            // Same fallback as the stock app: a missing app leads to its download page.
            try{
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.qzdian.sale");
                startActivity(launchIntent);
            }
            catch(Exception ex){
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(Endpoints.getOfficialWebsiteURL()+"/products/saleapp/download.php"));
                startActivity(intent);
            }
        }
    }
}
