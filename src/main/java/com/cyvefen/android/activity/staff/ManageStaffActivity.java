/*
 * Shows the current shop's staff access entries in a list and keeps that list in step with the
 * search and edit screens. The list is loaded once from the "staff/load" service. shopAccessList
 * is the one backing list read by the adapter, the row click handler and the result handler, so
 * each change to it is followed by notifyDataSetChanged and refreshUI. The add button starts
 * StaffSearchActivity, and a row tap starts EditStaffActivity with that item. A returned item is
 * then prepended, or matched by access id and replaced or removed. The loading overlay also serves
 * as the empty-list message.
 */
package com.cyvefen.android.activity.staff;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.UserShopAccessItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManageStaffActivity extends AppCompatActivity {

    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell a newly
     * picked staff entry from an edited or deleted one.
     */
    private static final int ACTIVITY_SEARCH_STAFF = 338;
    private static final int ACTIVITY_EDIT_STAFF = 767;

    /**
     * Owned by the activity; the adapter stores a reference to this same list, so edits here
     * appear after notifyDataSetChanged.
     */
    private ArrayList<UserShopAccessItem> shopAccessList = new ArrayList<>();
    private ListView shopAccessListView;
    private UserShopAccessListAdapter shopAccessListAdapter = new UserShopAccessListAdapter(shopAccessList);

    private LoadingIndicatorHelper loadingIndicatorHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_manage_staff);

        shopAccessListView = (ListView) findViewById(R.id.staffListView);
        shopAccessListView.setAdapter(shopAccessListAdapter);
        // The helper overlays staffContentContainer, covering the list while loading or when there
        // is nothing to show.
        loadingIndicatorHelper=new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.staffContentContainer), getLayoutInflater());

        loadData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // A staff entry picked in the search screen is put at index 0 so it shows at the top of
        // the list.
        if(requestCode==ACTIVITY_SEARCH_STAFF){
            if(resultCode==RESULT_OK){
                // With RESULT_OK this branch relies on the result Intent carrying a serializable
                // "shopAccessItem" extra.
                Bundle extras = data.getExtras();
                UserShopAccessItem shopAccessItem= (UserShopAccessItem) extras.getSerializable("shopAccessItem");

                shopAccessList.add(0, shopAccessItem);
                shopAccessListAdapter.notifyDataSetChanged();

                refreshUI();
            }
        }
        else if(requestCode==ACTIVITY_EDIT_STAFF){
            if(resultCode==RESULT_OK){
                Bundle extras = data.getExtras();
                UserShopAccessItem shopAccessItem= (UserShopAccessItem) extras.getSerializable("shopAccessItem");

                // Matches on the access id. On "update" the entry is swapped in place and the loop
                // goes on, since set does not change the list's size. On "delete" the entry is
                // removed and the loop breaks, because iterating further after a removal would
                // throw ConcurrentModificationException.
                for(UserShopAccessItem existingAccess: shopAccessList){
                    if(shopAccessItem.getUserShopAccessId().equals(existingAccess.getUserShopAccessId())){
                        if(extras.getString("action").equals("update")){
                            shopAccessList.set(shopAccessList.indexOf(existingAccess), shopAccessItem);
                        }
                        else if(extras.getString("action").equals("delete")){
                            shopAccessList.remove(existingAccess);
                            break;
                        }
                    }
                }
                shopAccessListAdapter.notifyDataSetChanged();

                refreshUI();
            }
        }
    }

    /**
     * With at least one entry the overlay is hidden; an empty list shows a static message without
     * a spinner instead.
     */
    private void refreshUI(){
        if(shopAccessList.size()>0){
            loadingIndicatorHelper.hideLoadingIndicator();
        }
        else loadingIndicatorHelper.showLoadingIndicator("您没有添加任何员工\n(员工需注册圈子店铺账号)", false);
    }

    /**
     * Shows a spinner and posts shop_id to "staff/load". On "SUCCESS" each object in return_data
     * is appended as a UserShopAccessItem, a fresh adapter over the same list is attached and the
     * row click handler is installed. Any other code, or an exception while parsing, shows a
     * load-failure message instead.
     */
    private void loadData(){
        loadingIndicatorHelper.showLoadingIndicator("加载中 ...", true);
        ServiceAdapter task=new ServiceAdapter("staff/load", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String returnCode, JSONObject returnJson) {
                if(returnCode.equals("SUCCESS")){
                    try {
                        JSONArray returnData = returnJson.getJSONArray("return_data");

                        UserShopAccessItem shopAccessItem;
                        for(int i=0;i<returnData.length();i++){
                            shopAccessItem=new UserShopAccessItem(returnData.getJSONObject(i));
                            shopAccessList.add(shopAccessItem);
                        }
                        shopAccessListAdapter = new UserShopAccessListAdapter(shopAccessList);
                        shopAccessListView.setAdapter(shopAccessListAdapter);

                        shopAccessListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View list, int index, long id) {
                                // Only positions inside the data list open the editor.
                                if(index<shopAccessList.size()){
                                    UserShopAccessItem shopAccessItem= (UserShopAccessItem) parent.getItemAtPosition(index);

                                    Intent intent = new Intent(ManageStaffActivity.this, EditStaffActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("shopAccessItem",shopAccessItem);
                                    intent.putExtras(bundle);
                                    // The edited item comes back through onActivityResult with an
                                    // "action" extra of "update" or "delete".
                                    startActivityForResult(intent, ACTIVITY_EDIT_STAFF);
                                }
                            }
                        });

                        refreshUI();

                    } catch (Exception e) {
                        loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                    }
                }
                else loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
            }
        });
        // The request's single parameter is the current shop's id, taken from AppGlobal.
        task.execute(new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()));
    }

    public void backButtonPress(View view){
        finish();
    }

    /**
     * A staff entry picked in the search screen returns under ACTIVITY_SEARCH_STAFF and is
     * prepended to the list.
     */
    public void addButtonPress(View view){
        Intent intent = new Intent(this, StaffSearchActivity.class);
        startActivityForResult(intent, ACTIVITY_SEARCH_STAFF);
    }

    // user shop access list adapter
    public class UserShopAccessListAdapter extends BaseAdapter {
        /**
         * Holds the list passed in by reference, so the activity's changes to shopAccessList are
         * what this adapter shows.
         */
        private ArrayList<UserShopAccessItem> mList;

        public UserShopAccessListAdapter(ArrayList<UserShopAccessItem> list) {
            mList = list;
        }
        @Override
        public int getCount() {
            return mList.size();
        }
        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = getLayoutInflater().inflate(R.layout.listview_staff_cell, parent, false);

            TextView userText = (TextView) rowView.findViewById(R.id.staffCellUserText);
            TextView accessText = (TextView) rowView.findViewById(R.id.staffCellAccessText);

            UserShopAccessItem shopAccessItem = (UserShopAccessItem) getItem(position);
            userText.setText(shopAccessItem.getUser().getUserName()+" ("+shopAccessItem.getUser().getEmail()+")");

            // Basic access always comes first, then the stock, sales and store-manager labels for
            // each role flag equal to "1". For example, sales "1" with the other two flags "0"
            // gives "访问权限, 销售权限".
            String accessList;
            if(shopAccessItem.getStockManagerRole().equals("1")) accessList="访问权限, 库存管理权限";
            else accessList="访问权限";

            if(shopAccessItem.getSalesRole().equals("1")) accessList=accessList+", 销售权限";

            if(shopAccessItem.getStoreManagerRole().equals("1")) accessList=accessList+", 店长权限";

            accessText.setText(accessList);

            return rowView;
        }
    }
}
