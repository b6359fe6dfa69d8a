/*
 * Lets the user give one variation, or all variations, a postage template chosen from a context
 * menu built from templates passed in by the caller. A row tap, a long press or the bulk button
 * sets the shared fields bulkUpdate and selectedItemVariation before the menu opens, and
 * onContextItemSelected reads them. A choice is applied to the local objects first. For an
 * existing item it is then sent to the server, and the template ids captured beforehand are
 * restored if the reply is not "SUCCESS". For an item whose id is "0" the change stays local and
 * reaches the caller with the item on back.
 */
package com.cyvefen.android.activity.item;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ItemVariationListAdapter;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.ItemPostageTemplateItem;
import com.cyvefen.android.data.ItemVariationItem;

import java.util.ArrayList;

import org.json.JSONObject;

public class ItemPostageTemplateIdActivity extends BasicActivity {
    /**
     * Templates supplied by the caller; the adapter shows them and the context menu lists their
     * names.
     */
    private ArrayList<ItemPostageTemplateItem> postageTemplates = null;

    private ListView variationListView;
    private ItemVariationListAdapter variationListAdapter;
    private LoadingIndicatorHelper loadingIndicatorHelper;
    private ItemItem itemItem;
    private ProgressBar loadingProgressBar;
    private ImageButton backButton;

    /**
     * True only after the bulk button; each row tap or long press resets it, so the next menu
     * choice applies to one variation.
     */
    private boolean bulkUpdate = false;

