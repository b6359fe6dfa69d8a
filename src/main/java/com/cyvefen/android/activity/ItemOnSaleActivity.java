/*
 * Lists an item's variations with their sale settings and lets the user edit one variation, or all
 * of them in bulk, in EditItemOnSaleActivity. Each launch passes an "update" code from that
 * activity's constants, and onActivityResult uses the returned code to copy the sale price and
 * sale expiry date into the held itemItem in place, matching variations by id. Either exit returns
 * that same updated itemItem with RESULT_OK, so the caller receives every change made here.
 */
package com.cyvefen.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.cyvefen.android.ItemVariationListAdapter;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.ItemVariationItem;

public class ItemOnSaleActivity extends BasicActivity {
    /**
     * Sent to each edit screen and returned to the caller on exit; updates change it and its
     * variations in place rather than replacing them.
     */
    private ItemItem itemItem; //当前待查看的商品的ItemItem对象
    private ListView variationListView; //规格项ListView
    private LoadingIndicatorHelper loadingIndicatorHelper;
    private ItemVariationListAdapter variationListAdapter; //规格项ListView Adapter

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_on_sale);

        //获取Bundle数据
        Bundle bundleData = getIntent().getExtras();
        itemItem = (ItemItem) bundleData.getSerializable("itemItem");

        variationListView = (ListView) findViewById(R.id.itemOnSaleListView);
        //设置Loading Indicator
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.itemOnSaleContentContainer), getLayoutInflater());

        //创建规格项ListView Adapter
        variationListAdapter = new ItemVariationListAdapter(this, itemItem.getItemVariations(), ItemVariationListAdapter.VALUE_ON_SALE);
        //设置规格项ListView Adapter
        variationListView.setAdapter(variationListAdapter);
        //设置规格项ListView点击响应
        variationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                //获取该行被点击的规格项对象
                ItemVariationItem itemVariationItem = (ItemVariationItem) parent.getItemAtPosition(position);
                //编辑商品规格项促销设置
                Intent intent = new Intent(ItemOnSaleActivity.this, EditItemOnSaleActivity.class);
                Bundle bundle = new Bundle();
                // UPDATE_VARIATION makes onActivityResult read the single variation sent back
                // under "variationItem".
                bundle.putInt("update", EditItemOnSaleActivity.UPDATE_VARIATION); //设置更新请求类型
                bundle.putSerializable("itemItem", itemItem);
                bundle.putSerializable("variationItem", itemVariationItem);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        });

        // An item with no variations shows a message in the indicator area instead of an empty
        // list.
        if (itemItem.getItemVariations().size() == 0) {
            loadingIndicatorHelper.showLoadingIndicator("无规格选项", false);
        } else {
            loadingIndicatorHelper.hideLoadingIndicator();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any RESULT_OK is handled whatever the requestCode, since both launches use 0; the
        // returned "update" code alone decides which branch runs.
        if (resultCode == RESULT_OK) { //从EditItemOnSaleActivity返回成功
            Bundle bundleData = data.getExtras();
            int updateType = bundleData.getInt("update"); //获取更新类型
            //接下来做相应更新
            if (updateType == EditItemOnSaleActivity.UPDATE_BULK) { //选定规格项批量更新，其中包括单一规格批量更新
                //获取商品对象数据，结果返回bundleData.getSerializable()是Object类型，需要进行类型转换
                ItemItem bulkUpdateItem = (ItemItem) bundleData.getSerializable("itemItem");
                //更新当前item对象中的itemVariations列表
                for (ItemVariationItem variationItem : itemItem.getItemVariations()) {
                    for (ItemVariationItem bulkUpdateVariationItem : bulkUpdateItem.getItemVariations()) {
                        if (variationItem.getItemVariationId().equals(bulkUpdateVariationItem.getItemVariationId())) {
                            // The expiry date and the price are always copied together, so the
                            // held variation's sale window and sale price stay consistent with
                            // each other.
                            variationItem.setOnSaleExpiryDate(bulkUpdateVariationItem.getOnSaleExpiryDate());
                            variationItem.setOnSalePrice(bulkUpdateVariationItem.getOnSalePrice());
                        }
                    }
                }
            } else if (updateType == EditItemOnSaleActivity.UPDATE_ITEM) { //不带规格项商品更新
                //获取商品对象数据，结果返回bundleData.getSerializable()是Object类型，需要进行类型转换
                ItemItem bulkUpdateItem = (ItemItem) bundleData.getSerializable("itemItem");
                itemItem.setOnSaleExpiryDate(bulkUpdateItem.getOnSaleExpiryDate());
                itemItem.setOnSalePrice(bulkUpdateItem.getOnSalePrice());
            } else if (updateType == EditItemOnSaleActivity.UPDATE_VARIATION) { //单一商品规格项更新
                //获取规格项对象数据，结果返回bundleData.getSerializable()是Object类型，需要进行类型转换
                ItemVariationItem updateVariationItem = (ItemVariationItem) bundleData.getSerializable("variationItem");
                //更新当前item对象中的itemVariations列表
                for (ItemVariationItem variationItem : itemItem.getItemVariations()) {
                    // Matching is by id, not by object identity, because the variation that comes
                    // back through the Intent is not the object held here.
                    if (variationItem.getItemVariationId().equals(updateVariationItem.getItemVariationId())) {
                        variationItem.setOnSaleExpiryDate(updateVariationItem.getOnSaleExpiryDate());
                        variationItem.setOnSalePrice(updateVariationItem.getOnSalePrice());
                    }
                }
            }

            //更新列表显示
            variationListAdapter.notifyDataSetChanged();
            loadingIndicatorHelper.hideLoadingIndicator();
        }
    }

    @Override
    public void onBackPressed() {
        //设置返回值
        Bundle bundle = new Bundle();
        // Returns the activity's own in-place-updated itemItem; the caller must take the item from
        // this result to see the changes.
        bundle.putSerializable("itemItem", itemItem); //当前传递过来的是itemItem对象，不是itemItem对象的clone
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);  //设置回退值
        finish();
    }

    /**
     * Builds the same result as onBackPressed, so both exits report edits the same way; a change
     * to one should be made to the other as well.
     */
    public void backButtonPress(View view) {
        //设置返回值
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemItem", itemItem); //当前传递过来的是itemItem对象，不是itemItem对象的clone
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);  //设置回退值
        //结束当前活动
        finish();
    }

    public void bulkUpdateButtonPress(View view) {
        //进入批量更新界面
        Intent intent = new Intent(this, EditItemOnSaleActivity.class);
        Bundle bundle = new Bundle();
        // UPDATE_BULK is the code onActivityResult expects back, together with an item whose
        // variations carry the new sale values.
        bundle.putInt("update", EditItemOnSaleActivity.UPDATE_BULK); //设置更新请求类型
        bundle.putSerializable("itemItem", itemItem);
        intent.putExtras(bundle);
        startActivityForResult(intent, 0);
    }
}
