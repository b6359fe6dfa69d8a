/*
 * Lets the user reply to an existing support thread and hands the created message back to the
 * launching screen. onCreate reads the thread from the intent, and saveButtonPress posts the typed
 * text with that thread's id through a ServiceAdapter. The Listener callback parses the response
 * and either returns a SupportMessageItem under "messageItem" with RESULT_OK or shows a toast. The
 * edit field and button stay disabled from send until the callback runs.
 */
package com.cyvefen.android.activity.support;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.SupportMessageItem;
import com.cyvefen.android.data.SupportThreadItem;

import org.json.JSONObject;

public class ReplySupportMessageActivity extends BasicActivity
{
    /**
     * Read once in onCreate; only its thread id is used, as the thread_id request parameter.
     */
    private SupportThreadItem threadItem;
    private EditText messageEdit;
    private Button saveButton;

    /**
     * The caller must start this activity with extras holding a Serializable SupportThreadItem
     * under "threadItem".
     */
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_reply_support_message);

        Intent intent = getIntent ();
        Bundle bundle = intent.getExtras ();
        threadItem = (SupportThreadItem) bundle.getSerializable ("threadItem");

        messageEdit = findViewById (R.id.replySupportMessageEdit);
        saveButton = findViewById (R.id.replySupportMessageSendButton);
    }

    public void backButtonPress (View view)
    {
        finish ();
    }

    public void saveButtonPress (View view)
    {
        // Only a zero-length message is blocked; whitespace-only text passes this check.
        if (TextUtils.isEmpty (messageEdit.getText ().toString ()))
        {
            Toast.makeText (this.getApplicationContext (), "消息内容不能为空", Toast.LENGTH_LONG).show ();
        }
        else
        {
            // Disabling both controls stops edits and repeat sends while a request is pending; the
            // callback restores them.
            messageEdit.setEnabled (false);
            saveButton.setEnabled (false);
            saveButton.setText ("发送中...");

            ServiceAdapter serviceAdapter = new ServiceAdapter ("reply_support_message/send_message", true, new ServiceAdapter.Listener ()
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

                            SupportMessageItem messageItem = new SupportMessageItem (returnData);

                            // For example, an id of "57" parses to 57 > 0 and the reply is
                            // returned, "-2" gets the rate-limit toast, and "0" gets the generic
                            // failure; a non-numeric id throws and lands in the catch below.
                            if (Integer.valueOf (messageItem.getSupportMessageId ()) > 0)
                            {
                                Bundle bundle = new Bundle ();
                                bundle.putSerializable ("messageItem", messageItem);

                                Intent returnIntent = new Intent ();
                                returnIntent.putExtras (bundle);

                                // The result is set before finish() so the caller receives the new
                                // message.
                                setResult (Activity.RESULT_OK, returnIntent);
                                finish ();
                            }
                            else if (messageItem.getSupportMessageId ().equals ("-2"))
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
                            // Also covers a missing "return_data" object or a SupportMessageItem
                            // that cannot be built from it.
                            Toast.makeText (getApplicationContext (), "发送失败", Toast.LENGTH_LONG).show ();
                        }
                    }
                    else
                    {
                        Toast.makeText (getApplicationContext (), "发送失败", Toast.LENGTH_LONG).show ();
                    }

                    // Reached on every outcome, so a failed send leaves the form usable for
                    // another attempt.
                    messageEdit.setEnabled (true);
                    saveButton.setEnabled (true);
                    saveButton.setText ("发送");
                }
            });

            // The text is read again here; it still matches the checked value because the field
            // was disabled above.
            serviceAdapter.execute (
                    new Pair ("thread_id", threadItem.getSupportThreadId ()),
                    new Pair ("message_content", messageEdit.getText ().toString ()));
        }
    }
}
