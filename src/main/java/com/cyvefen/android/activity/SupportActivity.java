/*
 * Lists the shop's support threads in pages of 20, fetched from the support/load_threads service
 * and appended to threadList, which the inner adapter reads directly. Scrolling to the end of the
 * list loads the next page. loadingMore lets only one request run at a time, and hasMore and the
 * server's thread_count stop paging. Threads edited in the message screen or newly created come
 * back through onActivityResult, which updates, removes or prepends entries in place. After each
 * change the empty-list message is refreshed, and when no thread is unread the global
 * unread-thread count is reset to zero.
 */
package com.cyvefen.android.activity;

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

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.data.SupportThreadItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupportActivity extends BasicActivity {
	/**
	 * Request codes that route child-activity results in onActivityResult: the first for opening
	 * an existing thread, the second for composing a new one.
	 */
	private static final int ACTIVITY_EDIT_THREAD = 727;
	private static final int ACTIVITY_SEND_MESSAGE = 338;
	private static final int THREADS_PER_PAGE = 20;

	private LoadingIndicatorHelper loadingIndicatorHelper;

	/**
	 * Shared by reference with the adapter, so any change here followed by notifyDataSetChanged
	 * redraws the list.
	 */
	private ArrayList<SupportThreadItem> threadList = new ArrayList<SupportThreadItem>();
	private SupportThreadListAdapter threadListAdapter;
	private ListView threadListView;
	private View loadingListViewFooter;

	/**
	 * Zero-based page index. The request offset is pageNo * THREADS_PER_PAGE; for example, page 2
	 * starts at offset 40.
	 */
	private int pageNo = 0;
	/**
	 * Total thread count reported by the server on the latest successful load; it is used to
	 * decide whether more pages exist.
	 */
	private int itemCount = 0;
	/**
	 * True while a load request is in flight, so that scroll events cannot start an overlapping
	 * load.
	 */
	private boolean loadingMore = false;
	private boolean hasMore = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_support);

		threadListView = (ListView)findViewById(R.id.supportListView);
		// Inflated once and attached as a list footer only while more pages remain.
		loadingListViewFooter = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);

		loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.supportContentContainer), getLayoutInflater());

		threadListAdapter = new SupportThreadListAdapter(threadList);
		threadListView.setAdapter(threadListAdapter);
		threadListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions at or past threadList.size() belong to the loading footer, so taps on
				// it are ignored.
				if (position < threadList.size()) {
					SupportThreadItem threadItem = (SupportThreadItem)parent.getItemAtPosition(position);

					Intent i = new Intent(SupportActivity.this, SupportMessageActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("threadItem", threadItem);
					i.putExtras(bundle);
					startActivityForResult(i, ACTIVITY_EDIT_THREAD);
				}
			}
		});

		loadSupportThreads();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case ACTIVITY_SEND_MESSAGE:
				if (resultCode == RESULT_OK) {
					// With RESULT_OK, the returned intent is expected to carry the new thread
					// under the threadItem key.
					Bundle bundle = data.getExtras();
					SupportThreadItem threadItem = (SupportThreadItem)bundle.getSerializable("threadItem");
					// Inserted at index 0 so the newly created thread appears at the top instead
					// of after the loaded pages.
					threadList.add(0, threadItem);
					threadListAdapter.notifyDataSetChanged();
					refreshUI();
				}
				break;

			case ACTIVITY_EDIT_THREAD:
				if (resultCode == RESULT_OK) {
					Bundle b = data.getExtras();
					SupportThreadItem threadItem = (SupportThreadItem)b.getSerializable("threadItem");

					// Entries are matched by support thread id. An update replaces the entry at
					// its index and keeps iterating. A delete removes the entry and breaks at
					// once, because continuing the for-each loop after removing from the list
					// would throw.
					for (SupportThreadItem item: threadList) {
						if (threadItem.getSupportThreadId().equals(item.getSupportThreadId())) {
							if (b.getString("action").equals("update")) {
								threadList.set(threadList.indexOf(item), threadItem);
							} else if (b.getString("action").equals("delete")) {
								threadList.remove(item);
								break;
							}
						}
					}

					threadListAdapter.notifyDataSetChanged();
					refreshUI();

					// Reset number of unread support threads.
					if (!hasUnreadThread()) {
						AppGlobal.getInstance().setUnreadSupportThreadCount("0");
					}
				}
				break;
		}
	}

	/**
	 * Scans every thread and returns true if any has the unread flag "1"; an empty list gives
	 * false.
	 */
	private boolean hasUnreadThread() {
		boolean hasUnreadThread = false;
		for (SupportThreadItem item : threadList) {
			if (item.getUnread().equals("1")) {
				hasUnreadThread = true;
			}
		}
		return hasUnreadThread;
	}

	/**
	 * An empty list shows a non-retrying empty-state message; otherwise the indicator is hidden so
	 * the list is visible.
	 */
	private void refreshUI() {
		if (threadList.size() > 0) {
			loadingIndicatorHelper.hideLoadingIndicator();
		} else {
			loadingIndicatorHelper.showLoadingIndicator("您没有任何客服消息", false);
		}
	}

	private void loadSupportThreads() {
		// Calls made while a load is in flight are dropped; the flag is cleared in the completion
		// callback.
		if (!loadingMore) {
			loadingMore = true;
			new ServiceAdapter("support/load_threads", true, new ServiceAdapter.Listener() {
				@Override
				public void onComplete(String status, JSONObject jsonObj) {
					if (status.equals("SUCCESS")) {
						try {
							JSONObject retObj = jsonObj.getJSONObject("return_data");
							itemCount = retObj.getInt("thread_count");
							JSONArray threads = retObj.getJSONArray("threads");

							for (int i = 0; i < threads.length(); i++) {
								threadList.add(new SupportThreadItem(threads.getJSONObject(i)));
							}

							// More pages exist only if this page was full and fewer threads are
							// held than the server reported. For example, with a thread_count of
							// 45, pages 0 and 1 bring 40 rows and hasMore stays true; page 2
							// returns 5 rows, so hasMore becomes false.
							hasMore = threads.length() >= THREADS_PER_PAGE && threadList.size() < itemCount;

							if (hasMore) {
								// The footer count check stops the footer from being added again
								// on later pages.
								if (threadListView.getFooterViewsCount() == 0) {
									threadListView.addFooterView(loadingListViewFooter);
								}
							} else {
								threadListView.removeFooterView(loadingListViewFooter);
							}

							if (itemCount > 0) {
								// A fresh scroll listener replaces the previous one after every
								// successful load with a nonzero count. It fires when the last
								// visible row is the last row, counting the footer.
								threadListView.setOnScrollListener(new AbsListView.OnScrollListener() {
									@Override
									public void onScrollStateChanged(AbsListView absListView, int i) {
									}

									@Override
									public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
										if ((firstVisibleItem + visibleItemCount) == totalItemCount && !loadingMore && hasMore) {
											pageNo++;
											// pageNo is advanced before this check, so a page
											// whose offset would reach itemCount is never
											// requested.
											if (pageNo * THREADS_PER_PAGE < itemCount) {
												loadSupportThreads();
											}
										}
									}
								});
							}

							threadListAdapter.notifyDataSetChanged();
							refreshUI();

							// Reset number of unread support threads.
							if (!hasUnreadThread()) {
								AppGlobal.getInstance().setUnreadSupportThreadCount("0");
							}
						} catch (Exception ex) {
							// On failure the page index steps back, so the next scroll that
							// increments it requests the same offset again. Page 0 stays at 0.
							if (pageNo > 0) pageNo--;
							Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
						}
					} else {
						if (pageNo > 0) pageNo--;
						Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
					}
					// Cleared after both success and failure, so a later scroll can start a new
					// load.
					loadingMore = false;
				}
			}).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
					   new Pair("offset", pageNo * THREADS_PER_PAGE),
					   new Pair("count", THREADS_PER_PAGE));
		}
	}

	/**
	 * Opens the compose screen; a thread created there comes back through the
	 * ACTIVITY_SEND_MESSAGE case.
	 */
	public void addButtonPress(View v) {
		Intent i = new Intent(SupportActivity.this, SendSupportMessageActivity.class);
		startActivityForResult(i, ACTIVITY_SEND_MESSAGE);
	}

	public void backButtonPress(View v) {
		finish();
	}

	public class SupportThreadListAdapter extends BaseAdapter {
		private ArrayList<SupportThreadItem> mList;

		public SupportThreadListAdapter(ArrayList<SupportThreadItem> list) {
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
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = getLayoutInflater().inflate(R.layout.listview_support_cell, parent, false);

			TextView categoryText = (TextView)view.findViewById(R.id.supportCellCategoryText);
			TextView timeText = (TextView)view.findViewById(R.id.supportCellTimeText);
			TextView lastMessageText = (TextView)view.findViewById(R.id.supportCellLastMessageText);

			SupportThreadItem presentThread = (SupportThreadItem)getItem(position);
			categoryText.setText(presentThread.getCategory());
			timeText.setText(presentThread.getCreateTime());
			// Threads flagged unread get a prefix marker in front of their last message.
			lastMessageText.setText((presentThread.getUnread().equals("1") ? "[未读] " : "") + presentThread.getLastMessage());
			return view;
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, so a thread's id changes whenever threads are inserted
			// or removed above it.
			return position;
		}
	}
}
