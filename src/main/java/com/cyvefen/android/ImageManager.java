/*
 * Keeps one shared manager that downloads item and shop images into a local cache directory, reads
 * and writes them there as bitmaps, and uploads a bitmap as multipart form data. Callers must call
 * init with the cache directory before any path is built, because every path starts from it.
 * Downloads run as background tasks kept in a list. A second request for the same category and
 * name is ignored until the first task finishes and removes itself on the main thread. Every read,
 * write, rename and download first checks, through canonical paths, that its target stays inside
 * the cache directory.
 */
package com.cyvefen.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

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

/**
 * It is used to download shop and item images
 */
public class ImageManager {

    /**
     * Created eagerly as the single instance, so every caller shares its download list and cache
     * directory.
     */
    private static ImageManager ourInstance = new ImageManager();
    public static ImageManager getInstance() {
        return ourInstance;
    }

    /**
     * Category tags are stored on each download task; downloadExists and doInBackground compare
     * against them with equals to detect duplicates and pick the server base.
     */
    static String ITEM_IMAGES_CATEGORY = "ItemImages";
    static String SHOP_IMAGES_CATEGORY = "ShopImages";

    /**
     * Server base addresses stay unset until the first ImageDownloadTask is constructed, which
     * assigns them according to AppGlobal.DEBUG.
     */
    private String ITEM_RES_URL;
    private String SHOP_RES_URL;

    /**
     * Set by init; while it is still null, string concatenation puts the text "null" at the start
     * of every path.
     */
    private String cacheDirectory;
    /**
     * Tasks in flight: the download methods add each task after execute, and onPostExecute removes
     * it again on the main thread.
     */
    private ArrayList<ImageDownloadTask> imageDownloads = new ArrayList<>();

    /**
     * Returns the cache directory followed by a separator, creating the directory tree if it is
     * absent; the path is built from cacheDirectory alone. Callers append another separator, and
     * the doubled separator is folded away by the canonical resolution in isInDirectory.
     */
    public String getPathByCategory(String category) {
        String imageDirectoryPath = this.cacheDirectory + File.separator;
        File imageDirectory = new File(imageDirectoryPath);
        if (!imageDirectory.exists()) {
            imageDirectory.mkdirs();
        }
        return imageDirectoryPath;
    }

    public void init(String cacheDirectory) {
        this.cacheDirectory = cacheDirectory;
    }

