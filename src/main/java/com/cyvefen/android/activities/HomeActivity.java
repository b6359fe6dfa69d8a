/*
 * The home screen shows the shop header (circular logo, name, shortened description), starts an
 * update check, asks for the latest order and support-message times on every resume, and sends
 * button presses to other screens. ServiceAdapter replies arrive on mhandler, keyed by the
 * bundle's "func" string. The handler stores newVersion and lastUpdateItems, which the menu and
 * button handlers read later. Unread dots come from comparing server times with times saved in the
 * default SharedPreferences; opening the matching screen saves the server time. A context menu on
 * the more button is chosen by showingMenu, and DownloadNewVersionTask writes an update to public
 * Downloads and then opens it for installation.
 */
package com.cyvefen.android.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.NotificationHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.RemoteDrawableManager;
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.SocialNetworkUtils;
import com.cyvefen.android.data.AppVersion;
import com.cyvefen.android.data.LastUpdateItems;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Lifecycle: onCreate builds the header and starts the update check, and onResume asks for
 * notification times again, so the dots refresh whenever the screen comes back to the front.
 */
public class HomeActivity extends AppCompatActivity {
	private Button moreButton;
	private Button currentOrderButton;
	private ImageView profileImageView;
	private TextView topDescription;
	private TextView topName;

	/**
	 * Values stored in showingMenu that choose which items onCreateContextMenu builds and
	 * onContextItemSelected handles; showingMenu starts at 0, which matches neither, so no items
	 * are added until a value is assigned.
	 */
	private static final int SHARE_MENU = 660;
	private static final int MORE_MENU = 661;
	/**
	 * Filled by the check-update reply and null until then; userCheckUpdate uses null to decide
	 * whether to ask the server again.
	 */
	private AppVersion newVersion = null;
	/**
	 * Latest server times from the notifiable-item reply; null before the first reply, so the code
	 * that saves its times checks for null first.
	 */
	private LastUpdateItems lastUpdateItems = null;
	private int showingMenu = 0;
	/**
	 * Checkbox of the most recently built update dialog; the cancel listener reads it to decide
	 * whether to store a skip flag.
	 */
	private CheckBox skipThisVersion;

	private RemoteDrawableManager remoteDrawableManager;

	/**
	 * Set to true once the user asks for an update check from the menu; after that the dialog
	 * ignores skip flags and an up-to-date reply also shows a message. Nothing in this class sets
	 * it back to false.
	 */
	private boolean forceShowUpdate = false;
	/**
	 * Both flags are recomputed on each notifiable-item reply; showContactNotify also sets the
	 * title of the contact item in the more menu.
	 */
	boolean showOrderNotify = false;
	boolean showContactNotify = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		// Push registration happens only when AppGlobal holds a push service; the account is the
		// user id as a string.
		if (AppGlobal.getInstance().getPushService() != null){
			AppGlobal.getInstance().getPushService().bindAccount(AppGlobal.getInstance().getUserInfo().getUserId().toString(), null);
		}


