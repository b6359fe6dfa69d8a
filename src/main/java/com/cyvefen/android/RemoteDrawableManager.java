/*
 * Downloads images into per-category subfolders of the app cache directory and shows them in
 * ImageViews. The constructor picks the folder from the category constant and creates it.
 * fetchDrawableOnThread either uses an already cached file or starts a worker thread that calls
 * fetchDrawable. That download goes to a .tmp file and is renamed to its final name only if it
 * decodes as an image. The worker posts its result to a Handler on the calling thread, which sets
 * the image and forwards arg1 (1 success, 0 failure) to the optional completedMessageHandler.
 * Static helpers rebuild the same folder path from a context and category to check, read, write or
 * rename cached files without an instance.
 */
package com.cyvefen.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class RemoteDrawableManager
{
    /**
     * Category codes for the constructor and the static helpers; any other int selects the others
     * folder.
     */
    public final static int ITEM_IMAGE_DRAWABLE = 0;
    public final static int SHOP_IMAGE_DRAWABLE = 1;
        
    private String drawableDirectory;
    private Handler completedMessageHandler;
    private Context context;
    
    
    /**
     * completedMsgHandler may be null, in which case no completion messages are sent.
     */
    public RemoteDrawableManager(Context context, int drawableCategory, Handler completedMsgHandler)
    {
        super();
                
        this.context = context;
        drawableDirectory = context.getCacheDir().getAbsolutePath();
        switch (drawableCategory)
        {
        case ITEM_IMAGE_DRAWABLE:
            drawableDirectory = drawableDirectory + File.separator + AppGlobal.ITEM_IMAGES_CACHE_FOLDER;
            break;
        case SHOP_IMAGE_DRAWABLE:
            drawableDirectory = drawableDirectory + File.separator + AppGlobal.SHOP_IMAGES_CACHE_FOLDER;
            break;
        default:
            drawableDirectory = drawableDirectory + File.separator + AppGlobal.OTHERS_CACHE_FOLDER;
        }
        // mkdirs also creates any missing parent folders, so later writes into the folder can open
        // their files.
        File file = new File(drawableDirectory);
        if (!file.exists())
            file.mkdirs();
        completedMessageHandler = completedMsgHandler;
    }
    
    
    /**
     * Runs synchronously, network included, so it must not be called on the UI thread; it returns
     * null on any exception or when the file doesn't decode.
     */
    public Drawable fetchDrawable(String urlString, String fileName)
    {
        Drawable drawable = null;
        
        try
        {
            URL fileUrl = new URL(urlString);
            URLConnection urlConn = fileUrl.openConnection();
            InputStream is = urlConn.getInputStream();
            
            // Downloading under a .tmp name means a partial or non-image download never appears at
            // the final name that the cache checks look for.
            String filePathTmp = drawableDirectory + File.separator + fileName + ".tmp";
            String filePath = drawableDirectory + File.separator + fileName;
            
            File f = new File(filePathTmp);
            
            OutputStream out = new FileOutputStream(f);
    
            byte buf[] = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            while ((len = is.read(buf)) > 0)
                out.write(buf, 0, len);
            out.close();
            
            // Keep the download only if it decodes as an image
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the image header to get its size, without allocating pixel memory.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePathTmp, options);
            
            // A failed decode leaves the .tmp file behind; the next download with the same
            // fileName truncates and overwrites it.
            if (options.outWidth > 0 && options.outHeight > 0)
            {
                File from = new File(filePathTmp);
                File to = new File(filePath);
                
                if (from.exists())
                    from.renameTo(to);
                
                drawable = Drawable.createFromPath(filePath);
            }
        }
        catch (Exception e)
        {
            return drawable;
        }
        return drawable;
    }
    
    
    /**
     * With UseCache and an existing file, the image is set at once on the calling thread;
     * otherwise it is downloaded in the background. UseThumbnail scales the image to 100x100.
     */
    public void fetchDrawableOnThread(final String urlString, final ImageView imageView, final String fileName, boolean UseCache, final boolean UseThumbnail)
    {
        boolean loadedFromCache = false;
        
        if (UseCache)
        {
        	String filePath = drawableDirectory + File.separator + fileName;
        	
            File f = new File(filePath);
            if (f.exists())
            {
                if (imageView != null)
                {
                    if (UseThumbnail)
                    	imageView.setImageDrawable(resizeDrawable(context, Drawable.createFromPath(filePath)));
                    else
                    	imageView.setImageDrawable(Drawable.createFromPath(filePath));
                }
                loadedFromCache = true;
                
                if (completedMessageHandler != null)
                {
                    Message completedMessage = new Message();
                    // A cache hit sends arg1 1 with no Bundle, so a receiver reading "fileName"
                    // gets nothing for cached images, unlike downloads.
                    completedMessage.arg1 = 1;
                    completedMessageHandler.sendMessage(completedMessage);
                }
            }
        }
        
        if (!loadedFromCache)
        {
            // The no-argument Handler binds to the calling thread's Looper, so this method must be
            // called from a thread that has one, such as the main thread; handleMessage then runs
            // there and may touch imageView.
            final Handler handler = new Handler()
			{
                @Override
                public void handleMessage(Message message)
				{
                    // arg1 1 means message.obj holds the downloaded Drawable; 0 means the download
                    // failed.
                    if (message.arg1 == 1)
					{
                        if (imageView != null)
						{
                            if (UseThumbnail)
                                imageView.setImageDrawable(resizeDrawable(context, (Drawable) message.obj));
                            else 
                                imageView.setImageDrawable((Drawable) message.obj);
                        }
                    }
                    // Forwards both success and failure using a fresh Message, because a Message
                    // that is being dispatched can't be sent again; arg1 and the fileName bundle
                    // are copied across.
                    if (completedMessageHandler != null)
					{
                        Message completedMessage = new Message();
                        completedMessage.arg1 = message.arg1;
                        completedMessage.setData(message.getData());
                        completedMessageHandler.sendMessage(completedMessage);
                    }
                }
            };
            Thread thread = new Thread()
			{
				@Override
				public void run()
				{
					// The blocking download happens here, off the calling thread.
					Drawable drawable = fetchDrawable(urlString, fileName);
					Message message = new Message();
					if (drawable != null)
					{
						message.arg1 = 1;
						message.obj = drawable;
						
						Bundle bundle = new Bundle();
						// The receiver of completedMessageHandler can read the cached file's name
						// under the key "fileName".
						bundle.putString("fileName", fileName);
						message.setData(bundle);
					}
					else
					{
						message.arg1 = 0;
					}
					handler.sendMessage(message);
				}
            };
            thread.start();
        }
    }
    
    
    /**
     * Creates the category folder and returns false when it is missing; otherwise it reports
     * whether fileName exists there, e.g. category 1 checks the shop images folder.
     */
    public static boolean checkIfLocalFileExists(Context context, int drawableCategory, String fileName)
    {
    	boolean fileExists = false;
		String targetDirectory = context.getCacheDir().getAbsolutePath();
		switch (drawableCategory)
        {
        case ITEM_IMAGE_DRAWABLE:
        	targetDirectory = targetDirectory + File.separator + AppGlobal.ITEM_IMAGES_CACHE_FOLDER;
            break;
        case SHOP_IMAGE_DRAWABLE:
        	targetDirectory = targetDirectory + File.separator + AppGlobal.SHOP_IMAGES_CACHE_FOLDER;
            break;
        default:
        	targetDirectory = targetDirectory + File.separator + AppGlobal.OTHERS_CACHE_FOLDER;
        }
        File file = new File(targetDirectory);
        if (!file.exists())
            file.mkdirs();
        else
        {
        	String filePath = targetDirectory + File.separator + fileName;
        	File fileTemp = new File(filePath);
        	fileExists = fileTemp.exists();
        }
        
        return fileExists;
    }
    
    
    /**
     * Decodes the full cached file and returns null when it is missing or undecodable. A thumbnail
     * is stretched to exactly 100x100 without filtering, ignoring the aspect ratio.
     */
    public static Bitmap getImageFromLocal(Context context, int drawableCategory, String fileName, boolean useThumbnail)
    {
    	String targetDirectory = context.getCacheDir().getAbsolutePath();
        switch (drawableCategory)
        {
        case ITEM_IMAGE_DRAWABLE:
        	targetDirectory = targetDirectory + File.separator + AppGlobal.ITEM_IMAGES_CACHE_FOLDER;
            break;
        case SHOP_IMAGE_DRAWABLE:
        	targetDirectory = targetDirectory + File.separator + AppGlobal.SHOP_IMAGES_CACHE_FOLDER;
            break;
        default:
        	targetDirectory = targetDirectory + File.separator + AppGlobal.OTHERS_CACHE_FOLDER;
        }
        File file = new File(targetDirectory);
        if (!file.exists())
            file.mkdirs();
        
        String filePath = targetDirectory + File.separator + fileName;
        
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        
        if (bitmap != null && useThumbnail)
        {
        	bitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, false);
        }
        
        return bitmap;
    }
    
    
    /**
     * Always writes JPEG at quality 100, whatever the file name's extension, and overwrites any
     * existing file. Errors are printed, not thrown.
     */
    public static void saveImageToLocal(Context context, int drawableCategory, String fileName, Bitmap imageBitmap)
    {
        String targetDirectory = context.getCacheDir().getAbsolutePath();
        switch (drawableCategory)
        {
        case ITEM_IMAGE_DRAWABLE:
        	targetDirectory = targetDirectory + File.separator + AppGlobal.ITEM_IMAGES_CACHE_FOLDER;
            break;
        case SHOP_IMAGE_DRAWABLE:
        	targetDirectory = targetDirectory + File.separator + AppGlobal.SHOP_IMAGES_CACHE_FOLDER;
            break;
        default:
        	targetDirectory = targetDirectory + File.separator + AppGlobal.OTHERS_CACHE_FOLDER;
        }
        File file = new File(targetDirectory);
        if (!file.exists())
            file.mkdirs();
        
        String filePath = targetDirectory + File.separator + fileName;
        FileOutputStream out = null;

        try
        {
            out = new FileOutputStream(filePath);
            // The stream is closed in finally whether or not compress succeeds.
            imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out); 
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (out != null)
                    out.close();
           }
           catch (IOException e)
           {
               e.printStackTrace();
           }
        }
    }
    
    
    /**
     * Returns null for null input. A Drawable that isn't a BitmapDrawable makes the cast throw
     * ClassCastException.
     */
    private Drawable resizeDrawable(Context context, Drawable image)
    {
    	BitmapDrawable drawable = null;
        if (image != null)
        {
        	Bitmap b = ((BitmapDrawable)image).getBitmap();
        	// Scales to a fixed 100x100, so a 400x200 image is squeezed to a square.
        	Bitmap bitmapResized = Bitmap.createScaledBitmap(b, 100, 100, false);
        	drawable = new BitmapDrawable(context.getResources(), bitmapResized);
        }
    	
    	return drawable;
    }
    
    
    /**
     * Renames a file within one category folder and does nothing when the source file doesn't
     * exist.
     */
    public static void renameDrawableFile(Context context, int drawableCategory, String fromFileName, String toFileName)
    {
    	String targetDirectory = context.getCacheDir().getAbsolutePath();
        switch (drawableCategory)
        {
        case ITEM_IMAGE_DRAWABLE:
        	targetDirectory = targetDirectory + File.separator + AppGlobal.ITEM_IMAGES_CACHE_FOLDER;
            break;
        case SHOP_IMAGE_DRAWABLE:
        	targetDirectory = targetDirectory + File.separator + AppGlobal.SHOP_IMAGES_CACHE_FOLDER;
            break;
        default:
        	targetDirectory = targetDirectory + File.separator + AppGlobal.OTHERS_CACHE_FOLDER;
        }
        File file = new File(targetDirectory);
        if (!file.exists())
            file.mkdirs();
        
        String fromFilePath = targetDirectory + File.separator + fromFileName;
        String toFilePath = targetDirectory + File.separator + toFileName;
            
		File f1 = new File(fromFilePath);
		File f2 = new File(toFilePath);
		
		if (f1.exists())
			f1.renameTo(f2);
    }
}
