package com.cyvefen.android.activity.support;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.SupportThreadItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Paged list of the shop's support threads. Tapping a row opens the thread, and the add button
 * starts a new one. The global unread count is reset to "0" whenever no loaded thread is still
 * unread.
 */
public class SupportActivity extends BasicActivity
{
    /**
     * Request codes that tell the two child activities' results apart in onActivityResult.
     */
    private static final int ACTIVITY_SEND_MESSAGE = 338;
    private static final int ACTIVITY_EDIT_THREAD = 727;
    /**
     * Page size, sent as "count" and used to compute "offset".
     */
    private static final int THREADS_PER_PAGE = 20;

    private ArrayList<SupportThreadItem> threadList = new ArrayList<> ();
    private SupportThreadListAdapter threadListAdapter;
    private ListView threadListView;
    /**
     * Zero-based page index; the request offset is pageNo * THREADS_PER_PAGE. For example, page 2
     * requests offset 40.
     */
    private int pageNo = 0;
    private int itemCount = 0;
    private View loadingListViewFooter;
    private LoadingIndicatorHelper loadingIndicatorHelper;
    /**
     * Prevents overlapping page requests. It is set before a request starts and cleared at the end
     * of onComplete on every path.
     */
    private boolean loadingMore = false;
    private boolean hasMore = true;

    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_support);

        threadListView = findViewById (R.id.supportListView);
        loadingListViewFooter = getLayoutInflater ().inflate (R.layout.listview_loading_footer, null);

        loadingIndicatorHelper = new LoadingIndicatorHelper (findViewById (R.id.supportContentContainer), getLayoutInflater ());

        threadListAdapter = new SupportThreadListAdapter (threadList);
        threadListView.setAdapter (threadListAdapter);
        threadListView.setOnItemClickListener (new AdapterView.OnItemClickListener ()
        {
            @Override
            public void onItemClick (AdapterView<?> parent, View view, int position, long id)
            {
                // A position equal to threadList.size() is the loading footer row, so taps on it
                // are ignored.
                if (position < threadList.size ())
                {
                    SupportThreadItem supportThreadItem = (SupportThreadItem) parent.getItemAtPosition (position);

                    Intent intent = new Intent (SupportActivity.this, SupportMessageActivity.class);

                    // Set extra
                    Bundle bundle = new Bundle ();
                    bundle.putSerializable ("threadItem", supportThreadItem);
                    intent.putExtras (bundle);

                    startActivityForResult (intent, ACTIVITY_EDIT_THREAD);
                }
            }
        });

        loadSupportThreads ();
    }

    protected void onActivityResult (int requestCode, int resultCode, Intent returnIntent)
    {
        super.onActivityResult (requestCode, resultCode, returnIntent);

        if (requestCode == ACTIVITY_SEND_MESSAGE && resultCode == RESULT_OK)
        {
            // Get the thread item
            Bundle extras = returnIntent.getExtras ();
            // The new thread is inserted at the head of the list without reloading from the
            // server.
            SupportThreadItem newThreadItem = (SupportThreadItem)extras.getSerializable ("threadItem");

            // Add to thread list
            threadList.add (0, newThreadItem);
            threadListAdapter.notifyDataSetChanged ();
            refreshUI ();
        }
        else if (requestCode == ACTIVITY_EDIT_THREAD && resultCode == RESULT_OK)
        {
            Bundle extras = returnIntent.getExtras ();
            SupportThreadItem returnSupportThreadItem = (SupportThreadItem)extras.getSerializable ("threadItem");

            for (SupportThreadItem supportThreadItem : threadList)
            {
                // Threads are matched by id. The result must carry an "action" string. "update"
                // replaces the entry with set(), which does not change the list's size, so the
                // loop can continue. "delete" removes the entry, so the loop has to break:
                // iterating on after a removal would throw ConcurrentModificationException.
                if (returnSupportThreadItem.getSupportThreadId ().equals (supportThreadItem.getSupportThreadId ()))
                {
                    if (extras.getString ("action").equals ("update"))
                    {
                        threadList.set (threadList.indexOf (supportThreadItem), returnSupportThreadItem);
                    }
                    else if (extras.getString ("action").equals ("delete"))
                    {
                        threadList.remove (supportThreadItem);
                        break;
                    }
                }
            }

            threadListAdapter.notifyDataSetChanged ();
            refreshUI ();

            // This only ever clears the global unread count; it never raises it.
            if (!hasUnreadThread ())
            {
                AppGlobal.getInstance ().setUnreadSupportThreadCount ("0");
            }
        }
    }

    /**
     * Only threads already loaded are checked. An unread thread on a later, unloaded page is not
     * seen.
     */
    private boolean hasUnreadThread ()
    {
        boolean hasUnread = false;

        for (SupportThreadItem supportThreadItem : threadList)
        {
            if (supportThreadItem.getUnread ().equals ("1"))
            {
                hasUnread = true;
            }
        }

        return hasUnread;
    }

    private void refreshUI ()
    {
        if (threadList.size () > 0)
        {
            loadingIndicatorHelper.hideLoadingIndicator ();
        }
        else
        {
            loadingIndicatorHelper.showLoadingIndicator ("您没有任何客服消息", false);
        }
    }

    private void loadSupportThreads ()
    {
        if (!loadingMore)
        {
            loadingMore = true;

            ServiceAdapter serviceAdapter = new ServiceAdapter ("support/load_threads", true, new ServiceAdapter.Listener ()
            {
                @Override
                public void onComplete (String alias, final JSONObject response)
                {
                    if (alias.equals ("SUCCESS"))
                    {
                        try
                        {
                            JSONObject returnData = response.getJSONObject ("return_data");

                            // thread_count is the server's total number of threads, and it bounds
                            // the paging.
                            itemCount = returnData.getInt ("thread_count");
                            JSONArray threads = returnData.getJSONArray ("threads");
                            for (int i = 0; i < threads.length (); i++)
                            {
                                SupportThreadItem supportThreadItem = new SupportThreadItem (threads.getJSONObject (i));
                                threadList.add (supportThreadItem);
                            }

                            // More pages are expected only after a full page and while fewer
                            // threads are loaded than the total. For example, with a total of 45:
                            // after pages of 20 and 20 this is true, and after the third page
                            // returns 5 it is false.
                            hasMore = threads.length () >= THREADS_PER_PAGE && threadList.size () < itemCount;

                            if (hasMore)
                            {
                                // The guard stops the footer being added again on later pages.
                                if (threadListView.getFooterViewsCount () == 0)
                                {
                                    threadListView.addFooterView (loadingListViewFooter);
                                }
                            }
                            else
                            {
                                threadListView.removeFooterView (loadingListViewFooter);
                            }

                            if (itemCount > 0)
                            {
                                // The listener is replaced after each successful load whose total
                                // is greater than zero.
                                threadListView.setOnScrollListener (new AbsListView.OnScrollListener ()
                                {
                                    @Override
                                    public void onScrollStateChanged (AbsListView paramView, int paramInt)
                                    {
                                    }

                                    @Override
                                    public void onScroll (AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
                                    {
                                        // This fires once the last row, including the footer, is
                                        // visible. pageNo is advanced before the request so that
                                        // the request uses the next offset.
                                        if ((firstVisibleItem + visibleItemCount == totalItemCount) && !loadingMore && hasMore)
                                        {
                                            pageNo++;
                                            if (pageNo * THREADS_PER_PAGE < itemCount)
                                            {
                                                loadSupportThreads ();
                                            }
                                        }
                                    }
                                });
                            }

                            threadListAdapter.notifyDataSetChanged ();
                            refreshUI ();

                            if (!hasUnreadThread ())
                            {
                                AppGlobal.getInstance ().setUnreadSupportThreadCount ("0");
                            }
                        }
                        catch (Exception exception)
                        {
                            if (pageNo > 0) pageNo--;
                            Toast.makeText (getApplicationContext (), "加载失败", Toast.LENGTH_LONG).show ();
                        }
                    }
                    else
                    {
                        if (pageNo > 0) pageNo--;
                        Toast.makeText (getApplicationContext (), "加载失败", Toast.LENGTH_LONG).show ();
                    }

                    // Cleared on every outcome so that a later scroll can start another load.
                    loadingMore = false;
                }
            });
            serviceAdapter.execute (
                    new Pair<> ("shop_id", AppGlobal.getInstance ().getShop ().getShopId ()),
                    new Pair<> ("offset", pageNo * THREADS_PER_PAGE),
                    new Pair<> ("count", THREADS_PER_PAGE));
        }
    }

    public void addButtonPress (View view)
    {
        Intent intent = new Intent (this, SendSupportMessageActivity.class);
        startActivityForResult (intent, ACTIVITY_SEND_MESSAGE);
    }

    public void backButtonPress (View view)
    {
        finish ();
    }

    public class SupportThreadListAdapter extends BaseAdapter
    {
        private ArrayList<SupportThreadItem> mList;

        public SupportThreadListAdapter (ArrayList<SupportThreadItem> list)
        {
            mList = list;
        }

        @Override
        public int getCount ()
        {
            return mList.size ();
        }

        @Override
        public Object getItem (int position)
        {
            return mList.get (position);
        }

        @Override
        public long getItemId (int position)
        {
            return position;
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = getLayoutInflater ();
            View mView = inflater.inflate (R.layout.listview_support_cell, parent, false);

            TextView categoryText = mView.findViewById (R.id.supportCellCategoryText);
            TextView timeText = mView.findViewById (R.id.supportCellTimeText);
            TextView lastMessageText = mView.findViewById (R.id.supportCellLastMessageText);

            SupportThreadItem supportThreadItem = (SupportThreadItem) getItem (position);

            categoryText.setText (supportThreadItem.getCategory ());
            timeText.setText (supportThreadItem.getCreateTime ());

            // Unread threads get the "[未读] " prefix and dark text; read threads use light text.
            if (supportThreadItem.getUnread ().equals ("1"))
            {
                lastMessageText.setText ((supportThreadItem.getUnread ().equals ("1") ? "[未读] " : "") + supportThreadItem.getLastMessage ());
                lastMessageText.setTextColor (ContextCompat.getColor (SupportActivity.this, R.color.colorAppDarkText));
            }
            else
            {
                lastMessageText.setText (supportThreadItem.getLastMessage ());
                lastMessageText.setTextColor (ContextCompat.getColor (SupportActivity.this, R.color.colorAppLightText));
            }

            return mView;
        }
    }
}