		// The bundled logo is cropped to a circle and shown first, so the header has an image
		// while the remote logo loads; logoImagedownloadMsgHandler replaces it later.
		Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.shop_logo);
		icon = getCircularBitmapWithWhiteBorder(icon, 10);
		profileImageView = (ImageView)findViewById(R.id.homeTopBarProfileImage);
		profileImageView.setImageBitmap(icon);


		remoteDrawableManager = new RemoteDrawableManager(this, RemoteDrawableManager.SHOP_IMAGE_DRAWABLE, logoImagedownloadMsgHandler);

		// Fetches SHOP_RES_URL plus the logo file name and stores the file under that name, so the
		// handler can read it back with getImageFromLocal.
		remoteDrawableManager.fetchDrawableOnThread(AppGlobal.SHOP_RES_URL + AppGlobal.getInstance().getShopInfo().getShopLogo(),null,AppGlobal.getInstance().getShopInfo().getShopLogo(),true,false);


		topDescription = (TextView)findViewById(R.id.homeTopBarDescription);
		topDescription.setText(AppGlobal.substringWithMaxSize(AppGlobal.getInstance().getShopInfo().getShopDescription(),50));

		topName = (TextView)findViewById(R.id.homeTopBarName);
		topName.setText(AppGlobal.getInstance().getShopInfo().getShopName());

		moreButton = (Button)findViewById(R.id.homeMoreBtn);
		moreButton.setBackgroundResource(R.drawable.more_btn);

		currentOrderButton = (Button)findViewById(R.id.homeCurrentOrderBtn);
		currentOrderButton.setBackgroundResource(R.drawable.current_order_btn);

		// homeMoreButtonPress sets showingMenu before opening this menu, because
		// onCreateContextMenu builds its items from that field.
		registerForContextMenu(findViewById(R.id.homeMoreBtn));

		// The reply comes back on mhandler as RPC_CHECK_UPDATE; forceShowUpdate is still false
		// here, so a version the user skipped stays silent.
		ServiceAdapter.checkUpdate(mhandler);


		// Ask for rating the app with google play store
		SharedPreferences pref = getSharedPreferences("CYVEFENPreferences", 0);
		// The launch counter lives in a separate private preference file, not the default
		// preferences used elsewhere; it goes up by one and is committed synchronously on each
		// onCreate, including recreations.
		int runCount = pref.getInt("runCount",0);

		runCount++;

		SharedPreferences.Editor mEditor = pref.edit();
		mEditor.putInt("runCount",runCount);
		mEditor.commit();
		// The test is equality, not >=, so the rating prompt appears only on the 100th creation:
		// counts 99 and 101 show nothing.
		if (runCount == 100){
			new AlertDialog.Builder(this)
					.setTitle("您喜欢圈子店铺吗？")
					.setMessage("如果喜欢，恳请您给我们一份好评和鼓励。")
					.setPositiveButton("好的", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Tries the store app's market scheme first; if no activity handles
							// it, ActivityNotFoundException falls back to the store's web page.
							Uri uri = Uri.parse("market://details?id=" + getPackageName());
							Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
							// NO_HISTORY keeps the store out of the back stack, and NEW_DOCUMENT
							// together with MULTIPLE_TASK opens it in its own task.
							goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
									Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
									Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							try {
								startActivity(goToMarket);
							} catch (ActivityNotFoundException e) {
								startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
							}
						} })
					.setNegativeButton("不喜欢", null).show();
		}
	}

	@Override
	public void onResume(){
		super.onResume();

		// Runs on every resume, including right after onCreate, so the dots reflect times saved by
		// other screens the user just left.
		ServiceAdapter.getLastNotifiableItemTime(AppGlobal.getInstance().getShopInfo().getShopId(), mhandler);

	}



	/**
	 * Dispatches ServiceAdapter replies by the bundle's func string, with the payload in retData.
	 * The handler is created during construction on the main thread, so handleMessage runs there
	 * and can touch views.
	 */
	Handler mhandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			Bundle b = msg.getData();
			// Service errors are dropped: no dialog is shown and no dot changes.
			if(b.getString("func").equals(ServiceAdapter.RPC_SERVICE_ERROR))
			{
				return;
			}
			else if(b.getString("func").equals(ServiceAdapter.RPC_CHECK_UPDATE))
			{
				newVersion = (AppVersion) b.getSerializable("retData");

				// An id of "0" means there is no newer version; any other id leads to the update
				// dialog unless the version was skipped.
				if(!(newVersion.getAppVersionId().equals("0"))) {
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);

					// The skip key is SKIP_VERSION plus the version value, and a missing key reads
					// as the empty default. Example: after the user skips version value 12,
					// SKIP_VERSION12 holds "1" and automatic checks stay quiet unless
					// forceShowUpdate is set.
					if (forceShowUpdate || settings.getString("SKIP_VERSION" + newVersion.getVersionValue(),"").equals("")) {

						AlertDialog alertDialog = new AlertDialog.Builder(HomeActivity.this).create();


						alertDialog.setTitle("发现新版本");
						alertDialog.setMessage(newVersion.getWhatsNew());
						LayoutInflater factory = LayoutInflater.from(HomeActivity.this);
						// The dialog's content view holds only the skip checkbox; the what's-new
						// text is the message.
						View eulaLayout = factory.inflate(R.layout.dialog_update_skip_checkbox, null);

						skipThisVersion = (CheckBox) eulaLayout.findViewById(R.id.checkUpdateSkipCheckbox);

						alertDialog.setView(eulaLayout);
						alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "更新", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
									// Downloads from the version's extra1 URL in the background;
									// the task gets the application context for its notification.
									new DownloadNewVersionTask(getApplicationContext(),newVersion.getExtra1()).execute();



							}
						});
						alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
									// Only the cancel path stores a skip flag; choosing update
									// never does.
									if (skipThisVersion.isChecked()){
										SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
										SharedPreferences.Editor editor = settings.edit();
										editor.putString("SKIP_VERSION"+newVersion.getVersionValue(), "1");
										editor.apply();
									}

							}
						});

						// Skips showing when the activity is finishing, because a reply can arrive
						// after the user has left the screen.
						if (!isFinishing()) alertDialog.show();

					}
				}
				else {
					// The up-to-date message appears only for a check the user asked for; the
					// automatic check stays silent.
					if (forceShowUpdate) {
						android.support.v7.app.AlertDialog.Builder dlgAlert = new android.support.v7.app.AlertDialog.Builder(HomeActivity.this);
						dlgAlert.setMessage("您的圈子店铺是最新版本。");
						dlgAlert.setCancelable(true);
						dlgAlert.setPositiveButton("好的",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {

									}
								});
						if (!isFinishing()) dlgAlert.create().show();
					}
				}
			}
			else if (b.getString("func").equals(ServiceAdapter.RPC_GET_LAST_NOTIFIABLE_ITEM_TIME))
			{
				lastUpdateItems = (LastUpdateItems) b.getSerializable("retData");
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);

				// Both flags are reset and then recomputed, so a dot cleared by saving a time
				// stays cleared until the server reports a different time.
				showOrderNotify = false;
				showContactNotify = false;


				// The order dot shows when the server time is non-empty and differs from the
				// per-shop value saved under SHOP<id>_LAST_ORDER_TIME. Example: server 10:05 and
				// saved 10:00 give a dot; homeCurrentOrderButtonPress saves 10:05, and the next
				// reply clears the dot.
				if (lastUpdateItems.getLastOrderTime() != null && !lastUpdateItems.getLastOrderTime().equals("")) {
					String localLastOrderTime = settings.getString("SHOP"+ AppGlobal.getInstance().getShopInfo().getShopId() +"_LAST_ORDER_TIME","");
					if (localLastOrderTime == null){
						showOrderNotify = true;
					}
					else if (!(lastUpdateItems.getLastOrderTime().equals(localLastOrderTime))){
						showOrderNotify = true;
					}
				}

				// Same comparison for support messages, keyed per user under
				// USER<id>_LAST_SUPPORT_UPDATE_TIME and saved when the contact item is chosen.
				if (lastUpdateItems.getLastSupportMessageItem() != null && !lastUpdateItems.getLastSupportMessageItem().equals("")) {
					String localLastSupportTime = settings.getString("USER"+ AppGlobal.getInstance().getUserInfo().getUserId() +"_LAST_SUPPORT_UPDATE_TIME","");
					if (localLastSupportTime == null){
						showContactNotify = true;
					}
					else if (!(lastUpdateItems.getLastSupportMessageItem().equals(localLastSupportTime))){
						showContactNotify = true;
					}
				}

				updateNotifiyDot(showOrderNotify,showContactNotify);


			}

		}
	};


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (showingMenu == SHARE_MENU) {
			menu.setHeaderTitle("分享店铺至");
			menu.add(0, v.getId(), 0, "微信消息");
			menu.add(0, v.getId(), 0, "微信朋友圈");

			menu.add(0, v.getId(), 0, "复制店铺链接");
			menu.add(0, v.getId(), 0, "取消");
		} else if (showingMenu == MORE_MENU) {
			// onContextItemSelected builds this same title from the same flag so that its
			// comparison matches.
			if (showContactNotify) {
				menu.add(0, v.getId(), 0, "＊ 联系客服 (有新消息)");
			} else {
				menu.add(0, v.getId(), 0, "联系客服");
			}
			menu.add(0, v.getId(), 0, "打开圈子店铺主页");
			menu.add(0, v.getId(), 0, "检查更新");
			menu.add(0, v.getId(), 0, "查看帮助");
			menu.add(0, v.getId(), 0, "隐私政策");
			menu.add(0, v.getId(), 0, "取消");
		}
	}




	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// ret stays true for handled items; only an unmatched title in the share menu sets it to
		// false.
		boolean ret = true;
		// The cancel item returns false without further handling, in either menu.
		if (item.getTitle().equals("取消")) {
			return false;
		}

		if (showingMenu == SHARE_MENU) {
			// The share link is a fixed site prefix plus the shop code; all three share actions
			// use it.
			String shopURL = "http://www.shop.example/s/" + AppGlobal.getInstance().getShopInfo().getShopCode();

			if (item.getTitle().equals("微信消息")) {
				// Both chat shares send the shop name, description and link, with the default
				// profile icon from SocialNetworkUtils as the thumbnail.
				Bitmap bm = SocialNetworkUtils.getWXDefaultProfileIcon(this);
				SocialNetworkUtils.sendWXMessage(this,AppGlobal.getInstance().getShopInfo().getShopName(),
						AppGlobal.getInstance().getShopInfo().getShopDescription(), shopURL, bm);

			} else if (item.getTitle().equals("微信朋友圈")) {
				Bitmap bm = SocialNetworkUtils.getWXDefaultProfileIcon(this);
				SocialNetworkUtils.sendWXMoment(this, AppGlobal.getInstance().getShopInfo().getShopName(),
						AppGlobal.getInstance().getShopInfo().getShopDescription(), shopURL, bm);

			} else if (item.getTitle().equals("复制店铺链接")) {
				AppGlobal.setClipboard(this, shopURL);
				Toast.makeText(getApplicationContext(),"店铺链接已复制到剪贴板",
				Toast.LENGTH_LONG).show();
			} else {
				ret = false;
			}
		} else if (showingMenu == MORE_MENU) {
			// Rebuilds the contact title the same way onCreateContextMenu did, so the title
			// comparison below can match.
			String contactUsTitle = "联系客服";
			if (showContactNotify) {
				contactUsTitle = "＊ 联系客服 (有新消息)";
			}
			if (item.getTitle().equals("打开圈子店铺主页")) {
				String url = "http://www.shop.example";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			} else if (item.getTitle().equals("查看帮助")) {
				Intent intent = new Intent(HomeActivity.this, HelpActivity.class);
				startActivity(intent);
			} else if (item.getTitle().equals("隐私政策")) {
				Intent intent = new Intent(HomeActivity.this, PrivacyPolicyActivity.class);
				startActivity(intent);
			} else if (item.getTitle().equals("检查更新")){

				userCheckUpdate();

			}
			else if (item.getTitle().equals(contactUsTitle)) {

				// Choosing contact marks support messages as read by saving the last server time;
				// the dot on the more button clears on the next reply.
				if (lastUpdateItems != null && lastUpdateItems.getLastSupportMessageItem() != null && !lastUpdateItems.getLastSupportMessageItem().equals("")) {
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("USER"+ AppGlobal.getInstance().getUserInfo().getUserId() +"_LAST_SUPPORT_UPDATE_TIME", lastUpdateItems.getLastSupportMessageItem());
					editor.apply();
				}
				Intent intent = new Intent(HomeActivity.this, ContactActivity.class);
				startActivity(intent);
			}
		}
		// Titles that match nothing in the more menu still return true.
		return ret;
	}

	/**
	 * Handles a menu-driven update check. With no cached reply it asks the server and lets
	 * mhandler show the result; with a cached newVersion it repeats mhandler's dialogs directly
	 * without a network call. forceShowUpdate is set first so both paths ignore skip flags and
	 * report an up-to-date result.
	 */
	private void userCheckUpdate(){
		forceShowUpdate = true;
		if (newVersion == null){
			ServiceAdapter.checkUpdate(mhandler);
		}
		else {
			if(!(newVersion.getAppVersionId().equals("0"))) {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

				// forceShowUpdate was just set to true, so this condition always holds and skip
				// flags have no effect here.
				if (forceShowUpdate || settings.getString("SKIP_VERSION" + newVersion.getVersionValue(),"").equals("")) {
					AlertDialog alertDialog = new AlertDialog.Builder(this).create();


					alertDialog.setTitle("发现新版本");
					alertDialog.setMessage(newVersion.getWhatsNew());

					LayoutInflater factory = LayoutInflater.from(this);
					View eulaLayout = factory.inflate(R.layout.dialog_update_skip_checkbox, null);

					skipThisVersion = (CheckBox) eulaLayout.findViewById(R.id.checkUpdateSkipCheckbox);

					alertDialog.setView(eulaLayout);
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "更新", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							    new DownloadNewVersionTask(getApplicationContext(),newVersion.getExtra1()).execute();

						}
					});
					alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {

							if (skipThisVersion.isChecked()){
								SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
								SharedPreferences.Editor editor = settings.edit();
								editor.putString("SKIP_VERSION"+newVersion.getVersionValue(), "1");
								editor.apply();
							}
						}
					});

					alertDialog.show();
				}
			}
			else {
				if (forceShowUpdate) {
					android.support.v7.app.AlertDialog.Builder dlgAlert = new android.support.v7.app.AlertDialog.Builder(this);
					dlgAlert.setMessage("您的圈子店铺是最新版本。");
					dlgAlert.setCancelable(true);
					dlgAlert.setPositiveButton("好的",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {

								}
							});
					dlgAlert.create().show();
				}
			}

		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 90 is shared by the change-shop, edit-profile and shop-setting launches; on
		// RESULT_OK the header is reloaded from AppGlobal's current shop info.
		switch (requestCode) {
			case 90:
				if (resultCode == RESULT_OK) {
					// A new manager is created with the same handler, so the fetched logo again
					// arrives on logoImagedownloadMsgHandler.
					remoteDrawableManager = new RemoteDrawableManager(this, RemoteDrawableManager.SHOP_IMAGE_DRAWABLE, logoImagedownloadMsgHandler);

					remoteDrawableManager.fetchDrawableOnThread(AppGlobal.SHOP_RES_URL + AppGlobal.getInstance().getShopInfo().getShopLogo(), null, AppGlobal.getInstance().getShopInfo().getShopLogo(), true, false);

					topDescription.setText(AppGlobal.substringWithMaxSize(AppGlobal.getInstance().getShopInfo().getShopDescription(), 50));

					topName.setText(AppGlobal.getInstance().getShopInfo().getShopName());
				}
				break;
			default:
				break;
		}
	}


	/**
	 * Back finishes this screen and sends a local ExitEvent broadcast to any registered receivers;
	 * returning true consumes the key, so the default back handling does not run as well.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		switch (keyCode) {


			case KeyEvent.KEYCODE_BACK:
				HomeActivity.this.finish();
				LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ExitEvent"));
				return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Sets each button's background to either its plain or its dotted drawable; both are set every
	 * time, so a false flag also removes an earlier dot.
	 */
	private void updateNotifiyDot(boolean showOrderDot, boolean showContactDot){
		 if (showOrderDot ){

			 currentOrderButton.setBackgroundResource(R.drawable.current_order_with_dot_btn);
		 }
		 else {
			 currentOrderButton.setBackgroundResource(R.drawable.current_order_btn);
		 }

		 if (showContactDot){
			 moreButton.setBackgroundResource(R.drawable.more_with_dot_btn);
		 }
		 else {
			 moreButton.setBackgroundResource(R.drawable.more_btn);
		 }
	}


	/**
	 * Uses request code 90, so onActivityResult refreshes the header when this screen returns OK.
	 */
	public void homeChangeShopButtonPress(View view){
		Intent intent = new Intent(this, ChangeShopActivity.class);
		startActivityForResult(intent, 90);
	}
	public void homeEditUserProfileButtonPress(View view){
		Intent intent = new Intent(this, EditUserProfileActivity.class);
		startActivityForResult(intent, 90);
	}

	public void homeViewStoreButtonPress(View view){
		Intent intent = new Intent(this, ViewStoreActivity.class);
		startActivity(intent);
	}
	public void homeEditShopButtonPress(View view){
		Intent intent = new Intent(this, ShopSettingActivity.class);
		startActivityForResult(intent,90);
	}

	/**
	 * Marks orders as seen by saving this shop's last server order time, and clears the dot at
	 * once. If no reply has arrived yet, nothing is saved and the next reply decides the dot.
	 */
	public void homeCurrentOrderButtonPress(View view){
		if (lastUpdateItems !=null && lastUpdateItems.getLastOrderTime() != null && !lastUpdateItems.getLastOrderTime().equals("")) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("SHOP" + AppGlobal.getInstance().getShopInfo().getShopId() + "_LAST_ORDER_TIME", lastUpdateItems.getLastOrderTime());
			editor.apply();
		}
		currentOrderButton.setBackgroundResource(R.drawable.current_order_btn);

		Intent intent = new Intent(this, CurrentOrdersActivity.class);
		startActivity(intent);
	}

	public void homeSiteButtonPress(View view){
		Intent intent = new Intent(this, SiteActivity.class);
		startActivity(intent);
	}

	public void homeItemsButtonPress(View view){
		Intent intent = new Intent(this, ItemsActivity.class);
		startActivity(intent);
	}


	public void homeNotesButtonPress(View view){
		Intent intent = new Intent(this, NotesActivity.class);
		startActivity(intent);
	}

	public void homeCouriersButtonPress(View view){
		Intent intent = new Intent(this, CouriersActivity.class);
		startActivity(intent);
	}

	public void homeCategoriesButtonPress(View view){
		Intent intent = new Intent(this, CategoriesActivity.class);
		startActivity(intent);
	}

	public void homeShopCustomerButtonPress(View view){
		Intent intent = new Intent(this, ShopCustomersActivity.class);
		startActivity(intent);
	}

	public void homeSaleReportButtonPress(View view){
		Intent intent = new Intent(this, SaleReportActivity.class);
		startActivity(intent);
	}

	public void homeCouponButtonPress(View v){
		Intent intent = new Intent(HomeActivity.this, VouchersActivity.class);
		startActivity(intent);
	}

	/**
	 * showingMenu must be set before openContextMenu, because onCreateContextMenu reads it to
	 * build the items.
	 */
	public void homeMoreButtonPress(View v){
		showingMenu = MORE_MENU;
		openContextMenu(v);
	}

	/**
	 * Opaque white in ARGB; the border later lowers its alpha to 200 of 255.
	 */
	private static final int WHITE = 0xFFFFFFFF;

	/**
	 * Returns a new ARGB_8888 bitmap the same size as the input, holding a circle of the image and
	 * a white ring. The source is drawn through a clamped BitmapShader, so only pixels inside the
	 * circle are painted and the corners stay transparent. The radius is half the shorter side;
	 * null or recycled input returns null.
	 */
	public static Bitmap getCircularBitmapWithWhiteBorder(Bitmap bitmap, int borderWidth) {
		if (bitmap==null || bitmap.isRecycled()) {
			return null;
		}

		final int width = bitmap.getWidth() ;
		final int height = bitmap.getHeight() ;
		final Bitmap canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final BitmapShader shader = new BitmapShader( bitmap,  Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setShader(shader);

		final Canvas canvas = new Canvas(canvasBitmap);
		// Example: a 200x120 bitmap gives radius 60 centred at (100,60), so the sides of the wider
		// image are cut off.
		float radius = width > height ? ((float) height) / 2f : ((float) width) / 2f;
		canvas.drawCircle(width / 2, height / 2, radius, paint);
		paint.setShader(null);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor (WHITE);
		paint.setStrokeWidth(borderWidth);
		paint.setAlpha(200);
		// A stroke is centred on its path, so the radius is reduced by half the border width to
		// keep the ring inside the circle: border 10 and radius 60 draw at 55, covering 50 to 60.
		canvas.drawCircle(width / 2, height / 2, radius-borderWidth/2, paint);
		return canvasBitmap;
	}

	Handler logoImagedownloadMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Other arg1 values leave the current image in place.
			if (msg.arg1 == 1) {
				// the shop logo is available locally; show it as a circular image
				Bitmap bitmap = RemoteDrawableManager.getImageFromLocal(HomeActivity.this, RemoteDrawableManager.SHOP_IMAGE_DRAWABLE,AppGlobal.getInstance().getShopInfo().getShopLogo(), false);

				// When the local read gives null, this helper returns null and the image view is
				// cleared.
				bitmap = getCircularBitmapWithWhiteBorder(bitmap, 10);
				profileImageView.setImageBitmap(bitmap);


			}

		}
	};


	/**
	 * Downloads the update into the public Downloads directory on a background thread, reports
	 * percentage progress through NotificationHelper, and on success opens the file with the
	 * package installer. Any exception sets downloadFailed, which onPostExecute checks instead of
	 * the result value.
	 */
	public class DownloadNewVersionTask extends AsyncTask<Void, Integer, Void> {
		private String downloadAPKURL;
		private String fileName;
		private NotificationHelper mNotificationHelper;
		private boolean downloadFailed = false;

		public DownloadNewVersionTask(Context context,String downloadURL) {
			downloadAPKURL = downloadURL;
			// URLUtil guesses the file name from the URL; the writer and onPostExecute build the
			// same path from it.
			fileName = URLUtil.guessFileName(downloadURL, null, null);
			mNotificationHelper = new NotificationHelper(context);
		}

		protected Void doInBackground(Void... unsued) {
			try {

				URL url = new URL(downloadAPKURL);
				//create the new connection
				URLConnection conection = url.openConnection();
				conection.connect();

				// this will be useful for the progress bar
				int fileLength = conection.getContentLength();

				// download the file
				InputStream input = new BufferedInputStream(url.openStream());
                
                OutputStream output = new FileOutputStream(Environment.getExternalStoragePublicDirectory(
                                		Environment.DIRECTORY_DOWNLOADS)+File.separator + fileName);
                

                
                // 100 KB buffer; each read returns up to that many bytes.
                byte data[] = new byte[100 * 1024];

				long total = 0;
				int count;

				// Progress is bytes so far times 100 divided by the declared length, computed in
				// long: 300 KB read of a 1200 KB file publishes 25. Each chunk waits one second
				// before it is written, so the download takes at least one second per read.
				while ((count = input.read(data)) != -1) {
					total += count;
					Thread.sleep(1000);
					// publishing the progress....
					publishProgress((int) ((total * 100) / fileLength));
					output.write(data, 0, count);
				}
				output.flush();
				output.close();
				input.close();

			} catch (Exception e) {
				downloadFailed = true;
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Runs on the UI thread before doInBackground, so the notification exists before the first
		 * progress update.
		 */
		protected void onPreExecute() {
			mNotificationHelper.createNotification();
		}

		/**
		 * Passes the first published value, the percentage, to the notification.
		 */
		protected void onProgressUpdate(Integer... progress) {
			mNotificationHelper.progressUpdate(progress[0]);
		}


		/**
		 * On failure a toast is shown and the notification is left as it is; otherwise the
		 * notification is marked complete and an ACTION_VIEW intent with the APK MIME type hands
		 * the file to the installer.
		 */
		protected void onPostExecute(Void result) {
			if (downloadFailed) {
				Toast.makeText(getApplicationContext(), "下载失败", Toast.LENGTH_LONG).show();
				return;
			}
			mNotificationHelper.completed();

			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Builds a file URI from the same Downloads path the download wrote to.
			Uri apkUri = Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+File.separator + fileName));
			intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
			// NEW_TASK opens the installer in its own task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

}
