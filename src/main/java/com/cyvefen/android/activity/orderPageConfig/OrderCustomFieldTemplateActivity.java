/*
 * Lists the shop's custom order-field templates and keeps the list in step with the create and
 * edit screens. loadData fetches the templates from "order_custom_field_template/get_templates"
 * and builds the adapter over the shared templateList. It also wires item clicks to open
 * EditOrderCustomFieldTemplateActivity with the chosen item. Results from the create and edit
 * screens come back through onActivityResult, which inserts, replaces or removes entries in
 * templateList by template id and then notifies the adapter. refreshUI then shows a no-templates
 * message when the list is empty and hides the indicator otherwise.
 */
package com.cyvefen.android.activity.orderPageConfig;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.OrderCustomFieldTemplateItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderCustomFieldTemplateActivity extends BasicActivity {

    private LoadingIndicatorHelper loadingIndicatorHelper;

    private ListView templateListView;
    /**
     * The adapter holds this same list, so changes made here appear in the list view after
     * notifyDataSetChanged.
     */
    private ArrayList<OrderCustomFieldTemplateItem> templateList = new ArrayList<>();
    private OrderCustomFieldTemplateListAdapter templateListAdapter;

    /**
     * These request codes let onActivityResult tell which screen has returned.
     */
    private static final int ACTIVITY_CREATE_TEMPLATE=338;
    private static final int ACTIVITY_EDIT_TEMPLATE=747;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_custom_field_template);

        templateListView = (ListView) findViewById(R.id.orderCustomFieldTemplateListView);
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.orderCustomFieldTemplateContentContainer), getLayoutInflater());

        loadData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ACTIVITY_CREATE_TEMPLATE) {
            if (resultCode == RESULT_OK) {
                Bundle dataBundle = data.getExtras();
                // The create screen returns the new item, serialized in the extras under
                // "templateItem".
                OrderCustomFieldTemplateItem templateItem = (OrderCustomFieldTemplateItem) dataBundle.getSerializable("templateItem");

                // templateListAdapter is only created after loadData succeeds, so the item is added
                // here only once the list has loaded.
                if (templateListAdapter != null) {
                    templateList.add(0, templateItem); // insert it at the beginning
                    templateListAdapter.notifyDataSetChanged();

                    refreshUI();
                }
            }
        } else if (requestCode == ACTIVITY_EDIT_TEMPLATE) {
            if (resultCode == RESULT_OK) {
                Bundle dataBundle = data.getExtras();
                // The edit screen returns the item plus an "action" string, which is either
                // "update" or "delete".
                OrderCustomFieldTemplateItem templateItem = (OrderCustomFieldTemplateItem) dataBundle.getSerializable("templateItem");

                // Entries are matched by template id rather than by object reference.
                for (OrderCustomFieldTemplateItem existingTemplate : templateList) {
                    if (templateItem.getTemplateId().equals(existingTemplate.getTemplateId())) {
                        // "update" replaces the entry at its current position. "delete" removes it
                        // and breaks at once, so the for-each loop does not advance over the list
                        // it has just changed.
                        if (dataBundle.getString("action").equals("update")) {
                            templateList.set(templateList.indexOf(existingTemplate), templateItem);
                        } else if (dataBundle.getString("action").equals("delete")) {
                            templateList.remove(existingTemplate);
                            break;
                        }
                    }
                }

                // No null check is needed here: the edit screen is started only from an item
                // click, and that listener is set after the adapter exists.
                templateListAdapter.notifyDataSetChanged();

                refreshUI();
            }
        }
    }

    private void refreshUI () {
        // An empty list keeps the indicator up with a no-templates message, for example after the
        // last template is deleted or when the server returns none.
        if (templateList.size() > 0) {
            loadingIndicatorHelper.hideLoadingIndicator();
        } else {
            loadingIndicatorHelper.showLoadingIndicator("您没有创建任何自定义栏目", false);
        }
    }

    private void loadData() {
        loadingIndicatorHelper.showLoadingIndicator("加载中 ...", true);

        new ServiceAdapter("order_custom_field_template/get_templates", true, new ServiceAdapter.Listener() {

            @Override
            public void onComplete(String result, JSONObject results) {

                if (result.equals("SUCCESS")) {
                    try {
                        // return_data is expected to be an array of template objects. Each is
                        // parsed by the OrderCustomFieldTemplateItem constructor and appended in
                        // server order.
                        JSONArray itemsList = results.getJSONArray("return_data");

                        for (int i = 0; i < itemsList.length(); i ++) {
                            OrderCustomFieldTemplateItem templateItem = new OrderCustomFieldTemplateItem(itemsList.getJSONObject(i));
                            templateList.add(templateItem);
                        }

                        templateListAdapter = new OrderCustomFieldTemplateListAdapter(templateList);
                        templateListView.setAdapter(templateListAdapter);

                        templateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                //Single click
                                OrderCustomFieldTemplateItem templateItem = (OrderCustomFieldTemplateItem) parent.getItemAtPosition(position);

                                // The clicked item is passed to the edit screen, and its result
                                // arrives in onActivityResult under ACTIVITY_EDIT_TEMPLATE.
                                Intent editTemplateForm = new Intent(OrderCustomFieldTemplateActivity.this, EditOrderCustomFieldTemplateActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("templateItem", templateItem);
                                editTemplateForm.putExtras(bundle);

                                startActivityForResult(editTemplateForm, ACTIVITY_EDIT_TEMPLATE);
                            }
                        });

                        refreshUI();
                    } catch (Exception e) {
                        // A parse error, even after some items were already appended, shows the
                        // failure text through the indicator, and no adapter or click listener is
                        // set.
                        loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                    }
                } else {
                    loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                }
            }
        }).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()));
    }

    public void backButtonPress(View v) {
        finish();
    }

    public void addButtonPress(View v) {
        Intent addTemplateActivity = new Intent(OrderCustomFieldTemplateActivity.this, CreateOrderCustomFieldTemplateActivity.class);
        // The created item comes back in onActivityResult under ACTIVITY_CREATE_TEMPLATE and goes
        // to the front of the list.
        startActivityForResult(addTemplateActivity, ACTIVITY_CREATE_TEMPLATE);
  }

    /**
     * Adapter that shows each template as one row with its label and whether it is required.
     */
    public class OrderCustomFieldTemplateListAdapter extends BaseAdapter {

        private ArrayList<OrderCustomFieldTemplateItem> mList;

        public OrderCustomFieldTemplateListAdapter(ArrayList<OrderCustomFieldTemplateItem> list) {
            // It keeps a reference to the list it is given, not a copy, which is why the
            // activity's edits to templateList reach it.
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
            // The row position doubles as the id, so ids shift whenever an item is inserted at the
            // front or removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = getLayoutInflater();
            // A new row is inflated on every call, and convertView is not used.
            View rowView = inflater.inflate(R.layout.listview_order_custom_field_template_cell, parent, false);

            TextView labelText = (TextView) rowView.findViewById(R.id.orderCustomFieldTemplateCellLabelText);
            TextView requiredText = (TextView) rowView.findViewById(R.id.orderCustomFieldTemplateCellRequiredText);

            OrderCustomFieldTemplateItem templateItem = (OrderCustomFieldTemplateItem) getItem(position);

            labelText.setText(templateItem.getLabel());

            // Only "1" marks a field as required ("必填"); every other value shows "选填".
            if (templateItem.getRequired().equals("1")) {
                requiredText.setText("必填");
            } else {
                requiredText.setText("选填");
            }

            return rowView;
        }
    }
}
