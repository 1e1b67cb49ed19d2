/*
 * Keeps the offset between the server and device clocks in a static field shared by all callers:
 * set records it from a server timestamp, and get adds it to the device's current time.
 */
package com.galvitra.app.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ServerNowTime {

    private static long serverDeviceDifftime = 0;

    public static Date get() {
        return new Date((new Date()).getTime() + serverDeviceDifftime);
    }

    public static void set(String current_time) {
        Date deviceNow = new Date();

        Date serverNow;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
            serverNow = sdf.parse(current_time);
        } catch (ParseException e) {
            serverNow = new Date();
        }

        // E.g. server 10:00:05 against device 10:00:00 gives +5000 ms; an unparseable string gives
        // an offset of about zero.
        serverDeviceDifftime = serverNow.getTime() - deviceNow.getTime();
    }
}
