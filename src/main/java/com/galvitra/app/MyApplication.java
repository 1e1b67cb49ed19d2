/*
 * Sets up process-wide state when the application starts. It keeps the application context in a
 * static field for callers without a Context, configures the global ImageLoader to download
 * through the shared GalvitraHttpClient, and binds LanModService. acquireLanService returns the
 * bound service, or starts another bind and returns null, so callers must handle null until the
 * connection arrives.
 */
package com.galvitra.app;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;

import com.galvitra.app.network.GalvitraHttpClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public class MyApplication extends Application {

    private static Context context;
    private LanModService service;
    /**
     * Stores the service when the binder is a LanModBinder; any other binder leaves service null.
     * Cleared on disconnect.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            try {
                LanModService.LanModBinder lanBinder = (LanModService.LanModBinder) binder;
                service = lanBinder.getService();
            } catch (ClassCastException ignore) {
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            service = null;
        }
    };


    public void onCreate() {
        super.onCreate();
        // Assigned first because the ImageLoader configuration below is built from it.
        MyApplication.context = getApplicationContext();

        // Create global configuration and initialize ImageLoader with this
        // configuration
        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.wait).showImageForEmptyUri(R.drawable.wait)
                .showImageOnFail(R.drawable.wait).resetViewBeforeLoading(false)
                .cacheInMemory(true).cacheOnDisc(true)
                .imageScaleType(ImageScaleType.NONE).bitmapConfig(Bitmap.Config.ARGB_8888).build();

        // Three download threads at one below normal priority, served first in first out, with a
        // memory cache of 13 percent of the app's available memory.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                context).threadPoolSize(3).threadPriority(Thread.NORM_PRIORITY - 1)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .memoryCacheSizePercentage(13).imageDownloader(
                        new HttpClientImageDownloader(getApplicationContext(),
                                GalvitraHttpClient.getInstance())).defaultDisplayImageOptions(
                        displayOptions).build();

        ImageLoader.getInstance().init(config);

        Intent intent = new Intent(this,
                LanModService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    public static Context getAppContext() {
        return MyApplication.context;
    }

    /**
     * bindService is asynchronous, so this returns null until onServiceConnected sets service;
     * each call made before then binds again.
     */
    public LanModService acquireLanService() {
        if (service == null) {
            Intent intent = new Intent(this,
                    LanModService.class);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            return null;
        }
        return service;
    }
}
