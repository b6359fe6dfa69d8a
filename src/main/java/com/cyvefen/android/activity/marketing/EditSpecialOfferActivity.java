/*
 * Lets the user view and change the special offer of one shop item, then reports the outcome to
 * the calling activity. The current offer comes from the launching intent's "specialOfferItem"
 * extra or, when that is absent, from the get_special_offer service. The chosen type is held only
 * as the label text of offerTypeText: the context menu sets it, and saveButtonPress maps it back
 * to the codes B1G1F, B2G1F or DF2M. Saving the "无优惠" label calls delete_special_offer and any
 * other label calls update_special_offer; on success the activity finishes with RESULT_OK and an
 * "action" extra of "delete" or "update".
 */
package com.cyvefen.android.activity.marketing;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.SpecialOfferItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditSpecialOfferActivity extends BasicActivity
{
	/**
	 * Overlays the editSpecialOfferContentContainer layout, with a message during loadData or when
	 * the item id is "-1".
	 */
	private LoadingIndicatorHelper loadingIndicatorHelper;
	private LinearLayout contentView;
	private TextView	itemNameText;
	private TextView	offerTypeText;
	private LinearLayout discountSection;
	private Switch		includeFirstSwitch;
	private EditText	discountEdit;
	private Button		saveButton;

	/**
	 * Item whose offer is edited; its id is sent as item_id in every service call, so onCreate
	 * must set it before any button handler runs.
	 */
	private ItemItem itemItem;
	
	  @Override
	  protected void onCreate (Bundle savedInstanceState)
	  {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_edit_special_offer);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The extras bundle is read without a null check, so the activity must be started with
		// extras holding "itemItem"; "specialOfferItem" may be missing, which selects the network
		// load below.
		itemItem = (ItemItem) bundle.getSerializable("itemItem");
		SpecialOfferItem specialOfferItem = (SpecialOfferItem)bundle.getSerializable("specialOfferItem");
		
		loadingIndicatorHelper =  new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.editSpecialOfferContentContainer), getLayoutInflater());

		contentView = (LinearLayout)findViewById(R.id.editSpecialOfferContentView);
		itemNameText = (TextView)findViewById(R.id.editSpecialOfferItemNameText);
		offerTypeText = (TextView)findViewById(R.id.editSpecialOfferTypeText);
		discountSection = (LinearLayout)findViewById(R.id.editSpecialOfferDiscountSection);
		includeFirstSwitch = (Switch)findViewById(R.id.editSpecialOfferIncludeFirstSwitch);
		discountEdit = (EditText)findViewById(R.id.editSpecialOfferDiscountEdit);
		saveButton = (Button)findViewById(R.id.editSpecialOfferSaveButton);

		// set input type acording to locale
		discountEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));

		// An id of "-1" leaves the form covered by the failure message, and no service call is
		// made.
		if (itemItem.getItemId().equals("-1"))
			loadingIndicatorHelper.showLoadingIndicator("优惠信息加载失败", false);
		else
		{
			itemNameText.setText(itemItem.getItemName());

			if (specialOfferItem != null)
			{
				loadingIndicatorHelper.hideLoadingIndicator();
				// "未知" is the fallback label when the passed offer type is none of the three known
				// codes; the discount section stays hidden unless the code is DF2M.
				offerTypeText.setText("未知");
				discountSection.setVisibility(View.GONE);

				if (specialOfferItem.getOfferType().equals("B1G1F"))
					offerTypeText.setText("买二付一 (买一赠一)");
				else if (specialOfferItem.getOfferType().equals("B2G1F"))
					offerTypeText.setText("买三付二 (买二赠一)");
				else if (specialOfferItem.getOfferType().equals("DF2M"))
				{
					offerTypeText.setText("两个或以上打折");
					discountSection.setVisibility(View.VISIBLE);
					// includeFirst is an int where 1 means on; the discount is formatted by
					// AppGlobal with a precision of 2, and save parses it with the matching
					// AppGlobal helper.
					includeFirstSwitch.setChecked(specialOfferItem.getIncludeFirst() == 1);
					discountEdit.setText(AppGlobal.getLocalizedStringFromDouble(specialOfferItem.getDiscount(), 2));
				}
				
			}
			else
			{
				// The form starts as "无优惠" and keeps that label unless loadData finds a known
				// offer code.
				offerTypeText.setText("无优惠");
				discountSection.setVisibility(View.GONE);

				// load the special offer
				loadData();
			}
		}
	  }
	  
	  /**
	   * Every entry uses the pressed view's id, so onContextItemSelected can tell entries apart
	   * only by title; these titles must stay identical to the labels compared in saveButtonPress.
	   */
	  @Override
	  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	  {
		  super.onCreateContextMenu(menu, view, menuInfo);
		  
		  menu.add(0, view.getId(), 0, "无优惠");
		  menu.add(0, view.getId(), 0, "买二付一 (买一赠一)");
		  menu.add(0, view.getId(), 0, "买三付二 (买二赠一)");
		  menu.add(0, view.getId(), 0, "两个或以上打折");
		  menu.add(0, view.getId(), 0, "取消");
	  }
	  
	  /**
	   * Copies the chosen title into offerTypeText and shows the discount section only for the
	   * discount type; the switch and discount values are kept when the type changes. Choosing
	   * "取消" returns false and leaves the form as it was.
	   */
	  @Override
	  public boolean onContextItemSelected(MenuItem item)
	  {
		  super.onContextItemSelected(item);

		  if (item.getTitle().equals("取消"))
			  return false;

		  if (item.getTitle().equals("无优惠"))
		  {
			  offerTypeText.setText("无优惠");
			  discountSection.setVisibility(View.GONE);
		  }
		  else if (item.getTitle().equals("买二付一 (买一赠一)"))
		  {
			  offerTypeText.setText("买二付一 (买一赠一)");
			  discountSection.setVisibility(View.GONE);
		  }
		  else if (item.getTitle().equals("买三付二 (买二赠一)"))
		  {
			  offerTypeText.setText("买三付二 (买二赠一)");
			  discountSection.setVisibility(View.GONE);
		  }
		  else if (item.getTitle().equals("两个或以上打折"))
		  {
			  offerTypeText.setText("两个或以上打折");
			  discountSection.setVisibility(View.VISIBLE);
		  }

		  return true;
	  }
	  
	  /**
	   * Hides the form behind a loading indicator, then asks get_special_offer for this shop and
	   * item. On success an empty return_data array means no offer; otherwise only the first
	   * element is used. The form is shown again only on that path; a failed status or a parse
	   * error just shows a toast.
	   */
	  private void loadData ()
	  {
		contentView.setVisibility(View.GONE);
		loadingIndicatorHelper.showLoadingIndicator("加载中...", true);

		//create service call
		new ServiceAdapter("edit_special_offer/get_special_offer", true, new ServiceAdapter.Listener()
		{
			public void onComplete(String status, JSONObject data)
			{
				if (status.equals("SUCCESS"))
				{
					try
					{
						// Here return_data is an array; the delete call reads a string and the
						// update call an object under the same key.
						JSONArray specialOfferArray = data.getJSONArray("return_data");

						if (specialOfferArray.length() == 0)
						{
							offerTypeText.setText("无优惠");
						}
						else
						{
							SpecialOfferItem specialOfferItem = new SpecialOfferItem(specialOfferArray.getJSONObject(0));

							if (specialOfferItem.getOfferType().equals("B1G1F"))
								offerTypeText.setText("买二付一 (买一赠一)");
							else if (specialOfferItem.getOfferType().equals("B2G1F"))
								offerTypeText.setText("买三付二 (买二赠一)");
							else if (specialOfferItem.getOfferType().equals("DF2M"))
							{
								offerTypeText.setText("两个或以上打折");
								discountSection.setVisibility(View.VISIBLE);
								includeFirstSwitch.setChecked(specialOfferItem.getIncludeFirst() == 1);
								discountEdit.setText(AppGlobal.getLocalizedStringFromDouble(specialOfferItem.getDiscount(), 2));
							}
						}
						
						// An unrecognised offer code leaves the "无优惠" label set in onCreate, so a
						// later save takes the delete path.
						contentView.setVisibility(View.VISIBLE);
						loadingIndicatorHelper.hideLoadingIndicator();
					}
					catch (final Exception e)
					{
						Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
				}
			}
		}).execute(
			new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
			new Pair("item_id", itemItem.getItemId())
		);
	  }
	  
	  /**
	   * Closes without calling setResult, so the caller gets Android's default RESULT_CANCELED.
	   */
	  public void backButtonPress(View view)
	  {
		  finish();
	  }
	  
	  /**
	   * discountEdit is disabled only while a save request is pending, so its enabled state acts
	   * as a busy flag that stops the type from changing mid-save. Registering, opening and
	   * unregistering in turn lets a plain tap on the view open the menu.
	   */
	  public void typePress (View view)
	  {
		  if (discountEdit.isEnabled())
		  {
			  registerForContextMenu(view);
			  openContextMenu(view);
			  unregisterForContextMenu(view);
		  }
	  }
	  
	  /**
	   * Explains the switch: when on, every item in a purchase of two or more is discounted; when
	   * off, only the second and later items are.
	   */
	  public void includeFirstInfoPress (View view)
	  {
		  AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		  alertDialogBuilder.setMessage("购买两个或以上商品时，开启该选项：所有商品均打折。不开启该选项：仅第二个或以上的商品打折。");
		  alertDialogBuilder.setCancelable(true);
		  alertDialogBuilder.setPositiveButton("好的", null);

		  AlertDialog alertDialog = alertDialogBuilder.create();
		  alertDialog.show();
	  }

	  /**
	   * The request is chosen from the label text alone: "无优惠" deletes the offer and any other
	   * label updates it.
	   */
	  public void saveButtonPress (View view)
	  {
		  if (offerTypeText.getText().toString().equals("无优惠"))
		  {
			  // The controls are disabled before the request and re-enabled at the end of
			  // onComplete on every outcome, even after finish() has been called.
			  includeFirstSwitch.setEnabled(false);
			  discountEdit.setEnabled(false);
			  saveButton.setEnabled(false);
			  saveButton.setText("保存中 ...");

			//create service call
			  new ServiceAdapter("edit_special_offer/delete_special_offer", true, new ServiceAdapter.Listener()
			  {
				  public void onComplete (String status, JSONObject data)
				  {
					  if (status.equals("SUCCESS"))
					  {
						  try
						  {
							  String serviceStatus = data.getString("return_data");

							  if (serviceStatus.equals("SUCCESS"))
							  {
								  // The delete result carries the action and the item id, not an
								  // offer object.
								  Bundle bundle = new Bundle();
								  bundle.putString("action", "delete");
								  bundle.putSerializable("itemId", itemItem.getItemId());
								  
								  Intent intent = new Intent();
								  intent.putExtras(bundle);
								  setResult(RESULT_OK, intent);
								  finish();
							  }
							  else
							  {
									Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
							  }
						  } catch (final Exception e)
						  {
							  Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
						  }
					  }
					  else
					  {
						  Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
					  }

					  includeFirstSwitch.setEnabled(true);
					  discountEdit.setEnabled(true);
					  saveButton.setEnabled(true);
					  saveButton.setText("保存");
				  }
			  }).execute(
					  new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
					  new Pair("item_id", itemItem.getItemId())
					  );
		  }
		  else
		  {
			  // Any label other than the three offer types, such as the "未知" fallback, leaves this
			  // empty, and the empty code is sent as offer_type.
			  String offerTypeString = "";

			  if (offerTypeText.getText().toString().equals("买二付一 (买一赠一)"))
				  offerTypeString = "B1G1F";
			  else if (offerTypeText.getText().toString().equals("买三付二 (买二赠一)"))
				  offerTypeString = "B2G1F";
			  else if (offerTypeText.getText().toString().equals("两个或以上打折"))
				  offerTypeString = "DF2M";

			  // sanity check
			  if (offerTypeString.equals("DF2M") && TextUtils.isEmpty(discountEdit.getText().toString()))
			  {
				  // An empty field is rejected before parsing, so the range check below always has
				  // text to parse.
				  Toast.makeText(getApplicationContext(), "请输入有效的折扣数值", Toast.LENGTH_LONG).show();
			  }
			  else if (offerTypeString.equals("DF2M") && (AppGlobal.getDoubleFromLocalizedString(discountEdit.getText().toString(), 2) < 0 || AppGlobal.getDoubleFromLocalizedString(discountEdit.getText().toString(), 2) > 1))
			  {
				  Toast.makeText(getApplicationContext(), "数值要在0和1之间", Toast.LENGTH_LONG).show();
			  }
			  else
			  {
				  includeFirstSwitch.setEnabled(false);
				  discountEdit.setEnabled(false);
				  saveButton.setEnabled(false);
				  saveButton.setText("保存中 ...");
				  
				//create service call
				  new ServiceAdapter("edit_special_offer/update_special_offer", true, new ServiceAdapter.Listener()
				  {
					  public void onComplete (String status, JSONObject data)
					  {
						  if (status.equals("SUCCESS"))
						  {
							  try
							  {
								  JSONObject returnObject = data.getJSONObject("return_data");
								  JSONArray specialOfferArray = returnObject.getJSONArray("special_offers");

								  // Success needs both add_offer_state "SUCCESS" and at least one
								  // returned offer; the first offer is passed back as the saved
								  // one.
								  if (returnObject.getString("add_offer_state").equals("SUCCESS") && specialOfferArray.length() > 0)
								  {
									  SpecialOfferItem specialOfferItem = new SpecialOfferItem(specialOfferArray.getJSONObject(0));

									  Bundle bundle = new Bundle();
									  bundle.putString("action", "update");
									  bundle.putSerializable("specialOfferItem", specialOfferItem);
									  
									  Intent intent = new Intent();
									  intent.putExtras(bundle);
									  setResult(RESULT_OK, intent);
									  finish();
								  }
								  else
								  {
										Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
								  }
							  } catch (final Exception e)
							  {
								  Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
							  }
						  }
						  else
						  {
							  Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
						  }

						  includeFirstSwitch.setEnabled(true);
						  discountEdit.setEnabled(true);
						  saveButton.setEnabled(true);
						  saveButton.setText("保存");
					  }
				  }).execute(
						  new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
						  new Pair("item_id", itemItem.getItemId()),
						  new Pair("offer_type", offerTypeString),
						  new Pair("include_first", includeFirstSwitch.isChecked() ? 1 : 0),
						  new Pair("discount", AppGlobal.getDoubleFromLocalizedString(discountEdit.getText().toString(), 2))
						  );
			  }
		  }
	  }
}
