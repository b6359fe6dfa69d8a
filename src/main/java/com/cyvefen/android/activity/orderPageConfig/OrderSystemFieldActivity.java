/*
 * Shows eight switches that mark whether the current shop hides the customer name, phone, address
 * and comment on its orders, each one separately for delivery and pickup orders. onCreate binds
 * the views and calls loadData. loadData fetches the shop's current flags and sets every switch.
 * Only after that does it call setupSwitches to attach the listeners. Each listener sends one
 * update request for its field and delivery-method pair. If the reply status is not SUCCESS,
 * revertSwitch flips the switch back without sending a second request. The progress bar, the back
 * button and the toggled switch serve as shared busy state while a request runs.
 */
package com.cyvefen.android.activity.orderPageConfig;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;

import org.json.JSONObject;

/**
 * The screen keeps no local copy of the flags. The switches' checked states are the only
 * client-side record, and they are set first from the load response and then by the user.
 */
public class OrderSystemFieldActivity extends AppCompatActivity {

    /**
     * Covers the content container during the initial load, and stays there with a message when
     * the load fails.
     */
    private LoadingIndicatorHelper loadingIndicatorHelper;

    /**
     * Holds the switches. It is hidden until the load succeeds, so the user never sees or toggles
     * the unset default states.
     */
    private LinearLayout contentView;
    /**
     * A small spinner shown only while a single-switch update request is in flight. It is separate
     * from the full-screen loading indicator.
     */
    private ProgressBar loadingProgressBar;
    /**
     * Hidden during an update request so the user cannot leave the screen before the reply either
     * confirms the change or causes a revert.
     */
    private ImageButton backButton;

