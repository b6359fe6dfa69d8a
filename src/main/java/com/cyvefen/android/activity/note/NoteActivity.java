/*
 * Shows a shop's notes in a paged list that grows as the user scrolls, and merges in notes created
 * or edited on child screens. onCreate wires up the list, adapter and click handler, then calls
 * loadNotes for the first page. Each successful response appends to noteList, which the adapter
 * reads directly, and installs a scroll listener that calls loadNotes again when the last row
 * comes into view. loadingMore keeps requests from overlapping, while hasMore and itemCount decide
 * whether the footer stays and whether another page is asked for. onActivityResult inserts,
 * replaces or removes entries in the same list, then refreshes the adapter and the empty-state
 * message.
 */
package com.cyvefen.android.activity.note;

import android.app.Activity;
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
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.NoteItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoteActivity extends BasicActivity {

    /**
     * Request codes tell onActivityResult which child screen returned; the two values only need to
     * differ.
     */
    private static final int ACTIVITY_CREATE_NOTE = 338;
    private static final int ACTIVITY_EDIT_NOTE = 727;

    /**
     * Sent as "count" on each request; a response with fewer notes than this ends paging.
     */
    private static final int NOTES_PER_PAGE = 20;

    private LoadingIndicatorHelper loadingIndicatorHelper;

    private ListView noteListView;
    private View loadingListViewFooter;

    /**
     * The adapter holds this same list object, so any change here shows up once
     * notifyDataSetChanged is called.
     */
    private ArrayList<NoteItem> noteList = new ArrayList<NoteItem>();
    private NoteListAdapter noteListAdapter;
    /**
     * Page index; the request offset is the number of notes in the list, not pageNo * 20.
     */
    private int pageNo = 0;
    /**
     * Total reported by the server as "note_count", overwritten on each successful page and
     * adjusted locally on create and delete so it stays comparable with noteList.size().
     */
    private int itemCount = 0;

    /**
     * True from the moment a request is sent until its callback ends; onScroll fires many times,
     * and this flag keeps it from starting duplicate requests.
     */
    private boolean loadingMore = false;
    /**
     * Recomputed after every successful page; the scroll listener asks for more only while it is
     * true.
     */
    private boolean hasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_note);

        this.noteListView = (ListView) findViewById(R.id.noteListView);
        // Inflated once without a parent, so the same view can be added and removed as a footer as
        // paging state changes.
        this.loadingListViewFooter = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);

        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.noteContentContainer), getLayoutInflater());

        noteListAdapter = new NoteListAdapter(this.noteList);
        noteListView.setAdapter(noteListAdapter);
        noteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // user clicked the last cell, do nothing
                if(position >= noteList.size()) {
                }
                else {
                    // A row position below noteList.size() is a note row, because the footer sits
                    // after the last note.
                    NoteItem item = (NoteItem) adapterView.getItemAtPosition(position);
                    Intent editNoteIntent = new Intent(NoteActivity.this, EditNoteActivity.class);
                    Bundle bundle = new Bundle();
                    // onActivityResult reads the "noteItem" and "action" extras back under the
                    // same request code.
                    bundle.putSerializable("noteItem", item);
                    editNoteIntent.putExtras(bundle);
                    startActivityForResult(editNoteIntent, ACTIVITY_EDIT_NOTE);
                }
            }
        });

        // The first request goes out with offset 0, since the list is still empty.
        loadNotes();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case ACTIVITY_CREATE_NOTE:
                if(resultCode == Activity.RESULT_OK) {
                    // add new note to list top
                    Bundle bundle = data.getExtras();
                    NoteItem newNote = (NoteItem) bundle.getSerializable("noteItem");
                    // The new note is put at index 0, and itemCount is raised with it so that the
                    // check noteList.size() < itemCount still compares like with like.
                    noteList.add(0, newNote);
                    itemCount++;

                    noteListAdapter.notifyDataSetChanged();
                    refreshUI();
                }
                break;

            case ACTIVITY_EDIT_NOTE:
                if(resultCode == Activity.RESULT_OK) {

                    Bundle bundle = data.getExtras();
                    NoteItem modifiedNote = (NoteItem) bundle.getSerializable("noteItem");

                    // Notes are matched by noteId. An update replaces the entry in place with set,
                    // which does not change the list's size, so the loop can go on. A delete
                    // changes the size, so it must break at once, or the for-each iterator would
                    // throw on its next step.
                    for(NoteItem item : noteList) {
                        if(modifiedNote.getNoteId().equals(item.getNoteId())) {
                            if(bundle.getString("action").equals("update")) {
                                noteList.set(noteList.indexOf(item), modifiedNote);
                            }
                            else if(bundle.getString("action").equals("delete")) {
                                noteList.remove(item);
                                itemCount--;
                                break;
                            }
                        }
                    }
                    noteListAdapter.notifyDataSetChanged();
                    refreshUI();
                }
                break;

            default:
                break;
        }
    }

    /**
     * The loading indicator is reused as the empty-state message, which is shown only when no
     * notes remain.
     */
    private void refreshUI() {
        if(noteList.size() > 0) {
            loadingIndicatorHelper.hideLoadingIndicator();
        }
        else {
            loadingIndicatorHelper.showLoadingIndicator("您没有添加任何记录", false);
        }
    }

    private void loadNotes() {
        // Calls made while a request is still in flight are dropped, not queued.
        if(!loadingMore) {

            loadingMore = true;

            // The offset is the list size when the request is sent, not when it completes.
            new ServiceAdapter("note/get_notes", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String status, JSONObject response) {

                    if (status.equals("SUCCESS")) {

                        try {
                            JSONObject jsonData = response.getJSONObject("return_data");
                            // The server total replaces any local count from earlier creates or
                            // deletes.
                            itemCount = jsonData.getInt("note_count");
                            JSONArray jsonNotes = jsonData.getJSONArray("notes");

                            for(int i = 0; i < jsonNotes.length(); i++) {
                                NoteItem noteItem = new NoteItem(jsonNotes.getJSONObject(i));
                                noteList.add(noteItem);
                            }

                            // Example: with note_count 45, the first two pages return 20 each, so
                            // the list reaches 40 and 40 < 45 keeps hasMore true. The third page
                            // returns 5, and since 5 < 20, hasMore becomes false.
                            hasMore = jsonNotes.length() >= NOTES_PER_PAGE && noteList.size() < itemCount;

                            if(hasMore) {
                                // This check keeps the same footer from being added twice across
                                // pages.
                                if(noteListView.getFooterViewsCount() == 0) {
                                    noteListView.addFooterView(loadingListViewFooter);
                                }
                            }
                            else {
                                noteListView.removeFooterView(loadingListViewFooter);
                            }

                            if(itemCount > 0) {
                                // Each successful load with a nonzero count installs a new
                                // listener in place of the old one; the listener reads the
                                // activity's fields when it runs.
                                noteListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(AbsListView view, int scrollState) {

                                    }

                                    @Override
                                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                        // Example: first visible row 12 and 8 visible rows give
                                        // 20; if totalItemCount, which counts the footer, is 20,
                                        // the bottom of the list is showing.
                                        int lastItem = firstVisibleItem + visibleItemCount;

                                        if(lastItem == totalItemCount) {
                                            if(!loadingMore) {
                                                if(hasMore) {
                                                    // pageNo is raised before the request and lowered
                                                    // again on failure (at 207 and 214), but it is never
                                                    // lowered below 0.
                                                    pageNo++;
                                                    // Stops at the end, e.g. with 40 notes, offset 40
                                                    // is not below 40, so no request is made.
                                                    if(noteList.size() < itemCount) {
                                                        loadNotes();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                });
                            }

                            // The adapter is notified only after the whole page has been appended.
                            noteListAdapter.notifyDataSetChanged();

                            refreshUI();
                        }
                        catch (Exception ex)
                        {
                            if (pageNo > 0) pageNo--;
                            Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                        }

                    }
                    else
                    {
                        if (pageNo > 0) pageNo--;
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }

                    // This runs after the success, parse-failure and error branches alike, so a
                    // failed load still lets the next scroll try again.
                    loadingMore = false;
                }
            }).execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<>("offset", noteList.size()),
                    new Pair<Object, Object>("count", NOTES_PER_PAGE));
        }
    }

    /**
     * The created note returns through onActivityResult under ACTIVITY_CREATE_NOTE and is put at
     * the top of the list.
     */
    public void addButtonPress(View view) {
        Intent createNoteIntent = new Intent(NoteActivity.this, CreateNoteActivity.class);
        startActivityForResult(createNoteIntent, ACTIVITY_CREATE_NOTE);
    }

    public void backButtonPress(View view) {
        finish();
    }

    /**
     * mList is the activity's noteList itself, so count and items always reflect the current list.
     */
    public class NoteListAdapter extends BaseAdapter {
        private ArrayList<NoteItem> mList;

        public NoteListAdapter(ArrayList<NoteItem> list) {
            mList = list;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int i) {
            return mList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position serves as the id, so ids shift when a note is inserted at the top
            // or removed.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            view = getLayoutInflater().inflate(R.layout.listview_note_cell, parent, false);

            TextView noteCellContentText = (TextView) view.findViewById(R.id.noteCellContentText);
            TextView noteCellTimeText = (TextView) view.findViewById(R.id.noteCellTimeText);

            NoteItem item = (NoteItem) getItem(i);

            noteCellContentText.setText(item.getContent());
            noteCellTimeText.setText(item.getNoteDate());

            return view;
        }
    }
}