    /**
     * Variation picked by the last row tap or long press; read only when bulkUpdate is false.
     */
    private ItemVariationItem selectedItemVariation = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_item_postage_template_id);

        Bundle extras = getIntent().getExtras();
        itemItem = (ItemItem)extras.getSerializable("itemItem");
        // Unchecked cast of the serialized list; a missing list would fail once the context menu
        // iterates it.
        postageTemplates = (ArrayList<ItemPostageTemplateItem>)extras.getSerializable("postageTemplates");

        loadingProgressBar = findViewById(R.id.itemPostageTemplateIdProgressBar);
        backButton = findViewById(R.id.itemPostageTemplateIdBackButton);

        variationListView = findViewById(R.id.itemPostageTemplateIdListView);

        loadingIndicatorHelper = new LoadingIndicatorHelper(findViewById(R.id.itemPostageTemplateIdContentContainer), getLayoutInflater());

        variationListAdapter = new ItemVariationListAdapter(this, itemItem.getItemVariations(), ItemVariationListAdapter.VALUE_POSTAGE_TEMPLATE);
        variationListAdapter.setPostageTemplates(postageTemplates);
        variationListView.setAdapter(variationListAdapter);
        variationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                bulkUpdate = false;

                selectedItemVariation = (ItemVariationItem)parent.getItemAtPosition(position);
                // A short tap opens the same menu a long press would, through the registration at
                // the end of onCreate.
                openContextMenu(variationListView);
            }
        });
        variationListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                bulkUpdate = false;

                selectedItemVariation = (ItemVariationItem)parent.getItemAtPosition(position);
                // Not consumed, so the list still opens the registered context menu.
                return false;
            }
        });

        if(itemItem.getItemVariations().size() == 0) {
            loadingIndicatorHelper.showLoadingIndicator("无规格选项", false);
        } else {
            loadingIndicatorHelper.hideLoadingIndicator();
        }

        // Registration makes both the long press and openContextMenu build the menu through
        // onCreateContextMenu.
        registerForContextMenu(variationListView);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // All entries share the list's view id and order 0, so a selection is told apart only by
        // its title.
        menu.add(Menu.NONE, v.getId(), 0, "不设置运费模板");

        for(ItemPostageTemplateItem postageTemplate : postageTemplates) {
            menu.add(Menu.NONE, v.getId(), 0, postageTemplate.getTemplateName());
        }

        // Closing entry; the handler also treats a "取消" title as close.
        menu.add(Menu.NONE, v.getId(), 0, "返回");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);

        // Close titles return before any template id is changed or any request is sent.
        if(item.getTitle().equals("取消") || item.getTitle().equals("返回")) {
            return true;
        }

        // The previous templates are kept, so that a choice the server did not take can be put back.
        final ItemVariationItem changedVariation = selectedItemVariation;
        // Snapshot of each variation's template id by position, so index i restores variation i
        // after a failed request; changedVariation pins the row because selectedItemVariation can
        // change before the reply arrives.
        final ArrayList<String> previousTemplateIds = new ArrayList<>();
        for (ItemVariationItem itemVariation : itemItem.getItemVariations()) {
            previousTemplateIds.add(itemVariation.getPostageTemplateId());
        }

        if(item.getTitle().equals("不设置运费模板")) {
            // The no-template choice is stored as id "0".
            if(bulkUpdate) {
                for (ItemVariationItem itemVariation : itemItem.getItemVariations()) {
                    itemVariation.setPostageTemplateId("0");
                }
            } else {
                selectedItemVariation.setPostageTemplateId("0");
            }
        } else {
            for(ItemPostageTemplateItem postageTemplate : postageTemplates) {
                // Templates are matched by name and the loop breaks on the first match, so with
                // duplicate names the earlier template wins.
                if(item.getTitle().equals(postageTemplate.getTemplateName())) {
                    if(bulkUpdate) {
                        for (ItemVariationItem itemVariation : itemItem.getItemVariations()) {
                            itemVariation.setPostageTemplateId(postageTemplate.getItemPostageTemplateId());
                        }
                    } else {
                        selectedItemVariation.setPostageTemplateId(postageTemplate.getItemPostageTemplateId());
                    }

                    break;
                }
            }
        }

        // 若新增商品，将修改结果临时保存在变量中
        if(!itemItem.getItemId().equals("0")) {
            // Bulk mode sends one postage_template_id read from the first variation, valid because
            // every variation was just set to the same id; nothing is sent when the list is empty.
            if(bulkUpdate) {
                if(itemItem.getItemVariations().size() > 0) {
                    // While the request runs the spinner replaces the on-screen back button.
                    loadingProgressBar.setVisibility(View.VISIBLE);
                    backButton.setVisibility(View.GONE);

                    ServiceAdapter adapter = new ServiceAdapter("item_postage_template_id/bulk_update_postage_template_id", true,
                            new ServiceAdapter.Listener() {
                                @Override
                                public void onComplete(String status, JSONObject response) {
                                    loadingProgressBar.setVisibility(View.GONE);
                                    backButton.setVisibility(View.VISIBLE);
                                    if(!status.equals("SUCCESS")) {
                                        // Restores by index, which assumes the variation list has
                                        // kept its size and order since the snapshot.
                                        for (int i = 0; i < previousTemplateIds.size(); i++) {
                                            itemItem.getItemVariations().get(i).setPostageTemplateId(previousTemplateIds.get(i));
                                        }
                                        variationListAdapter.notifyDataSetChanged();
                                        Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                    adapter.execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                            new Pair<>("item_id", itemItem.getItemId()),
                            new Pair<>("postage_template_id", itemItem.getItemVariations().get(0).getPostageTemplateId()));
                }
            } else {
                // Single-variation update sends the variation value together with its new template
                // id.
                loadingProgressBar.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);

                ServiceAdapter adapter = new ServiceAdapter("item_postage_template_id/update_postage_template_id", true,
                        new ServiceAdapter.Listener() {
                            @Override
                            public void onComplete(String status, JSONObject response) {
                                loadingProgressBar.setVisibility(View.GONE);
                                backButton.setVisibility(View.VISIBLE);
                                if(!status.equals("SUCCESS")) {
                                    // indexOf finds the pinned variation's position so its own
                                    // pre-change id is put back.
                                    changedVariation.setPostageTemplateId(previousTemplateIds.get(itemItem.getItemVariations().indexOf(changedVariation)));
                                    variationListAdapter.notifyDataSetChanged();
                                    Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                adapter.execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<>("item_id", itemItem.getItemId()),
                        new Pair<>("item_variation", selectedItemVariation.getVariationValue()),
                        new Pair<>("postage_template_id", selectedItemVariation.getPostageTemplateId()));
            }
        }

        // Refreshes at once, so the new choice shows before any server reply and is rolled back
        // only on failure.
        variationListAdapter.notifyDataSetChanged();

        return true;
    }

    @Override
    public void onBackPressed() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemItem", itemItem);

        Intent data = new Intent();
        data.putExtras(bundle);

        setResult(Activity.RESULT_OK, data);
        finish();
    }

    public void backButtonPress(View v) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemItem", itemItem);

        Intent data = new Intent();
        data.putExtras(bundle);

        setResult(Activity.RESULT_OK, data);
        finish();
    }

    public void bulkUpdateButtonPress(View v) {
        // The flag must be set before the menu opens, since onContextItemSelected reads it to
        // choose between single and bulk updates.
        bulkUpdate = true;
        openContextMenu(variationListView);
    }
}
