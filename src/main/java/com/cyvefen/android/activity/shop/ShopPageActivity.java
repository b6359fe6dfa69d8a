/*
 * Menu of the shop's content pages: each page handler opens EditShopPageActivity with a "pageCode"
 * extra naming the page to edit (about_us, contact_details or faq), and the back handler closes
 * the screen.
 */
package com.cyvefen.android.activity.shop;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.R;

public class ShopPageActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_page);
    }

    public void backButtonPress(View view) {
        finish();
    }

    public void aboutUsPagePress(View view) {
        // Each press starts a fresh edit screen; nothing is returned to this activity.
        Intent intent = new Intent(this, EditShopPageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("pageCode", "about_us");
        intent.putExtras(bundle);
        startActivity(intent);
    }

    public void contactDetailsPagePress(View view) {
        Intent intent = new Intent(this, EditShopPageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("pageCode", "contact_details");
        intent.putExtras(bundle);
        startActivity(intent);
    }

    public void faqPagePress(View view) {
        Intent intent = new Intent(this, EditShopPageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("pageCode", "faq");
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
