/*
 * Overlays a share sheet on an Activity's content view and reports which share option the user
 * picks. The constructor inflates the sheet once, adds it hidden to the window and shows only the
 * options passed in. show() slides the bottom panel in, and tapping an option, the cancel text or
 * the background hides the sheet again. A chosen option is passed to the ShareViewListener before
 * the sheet hides; dismissing without choosing tells the listener nothing.
 */
package com.cyvefen.android.view;

import android.app.Activity;
import android.content.Context;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvefen.android.R;

import java.util.Arrays;

public class ShareView
{
    /**
     * Share method codes passed to the constructor and handed back to the listener. Each is stored
     * as its button's tag, so the codes must stay distinct.
     */
    public static final int SHARE_WE_CHAT_MESSAGE = 835;
    public static final int SHARE_WE_CHAT_MOMENT = 836;
    public static final int SHARE_FACEBOOK = 837;
    public static final int SHARE_QR_CODE = 838;
    public static final int SHARE_COPY = 839;

    /**
     * Stays null when no content view was found, which turns show() and hide() into no-ops.
     */
    private RelativeLayout shareView = null;
    private LinearLayout bottomPanel = null;

    public interface ShareViewListener
    {
        void onShare(int shareMethod);
    }

    private ShareViewListener listener = null;
    /**
     * Shared by every option button. It reads the code from the tapped button's tag and reads
     * listener at click time, so setListener may be called after construction.
     */
    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (listener != null)
            {
                listener.onShare((Integer)v.getTag());
            }
            hide();
        }
    };

    /**
     * context must be an Activity, since it is cast to one to reach the window. shareMethods may
     * be empty, which leaves only the cancel text, and duplicates do no harm.
     */
    public ShareView(Context context, int... shareMethods)
    {
        ViewGroup viewGroup = (ViewGroup)((Activity)context).getWindow().getDecorView().findViewById(android.R.id.content);
        if (viewGroup == null)
        {
            viewGroup = (ViewGroup)((Activity)context).findViewById(android.R.id.content).getRootView();
        }

        if (viewGroup != null)
        {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            shareView = (RelativeLayout)inflater.inflate(R.layout.view_share, null);
            viewGroup.addView(shareView);

            shareView.setVisibility(View.INVISIBLE);

            bottomPanel = (LinearLayout)shareView.findViewById(R.id.shareBottomPanel);
            bottomPanel.setVisibility(View.INVISIBLE);

            // binarySearch below needs a sorted array. Sorting works in place, so an array the
            // caller passes directly is reordered.
            Arrays.sort(shareMethods);

            LinearLayout backgroundView = (LinearLayout)shareView.findViewById(R.id.shareBackgroundView);
            backgroundView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    hide();
                }
            });

            LinearLayout layout;

            layout = (LinearLayout)shareView.findViewById(R.id.shareWeChatMessageContainer);
            // A listed method shows its container and wires up its button. An unlisted one is set
            // to GONE so it takes no space in the panel. For example, passing SHARE_FACEBOOK and
            // SHARE_COPY shows those two options and hides the other three.
            if (Arrays.binarySearch(shareMethods, SHARE_WE_CHAT_MESSAGE) >= 0)
            {
                layout.setVisibility(View.VISIBLE);
                LinearLayout button = (LinearLayout)shareView.findViewById(R.id.shareWeChatMessageButton);
                button.setTag(SHARE_WE_CHAT_MESSAGE);
                button.setOnClickListener(clickListener);
            }
            else
            {
                layout.setVisibility(View.GONE);
            }

            layout = (LinearLayout)shareView.findViewById(R.id.shareWeChatMomentContainer);
            if (Arrays.binarySearch(shareMethods, SHARE_WE_CHAT_MOMENT) >= 0)
            {
                layout.setVisibility(View.VISIBLE);
                LinearLayout button = (LinearLayout)shareView.findViewById(R.id.shareWeChatMomentButton);
                button.setTag(SHARE_WE_CHAT_MOMENT);
                button.setOnClickListener(clickListener);
            }
            else
            {
                layout.setVisibility(View.GONE);
            }

            layout = (LinearLayout)shareView.findViewById(R.id.shareFacebookContainer);
            if (Arrays.binarySearch(shareMethods, SHARE_FACEBOOK) >= 0)
            {
                layout.setVisibility(View.VISIBLE);
                LinearLayout button = (LinearLayout)shareView.findViewById(R.id.shareFacebookButton);
                button.setTag(SHARE_FACEBOOK);
                button.setOnClickListener(clickListener);
            }
            else
            {
                layout.setVisibility(View.GONE);
            }

            layout = (LinearLayout)shareView.findViewById(R.id.shareQRCodeContainer);
            if (Arrays.binarySearch(shareMethods, SHARE_QR_CODE) >= 0)
            {
                layout.setVisibility(View.VISIBLE);
                LinearLayout button = (LinearLayout)shareView.findViewById(R.id.shareQRCodeButton);
                button.setTag(SHARE_QR_CODE);
                button.setOnClickListener(clickListener);
            }
            else
            {
                layout.setVisibility(View.GONE);
            }

            layout = (LinearLayout)shareView.findViewById(R.id.shareCopyContainer);
            if (Arrays.binarySearch(shareMethods, SHARE_COPY) >= 0)
            {
                layout.setVisibility(View.VISIBLE);
                LinearLayout button = (LinearLayout)shareView.findViewById(R.id.shareCopyButton);
                button.setTag(SHARE_COPY);
                button.setOnClickListener(clickListener);
            }
            else
            {
                layout.setVisibility(View.GONE);
            }

            TextView cancelTextBtn = (TextView)shareView.findViewById(R.id.shareCancelText);
            cancelTextBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    hide();
                }
            });
        }
    }

    public void show()
    {
        if (shareView != null)
        {
            shareView.setVisibility(View.VISIBLE);
            // The transition is started before the panel is made visible so that the change is
            // captured and animated as a 300 ms slide from the bottom. Only bottomPanel is
            // targeted, so the overlay itself appears at once.
            Transition transition = new Slide(Gravity.BOTTOM);
            transition.setDuration(300);
            transition.addTarget(bottomPanel);
            TransitionManager.beginDelayedTransition(shareView, transition);
            bottomPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides both views at once, with no animation. The panel is reset to INVISIBLE so that the
     * next show() animates it in again.
     */
    public void hide()
    {
        if (shareView != null)
        {
            shareView.setVisibility(View.INVISIBLE);
            bottomPanel.setVisibility(View.INVISIBLE);
        }
    }

    public void setListener(ShareViewListener listener)
    {
        this.listener = listener;
    }
}
