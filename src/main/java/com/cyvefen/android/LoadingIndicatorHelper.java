/*
 * Builds a loading overlay from one layout, attaches it to a parent at construction time, then
 * switches its spinner, caption and overall visibility. Java picks the constructor by the parent's
 * static type: a RelativeLayout gets RelativeLayout params, and any other ViewGroup gets
 * LinearLayout params. Both constructors keep references to the progress bar and caption found
 * inside the inflated view, and the show and hide methods act only on those three views.
 */
package com.cyvefen.android;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LoadingIndicatorHelper {
    private View indicatorView;
    private ProgressBar progressBar;
    private TextView titleText;

    public LoadingIndicatorHelper(RelativeLayout relativeLayout, LayoutInflater layoutInflater) {
        // Inflated with a null root, so the layout's own root params are dropped; the next line
        // supplies match-parent params so the overlay fills its parent.
        indicatorView = layoutInflater.inflate(R.layout.view_loading_indicator, null);
        indicatorView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        progressBar = indicatorView.findViewById(R.id.loadingIndicatorProgressBar);
        titleText = indicatorView.findViewById(R.id.loadingIndicatorTitleText);
        relativeLayout.addView(indicatorView);
    }

    /**
     * Chosen for any ViewGroup not statically typed as RelativeLayout; its LinearLayout params are
     * what the parent receives.
     */
    public LoadingIndicatorHelper(ViewGroup linearLayout, LayoutInflater layoutInflater) {
        indicatorView = layoutInflater.inflate(R.layout.view_loading_indicator, null);
        indicatorView.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        progressBar = indicatorView.findViewById(R.id.loadingIndicatorProgressBar);
        titleText = indicatorView.findViewById(R.id.loadingIndicatorTitleText);
        linearLayout.addView(indicatorView);
    }

    public void hideLoadingIndicator() {
        indicatorView.setVisibility(View.GONE);
    }

    public void showLoadingIndicator(String title, boolean showProgressBar) {
        // GONE rather than INVISIBLE, so in message-only mode the spinner takes no space and the
        // caption stands alone.
        if (showProgressBar) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
        titleText.setText(title);
        // The overlay is made visible only after the spinner and caption are set, so it never
        // shows stale content.
        indicatorView.setVisibility(View.VISIBLE);
    }

    // The oldest version's screens (package activities) call the two forms above by these names.

    public void startLoading() {
        // Fixed caption with the spinner shown.
        showLoadingIndicator("加载中...", true);
    }

    public void showStaticMessage(String message) {
        // Spinner hidden, caption only.
        showLoadingIndicator(message, false);
    }
}
