package com.galvitra.app.network;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.galvitra.app.MyApplication;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * The one HTTP client of the app. Every request goes through it, so the session cookie set at
 * login is kept in its cookie store and sent with every later request. Its pooled connection
 * manager lets the AsyncTasks, the LAN service and the image loader threads use it at once.
 */
public class GalvitraHttpClient extends DefaultHttpClient {

    private static class SingletonHolder {
        public static final GalvitraHttpClient INSTANCE = new GalvitraHttpClient();
    }

    public static GalvitraHttpClient getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private GalvitraHttpClient() {
        super(createConnectionManager());
    }

    private static PoolingClientConnectionManager createConnectionManager() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        // The default factory trusts the JVM's (or device's) trust store.
        registry.register(new Scheme("https", 443, SSLSocketFactory.getSocketFactory()));
        PoolingClientConnectionManager manager = new PoolingClientConnectionManager(registry);
        // Most requests go to the same host, from several threads at a time.
        manager.setDefaultMaxPerRoute(10);
        return manager;
    }

    /**
     * Copies the session cookies into the WebView cookie store before each page loads, so web
     * pages open with the same login session.
     */
    public void shareCookiesWithWebViews() {
        List<Cookie> cookies = getCookieStore().getCookies();
        if (!cookies.isEmpty()) {
            CookieSyncManager.createInstance(MyApplication.getAppContext());
            CookieManager cookieManager = CookieManager.getInstance();
            for (Cookie c: cookies) {
                String cookieString = c.getName() + "=" + c.getValue() + "; domain=" + c.getDomain();
                cookieManager.setCookie(c.getDomain(), cookieString);
                // sync is called after each cookie so the WebView store is updated before the
                // page request goes out.
                CookieSyncManager.getInstance().sync();
            }
        }
    }
}