    /**
     * Each switch is checked when the matching field is hidden. The server flag "1" maps to
     * checked, and any other string maps to unchecked.
     */
    private Switch hideDeliverCustomerNameSwitch;
    private Switch hidePickupCustomerNameSwitch;
    private Switch hideDeliverPhoneSwitch;
    private Switch hidePickupPhoneSwitch;
    private Switch hideDeliverAddressSwitch;
    private Switch hidePickupAddressSwitch;
    private Switch hideDeliverOrderCommentSwitch;
    private Switch hidePickupOrderCommentSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order_system_field);

        // The helper receives the container and the inflater, so it can overlay its own indicator
        // view on the content area.
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.orderSystemFieldContentContainer), getLayoutInflater());
        contentView = (LinearLayout) findViewById(R.id.orderSystemFieldContentView);
        loadingProgressBar = (ProgressBar) findViewById(R.id.orderSystemFieldProgressBar);
        backButton = (ImageButton) findViewById(R.id.orderSystemFieldBackButton);

        // Switch
        hideDeliverCustomerNameSwitch = (Switch)findViewById(R.id.orderSystemFieldHideDeliverCustomerNameSwitch);
        // Each ID pairs a field with a delivery method, and the same pairing is used later for the
        // JSON keys and the update parameters.
        hidePickupCustomerNameSwitch = (Switch)findViewById(R.id.orderSystemFieldHidePickupCustomerNameSwitch);
        hideDeliverPhoneSwitch = (Switch)findViewById(R.id.orderSystemFieldHideDeliverPhoneSwitch);
        hidePickupPhoneSwitch = (Switch)findViewById(R.id.orderSystemFieldHidePickupPhoneSwitch);
        hideDeliverAddressSwitch = (Switch)findViewById(R.id.orderSystemFieldHideDeliverAddressSwitch);
        hidePickupAddressSwitch = (Switch)findViewById(R.id.orderSystemFieldHidePickupAddressSwitch);
        hideDeliverOrderCommentSwitch = (Switch)findViewById(R.id.orderSystemFieldHideDeliverCommentSwitch);
        hidePickupOrderCommentSwitch = (Switch)findViewById(R.id.orderSystemFieldHidePickupCommentSwitch);

        // Runs on every creation of the activity, so a recreated activity reloads from the server
        // and does not restore the switch states.
        loadData();
    }

    /**
     * Fetches the hide flags for the current shop and fills in the switches. It attaches their
     * listeners only when every key parses, so a failed load leaves the switches inert and the
     * content hidden.
     */
    private void loadData() {
        // The second argument is true here and false on failure, which keeps the two uses of the
        // indicator apart.
        loadingIndicatorHelper.showLoadingIndicator("加载中 ...", true);
        // Keeps the content hidden until every switch holds its loaded state.
        contentView.setVisibility(View.GONE);

        ServiceAdapter serviceAdapter = new ServiceAdapter("order_system_field/load", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject json) {
                // Any status other than the exact string SUCCESS counts as a failure and takes the
                // else branch.
                if(status.equals("SUCCESS")) {
                    try {
                        // getJSONObject and getString throw when a key is missing. The catch below
                        // then turns that into the same failure display as a bad status.
                        JSONObject jsonResult = json.getJSONObject("return_data");

                        // The comparison is to the string "1". A value of "0", "true" or any other
                        // string gives false. For example, "hide_order_phone_pickup":"1" turns
                        // hidePickupPhoneSwitch on.
                        hideDeliverCustomerNameSwitch.setChecked(jsonResult.getString("hide_order_customer_name_deliver").equals("1"));
                        hidePickupCustomerNameSwitch.setChecked(jsonResult.getString("hide_order_customer_name_pickup").equals("1"));
                        hideDeliverPhoneSwitch.setChecked(jsonResult.getString("hide_order_phone_deliver").equals("1"));
                        hidePickupPhoneSwitch.setChecked(jsonResult.getString("hide_order_phone_pickup").equals("1"));
                        hideDeliverAddressSwitch.setChecked(jsonResult.getString("hide_order_address_deliver").equals("1"));
                        hidePickupAddressSwitch.setChecked(jsonResult.getString("hide_order_address_pickup").equals("1"));
                        hideDeliverOrderCommentSwitch.setChecked(jsonResult.getString("hide_order_comment_deliver").equals("1"));
                        hidePickupOrderCommentSwitch.setChecked(jsonResult.getString("hide_order_comment_pickup").equals("1"));

                        // Must come after all the setChecked calls above. If the listeners were
                        // attached first, loading the states would fire eight update requests back
                        // to the server.
                        setupSwitches();

                        // Shown only on full success. Any earlier exception skips these two lines
                        // and leaves the content hidden.
                        contentView.setVisibility(View.VISIBLE);
                        loadingIndicatorHelper.hideLoadingIndicator();
                    } catch (Exception ex) {
                        // Covers a missing key or a wrong type in the response. Any switches
                        // already set before the exception keep their values, but no listeners are
                        // attached.
                        loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                    }
                } else {
                    // A non-SUCCESS load leaves the screen stuck on the failure message. Nothing
                    // here retries the request.
                    loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                }
            }
        });

        // The shop ID is read from the app-wide singleton at call time, so it belongs to whichever
        // shop is current when the screen opens.
        serviceAdapter.execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()));
    }

    /**
     * Gives each of the eight switches its own listener. The listeners differ only in the switch
     * they touch and in the field_name and deliver_method values they send. Every one follows the
     * same steps: mark busy, send the update, clear busy, and revert on failure.
     */
    private void setupSwitches() {
        // Hide deliver customer name
        hideDeliverCustomerNameSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Marks the screen busy. The next two lines block leaving the screen and toggling
                // this switch again until the reply arrives.
                loadingProgressBar.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);
                // Only the toggled switch is disabled, so the other switches stay usable during
                // this request.
                hideDeliverCustomerNameSwitch.setEnabled(false);
                // Captures this listener so the reply callback can re-attach it after revertSwitch
                // detaches it. Inside the inner anonymous class, this would refer to the
                // ServiceAdapter listener instead.
                final CompoundButton.OnCheckedChangeListener listener = this;

                // Every switch uses the same update endpoint. Which flag changes is chosen by the
                // field_name and deliver_method parameters.
                ServiceAdapter serviceAdapter = new ServiceAdapter("order_system_field/update_hide_system_field", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String status, JSONObject json) {
                        // Runs on success and on failure alike, so the busy state is always
                        // cleared before any revert.
                        loadingProgressBar.setVisibility(View.GONE);
                        backButton.setVisibility(View.VISIBLE);
                        hideDeliverCustomerNameSwitch.setEnabled(true);
                        // On failure, the switch goes back to the state it had before the user's
                        // tap. For example, if the user turns it on and the update fails, it
                        // returns to off and no second request is sent.
                        if (!status.equals("SUCCESS")) revertSwitch(listener, hideDeliverCustomerNameSwitch);
                    }
                });

                // The hide value is read from the switch itself, which equals isChecked at this
                // point. For example, turning the switch on sends hide=1, and turning it off sends
                // hide=0.
                serviceAdapter.execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<>("field_name", "customer_name"),
                        new Pair<>("deliver_method", "deliver"),
                        new Pair<>("hide", hideDeliverCustomerNameSwitch.isChecked() ? "1" : "0"));
            }
        });

        // Hide pickup customer name
        hidePickupCustomerNameSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                loadingProgressBar.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);
                // Same flow as the delivery customer-name switch, but it sends deliver_method
                // pickup.
                hidePickupCustomerNameSwitch.setEnabled(false);
                final CompoundButton.OnCheckedChangeListener listener = this;

                ServiceAdapter serviceAdapter = new ServiceAdapter("order_system_field/update_hide_system_field", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String status, JSONObject json) {
                        loadingProgressBar.setVisibility(View.GONE);
                        backButton.setVisibility(View.VISIBLE);
                        hidePickupCustomerNameSwitch.setEnabled(true);
                        // Reverts only this switch. The other switches and their own requests are
                        // not affected.
                        if (!status.equals("SUCCESS")) revertSwitch(listener, hidePickupCustomerNameSwitch);
                    }
                });

                serviceAdapter.execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<>("field_name", "customer_name"),
                        new Pair<>("deliver_method", "pickup"),
                        new Pair<>("hide", hidePickupCustomerNameSwitch.isChecked() ? "1" : "0"));
            }
        });

        // Hide deliver phone
        hideDeliverPhoneSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                loadingProgressBar.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);
                // Phone flags use field_name phone, and the next block does the same for pickup.
                hideDeliverPhoneSwitch.setEnabled(false);
                final CompoundButton.OnCheckedChangeListener listener = this;

                ServiceAdapter serviceAdapter = new ServiceAdapter("order_system_field/update_hide_system_field", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String status, JSONObject json) {
                        loadingProgressBar.setVisibility(View.GONE);
                        backButton.setVisibility(View.VISIBLE);
                        hideDeliverPhoneSwitch.setEnabled(true);
                        if (!status.equals("SUCCESS")) revertSwitch(listener, hideDeliverPhoneSwitch);
                    }
                });

                // The four parameters identify one cell of the field by method grid, plus the new
                // hide value.
                serviceAdapter.execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<>("field_name", "phone"),
                        new Pair<>("deliver_method", "deliver"),
                        new Pair<>("hide", hideDeliverPhoneSwitch.isChecked() ? "1" : "0"));
            }
        });

        // Hide pickup phone
        hidePickupPhoneSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                loadingProgressBar.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);
                hidePickupPhoneSwitch.setEnabled(false);
                final CompoundButton.OnCheckedChangeListener listener = this;

                ServiceAdapter serviceAdapter = new ServiceAdapter("order_system_field/update_hide_system_field", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String status, JSONObject json) {
                        loadingProgressBar.setVisibility(View.GONE);
                        backButton.setVisibility(View.VISIBLE);
                        hidePickupPhoneSwitch.setEnabled(true);
                        if (!status.equals("SUCCESS")) revertSwitch(listener, hidePickupPhoneSwitch);
                    }
                });

                serviceAdapter.execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<>("field_name", "phone"),
                        new Pair<>("deliver_method", "pickup"),
                        new Pair<>("hide", hidePickupPhoneSwitch.isChecked() ? "1" : "0"));
            }
        });

        // Hide deliver address
        hideDeliverAddressSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                loadingProgressBar.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);
                // Address flags follow the same busy, send and revert cycle, with field_name
                // address.
                hideDeliverAddressSwitch.setEnabled(false);
                final CompoundButton.OnCheckedChangeListener listener = this;

                ServiceAdapter serviceAdapter = new ServiceAdapter("order_system_field/update_hide_system_field", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String status, JSONObject json) {
                        loadingProgressBar.setVisibility(View.GONE);
                        backButton.setVisibility(View.VISIBLE);
                        hideDeliverAddressSwitch.setEnabled(true);
                        if (!status.equals("SUCCESS")) revertSwitch(listener, hideDeliverAddressSwitch);
                    }
                });

                serviceAdapter.execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<>("field_name", "address"),
                        new Pair<>("deliver_method", "deliver"),
                        new Pair<>("hide", hideDeliverAddressSwitch.isChecked() ? "1" : "0"));
            }
        });

        // Hide pickup address
        hidePickupAddressSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                loadingProgressBar.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);
                hidePickupAddressSwitch.setEnabled(false);
                final CompoundButton.OnCheckedChangeListener listener = this;

                ServiceAdapter serviceAdapter = new ServiceAdapter("order_system_field/update_hide_system_field", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String status, JSONObject json) {
                        loadingProgressBar.setVisibility(View.GONE);
                        backButton.setVisibility(View.VISIBLE);
                        hidePickupAddressSwitch.setEnabled(true);
                        if (!status.equals("SUCCESS")) revertSwitch(listener, hidePickupAddressSwitch);
                    }
                });

                serviceAdapter.execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<>("field_name", "address"),
                        new Pair<>("deliver_method", "pickup"),
                        new Pair<>("hide", hidePickupAddressSwitch.isChecked() ? "1" : "0"));
            }
        });

        // Hide deliver order comment
        hideDeliverOrderCommentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                loadingProgressBar.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);
                // The comment flags are last, and they use field_name comment for both delivery
                // and pickup.
                hideDeliverOrderCommentSwitch.setEnabled(false);
                final CompoundButton.OnCheckedChangeListener listener = this;

                ServiceAdapter serviceAdapter = new ServiceAdapter("order_system_field/update_hide_system_field", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String status, JSONObject json) {
                        loadingProgressBar.setVisibility(View.GONE);
                        backButton.setVisibility(View.VISIBLE);
                        hideDeliverOrderCommentSwitch.setEnabled(true);
                        if (!status.equals("SUCCESS")) revertSwitch(listener, hideDeliverOrderCommentSwitch);
                    }
                });

                serviceAdapter.execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<>("field_name", "comment"),
                        new Pair<>("deliver_method", "deliver"),
                        new Pair<>("hide", hideDeliverOrderCommentSwitch.isChecked() ? "1" : "0"));
            }
        });

        // Hide pickup order comment
        hidePickupOrderCommentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                loadingProgressBar.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);
                hidePickupOrderCommentSwitch.setEnabled(false);
                final CompoundButton.OnCheckedChangeListener listener = this;

                ServiceAdapter serviceAdapter = new ServiceAdapter("order_system_field/update_hide_system_field", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String status, JSONObject json) {
                        loadingProgressBar.setVisibility(View.GONE);
                        backButton.setVisibility(View.VISIBLE);
                        hidePickupOrderCommentSwitch.setEnabled(true);
                        // As in every block, the revert reuses the captured listener, so later
                        // taps on this switch still send updates.
                        if (!status.equals("SUCCESS")) revertSwitch(listener, hidePickupOrderCommentSwitch);
                    }
                });

                serviceAdapter.execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<>("field_name", "comment"),
                        new Pair<>("deliver_method", "pickup"),
                        new Pair<>("hide", hidePickupOrderCommentSwitch.isChecked() ? "1" : "0"));
            }
        });
    }

    /**
     * Puts a switch back to its previous state without firing its listener.
     */
    private void revertSwitch(CompoundButton.OnCheckedChangeListener listener, CompoundButton switchView) {
        // Detaching first keeps the setChecked below from triggering the listener. Otherwise the
        // revert would send a new update request with the reverted value.
        switchView.setOnCheckedChangeListener(null);
        // Inverts the current state rather than restoring a saved value. This works because one
        // user toggle changed the state exactly once, and the switch was disabled until the reply
        // came.
        switchView.setChecked(!switchView.isChecked());
        // Re-attaches the same listener so the switch keeps responding to later user taps.
        switchView.setOnCheckedChangeListener(listener);
    }

    /**
     * Closes the activity, which returns to the previous screen. Because the button is hidden
     * while an update runs, this can only be reached between requests or on the load screens.
     */
    public void backButtonPress(View view) {
        finish();
    }
}
