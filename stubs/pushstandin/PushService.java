/*
 * Stand-in for the push messaging service (Firebase Cloud Messaging), which needs Google Play
 * services on the device. It issues a token on register, revokes it on unregister and can deliver
 * a message to the app's receiver, all in this process: no network.
 */
package pushstandin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public final class PushService {

    /** The app's handler of delivered messages. */
    public interface Receiver {
        void onMessageReceived(Context context, String message);
    }

    private static String token;
    private static Receiver receiver;

    private PushService() {
    }

    /** Registers the app's receiver and returns its token (the same one until unregistered). */
    public static synchronized String register(Receiver messageReceiver) {
        receiver = messageReceiver;
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }

    /** Revokes the token; onDone then runs on the main thread. */
    public static void unregister(Runnable onDone) {
        synchronized (PushService.class) {
            token = null;
            receiver = null;
        }
        new Handler(Looper.getMainLooper()).post(onDone);
    }

    /** Delivers a message to the registered receiver; false when no token is registered. */
    public static boolean deliver(Context context, String message) {
        Receiver r;
        synchronized (PushService.class) {
            r = token != null ? receiver : null;
        }
        if (r == null) {
            return false;
        }
        r.onMessageReceived(context, message);
        return true;
    }
}
