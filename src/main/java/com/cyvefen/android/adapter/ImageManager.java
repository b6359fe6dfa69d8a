/*
 * Downloads, uploads, stores and loads item, shop and order images under one cache directory,
 * which init must set before any path is built. A download runs as an AsyncTask that writes a
 * temporary file, checks that it decodes as an image and then renames it into place. Unfinished
 * tasks are kept in imageDownloads, so a repeat request for the same category and name is skipped
 * until the first one completes. An upload posts one multipart form with optional text fields and
 * a JPEG. Shop images can be decoded downsampled and kept in an in-memory list of small and medium
 * bitmaps.
 */
package com.cyvefen.android.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.Endpoints;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class ImageManager {
    /**
     * These category keys are passed to ImageDownloadTask and choose which Endpoints base URL the
     * image name is appended to.
     */
    static String ITEM_IMAGES_CATEGORY = "ItemImages";
    static String SHOP_IMAGES_CATEGORY = "ShopImages";
    static String ORDER_IMAGES_CATEGORY = "OrderImages";

    /**
     * Receives "SUCCESS" or "ERROR" on the main thread once a download finishes.
     */
    public interface ImageDownloadListener {
        void onComplete(String result);
    }

    /**
     * Receives the image name together with the server's response body, or an empty string when
     * the upload threw.
     */
    public interface ImageUploadListener {
        void onComplete(String imageName, String result);
    }

    /**
     * One cached bitmap, keyed by image name plus size, so the same name can be cached once as
     * small and once as medium.
     */
    private class ImageCache {
        public static final int ImageSizeSmall = 1;
        public static final int ImageSizeMedium = 2;
        String imageName;
        int imageSize;
        Bitmap bitmap;

        public ImageCache(String imageName, int imageSize, Bitmap bitmap) {
            this.imageName = imageName;
            this.imageSize = imageSize;
            this.bitmap = bitmap;
        }
    }

    /**
     * Downloads one image into cachePath in the background. imageCategory and imageName are public
     * so that downloadExists can match unfinished tasks.
     */
    public class ImageDownloadTask extends AsyncTask<Void, Void, String> {
        private String cachePath;
        private ImageDownloadListener listener;
        public String imageCategory;
        public String imageName;

        public ImageDownloadTask(String imageCategory, String imageName, String cachePath,
                                 ImageDownloadListener listener) {
            this.imageCategory = imageCategory;
            this.imageName = imageName;
            this.cachePath = cachePath;
            this.listener = listener;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String result = "ERROR";

            try {
                if (AppGlobal.SHOW_LOG) Log.d("Download image", imageName);

                // Get download URL
                URL downloadURL = null;
                // An unknown category leaves downloadURL null, and the task ends with "ERROR"
                // without touching the network.
                if (imageCategory.equals(ITEM_IMAGES_CATEGORY)) {
                    downloadURL = new URL(Endpoints.getInstance().getItemResURL() + "/" + imageName);
                } else if (imageCategory.equals(SHOP_IMAGES_CATEGORY)) {
                    downloadURL = new URL(Endpoints.getInstance().getShopResURL() + "/" + imageName);
                } else if (imageCategory.equals(ORDER_IMAGES_CATEGORY)) {
                        downloadURL = new URL(Endpoints.getInstance().getOrderResURL() + "/" + imageName);
                }
                if (downloadURL == null) return result;

                // Download file to <cachePath>/<imageName>.tmp
                String downloadFilePath = cachePath + File.separator + imageName + ".tmp";
                String renameFilePath = cachePath + File.separator + imageName;
                // Both the temporary path and the final path must resolve inside the cache
                // directory. A name such as "../x" resolves to the parent directory, fails this
                // check, and the task returns "ERROR".
                if (!isInsideDirectory(cachePath, downloadFilePath) ||
                        !isInsideDirectory(cachePath, renameFilePath)) {
                    return result;
                }
                InputStream in = downloadURL.openConnection().getInputStream();

                File downloadFile = new File(downloadFilePath);
                OutputStream outFile = new FileOutputStream(downloadFile);
                byte[] data = new byte[1024];
                int count;
                // The loop stops on cancellation or at the end of the stream; read returns -1 at
                // the end, and the > 0 test also treats a zero-byte read as the end.
                while (!isCancelled() && (count = in.read(data)) > 0) {
                    outFile.write(data, 0, count);
                }
                outFile.close();

                // Validate downloaded image
                if (isCancelled()) return result;

                BitmapFactory.Options options = new BitmapFactory.Options();
                // inJustDecodeBounds reads only the header. A file that does not decode as an
                // image leaves outWidth or outHeight at zero or below and is rejected before the
                // rename.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(downloadFilePath, options);
                if (options.outWidth <= 0 || options.outHeight <= 0) {
                    return result;
                }

                // Download succeeded, rename to imageName
                File downloadFileObj = new File(downloadFilePath);
                File renameFileObj = new File(renameFilePath);
                if (downloadFileObj.exists()) {
                    downloadFileObj.renameTo(renameFileObj);
                }

                result = "SUCCESS";
            } catch (Exception e) {
                result = "ERROR";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (AppGlobal.SHOW_LOG) Log.d("Download complete", imageName);
            // Removing the task first lets the same image be requested again; the listener is
            // called only after the removal.
            imageDownloads.remove(this);
            this.listener.onComplete(result);
        }
    }

    /**
     * Builds the multipart/form-data POST by hand: each part starts with "--", the boundary and
     * CRLF, and the body ends with "--", the boundary and "--".
     */
    public class ImageUploadTask extends AsyncTask<Void, Integer, String> {
        private String endpointURL;
        private ArrayList<Pair<String, String>> parameters;
        private String imageParamName;
        private String imageName;
        private Bitmap imageBitmap;
        private ImageUploadListener listener;
        private String crlf = "\r\n";
        private String twoHyphens = "--";
        private String boundary = "*****";
        public ImageUploadTask(String endpointURL, ArrayList<Pair<String, String>> parameters,
                               String imageParamName, String imageName, Bitmap imageBitmap,
                               ImageUploadListener listener) {
            this.endpointURL = endpointURL;
            this.parameters = parameters;
            this.imageParamName = imageParamName;
            this.imageName = imageName;
            this.imageBitmap = imageBitmap;
            this.listener = listener;
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = "";
            try {
                HttpURLConnection conn = (HttpURLConnection)(new URL(endpointURL)).openConnection();
                conn.setUseCaches(false);
                conn.setDoOutput(true);
                conn.setDoInput(true);

                conn.setRequestMethod("POST");
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Cache-Control", "no-cache");
                // The boundary in this header must match the one written before each part, or the
                // server cannot split the body into parts.
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + this.boundary);

                DataOutputStream dataOutputStream = new DataOutputStream(conn.getOutputStream());
                if (parameters != null) {
                    for (Pair<String, String> parameter : parameters) {
                        dataOutputStream.writeBytes(twoHyphens + boundary + crlf);
                        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" +
                                parameter.first + "\"" + crlf);
                        dataOutputStream.writeBytes(crlf);
                        // Field values are URL-encoded as UTF-8 before they are written, so the
                        // server receives "a b" as "a+b".
                        dataOutputStream.writeBytes(URLEncoder.encode(parameter.second, "utf-8") + crlf);
                    }
                }
                dataOutputStream.writeBytes(twoHyphens + boundary + crlf);
                dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + imageParamName +
                        "\";filename=\"" + imageName + "\"" + crlf);
                dataOutputStream.writeBytes(crlf);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The bitmap is compressed entirely into memory as a JPEG, at the quality
                // AppGlobal.getCompressQuality picks, and then written as the file part's bytes.
                int compressQuality = AppGlobal.getCompressQuality(this.imageBitmap);
                this.imageBitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, baos);
                dataOutputStream.write(baos.toByteArray());

                dataOutputStream.writeBytes(crlf);
                dataOutputStream.writeBytes(twoHyphens + boundary + twoHyphens + crlf);

                // Opening the input stream completes the request and waits for the response. The
                // lines are joined with no separator, so a two-line body "a" and "b" becomes "ab".
                InputStream is = conn.getInputStream();
                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String line;
                while (( line = br.readLine()) != null ) {
                    sb.append(line);
                }
                result = sb.toString();

                dataOutputStream.flush();
                dataOutputStream.close();
                conn.disconnect();
            } catch (Exception e) {
                // An empty string tells the listener the upload failed, the same value an empty
                // response body would give.
                result = "";
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (AppGlobal.SHOW_LOG) Log.d("Upload complete", result);
            this.listener.onComplete(imageName, result);
        }
    }

    // constructors
    private static ImageManager ourInstance = new ImageManager();
    /**
     * The adapters reach the shared instance through here. The constructor is public, but a
     * manager created separately gets its own empty download and cache lists.
     */
    public static ImageManager getInstance() {
        return ourInstance;
    }
    public ImageManager() {
        imageDownloads = new ArrayList<>();
        imageCaches = new ArrayList<>();
    }

    // global data
    private String cacheDirectory;
    /**
     * Tasks that have started but not yet completed; used to skip duplicate downloads and to
     * cancel them all.
     */
    private ArrayList<ImageDownloadTask> imageDownloads;
    /**
     * Kept in insertion order, so index 0 is the oldest entry and the first one evicted.
     */
    private ArrayList<ImageCache> imageCaches;

    /**
     * Must run before any path is built, because every path starts from cacheDirectory.
     */
    public void init(String cacheDirectory) {
        this.cacheDirectory = cacheDirectory;
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The separator is appended
     * to the base so that a sibling such as /cache2/x does not pass for /cache. Any I/O error
     * counts as outside.
     */
    private static boolean isInsideDirectory(String directory, String path) {
        try {
            String base = new File(directory).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns cacheDirectory followed by a separator, creating the directory on first use. Callers
     * then append another separator and the image name.
     */
    public String getPathByCategory(String imageCategory) {
        String path = this.cacheDirectory + File.separator;
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path;
    }

    //////////////////////////////////////////////////////////////////////////////////////////

    // Download image in the background and save to local cache.
    public void downloadItemImage(String imageName, ImageDownloadListener listener) {
        // An empty or null name is ignored, and the listener is never called.
        if (imageName == null || imageName.equals("")) return;

        if (downloadExists(ITEM_IMAGES_CATEGORY, imageName)) return;

        if (AppGlobal.SHOW_LOG) Log.d("Download image", imageName);

        ImageDownloadTask downloadTask = new ImageDownloadTask(ITEM_IMAGES_CATEGORY,
                imageName, getPathByCategory(ITEM_IMAGES_CATEGORY), listener);
        // When this runs on the main thread, the task's onPostExecute cannot run before this add,
        // so the removal there finds the task.
        downloadTask.execute();
        imageDownloads.add(downloadTask);
    }

    public void uploadImage(String endpointURL, ArrayList<Pair<String, String>> parameters,
                            String imageParamName, String imageName, Bitmap imageBitmap,
                            ImageUploadListener listener) {
        if (imageName == null || imageName.equals("")) return;

        // The upload is skipped, without calling the listener, while an item-image download with
        // the same name is unfinished.
        if (downloadExists(ITEM_IMAGES_CATEGORY, imageName)) return;

        if (AppGlobal.SHOW_LOG) Log.d("Upload image", imageName);

        ImageUploadTask uploadTask = new ImageUploadTask(endpointURL, parameters, imageParamName,
                imageName, imageBitmap, listener);
        uploadTask.execute();
    }

    /**
     * Decodes the full-size file on each call, with no caching. Returns null for an empty name, a
     * missing file or a file that cannot be decoded.
     */
    public Bitmap localItemImageBitmap(String imageName) {
        Bitmap bitmap = null;
        if (imageName != null && !imageName.equals("")) {
            String imagePath = getPathByCategory(ITEM_IMAGES_CATEGORY) +
                    File.separator + imageName;

            File imageFile = new File(imagePath);
            if (imageFile.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                bitmap = BitmapFactory.decodeFile(imagePath, options);
            }
        }
        return bitmap;
    }

    /**
     * Checks the small cache entry first, then decodes the file downsampled for a 60 by 60 target
     * and caches the result. For example, a 1000 by 800 image gets sample size 8 and decodes to
     * 125 by 100.
     */
    public Bitmap localShopImageBitmapSmallWithCache(String imageName) {
        Bitmap bitmap = null;
        if (imageName != null && !imageName.equals("")) {
            bitmap = getImageCache(imageName, ImageCache.ImageSizeSmall);
            if (bitmap != null) return bitmap;

            String imagePath = getPathByCategory(SHOP_IMAGES_CATEGORY) +
                    File.separator + imageName;

            File imageFile = new File(imagePath);
            if (imageFile.exists()) {
                Bitmap orgBitmap = decodeSampledBitmapFromFile(imagePath, 60, 60);
                // A null bitmap from a failed decode is cached too. getImageCache then returns
                // null for it, so the file is decoded again next time.
                addImageToCache(imageName, ImageCache.ImageSizeSmall, orgBitmap);
                bitmap = orgBitmap;
            }
        }
        return bitmap;
    }


    /**
     * Works like the small variant but with a 120 by 120 target, so the same 1000 by 800 image
     * gets sample size 4 and decodes to 250 by 200.
     */
    public Bitmap localShopImageBitmapMediumWithCache(String imageName) {
        Bitmap bitmap = null;
        if (imageName != null && !imageName.equals("")) {
            bitmap = getImageCache(imageName, ImageCache.ImageSizeMedium);
            if (bitmap != null) return bitmap;

            String imagePath = getPathByCategory(SHOP_IMAGES_CATEGORY) +
                    File.separator + imageName;

            File imageFile = new File(imagePath);
            if (imageFile.exists()) {
                Bitmap orgBitmap = decodeSampledBitmapFromFile(imagePath, 120, 120);
                addImageToCache(imageName, ImageCache.ImageSizeMedium, orgBitmap);
                bitmap = orgBitmap;
            }
        }
        return bitmap;
    }

    /**
     * Writes the bitmap as a JPEG at quality 100, replacing any file with that name. Returns false
     * when the path would leave the directory or when writing throws.
     */
    public boolean saveLocalItemImageBitmap(String imageName, Bitmap bitmap) {
        try {
            String imagePath = getPathByCategory(ITEM_IMAGES_CATEGORY) + File.separator + imageName;
            if (!isInsideDirectory(getPathByCategory(ITEM_IMAGES_CATEGORY), imagePath)) {
                return false;
            }
            FileOutputStream imageFileOutput = new FileOutputStream(imagePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, imageFileOutput);
            imageFileOutput.close();
            return true;
        }
        catch(Exception ex) {
        }
        return false;
    }

    /**
     * Does nothing if either name resolves outside the directory or if the old file is missing.
     */
    public void renameItemImage(String oldImageName, String newImageName) {
        String oldImagePath = getPathByCategory(ITEM_IMAGES_CATEGORY) + File.separator + oldImageName;
        String newImagePath = getPathByCategory(ITEM_IMAGES_CATEGORY) + File.separator + newImageName;
        if (!isInsideDirectory(getPathByCategory(ITEM_IMAGES_CATEGORY), oldImagePath) ||
                !isInsideDirectory(getPathByCategory(ITEM_IMAGES_CATEGORY), newImagePath)) {
            return;
        }
        File oldImageFile = new File(oldImagePath);
        File newImageFile = new File(newImagePath);
        if (oldImageFile.exists()) {
            oldImageFile.renameTo(newImageFile);
        }
    }

    // Download shop image in the background and save to local cache.
    public void downloadShopImage(String imageName, ImageDownloadListener listener) {
        if (imageName == null || imageName.equals("")) return;

        if (downloadExists(SHOP_IMAGES_CATEGORY, imageName)) return;

        if (AppGlobal.SHOW_LOG) Log.d("Download image", imageName);

        ImageDownloadTask downloadTask = new ImageDownloadTask(SHOP_IMAGES_CATEGORY,
                imageName, getPathByCategory(SHOP_IMAGES_CATEGORY), listener);
        downloadTask.execute();
        imageDownloads.add(downloadTask);
    }

    public Bitmap localShopImageBitmap(String imageName) {
        Bitmap bitmap = null;
        if (imageName != null && !imageName.equals("")) {
            String imagePath = getPathByCategory(SHOP_IMAGES_CATEGORY) +
                    File.separator + imageName;

            File imageFile = new File(imagePath);
            if (imageFile.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                bitmap = BitmapFactory.decodeFile(imagePath, options);
            }
        }
        return bitmap;
    }

    public boolean saveLocalShopImageBitmap(String imageName, Bitmap bitmap) {
        try {
            String imagePath = getPathByCategory(SHOP_IMAGES_CATEGORY) + File.separator + imageName;
            if (!isInsideDirectory(getPathByCategory(SHOP_IMAGES_CATEGORY), imagePath)) {
                return false;
            }
            FileOutputStream imageFileOutput = new FileOutputStream(imagePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, imageFileOutput);
            imageFileOutput.close();
            return true;
        }
        catch(Exception ex) {
        }
        return false;
    }

    public void renameShopImage(String oldImageName, String newImageName) {
        String oldImagePath = getPathByCategory(SHOP_IMAGES_CATEGORY) + File.separator + oldImageName;
        String newImagePath = getPathByCategory(SHOP_IMAGES_CATEGORY) + File.separator + newImageName;
        if (!isInsideDirectory(getPathByCategory(SHOP_IMAGES_CATEGORY), oldImagePath) ||
                !isInsideDirectory(getPathByCategory(SHOP_IMAGES_CATEGORY), newImagePath)) {
            return;
        }
        File oldImageFile = new File(oldImagePath);
        File newImageFile = new File(newImagePath);
        if (oldImageFile.exists()) {
            oldImageFile.renameTo(newImageFile);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////

    private boolean downloadExists(String imageCategory, String imageName) {
        // A linear scan that matches both category and name, so the same name in another category
        // counts as a different download.
        for (ImageDownloadTask downloadTask : imageDownloads) {
            if (downloadTask.imageCategory.equals(imageCategory) &&
                    downloadTask.imageName.equals(imageName)){
                return true;
            }
        }
        return false;
    }

    /**
     * cancel(true) may interrupt the running thread. The list is cleared here because cancelled
     * tasks do not reach onPostExecute to remove themselves.
     */
    public void cancelAllDownloads() {
        for (ImageDownloadTask downloadTask : imageDownloads) {
            downloadTask.cancel(true);
        }
        imageDownloads.clear();
    }

    //////////////////////////////////////////////////////////////////////////////////////////

    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Calculate inSampleSize
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image no larger than the target in either dimension decodes at full size, with sample
        // size 1.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    private Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, no pixel memory is allocated; only outWidth and outHeight
        // are filled in for calculateInSampleSize.
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    //////////////////////////////////////////////////////////////////////////////////////////

    //
    // Image Caching for small and medium image usages
    //
    public void clearImageCache() {
        // Drops all cached bitmaps, so the next small or medium lookup decodes from disk again.
        this.imageCaches.clear();
    }

    private void addImageToCache(String imageName, int imageSize, Bitmap bitmap) {
        // Eviction runs before the duplicate check. At 201 entries one is dropped and one is
        // added, so the list never grows past 201, and a name that is already cached can still
        // cause an eviction.
        if (this.imageCaches.size() > 200) {
            this.imageCaches.remove(0);
        }
        for (ImageCache cache: this.imageCaches) {
            if (cache.imageName.equals(imageName) &&
                    cache.imageSize == imageSize) {
                return;
            }
        }
        ImageCache newCache = new ImageCache(imageName, imageSize, bitmap);
        this.imageCaches.add(newCache);
    }

    /**
     * Returns the first entry that matches both name and size, or null when there is none.
     */
    private Bitmap getImageCache(String imageName, int imageSize) {
        for (ImageCache cache: this.imageCaches) {
            if (cache.imageName.equals(imageName) &&
                    cache.imageSize == imageSize) {
                return cache.bitmap;
            }
        }
        return null;
    }

    //////////////////////////////////////////////////////////////////////////////////////////

    public void downloadOrderImage(String imageName, ImageDownloadListener listener) {
        // Follows the same flow as the item and shop downloads but uses the order resource URL.
        if (imageName == null || imageName.equals("")) return;

        if (downloadExists(ORDER_IMAGES_CATEGORY, imageName)) return;

        if (AppGlobal.SHOW_LOG) Log.d("Download image", imageName);

        ImageDownloadTask downloadTask = new ImageDownloadTask(ORDER_IMAGES_CATEGORY,
                imageName, getPathByCategory(ORDER_IMAGES_CATEGORY), listener);
        downloadTask.execute();
        imageDownloads.add(downloadTask);
    }

    /**
     * Decodes the full-size order image, or returns null when the file is missing or cannot be
     * decoded.
     */
    public Bitmap localOrderImageBitmap(String imageName) {
        Bitmap bitmap = null;
        if (imageName != null && !imageName.equals("")) {
            String imagePath = getPathByCategory(ORDER_IMAGES_CATEGORY) +
                    File.separator + imageName;

            File imageFile = new File(imagePath);
            if (imageFile.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                bitmap = BitmapFactory.decodeFile(imagePath, options);
            }
        }
        return bitmap;
    }
}
