/*
 * Shows the attachments of an order received through the launching intent. If the attachment list
 * is empty it shows a message; otherwise it shows a list of image rows. onCreate reads the
 * serialized order from the extras key "orderItem", so the intent must carry it. The inner adapter
 * serves rows straight from the order's attachment list and looks for each image in ImageManager's
 * local store, starting a download when the image is absent. A successful download refreshes the
 * list, so the row is rebuilt from the local copy. backButtonPress closes the screen.
 */
package com.cyvefen.android.activity.order;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ImageManager;
import com.cyvefen.android.data.OrderAttachmentItem;
import com.cyvefen.android.data.OrderItem;

import java.util.ArrayList;

public class OrderDetailsAttachmentActivity extends AppCompatActivity {


    private ListView attachmentListView;
    private OrderDetailsAttachmentListAdapter attachmentListAdapter;
    private OrderItem orderItem;
    private LoadingIndicatorHelper loadingIndicatorHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details_attachment);

        Bundle extras = getIntent().getExtras();
        this.orderItem = (OrderItem)extras.getSerializable("orderItem");


        this.attachmentListView = findViewById(R.id.orderDetailsAttachmentListView);

        this.loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.orderDetailsAttachmentContentContainer), getLayoutInflater());

        // With no attachments the list is hidden and the helper shows a fixed message with false
        // as its second argument; otherwise the helper is hidden and the adapter is attached.
        if (this.orderItem.getAttachments().size() == 0) {
            attachmentListView.setVisibility(View.GONE);
            this.loadingIndicatorHelper.showLoadingIndicator("订单附件上传功能未开启，\n或客户未在此订单上传任何附件。", false);

        } else {
            this.attachmentListView.setVisibility(View.VISIBLE);
            this.loadingIndicatorHelper.hideLoadingIndicator();


            attachmentListAdapter = new OrderDetailsAttachmentListAdapter(orderItem.getAttachments());
            this.attachmentListView.setAdapter(attachmentListAdapter);
        }
    }

    public class OrderDetailsAttachmentListAdapter extends BaseAdapter {

        /**
         * Holds the order's own attachment list, as passed to the constructor, so rows are read
         * directly from it.
         */
        private ArrayList<OrderAttachmentItem> mList;

        public OrderDetailsAttachmentListAdapter (ArrayList<OrderAttachmentItem> list) {
            mList = list;
        }

        @Override
        public int getCount () {
            return mList.size();
        }
        @Override
        public Object getItem (int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId (int position) {
            // Row ids are just positions, e.g. the third row has id 2.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Each call inflates a new cell and ignores convertView, so a row never carries text
            // or image state left over from another attachment.
            View view = getLayoutInflater().inflate(R.layout.listview_order_detail_attachment_cell, parent, false);

            final TextView textView = (TextView)view.findViewById(R.id.orderDetailAttachmentCellLoadingTextView);
            final ImageView imageView = (ImageView)view.findViewById(R.id.orderDetailAttachmentCellImageView);


            OrderAttachmentItem attachmentItem = (OrderAttachmentItem) getItem(position);

            // Rows whose filename is empty are returned exactly as inflated, with no lookup or
            // download.
            if (!attachmentItem.getFilename().equals("")) {
                // get from local first
                Bitmap bitmap = ImageManager.getInstance().localOrderImageBitmap(attachmentItem.getFilename());
                if (bitmap == null) {
                    // download from server
                    imageView.setVisibility(View.GONE);
                    // On "SUCCESS" the whole list is redrawn; getView then runs again for this
                    // row, finds the bitmap locally and shows it. Any other result leaves the row
                    // with its loading text and hidden image.
                    ImageManager.getInstance().downloadOrderImage(attachmentItem.getFilename(), new ImageManager.ImageDownloadListener() {
                        @Override
                        public void onComplete(String result) {
                            if (result.equals("SUCCESS")) {
                                notifyDataSetChanged();
                            }
                        }
                    });
                }
                else {
                    // display the image
                    textView.setVisibility(View.GONE);
                    imageView.setImageBitmap(bitmap);
                }
            }

            return view;
        }
    }

    public void backButtonPress(View view) {

        this.finish();
    }
}
