/*
 * Shows online sales profit month by month for the current shop, loaded once from the
 * "report_online_profits/load_data" service when the screen is created. onCreate puts a text
 * header above the list, attaches the adapter over itemList and calls loadData; nothing else
 * reloads it. On success the header shows the returned currency, and month_labels and
 * month_profits are paired by index into one list entry each. The list is shown only when some
 * month has a non-zero profit; otherwise the loading indicator shows a no-data message and the
 * list is hidden. Failed or malformed replies show a toast instead.
 */
package com.cyvefen.android.activity.report;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ReportLabelValueItemListAdapter;
import com.cyvefen.android.adapter.ReportLabelValueItemListAdapter.LabelValueItem;
import com.cyvefen.android.adapter.ServiceAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportOnlineProfitsActivity extends AppCompatActivity {

	private ListView itemListView;
	private TextView headerLabelText;

	private ArrayList<LabelValueItem> itemList
		= new ArrayList<LabelValueItem>();
	private ReportLabelValueItemListAdapter itemListAdapter;

	private LoadingIndicatorHelper loadingIndicatorHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_online_profits);

		//Loading Indicator
		this.loadingIndicatorHelper = new LoadingIndicatorHelper(
			(RelativeLayout)this.findViewById(R.id.reportOnlineProfitsContentContainer),
			this.getLayoutInflater()
		);

		//Init List
		this.itemListView = (ListView)this.findViewById(R.id.reportOnlineProfitsListView);

		// Inflated with no parent, and the header is added before setAdapter, as older platform
		// versions require.
		View headerView = this.getLayoutInflater().inflate(
			R.layout.listview_text_header,
			null
		);
		this.headerLabelText = (TextView)headerView.findViewById(R.id.listTextHeaderLabel);
		this.itemListView.addHeaderView(headerView);

		this.itemListAdapter = new ReportLabelValueItemListAdapter(
			this,
			this.itemList
		);

		this.itemListView.setAdapter(this.itemListAdapter);

		this.loadData();
	}

	public void backButtonPress(View view) {
		this.finish();
	}

	public void downloadButtonPress(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
			.setTitle("导出数据")
			.setMessage(
				"电脑端后台管理支持导出此数据，请登录电脑网页版后台管理，选择菜单中的‘统计分析’。\n\n使用电脑网页后台管理，请登录官网:\nwebadmin.example"
			)
			.setNegativeButton("好的", null)
			.show();
	}

	/**
	 * Sends shop_id, then in the callback turns return_data into one list entry per month label
	 * and picks the list or the no-data message.
	 */
	private void loadData() {
		ServiceAdapter serviceAdapter = new ServiceAdapter(
			"report_online_profits/load_data",
			true,
			new ServiceAdapter.Listener() {
				@Override
				public void onComplete(String status, JSONObject json) {
					if(status.equals("SUCCESS")) {
						try {
							JSONObject json1 = json.getJSONObject("return_data");
							headerLabelText.setText("网络销售利润 (" + json1.getString("currency") + ")");

							JSONArray monthLabelArray = json1.getJSONArray("month_labels");
							JSONArray monthProfitsArray = json1.getJSONArray("month_profits");

							boolean hasData = false;

							// The label array sets the number of entries: missing profit values
							// become 0, and extra profit values are ignored.
							for(int i = 0; i < monthLabelArray.length(); i++) {
								LabelValueItem item = new LabelValueItem();
								// Stays "未知" when the label does not parse as "yyyy-MM".
								item.label = "未知";
								// A label in the form "YYYY-MM" is reformatted to "YYYY年MM月",
								// keeping the two-digit month; parse errors are only logged, so
								// one bad label does not stop the loop.
								SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM");
								try {
									Date date = sdf1.parse(monthLabelArray.getString(i));

									SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy");
									SimpleDateFormat sdf3 = new SimpleDateFormat("MM");

									item.label = sdf2.format(date) + "年" + sdf3.format(date) + "月";
								} catch (Exception ex) {
									ex.printStackTrace();
								}

								if(i >= monthProfitsArray.length()) {
									item.value = 0;
								}
								else {
									item.value = monthProfitsArray.getDouble(i);
								}

								// Only a non-zero value counts, so all-zero profits or an empty
								// label array lead to the no-data branch.
								if(item.value != 0) {
									hasData = true;
								}

								itemList.add(item);
							}

							// Both branches notify the adapter; the no-data branch makes the list
							// INVISIBLE, so it keeps its space in the layout.
							if(hasData == true) {
								itemListAdapter.notifyDataSetChanged();

								loadingIndicatorHelper.hideLoadingIndicator();
								itemListView.setVisibility(View.VISIBLE);
							}
							else {
								itemListAdapter.notifyDataSetChanged();
								loadingIndicatorHelper.showLoadingIndicator("没有销售利润数据", false);
								itemListView.setVisibility(View.INVISIBLE);
							}
						}
						catch(Exception ex) {
							// Reached on missing keys or wrong types in the reply, such as
							// return_data or currency; only a toast is shown, and the list and
							// indicator are left as they are.
							Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
					}
				}
			}
		);

		serviceAdapter.execute(
			new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId())
		);
	}

}
