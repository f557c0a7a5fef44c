/*
 * Base adapter that keeps the list it was built with and sets up the shared Universal Image Loader
 * singleton. The loader gets an unlimited disk cache in an app-owned cache directory named
 * "hoopla", with files named by hash code. Subclasses render rows and call loadCachedImage to fill
 * an ImageView from a URL, optionally with rounded corners, showing a placeholder resource until
 * the image arrives. The TYPE_ constants give subclasses view-type codes for list rows.
 */
package com.zalvara.hoopla.utils;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;

public class BaseArrayAdapter<T> extends ArrayAdapter<T> {

    /**
     * View-type codes available to subclasses: normal rows, the trailing show-more placeholder row
     * and a header row.
     */
    protected static final int TYPE_NORMAL = 0;

    protected static final int TYPE_SHOW_MORE = 1;

    protected static final int TYPE_HEADER = 2;

    /**
     * The same list reference handed to the superclass constructor.
     */
    ArrayList<T> items;

    ImageLoader imageLoader;

    public BaseArrayAdapter(Context context, int resource, ArrayList<T> items) {
        super(context, resource, items);

        this.items = items;

        //ImageLoader Init
        File cacheDir = StorageUtils.getOwnCacheDirectory(getContext().getApplicationContext(), "hoopla");
        // ImageLoader is a process-wide singleton, so init runs again each time an adapter is
        // constructed.
        imageLoader = ImageLoader.getInstance();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getContext())
                .diskCache(new UnlimitedDiscCache(cacheDir))
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator()).build();
        imageLoader.init(config);
    }

    /**
     * Both branches use the placeholder for an empty URL and while loading, and cache in memory
     * and on disk. The rounded branch only adds a RoundedBitmapDisplayer with 82 as its
     * corner-radius argument.
     */
    protected void loadCachedImage(String url, ImageView imageView, boolean shouldRound, int imageForEmptyResource) {
        DisplayImageOptions options;
        if (shouldRound) {
            options = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(imageForEmptyResource)
                    .showImageOnLoading(imageForEmptyResource)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .displayer(new RoundedBitmapDisplayer(82))
                    .build();
        } else {
            options = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(imageForEmptyResource)
                    .showImageOnLoading(imageForEmptyResource)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
        }

        // displayImage starts an asynchronous load and returns at once, so the view may first show
        // the placeholder.
        imageLoader.displayImage(url, imageView, options);
    }

    /**
     * Returns the live list rather than a copy, so changes made by callers affect what the adapter
     * holds.
     */
    public ArrayList<T> getItems() {
        return items;
    }
}
