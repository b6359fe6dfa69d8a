/*
 * Lists the shop's couriers and routes adding, editing and deleting them. onCreate hides the list
 * and requests it; mhandler receives the list, installs the adapter and the item listeners, and
 * handles delete replies. A tap opens the edit screen and a long press opens a delete context menu
 * for that item, with the processing flag blocking further long presses until the delete is
 * answered. Results from the create and edit screens, both under request code 90, come back
 * through onActivityResult and patch the shared itemList in place.
 */
package com.cyvefen.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.courier.CreateCourierActivity;
import com.cyvefen.android.activity.courier.EditCourierActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.CourierItem;

import java.util.ArrayList;

public class CouriersActivity extends AppCompatActivity {

    private ListView courierListView;
    private CourierListAdapter courierListAdapter;
    private ArrayList<CourierItem> itemList;
    private LoadingIndicatorHelper loadingIndicatorHelper;
    /**
     * The item last long-pressed; onContextItemSelected deletes it by id, and a successful reply
     * removes this same object from itemList.
     */
    private CourierItem longPressedItem;
    /**
     * True from the moment a delete is sent until its reply or an error arrives; long presses are
     * ignored meanwhile.
     */
    private boolean processing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_couriers);

        courierListView = (ListView) findViewById(R.id.couriersListView);
        courierListView.setVisibility(View.GONE);
        loadingIndicatorHelper = new LoadingIndicatorHelper(
                (LinearLayout) findViewById(R.id.couriersContentContainer), getLayoutInflater());

        loadCouriers();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("确认删除所选中记录");
        // Both entries share the view's id, so onContextItemSelected tells them apart by title;
        // choosing the cancel entry returns false and sends nothing.
        menu.add(0, v.getId(), 0, "删除");
        menu.add(0, v.getId(), 0, "取消");
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        if (aItem.getTitle().toString().equals("删除")) {
            processing = true;
            ServiceAdapter.deleteCourier(longPressedItem.getCourierId(), mhandler);
            return true;
        } else {
            return false;
        }
    }

    Handler mhandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String func = bundle.getString("func");
            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                if (statusError == null) {
                    Toast.makeText(CouriersActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(CouriersActivity.this, statusError);
                }
                processing = false;
                refreshLoadingIndicatorHelper();
            } else if (func.equals(ServiceAdapter.RPC_GET_COURIER_LIST)) {
                // The adapter holds this same list, so later edits to itemList show after
                // notifyDataSetChanged.
                itemList = (ArrayList<CourierItem>) bundle.getSerializable("retData");
                courierListAdapter = new CourierListAdapter(itemList);
                courierListView.setAdapter(courierListAdapter);
                // Listeners are attached only once data has arrived, so no tap or long press
                // reaches an item before the list exists.
                courierListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        CourierItem item = (CourierItem) adapterView.getItemAtPosition(i);
                        Intent intent = new Intent(CouriersActivity.this, EditCourierActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("courierItem", item);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 90);
                    }
                });

                courierListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        if (!processing) {
                            longPressedItem = (CourierItem) parent.getItemAtPosition(position);
                            // The menu is registered on the list just before it opens, so the long
                            // press leads straight into onCreateContextMenu.
                            registerForContextMenu(parent);
                            openContextMenu(parent);
                        }
                        // Returning true consumes the long press even while processing, so it
                        // never also counts as a tap.
                        return true;
                    }
                });
                refreshLoadingIndicatorHelper();
            } else if (func.equals(ServiceAdapter.RPC_DELETE_COURIER)) {
                if (bundle.getString("retData").equals("SUCCESS")) {
                    // Removal goes by object, so it relies on longPressedItem still being the
                    // element taken from this list.
                    itemList.remove(longPressedItem);
                    courierListAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                }
                processing = false;
                refreshLoadingIndicatorHelper();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 90:
                if (resultCode == RESULT_OK) {
                    Bundle res = data.getExtras();
                    // The courier screens name their action in lower case, and a new courier comes with none.
                    String action = res.getString("action", "ADD").toUpperCase();
                    if (action.equals("UPDATE")) {
                        CourierItem item = (CourierItem) res.getSerializable("courierItem");
                        // Entries are matched by courier id; only name and website are copied, and
                        // the method returns at the first match since the list size is unchanged.
                        for (CourierItem cItem : itemList) {
                            if (item.getCourierId().equals(cItem.getCourierId())) {
                                cItem.setCourierName(item.getCourierName());
                                cItem.setCourierWebsite(item.getCourierWebsite());
                                courierListAdapter.notifyDataSetChanged();
                                return;
                            }
                        }
                    } else if (action.equals("DELETE")) {
                        CourierItem item = (CourierItem) res.getSerializable("courierItem");
                        for (CourierItem cItem : itemList) {
                            if (item.getCourierId().equals(cItem.getCourierId())) {
                                // Breaking right after the removal ends the for-each loop before
                                // it steps over the changed list, which would throw
                                // ConcurrentModificationException.
                                itemList.remove(cItem);
                                courierListAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                        // Deleting the last courier leaves the list empty, which this call turns
                        // into the empty message.
                        refreshLoadingIndicatorHelper();
                    } else if (action.equals("ADD")) {
                        CourierItem item = (CourierItem) res.getSerializable("courierItem");
                        if (itemList == null) {
                            // The list never loaded, so it is requested again; it holds the new courier.
                            loadCouriers();
                        } else {
                            // A new courier is placed at index 0, at the top of the list.
                            itemList.add(0, item);
                            courierListAdapter.notifyDataSetChanged();
                            refreshLoadingIndicatorHelper();
                        }
                    }
                }
                break;
        }
    }

    private void refreshLoadingIndicatorHelper() {
        // A null list (never loaded) and an empty list both show the static message with the list
        // hidden.
        if (itemList != null && itemList.size() > 0) {
            loadingIndicatorHelper.hideLoadingIndicator();
            courierListView.setVisibility(View.VISIBLE);
        } else {
            loadingIndicatorHelper.showStaticMessage("您没有添加任何快递信息");
            courierListView.setVisibility(View.GONE);
        }
    }

    private void loadCouriers() {
        // The reply arrives in mhandler as RPC_GET_COURIER_LIST or as RPC_SERVICE_ERROR.
        ServiceAdapter.getCourierList(mhandler);
    }


    public void couriersBackButtonPress(View view) {
        this.finish();
    }

    public void couriersAddButtonPress(View view) {
        Intent intent = new Intent(this, CreateCourierActivity.class);
        // Shares request code 90 with the edit screen; onActivityResult separates the two by the
        // returned action.
        startActivityForResult(intent, 90);
    }

    public class CourierListAdapter extends BaseAdapter {

        private ArrayList<CourierItem> mList;

        public CourierListAdapter(ArrayList<CourierItem> itemList) {
            super();
            this.mList = itemList;

        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int pos) {
            return mList.get(pos);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Each call inflates a new row and fills it from the item at that position.
            View row = getLayoutInflater().inflate(R.layout.listview_courier_cell, parent, false);
            TextView nameLbl = (TextView) row.findViewById(R.id.courierCellNameText);
            TextView websiteLbl = (TextView) row.findViewById(R.id.courierCellWebsiteText);

            CourierItem item = (CourierItem) getItem(position);
            nameLbl.setText(item.getCourierName());
            websiteLbl.setText(item.getCourierWebsite());

            return row;
        }
    }

}
