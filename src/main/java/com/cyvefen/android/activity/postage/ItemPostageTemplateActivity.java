/*
 * Shows a shop's item postage templates in a paged list. loadTemplates fetches pages of 20, using
 * pageNo * 20 as the offset, and appends them to templateList. The adapter renders that same list,
 * so each change to it is followed by notifyDataSetChanged. A scroll listener asks for the next
 * page when the last row becomes visible, guarded by loadingMore and hasMore, and a footer row
 * marks that more rows exist. Tapping a row opens the editor and the add button opens the creator;
 * their results are merged into the list in onActivityResult, and refreshUI shows an empty-state
 * message when the list is empty.
 */
package com.cyvefen.android.activity.postage;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ItemPostageTemplateItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemPostageTemplateActivity extends AppCompatActivity {
    private static final int TEMPLATES_PER_PAGE = 20;

    /**
     * Request codes that tell onActivityResult which child activity returned; any two distinct
     * values work.
     */
    private static final int ACTIVITY_CREATE_TEMPLATE = 338;
    private static final int ACTIVITY_EDIT_TEMPLATE = 727;

    /**
     * The adapter holds this same list reference, so adding, replacing or removing here changes
     * what the ListView shows once it is notified.
     */
    private ArrayList<ItemPostageTemplateItem> templateList = new ArrayList<>();
    /**
     * Zero-based page index. The next request's offset is pageNo * TEMPLATES_PER_PAGE, so page 2
     * asks for offset 40.
     */
    private int pageNo = 0;
    /**
     * Total template count reported by the server, used to decide whether more pages remain.
     */
    private int itemCount = 0;
    /**
     * True while a request is in flight. It blocks overlapping loads from onCreate and from
     * repeated scroll callbacks.
     */
    private boolean loadingMore = false;
    private boolean hasMore = true;

    private LoadingIndicatorHelper loadingIndicatorHelper;
    private ItemPostageTemplateListAdapter templateListAdapter;

    private ListView templateListView;
    private View loadingListViewFooter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_postage_template);

        // Initialize controls
        templateListView = (ListView) findViewById(R.id.itemPostageTemplateListView);
        // Inflated once and reused, so the same view can be added and removed as the list footer.
        loadingListViewFooter = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.itemPostageTemplateContentContainer), getLayoutInflater());

        templateListAdapter = new ItemPostageTemplateListAdapter(templateList);
        templateListView.setAdapter(templateListAdapter);

        templateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer sits in the row after the last template, so a tap on it gives a
                // position equal to the list size; such taps are ignored.
                if (position < templateList.size()) {
                    ItemPostageTemplateItem clickedTemplate = (ItemPostageTemplateItem) parent.getItemAtPosition(position);
                    Intent intent = new Intent(ItemPostageTemplateActivity.this, EditItemPostageTemplateActivity.class);
                    Bundle b = new Bundle();
                    b.putSerializable("templateItem", clickedTemplate);
                    intent.putExtras(b);
                    startActivityForResult(intent, ACTIVITY_EDIT_TEMPLATE);
                }
            }
        });

        loadTemplates();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A created template is inserted at index 0 rather than appended, so it appears at the top
        // of the list.
        if ((requestCode == ACTIVITY_CREATE_TEMPLATE) && (resultCode == RESULT_OK)) {
            // A new template was created
            Bundle extras = intent.getExtras();
            ItemPostageTemplateItem newTemplateItem = (ItemPostageTemplateItem) extras.getSerializable("templateItem");

            // Inject the new template into the first place
            templateList.add(0, newTemplateItem);
            templateListAdapter.notifyDataSetChanged();

            refreshUI();
        } else if ((requestCode == ACTIVITY_EDIT_TEMPLATE) && (resultCode == RESULT_OK)) {
            // An existing template was updated or deleted
            Bundle extras = intent.getExtras();
            ItemPostageTemplateItem templateItem = (ItemPostageTemplateItem) extras.getSerializable("templateItem");

            // Items are matched by template id. An update replaces the matching entry through set,
            // which keeps the list size unchanged. A delete removes the entry and breaks at once,
            // because iterating on after remove would throw ConcurrentModificationException.
            for (ItemPostageTemplateItem item : templateList) {
                if (templateItem.getItemPostageTemplateId().equals(item.getItemPostageTemplateId())) {
                    if (extras.getString("action").equals("update")) {
                        templateList.set(templateList.indexOf(item), templateItem);
                    } else if (extras.getString("action").equals("delete")) {
                        templateList.remove(item);
                        break;
                    }
                }
            }

            templateListAdapter.notifyDataSetChanged();
            refreshUI();
        }
    }

    /**
     * Refresh UI
     */
    private void refreshUI() {
        if ( templateList.size() > 0 ) {
            loadingIndicatorHelper.hideLoadingIndicator();
        } else {
            loadingIndicatorHelper.showLoadingIndicator("您没有添加任何商品运费模板",false);
        }
    }

    /**
     * Load template items
     */
    private void loadTemplates() {
        // A call made while a load is pending is dropped, not queued.
        if ( !loadingMore )  {
            loadingMore = true;

            ServiceAdapter serviceAdapter = new ServiceAdapter("item_postage_template/get_templates", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String responseStatus, JSONObject responseJSON) {
                    if (responseStatus.equals("SUCCESS")) {
                        try {
                            JSONObject returnData = responseJSON.getJSONObject("return_data");

                            // itemCount is refreshed from each page's response, so it follows the
                            // server's latest total.
                            itemCount = returnData.getInt("postage_template_count");
                            JSONArray templateArray = returnData.getJSONArray("postage_templates");

                            for (int i = 0; i < templateArray.length(); i++) {
                                ItemPostageTemplateItem item = new ItemPostageTemplateItem(templateArray.getJSONObject(i));

                                templateList.add(item);
                            }

                            // More pages are expected only when this page came back full and the
                            // list still holds fewer items than the total. For example, with
                            // itemCount 45, two full pages give 40 < 45, so hasMore is true, and a
                            // third page of 5 sets it false.
                            hasMore = (templateArray.length() >= TEMPLATES_PER_PAGE) && (templateList.size() < itemCount);

                            if (hasMore) {
                                // The footer is added only when none exists, so repeated full
                                // pages do not stack footers.
                                if (templateListView.getFooterViewsCount() == 0) {
                                    templateListView.addFooterView(loadingListViewFooter);
                                }
                            } else {
                                templateListView.removeFooterView(loadingListViewFooter);
                            }

                            if ( itemCount > 0 ) {
                                // setOnScrollListener replaces any earlier listener, so only one
                                // is active even though a new one is set after each successful
                                // load.
                                templateListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(AbsListView view, int scrollState) {}

                                    @Override
                                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                        // The last row, which may be the footer, is visible,
                                        // meaning the list has been scrolled to the bottom.
                                        if (firstVisibleItem + visibleItemCount == totalItemCount) {
                                            if ( !loadingMore && hasMore ) {
                                                // pageNo is advanced before the call so
                                                // loadTemplates uses the new offset. The check skips
                                                // an offset at or past the total; for example,
                                                // pageNo 3 with itemCount 60 gives offset 60, which
                                                // is not fetched.
                                                pageNo++;
                                                if (pageNo * TEMPLATES_PER_PAGE < itemCount) {
                                                    loadTemplates();
                                                }
                                            }
                                        }
                                    }
                                });
                            }

                            templateListAdapter.notifyDataSetChanged();

                            refreshUI();
                        } catch (Exception ex) {
                            // On failure the page index is rolled back, so the next scroll retries
                            // the same offset instead of skipping a page; the first page stays at
                            // 0.
                            if (pageNo > 0) {
                                pageNo--;
                            }
                            Toast toast = Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        if (pageNo > 0) {
                            pageNo--;
                        }
                        Toast toast = Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG);
                        toast.show();
                    }

                    // Cleared on every outcome so later scrolls can start loads again.
                    loadingMore = false;
                }
            });

            // The shop id comes from AppGlobal, and offset and count define the page window.
            serviceAdapter.execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<>("offset", pageNo * TEMPLATES_PER_PAGE),
                    new Pair<>("count", TEMPLATES_PER_PAGE));
        }
    }

    /**
     * Handles the add button press. Open create template activity.
     * @param v add button view
     */
    public void addButtonPress(View v) {
        Intent intent = new Intent(ItemPostageTemplateActivity.this, CreateItemPostageTemplateActivity.class);
        startActivityForResult(intent, ACTIVITY_CREATE_TEMPLATE);
    }

    /**
     * Handles the press on back button.
     * @param v view of the pressed button
     */
    public void backButtonPress(View v) {
        finish();
    }

    /**
     * This adapter handles the rendering of template list.
     */
    public class ItemPostageTemplateListAdapter extends BaseAdapter {
        private ArrayList<ItemPostageTemplateItem> mList;

        public ItemPostageTemplateListAdapter(ArrayList<ItemPostageTemplateItem> list) {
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
            // Row ids are list positions, not template ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call; convertView is not reused.
            View mView = getLayoutInflater().inflate(R.layout.listview_postage_template_cell, parent, false);
            TextView templateNameText = (TextView)mView.findViewById(R.id.postageTemplateNameText);

            // Get the current template item
            ItemPostageTemplateItem currentTemplate = (ItemPostageTemplateItem) getItem(position);

            // Setup the value
            templateNameText.setText(currentTemplate.getTemplateName());

            return mView;
        }
    }
}
