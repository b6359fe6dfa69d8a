/*
 * Each WeChat method only forwards its arguments to the matching SocialNetworkUtils call, for a
 * message or a moment and for a link or an image. The Facebook methods build intents themselves. A
 * link opens the web share page, and an image is first put in the device's image store, then sent
 * to the Facebook app by package name. Facebook failures end in a toast instead of an exception.
 */
package com.cyvefen.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import java.net.URLEncoder;

/**
 * Shares links and images to WeChat (through SocialNetworkUtils) and to Facebook (through
 * intents, without the Facebook SDK).
 */
public class SocialNetwork {

    public static void wxMessageShareLink(Context context, String title, String content, String url, Bitmap icon) {
        SocialNetworkUtils.sendWXMessage(context, title, content, url, icon);
    }

    public static void wxMomentShareLink(Context context, String title, String content, String url, Bitmap icon) {
        SocialNetworkUtils.sendWXMoment(context, title, content, url, icon);
    }

    public static void wxMessageShareImage(Context context, Bitmap image) {
        SocialNetworkUtils.sendWXImageMessage(context, image);
    }

    public static void wxMomentShareImage(Context context, Bitmap image) {
        SocialNetworkUtils.sendWXImageMoment(context, image);
    }

    /**
     * Opens Facebook's share page for the link in the browser.
     */
    public static void fbShareLink(Context context, String title, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://www.facebook.com/sharer/sharer.php?u=" + URLEncoder.encode(url, "UTF-8")));
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            // NEW_TASK lets this start from a context that is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // Any failure, including no app able to open the page, ends in this same toast.
            Toast.makeText(context, "无法分享到Facebook", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves the image to the gallery and sends it to the Facebook app.
     */
    public static void fbShareImage(Context context, Bitmap image) {
        // Gives the new image's content URI as a string, or null when the insert fails; the image
        // stays in the gallery after sharing.
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), image, "share", null);
        if (path == null) {
            Toast.makeText(context, "无法分享到Facebook", Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
        // Limiting the intent to this package means a device without the app raises
        // ActivityNotFoundException instead of showing a chooser.
        intent.setPackage("com.facebook.katana");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "没有安装Facebook", Toast.LENGTH_LONG).show();
        }
    }
}