    /**
     * Resolves both paths to canonical form and accepts the file only if its path starts with the
     * directory path plus a trailing separator. A name such as "../x" that resolves outside is
     * rejected, and the separator stops a sibling directory "cache2" from matching "cache". An
     * IOException during resolution counts as outside.
     */
    private static boolean isInDirectory(String directoryPath, String filePath) {
        try {
            String base = new File(directoryPath).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            return new File(filePath).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Does nothing for a null or empty name, or when a task for the same item name is already
     * tracked; otherwise it starts a background download into the cache and records the task so
     * downloadExists can see it.
     */
    public void downloadItemImage(String itemImageName, ImageDownloadListener listener) {
        if (itemImageName == null || itemImageName.equals("")) {
            return;
        }

        if (downloadExists(ITEM_IMAGES_CATEGORY, itemImageName)) {
            return;
        }

        if (AppGlobal.SHOW_LOG)
            Log.d("Download image", itemImageName);

        ImageDownloadTask imageDownloadTask = new ImageDownloadTask(ITEM_IMAGES_CATEGORY, itemImageName, getPathByCategory(ITEM_IMAGES_CATEGORY), listener);
        // The task is recorded right after it starts; its removal in onPostExecute is posted to
        // the main thread, so when this runs on the main thread the removal cannot come before
        // this add.
        imageDownloadTask.execute();
        imageDownloads.add(imageDownloadTask);
    }

    /**
     * Skips null or empty names and names that match a pending item download, then posts the
     * bitmap in the background. Upload tasks are not tracked, so cancelAllDownloads does not reach
     * them and each call sends its own request.
     */
    public void uploadImage(String endpointURL, ArrayList<Pair<String, String>> parameters, String imageParamName, String imageName, Bitmap imageBitmap, ImageUploadListener listener) {
        if (imageName == null || imageName.equals("")) {
            return;
        }

        if (downloadExists(ITEM_IMAGES_CATEGORY, imageName)) {
            return;
        }

        if (AppGlobal.SHOW_LOG)
            Log.d("Upload image", imageName);

        ImageUploadTask imageUploadTask = new ImageUploadTask(endpointURL, parameters, imageParamName, imageName, imageBitmap, listener);
        imageUploadTask.execute();
    }

    /**
     * Returns null for a null or empty name, a name resolving outside the cache directory, a
     * missing file, or a file BitmapFactory cannot decode; otherwise it returns the full-size
     * decoded bitmap.
     */
    public Bitmap localItemImageBitmap(String itemImageName) {
        if (itemImageName == null || itemImageName.equals("")) {
            return null;
        }

        String localImagePath = getPathByCategory(ITEM_IMAGES_CATEGORY) + File.separator + itemImageName;
        if (!isInDirectory(getPathByCategory(ITEM_IMAGES_CATEGORY), localImagePath)) {
            return null;
        }
        File localImageFile = new File(localImagePath);
        if (localImageFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(localImagePath, new BitmapFactory.Options());
            return bitmap;
        }

        return null;
    }

    /**
     * Writes the bitmap as JPEG at quality 100 and overwrites any existing file; returns false for
     * a path outside the cache or on any exception, a null bitmap included.
     */
    public boolean saveLocalItemImageBitmap(String itemImageName, Bitmap imageBitmap) {
        try {
            String localImagePath = getPathByCategory(ITEM_IMAGES_CATEGORY) + File.separator + itemImageName;
            if (!isInDirectory(getPathByCategory(ITEM_IMAGES_CATEGORY), localImagePath)) {
                return false;
            }
            FileOutputStream fos = new FileOutputStream(localImagePath);
            // Write bitmap
            imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Renames the cached file only when both names resolve inside the cache directory and the old
     * file exists; the result of renameTo is discarded, so the caller is not told of a failed
     * rename.
     */
    public void renameItemImage(String oldItemImageName, String newItemImageName) {
        String path1 = getPathByCategory(ITEM_IMAGES_CATEGORY) + File.separator + oldItemImageName;
        String path2 = getPathByCategory(ITEM_IMAGES_CATEGORY) + File.separator + newItemImageName;
        if (!isInDirectory(getPathByCategory(ITEM_IMAGES_CATEGORY), path1) || !isInDirectory(getPathByCategory(ITEM_IMAGES_CATEGORY), path2)) {
            return;
        }
        File file1 = new File(path1);
        File file2 = new File(path2);
        if (file1.exists()) {
            file1.renameTo(file2);
        }
    }

    /**
     * Same flow as downloadItemImage, but the shop category tag makes the task fetch from the shop
     * server base.
     */
    public void downloadShopImage(String shopImageName, ImageDownloadListener listener) {
        if (shopImageName == null || shopImageName.equals("")) {
            return;
        }

        if (downloadExists(SHOP_IMAGES_CATEGORY, shopImageName)) {
            return;
        }

        if (AppGlobal.SHOW_LOG)
            Log.d("Download image", shopImageName);

        ImageDownloadTask imageDownloadTask = new ImageDownloadTask(SHOP_IMAGES_CATEGORY, shopImageName, getPathByCategory(SHOP_IMAGES_CATEGORY), listener);
        imageDownloadTask.execute();
        imageDownloads.add(imageDownloadTask);
    }

    /**
     * Mirrors localItemImageBitmap, resolving the name against the shop category path.
     */
    public Bitmap localShopImageBitmap(String ShopImageName) {
        if (ShopImageName == null || ShopImageName.equals("")) {
            return null;
        }
        String localImagePath = getPathByCategory(SHOP_IMAGES_CATEGORY) + File.separator + ShopImageName;
        if (!isInDirectory(getPathByCategory(SHOP_IMAGES_CATEGORY), localImagePath)) {
            return null;
        }
        File localImageFile = new File(localImagePath);
        if (localImageFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(localImagePath, new BitmapFactory.Options());
            return bitmap;
        }

        return null;
    }

    /**
     * Mirrors saveLocalItemImageBitmap for shop image names.
     */
    public boolean saveLocalShopImageBitmap(String ShopImageName, Bitmap imageBitmap) {
        try {
            String localImagePath = getPathByCategory(SHOP_IMAGES_CATEGORY) + File.separator + ShopImageName;
            if (!isInDirectory(getPathByCategory(SHOP_IMAGES_CATEGORY), localImagePath)) {
                return false;
            }
            FileOutputStream fos = new FileOutputStream(localImagePath);
            // Write bitmap
            imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Mirrors renameItemImage for shop image names.
     */
    public void renameShopImage(String oldShopImageName, String newShopImageName) {
        String path1 = getPathByCategory(SHOP_IMAGES_CATEGORY) + File.separator + oldShopImageName;
        String path2 = getPathByCategory(SHOP_IMAGES_CATEGORY) + File.separator + newShopImageName;
        if (!isInDirectory(getPathByCategory(SHOP_IMAGES_CATEGORY), path1) || !isInDirectory(getPathByCategory(SHOP_IMAGES_CATEGORY), path2)) {
            return;
        }
        File file1 = new File(path1);
        File file2 = new File(path2);
        if (file1.exists()) {
            file1.renameTo(file2);
        }
    }

    /**
     * A linear scan of the tasks in flight; a match needs both category and name to be equal, so
     * the same name can download once per category at a time.
     */
    private boolean downloadExists(String category, String imageName) {
        for (ImageDownloadTask task : imageDownloads) {
            if (task.imageCategory.equals(category) && task.imageName.equals(imageName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Requests interruption of every tracked task and drops them all. A cancelled AsyncTask gets
     * onCancelled instead of onPostExecute, so its listener is never called and it never removes
     * itself, which is why the list is cleared here.
     */
    public void cancelAllDownloads() {
        for (ImageDownloadTask task : imageDownloads) {
            task.cancel(true);
        }
        imageDownloads.clear();
    }

    /**
     * ImageManager's download image async task
     */
    public class ImageDownloadTask extends AsyncTask<Void, Void, String> {

        /**
         * Public so that downloadExists can match on category and name.
         */
        public String imageName;
        public String imageCategory;

        private String cachePath;
        private ImageDownloadListener listener;

        /**
         * Every construction reassigns the outer manager's base addresses from AppGlobal.DEBUG,
         * and this is how they get set before doInBackground reads them.
         */
        public ImageDownloadTask(String imageCategory, String imageName, String cachePath, ImageDownloadListener listener) {
            if (AppGlobal.DEBUG) {
                ITEM_RES_URL = "https://item-res-dev.example";
                SHOP_RES_URL = "https://shop-res-dev.example";
            } else {
                ITEM_RES_URL = "https://item-res.example";
                SHOP_RES_URL = "https://shop-res.example";
            }

            this.imageCategory = imageCategory;
            this.imageName = imageName;
            this.cachePath = cachePath;
            this.listener = listener;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Returns SUCCESS only after a complete, decodable image has been downloaded; every
            // other path, any exception included, returns ERROR.
            String result = "ERROR";
            try {
                if (AppGlobal.SHOW_LOG)
                    Log.d("Download image", imageName);

                URL url = null;
                // An unknown category leaves url null, so the method returns ERROR without
                // touching the network.
                if (imageCategory.equals(ITEM_IMAGES_CATEGORY)) {
                    url = new URL(ITEM_RES_URL + "/" + imageName);
                } else if (imageCategory.equals(SHOP_IMAGES_CATEGORY)) {
                    url = new URL(SHOP_RES_URL + "/" + imageName);
                }

                if (url != null) {
                    // Bytes go to a .tmp file first, so a partly downloaded image never sits under
                    // the name that localItemImageBitmap reads; both paths must resolve inside the
                    // cache directory.
                    String tempImageFilePath = cachePath + File.separator + imageName + ".tmp";
                    String cacheImageFilePath = cachePath + File.separator + imageName;
                    if (!isInDirectory(cachePath, tempImageFilePath) || !isInDirectory(cachePath, cacheImageFilePath)) {
                        return result;
                    }

                    InputStream in = url.openConnection().getInputStream();

                    File tempFile = new File(tempImageFilePath);
                    OutputStream out = new FileOutputStream(tempFile);

                    byte[] b = new byte[1024];
                    int count;
                    // Copies in 1 KB chunks and checks for cancellation before each read, so
                    // cancel(true) stops the copy; the loop ends when read returns -1 at the end
                    // of the stream.
                    while (!isCancelled() && (count = in.read(b)) > 0) {
                        out.write(b, 0, count);
                    }
                    out.close();

                    // A cancelled download leaves its .tmp file behind and falls through to ERROR.
                    if (!isCancelled()) {
                        // Check the downloaded file is a image file
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Decoding the bounds reads only the header and allocates no pixels; a
                        // positive width and height confirm the bytes are an image, otherwise the
                        // .tmp file stays and ERROR is returned.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(tempImageFilePath, options);

                        if (options.outWidth > 0 && options.outHeight > 0) {
                            File source = new File(tempImageFilePath);
                            File dest = new File(cacheImageFilePath);

                            if (source.exists()) {
                                source.renameTo(dest);
                            }

                            return "SUCCESS";
                        }
                    }
                }
            } catch (Exception e) {

            }

            return result;
        }

        /**
         * Runs on the main thread. It drops the task from the tracking list so the same name can
         * be requested again, then reports SUCCESS or ERROR to the listener.
         */
        @Override
        protected void onPostExecute(String result) {
            if (AppGlobal.SHOW_LOG)
                Log.d("Download complete", imageName);
            imageDownloads.remove(this);
            listener.onComplete(result);
        }
    }

    /**
     * ImageManager's upload image async task
     */
    public class ImageUploadTask extends AsyncTask<Void, Integer, String> {

        private Bitmap imageBitmap;
        private String imageName;
        private String imageParamName;
        private ArrayList<Pair<String, String>> parameters;
        private String endpointURL;
        private ImageUploadListener listener;

        /**
         * Multipart framing: each part opens with two hyphens plus the boundary, and the body
         * closes with the boundary followed by two more hyphens.
         */
        private String crlf = "\r\n";
        private String twoHyphens = "--";
        private String boundary = "*****";

        public ImageUploadTask(String endpointURL, ArrayList<Pair<String, String>> parameters, String imageParamName, String imageName, Bitmap imageBitmap, ImageUploadListener listener) {
            this.endpointURL = endpointURL;
            this.parameters = parameters;
            this.imageParamName = imageParamName;
            this.imageName = imageName;
            this.imageBitmap = imageBitmap;
            this.listener = listener;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Returns the server's response body with its line breaks removed, or an empty string
            // on any failure.
            String result = "";
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(endpointURL).openConnection();
                connection.setUseCaches(false);
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("Cache-Control", "no-cache");
                // The boundary named in this header must match the one written between parts, or
                // the server cannot split the body into parts.
                connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + this.boundary);

                DataOutputStream request = new DataOutputStream(connection.getOutputStream());
                if (parameters != null) {
                    // Each text parameter becomes its own part, and its value is URL-encoded as
                    // UTF-8 before it is written, so a space, for example, arrives as "+".
                    for (Pair pair : parameters) {
                        String name = (String) pair.first;
                        String value = (String) pair.second;
                        request.writeBytes(twoHyphens + boundary + crlf);
                        request.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + crlf);
                        request.writeBytes(crlf);
                        request.writeBytes(URLEncoder.encode(value, "utf-8") + crlf);
                    }
                }
                request.writeBytes(twoHyphens + boundary + crlf);
                // The image part carries the file name in its header; writeBytes keeps only the
                // low byte of each char, so the name is sent as single bytes.
                request.writeBytes("Content-Disposition: form-data; name=\"" + imageParamName + "\";filename=\"" + imageName + "\"" + crlf);
                request.writeBytes(crlf);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // The JPEG quality comes from AppGlobal.getCompressQuality for this bitmap, and
                // the whole compressed image is buffered in memory before it is written.
                int quality = AppGlobal.getCompressQuality(imageBitmap);
                imageBitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);

                byte[] data = bos.toByteArray();
                request.write(data);
                request.writeBytes(crlf);
                // Closing delimiter, the boundary with two trailing hyphens, which marks the end
                // of the multipart body.
                request.writeBytes(twoHyphens + boundary + twoHyphens + crlf);

                // Reading the input stream sends the request and waits for the reply; each line is
                // appended without its terminator.
                InputStream responseStream = connection.getInputStream();
                StringBuilder builder = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                result = builder.toString();

                request.flush();
                request.close();

                connection.disconnect();
            } catch (Exception e) {
                result = "";
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (AppGlobal.SHOW_LOG)
                Log.d("Upload complete", result);
            // Runs on the main thread and passes back the image name with the response text, which
            // is empty on failure.
            listener.onComplete(imageName, result);
        }
    }

    /**
     * ImageManager's download image listener
     */
    public interface ImageDownloadListener {

        /**
         * Receives "SUCCESS" or "ERROR".
         */
        void onComplete(String result);
    }

    /**
     * ImageManager's upload image listener
     */
    public interface ImageUploadListener {

        /**
         * Receives the uploaded file name and the server's response text, which is empty on
         * failure.
         */
        void onComplete(String imageName, String response);
    }
}
