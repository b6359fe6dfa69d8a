/*
 * Lists the user's notes from the service and lets the user open, create, delete and copy them.
 * noteList stays null until the note-list response reaches mhandler, which also builds the adapter
 * and the row listeners. The edit and create screens share request code 90 and report back with an
 * action that says how to patch the local list. A long-press delete goes straight to the service,
 * and the row is removed only when the response arrives. The processing flag blocks new long-press
 * menus while that request is pending.
 */
package com.cyvefen.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.note.CreateNoteActivity;
import com.cyvefen.android.activity.note.EditNoteActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.NoteItem;

import java.util.ArrayList;

public class NotesActivity extends AppCompatActivity {

    /**
     * Null until the first list response; refreshLoadingIndicatorHelper treats null the same as
     * empty.
     */
    private ArrayList<NoteItem> noteList = null;

    /**
     * The note the context menu acts on; set on long press and read both when a menu item is
     * chosen and when the delete response arrives.
     */
    private NoteItem longPressedItem;

    private NoteListAdapter noteListAdapter;
    private ListView noteListView;

    private LoadingIndicatorHelper loadingIndicatorHelper;

    /**
     * True from sending a delete until its response or a service error arrives; while it is set,
     * long presses open no menu.
     */
    private boolean processing = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notes);

        noteListView = (ListView) findViewById(R.id.notesListView);
        // Hidden until the first list response decides whether there is anything to show.
        noteListView.setVisibility(View.GONE);
        loadingIndicatorHelper = new LoadingIndicatorHelper ( (LinearLayout)findViewById(R.id.notesContentContainer), getLayoutInflater() );

        loadNotes();
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("确认删除所选中记录");
        // Menu items are told apart only by their titles in onContextItemSelected, so these
        // strings must match the ones there; all three share the view's id.
        menu.add(0, v.getId(), 0, "删除");
        menu.add(0, v.getId(), 0, "复制内容");
        menu.add(0, v.getId(), 0, "取消");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = true;
        // Nothing is removed locally yet; the row goes only when RPC_DELETE_NOTE reports SUCCESS.
        if (item.getTitle().toString().equals("删除")) {
            processing = true;
            ServiceAdapter.deleteNote(longPressedItem.getNoteId(), mhandler);
        }
        else if (item.getTitle().toString().equals("复制内容")) {
            AppGlobal.setClipboard(this, longPressedItem.getContent());
            Toast.makeText(getApplicationContext(), "随身记内容已复制到剪贴板",Toast.LENGTH_LONG).show();
        }
        else {
            // The cancel item, or any other, returns false so the selection is not reported as
            // consumed.
            processed = false;
        }
        return processed;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            // Request code 90 covers both the create and the edit screens, and the action extra
            // tells them apart.
            case 90:
                if (resultCode == RESULT_OK) {
                    Bundle res = data.getExtras();
                    // The note screens name their action in lower case, and a new note comes with none.
                    String action = res.getString("action", "ADD").toUpperCase();
                    if (action.equals("UPDATE")) {
                        NoteItem item = (NoteItem) res.getSerializable("noteItem");
                        // Notes are matched by id rather than position, so the result applies
                        // wherever the note now sits.
                        for (NoteItem nItem : noteList) {
                            if (item.getNoteId().equals(nItem.getNoteId())) {
                                nItem.setContent(item.getContent());
                                noteListAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                    else if (action.equals("DELETE")) {
                        NoteItem item = (NoteItem) res.getSerializable("noteItem");
                        for (NoteItem nItem : noteList) {
                            if (item.getNoteId().equals(nItem.getNoteId())) {
                                // Removing inside the for-each loop is followed at once by break,
                                // so the iterator never advances after the change.
                                noteList.remove(nItem);
                                noteListAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                        refreshLoadingIndicatorHelper();
                    }
                    else  if (action.equals("ADD")) {
                        NoteItem item = (NoteItem) res.getSerializable("noteItem");
                        // If the list never loaded, there is no adapter to update, so the whole
                        // list is fetched again instead of inserting the note.
                        if (noteList == null) {
                            loadNotes();
                        }
                        else {
                            // New notes go to the top of the list.
                            noteList.add(0,item);
                            noteListAdapter.notifyDataSetChanged();
                            refreshLoadingIndicatorHelper();
                        }
                    }
                }
                break;
        }
    }


    private void refreshLoadingIndicatorHelper() {
        if ( (noteList == null) || (noteList.size() <= 0) ) {
            loadingIndicatorHelper.showStaticMessage("您的随身记事本中没有任何记录");
            noteListView.setVisibility(View.GONE);
        }
        else {
            loadingIndicatorHelper.hideLoadingIndicator();
            noteListView.setVisibility(View.VISIBLE);
        }
    }

    private void loadNotes() {
        // Needs user info already set in AppGlobal; the user's timezone is sent with the request
        // and the reply arrives as RPC_GET_NOTE_LIST.
        ServiceAdapter.getNoteList(AppGlobal.getInstance().getUserInfo().getTimezone(),mhandler);
    }

    public void notesBackButtonPress(View view) {
        finish();
    }


    public void notesAddButtonPress(View view) {
        Intent intent = new Intent(NotesActivity.this, CreateNoteActivity.class);
        startActivityForResult(intent, 90);
    }

    // Handles the service responses
    Handler mhandler = new Handler() {
        // Dispatches on the "func" key that each response bundle carries.
        public void handleMessage(Message msg) {

            Bundle bundle = msg.getData();
            String func = bundle.getString("func");

            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                if (statusError == null) {
                    Toast.makeText(NotesActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                }
                else {
                    AppGlobal.showServiceStatusError(NotesActivity.this, statusError);
                }
                // Any service error, including one from a delete request, clears processing so
                // long presses work again, and reruns the empty check.
                processing = false;
                refreshLoadingIndicatorHelper();
            }

            else if (func.equals(ServiceAdapter.RPC_GET_NOTE_LIST)) {

                // Each list response replaces the list and builds a new adapter and new listeners,
                // so this branch also serves as a full reload.
                noteList = (ArrayList<NoteItem>) bundle.getSerializable("retData");

                noteListAdapter = new NoteListAdapter(noteList);
                noteListView.setAdapter(noteListAdapter);
                noteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        NoteItem item = (NoteItem)parent.getItemAtPosition(position);
                        Intent intent = new Intent(NotesActivity.this, EditNoteActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("noteItem",item);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 90);
                    }
                });
                noteListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        // Ignored while a delete is pending, so longPressedItem is not replaced
                        // before the response removes it.
                        if (processing == false) {
                            longPressedItem = (NoteItem) parent.getItemAtPosition(position);
                            // The list view is registered for the context menu on each long press,
                            // and the menu is opened straight away.
                            NotesActivity.this.registerForContextMenu(parent);
                            NotesActivity.this.openContextMenu(parent);
                        }
                        return true;
                    }
                });
                refreshLoadingIndicatorHelper();
            }


            else if (func.equals(ServiceAdapter.RPC_DELETE_NOTE)) {

                // Only "SUCCESS" removes the row; remove(Object) finds the note through the
                // reference kept at long press.
                if (bundle.getString("retData").equals("SUCCESS")) {
                    noteList.remove(longPressedItem);
                    noteListAdapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                }
                processing = false;
                refreshLoadingIndicatorHelper();
            }

        }
    };


    // -------------------------------------  NoteListAdapter -------------------------------------


    public class NoteListAdapter extends BaseAdapter {
        /**
         * Wraps noteList by reference, so changes made through noteList show here after
         * notifyDataSetChanged.
         */
        private ArrayList<NoteItem> mList;

        public NoteListAdapter(ArrayList<NoteItem> itemList) {
            mList = itemList;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int pos) {
            return mList.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            // The row id is just the position, so ids shift when notes are added or removed.
            return pos;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A fresh row is inflated on every call; the recycled view passed in is not reused.
            View row = getLayoutInflater().inflate(R.layout.listview_note_cell, parent, false);
            TextView contentLbl  = (TextView)row.findViewById(R.id.noteCellContentText);
            TextView timeLbl  = (TextView)row.findViewById(R.id.noteCellTimeText);

            NoteItem item = (NoteItem)getItem(position);

            contentLbl.setText(item.getContent());
            // The date is shown as NoteItem holds it, with no formatting here.
            timeLbl.setText(item.getNoteDate());

            return row;
        }
    }
}
