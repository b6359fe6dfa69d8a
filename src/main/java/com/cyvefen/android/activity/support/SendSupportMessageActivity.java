/*
 * Lets the user start a new support thread by choosing a category and writing a first message,
 * then returns the created thread to the launching screen. selectCategoryPress opens a context
 * menu on demand, and onContextItemSelected copies the chosen title into categoryText.
 * sendButtonPress posts that category and the message through a ServiceAdapter. On a positive
 * thread id, the callback returns a SupportThreadItem under "threadItem" with RESULT_OK, the same
 * key ReplySupportMessageActivity reads; otherwise it shows a toast. Input stays disabled until
 * the callback runs.
 */
package com.cyvefen.android.activity.support;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.SupportThreadItem;

import org.json.JSONObject;

public class SendSupportMessageActivity extends BasicActivity
{
    /**
     * Its current text is sent as the "category" parameter; if no category was picked, whatever
     * text the view holds is sent.
     */
    private TextView categoryText;
    private EditText messageEdit;
    private Button sendButton;

    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_send_support_message);

        categoryText = findViewById (R.id.sendSupportMessageCategoryText);
        messageEdit = findViewById (R.id.sendSupportMessageEdit);
        sendButton = findViewById (R.id.sendSupportMessageSendButton);
    }

    /**
     * All five items share the pressed view's id as their item id, so a selection can only be told
     * apart by its title.
     */
    @Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu (menu, v,menuInfo);

        menu.setHeaderTitle ("选择种类");
        menu.add (0, v.getId (), 0, "产品咨询");
        menu.add (0, v.getId (), 0, "意见反馈");
        menu.add (0, v.getId (), 0, "报告问题");
        menu.add (0, v.getId (), 0, "其它");
        menu.add (0, v.getId (), 0, "返回");
    }

    @Override
    public boolean onContextItemSelected (MenuItem item)
    {
        super.onContextItemSelected (item);

        // The last item only closes the menu and leaves the current category unchanged.
        if (!item.getTitle ().equals ("返回"))
        {
            categoryText.setText (item.getTitle ());
        }

        return true;
    }

    public void backButtonPress (View view)
    {
        finish ();
    }

    /**
     * The check blocks category changes while a send is in progress. Registering, opening, then
     * unregistering shows the menu only on this press, so a long-press does not open it.
     */
    public void selectCategoryPress (View view)
    {
        if (messageEdit.isEnabled ())
        {
            registerForContextMenu (view);
            openContextMenu (view);
            unregisterForContextMenu (view);
        }
    }

    public void sendButtonPress (View view)
    {
        // Only zero-length text is rejected; the category is not checked here.
        if (TextUtils.isEmpty (messageEdit.getText ().toString ()))
        {
            Toast.makeText (this.getApplicationContext (), "请输入消息内容", Toast.LENGTH_LONG).show ();
        }
        else
        {
            // Locks the form so the message and the selectCategoryPress check stay fixed until the
            // callback re-enables them.
            messageEdit.setEnabled (false);
            sendButton.setEnabled (false);
            sendButton.setText ("发送中 ...");

            ServiceAdapter serviceAdapter = new ServiceAdapter ("send_support_message/send_message", true, new ServiceAdapter.Listener ()
            {
                @Override
                public void onComplete (String alias, JSONObject response)
                {
                    // Any alias other than "SUCCESS" ends in the generic failure toast.
                    if (alias.equals ("SUCCESS"))
                    {
                        try
                        {
                            JSONObject returnData = response.getJSONObject ("return_data");

                            SupportThreadItem threadItem = new SupportThreadItem (returnData);

                            // For example, "12" parses to 12 > 0 and the thread is returned, "-2"
                            // gets the rate-limit toast, and "0" gets the generic failure; a
                            // non-numeric id throws and is caught below.
                            if (Integer.valueOf (threadItem.getSupportThreadId ()) > 0)
                            {
                                Bundle bundle = new Bundle ();
                                bundle.putSerializable ("threadItem", threadItem);

                                Intent returnIntent = new Intent ();
                                returnIntent.putExtras (bundle);

                                setResult (Activity.RESULT_OK, returnIntent);
                                finish ();
                            }
                            else if (threadItem.getSupportThreadId ().equals ("-2"))
                            {
                                Toast.makeText (getApplicationContext (), "操作过于频繁，请稍后再试。", Toast.LENGTH_LONG).show ();
                            }
                            else
                            {
                                Toast.makeText (getApplicationContext (), "发送失败", Toast.LENGTH_LONG).show ();
                            }
                        }
                        catch (Exception exception)
                        {
                            // Also covers a missing "return_data" object or a failure while
                            // building the SupportThreadItem.
                            Toast.makeText (getApplicationContext (), "发送失败", Toast.LENGTH_LONG).show ();
                        }
                    }
                    else
                    {
                        Toast.makeText (getApplicationContext (), "发送失败", Toast.LENGTH_LONG).show ();
                    }

                    // Runs after every branch, so the form becomes usable again after any failure.
                    messageEdit.setEnabled (true);
                    sendButton.setEnabled (true);
                    sendButton.setText ("发送");
                }
            });

            // Both values are read at send time; the category is whatever onContextItemSelected
            // last set.
            serviceAdapter.execute (
                    new Pair ("category", categoryText.getText ().toString ()),
                    new Pair ("message_content", messageEdit.getText ().toString ()));
        }
    }
}
