/*
 * Lets the user search users by keyword and pick one to pass on to AddStaffActivity.
 * searchButtonPress saves the typed keyword, empties the shared userList, shows a spinner and
 * calls searchUsers. The callback from searchUsers refills that same list, which the adapter reads
 * by reference, and then refreshes the view. Tapping a row opens AddStaffActivity with the chosen
 * UserItem. An OK result from it is forwarded to this activity's caller, and this activity closes.
 */
package com.cyvefen.android.activity.staff;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.UserItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StaffSearchActivity extends AppCompatActivity {

	/**
	 * The adapter holds this exact list, so it is cleared and refilled in place and never replaced
	 * with a new one.
	 */
	private ArrayList<UserItem> userList = new ArrayList<UserItem>();

	// UI components
	private ListView userListView;
	private UserListAdapter userListAdapter;
	private LoadingIndicatorHelper loadingIndicatorHelper;

	private EditText keywordEdit;

	/**
	 * Holds the last submitted search text, which searchUsers sends as the "keyword" parameter.
	 */
	private String keywords = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_staff_search);

		userListView = (ListView) findViewById(R.id.staffSearchListView);
		RelativeLayout contentContainer = (RelativeLayout) findViewById(R.id.staffSearchContentContainer);
		loadingIndicatorHelper = new LoadingIndicatorHelper(contentContainer, getLayoutInflater());

		keywordEdit = (EditText) findViewById(R.id.staffSearchKeywordEdit);

		userListAdapter = new UserListAdapter(this.userList);
		userListView.setAdapter(userListAdapter);

		userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only rows backed by a list entry can be opened.
				if (position < userList.size()) {
					UserItem selectedItem = (UserItem) parent.getItemAtPosition(position);

					Intent intent = new Intent(StaffSearchActivity.this, AddStaffActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("userItem" ,selectedItem);
					intent.putExtras(bundle);

					// onActivityResult checks only the result code and ignores this request code.
					startActivityForResult(intent, 90);
				}
			}
		});

		// No indicator is shown before the first search.
		loadingIndicatorHelper.hideLoadingIndicator();

		keywordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action is consumed. Returning false for other actions
				// leaves them to the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchButtonPress(null);
					return true;
				}
				return false;
			}
		});

		keywordEdit.requestFocus();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// On RESULT_OK the extras from AddStaffActivity are copied unchanged into this activity's
		// own result, and then it finishes.
		if(resultCode == RESULT_OK){
			Intent returnIntent = new Intent();
			returnIntent.putExtras(intent.getExtras());
			setResult(RESULT_OK, returnIntent);
			finish();
		}
	}

	public class UserListAdapter extends BaseAdapter {

		private ArrayList<UserItem> mList;

		public UserListAdapter(ArrayList<UserItem> list) {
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

			// A fresh cell is inflated on every call, and convertView is not reused.
			LayoutInflater layoutInflater = getLayoutInflater();
			View cell = layoutInflater.inflate(R.layout.listview_user_cell, parent, false);

			TextView nameText = (TextView) cell.findViewById(R.id.userCellNameText);
			TextView emailText = (TextView) cell.findViewById(R.id.userCellEmailText);

			UserItem user = (UserItem) getItem(position);

			nameText.setText(user.getUserName());
			emailText.setText(user.getEmail());

			return cell;
		}

	}

	private void searchUsers() {

		ServiceAdapter serviceAdapter = new ServiceAdapter("staff_search/search_users", true, new ServiceAdapter.Listener() {
			@Override
			public void onComplete(String result, JSONObject jsonContent) {

				if (result.equals("SUCCESS")) {
					try {
						JSONArray jsonArray = jsonContent.getJSONArray("return_data");

						// Rows are appended, so results from one search don't mix with the
						// previous ones only because searchButtonPress clears the list first.
						for (int i = 0; i < jsonArray.length(); i++) {
							UserItem user = new UserItem(jsonArray.getJSONObject(i));
							userList.add(user);
						}

						// An empty result keeps the indicator area showing a no-match message
						// without the spinner.
						if (userList.size() > 0 ) {
							loadingIndicatorHelper.hideLoadingIndicator();
						} else {
							loadingIndicatorHelper.showLoadingIndicator("没有找到匹配的用户，请确认该用户是否注册了圈子店铺。", false);
						}

						userListAdapter.notifyDataSetChanged();
					} catch (Exception exception) {
						Toast toast = Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG);
						toast.show();
					}
				} else {
					Toast toast = Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG);
					toast.show();
				}
			}
		});

		serviceAdapter.execute(new Pair<String, String>("keyword", keywords));
	}

	public void backButtonPress(View view) {
		finish();
	}

	public void searchButtonPress(View view) {
		keywords = keywordEdit.getText().toString();

		// Clearing and notifying before the request removes the old rows while the new search
		// runs.
		userList.clear();
		loadingIndicatorHelper.showLoadingIndicator("搜索中...", true);
		userListAdapter.notifyDataSetChanged();
		AppGlobal.dismissKeyboard(StaffSearchActivity.this, keywordEdit);

		searchUsers();
	}
}
