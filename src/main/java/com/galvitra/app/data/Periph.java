/*
 * Periph is a mutable record of one controller module whose methods turn its raw value, macro,
 * date and names into display text and an image name. The list-type paths and getPeriphFullName
 * query the local SQLite tables valuelist, macrolist, utilisations and rooms through DbHelper,
 * keyed on id, utilisationId and roomId, so DbHelper and MyApplication's context must be ready
 * before they run. getBeautifulDate parses valueDate and passes its epoch time to the static
 * getBeautifulDateDelay, which measures it against ServerNowTime. getSmartValueString and
 * getSmartImg may rewrite activeMacro while they run.
 */
package com.galvitra.app.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.text.Html;

import com.galvitra.app.AppSettings;
import com.galvitra.app.MyApplication;
import com.galvitra.app.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class Periph {

    /**
     * Within this class only GPS is tested, and that test comes first, so a GPS periph ignores
     * valueType; other kinds are handled by valueType alone.
     */
    public enum PeriphType {
        ACTUATOR,
        SENSOR,
        CAMERA,
        GPS,
        WEBVIEW
    }

    /**
     * Used as controller_module_id when looking up this module's rows in valuelist and macrolist.
     */
    public int id = 0;
    public int userWidgetId = 0;
    public String fullName = null;
    public String customName = null;
    public String img = null;
    public String valueUnit = null;
    public String valueString = null;
    public String valueType = null; //float, list, string
    public String valueDate = null;
    /**
     * Holds a macrolist id as text; null, empty or "0" all mean no active macro.
     */
    public String activeMacro = null;
    public int controllerId = 0;
    public String type = null;
    public PeriphType periphType = null;
    public int isInProcess = 0;
    public String params = null;
    public String now = null;
    public int utilisationId = 0;
    public int roomId = 0;
    public String moduleName = null;

    public Periph() {
    }

    public Periph(int id, int userWidgetId, String fullName, String customName, String img, String valueUnit, String valueString, String valueType, String valueDate, String activeMacro, int controllerId, String type, PeriphType periphType, int isInProcess, String params, String now, int utilisationId, int roomId, String moduleName) {
        this.id = id;
        this.userWidgetId = userWidgetId;
        this.fullName = fullName;
        this.customName = customName;
        this.img = img;
        this.valueUnit = valueUnit;
        this.valueString = valueString;
        this.valueType = valueType;
        this.valueDate = valueDate;
        this.activeMacro = activeMacro;
        this.controllerId = controllerId;
        this.type = type;
        this.periphType = periphType;
        this.isInProcess = isInProcess;
        this.params = params;
        this.now = now;
        this.utilisationId = utilisationId;
        this.roomId = roomId;
        this.moduleName = moduleName;
    }

    /**
     * Picks a format by kind: GPS first, then valueType list, float or string; any other type, or
     * a null value where one is needed, leaves "N/R".
     */
    public String getSmartValueString() {
        String smartValue = "N/R";

        if (periphType != null && periphType == PeriphType.GPS) {
            // Only the first two comma-separated parts are used; with fewer than two the result
            // stays "N/R".
            String[] values = this.valueString.split(",");
            if (values.length > 1) {
                DecimalFormatSymbols sym = new DecimalFormatSymbols();
                sym.setDecimalSeparator('.');

                double latitude = 0;
                try {
                    DecimalFormat df1 = new DecimalFormat("#.####", sym);
                    // Each coordinate is rounded to four decimals by formatting with a '.'
                    // separator and parsing back, e.g. "48.856613,2.352222" shows as 48.8566° /
                    // 2.3522°; an unparseable part shows as 0.0.
                    latitude = Double.parseDouble(df1.format(Double.parseDouble(values[0])));
                } catch (NumberFormatException e) {}

                double longitude = 0;
                try {
                    DecimalFormat df2 = new DecimalFormat("#.####", sym);
                    longitude = Double.parseDouble(df2.format(Double.parseDouble(values[1])));
                } catch (NumberFormatException e) {}

                smartValue = MyApplication.getAppContext().getString(R.string.grphPosition) + " " + latitude + "° / " + longitude + "°";
            }

        } else if (valueType != null && this.valueType.equals("list")) {

            boolean dynamic = false;
            String csl_value = "";
            if (this.valueString != null) {
                if (this.valueString.isEmpty()) {
                    // An empty value is matched against the string stored under
                    // PERIPH_VALUE_STRING instead, while a null value is matched as an empty
                    // string.
                    csl_value = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).getString(PrefsConstants.PERIPH_VALUE_STRING, "\"\"");
                } else {
                    csl_value = this.valueString.replaceAll("'", "\\'");
                }
            }

            SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT name FROM valuelist WHERE controller_module_id=" + this.id + " AND value= ?", new String[] { csl_value });
            // A name is taken only when exactly one row matches; zero or several rows fall through
            // to the raw-value fallback below.
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                String name = cursor.getString(cursor.getColumnIndex("name"));
                cursor.close();

                smartValue = name;
            } else {
                cursor.close();
            }

            // Without a single match the raw value is shown; a null one leaves "N/R".
            if (smartValue.equals("N/R") && this.valueString != null)
                smartValue = this.valueString;

            if (activeMacro != null && !activeMacro.equals("0") && this.activeMacro.length() > 0) {
                if (this.activeMacro.contains("'"))
                    this.activeMacro = this.activeMacro.replaceAll("'", "\\'");
                Cursor cursor2 = db.rawQuery("SELECT name,dynamic FROM macrolist WHERE controller_module_id=" + this.id + " AND id= ?", new String[] { this.activeMacro });
                if (cursor2.getCount() == 1) {
                    cursor2.moveToFirst();
                    String name = cursor2.getString(cursor2.getColumnIndex("name"));
                    int db_dynamic = cursor2.getInt(cursor2.getColumnIndex("dynamic"));
                    if (db_dynamic != 0)
                        dynamic = true;
                    cursor2.close();

                    if (dynamic)
                        name = name.replace("[x]", "<font color='#2AA9BF'><b>" + db_dynamic + "</b></font>");
                    if (name.length() > 0)
                        smartValue += " (" + name + ")";
                } else {
                    cursor2.close();
                }
            }

        } else if (this.valueType != null && this.valueType.equals("float") && this.valueString != null) {

            try {
                DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
                symbols.setGroupingSeparator(' ');
                symbols.setDecimalSeparator('.');
                DecimalFormat df = new DecimalFormat("###,###.#", symbols);
                // Groups thousands with a space and keeps at most one decimal, e.g. "12345.67"
                // becomes "12 345.7"; non-numeric text is kept as it is.
                smartValue = df.format(Double.valueOf(this.valueString));
            } catch (java.lang.NumberFormatException e) {
                smartValue = this.valueString;
            }
            // fromHtml reduces a unit containing HTML entities or tags to plain text before it is
            // appended after a space.
            String cleanedValueUnit = Html.fromHtml(valueUnit).toString();
            smartValue += " " + cleanedValueUnit;

        } else if (this.valueType != null && this.valueType.equals("string") && this.valueString != null) {
            smartValue = this.valueString;
        }

        // Also catches an empty string value or a list match whose name is empty.
        if (smartValue.length() == 0) {
            smartValue = "N/R";
        }

        return smartValue;
    }

    /**
     * Starts from img and, for list values only, replaces it with the image of the first matching
     * valuelist row, then with the active macro's image if that row exists; other value types
     * return img unchanged.
     */
    public String getSmartImg() {
        String smartImg = img;

        if (valueType != null && valueType.equals("list")) {
            String csl_value = "";
            if (valueString != null) {
                if (valueString.isEmpty()) {
                    csl_value = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).getString(PrefsConstants.PERIPH_VALUE_STRING, "\"\"");
                } else {
                    csl_value = valueString.replaceAll("'", "\\'");
                }
            }

            SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();

            Cursor cursor = db.rawQuery("SELECT img FROM valuelist WHERE controller_module_id=" + this.id + " AND value= ?", new String[] { csl_value });
            // Unlike getSmartValueString, any number of matches is accepted and the first row
            // wins.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                smartImg = cursor.getString(cursor.getColumnIndex("img"));
                cursor.close();
            } else {
                cursor.close();
            }

            if (activeMacro != null && !activeMacro.equals("0") && activeMacro.length() > 0) {
                if (activeMacro.contains("'"))
                    activeMacro = activeMacro.replaceAll("'", "\\'");
                Cursor cursor2 = db.rawQuery("SELECT img FROM macrolist WHERE controller_module_id=" + this.id + " AND id= ?", new String[] { this.activeMacro });
                if (cursor2.getCount() > 0) {
                    cursor2.moveToFirst();
                    smartImg = cursor2.getString(cursor2.getColumnIndex("img"));
                    // A found macro with an empty image gets "macro.png" rather than keeping the
                    // value-list image.
                    if ("".equals(smartImg))
                        smartImg = "macro.png";
                    cursor2.close();
                } else {
                    cursor2.close();
                }
            }
        }

        return smartImg;
    }

    /**
     * Parses valueDate in the device's default time zone and moves it back by
     * AppSettings.getTzOffset() seconds, e.g. an offset of 3600 makes it one hour earlier; a null
     * or unparseable valueDate returns null.
     */
    public Date getValueDateWithOffset() {
        Date valueDate_date = null;
        if (this.valueDate != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            try {
                valueDate_date = sdf.parse(this.valueDate);
                valueDate_date.setTime(valueDate_date.getTime() - (AppSettings.getTzOffset() * 1000L));
            } catch (ParseException e) {
            }
        }
        return valueDate_date;
    }

    /**
     * Turns elapsed time since valueDateTimestamp (ms) into text such as "2 hours" measured
     * against server time. Under 2 s, including future dates, it reads as "now". periphValueType
     * must be non-null.
     */
    public static String getBeautifulDateDelay(Context context, long valueDateTimestamp, String periphValueType, int periphUtId) {
        String humanizedDuration = null;

        Date currentServerDate = ServerNowTime.get();
        if (context == null)
            context = MyApplication.getAppContext();

        // Truncates to whole seconds before the thresholds below are tested.
        long delayInSeconds = (currentServerDate.getTime() - valueDateTimestamp) / 1000;

        if (delayInSeconds < 2) {
            humanizedDuration = context.getString(R.string.now);
        } else {
            String timeUnit;
            if (delayInSeconds < 60) {
                timeUnit = context.getString(R.string.pnlSeconds);
                humanizedDuration = delayInSeconds + " " + timeUnit;
            } else if (delayInSeconds < 60 * 60) {
                timeUnit = context.getString(R.string.pnlMinutes);
                // Units are rounded, not truncated, so 90 s reads as 2 minutes and 3599 s as 60
                // minutes rather than 1 hour.
                humanizedDuration = Math.round((double)delayInSeconds / 60) + " " + timeUnit;
            } else if (delayInSeconds < 60 * 60 * 24) {
                timeUnit = context.getString(R.string.pnlHours);
                humanizedDuration = Math.round((double)delayInSeconds / 60 / 60) + " " + timeUnit;
            } else {
                // 36 hours rounds to 2 days, while anything under 1.5 days reads as 1 with the
                // singular unit.
                long nbDays = Math.round((double)delayInSeconds / 24 / 60 / 60);
                if (nbDays <= 1) {
                    timeUnit = context.getString(R.string.pnlDay);
                } else {
                    timeUnit = context.getString(R.string.pnlDays);
                }
                humanizedDuration = nbDays + " " + timeUnit;
            }

            // Float values and utilisation id 96 take the pnlStartTime prefix; every other case
            // takes pnlStartTimeSince.
            if (periphValueType.equals("float") || periphUtId == 96) {
                humanizedDuration = context.getString(R.string.pnlStartTime) + " " + humanizedDuration;
            } else {
                humanizedDuration = context.getString(R.string.pnlStartTimeSince) + " " + humanizedDuration;
            }
        }

        return humanizedDuration;
    }

    /**
     * Returns an empty string when valueDate is null, empty, "0000-00-00 00:00:00" or unparseable,
     * and otherwise the humanized delay; unlike getValueDateWithOffset, no AppSettings offset is
     * applied.
     */
    public String getBeautifulDate() {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date dDate = null;

        if (valueDate != null && valueDate.length() > 0 && !valueDate.equals("0000-00-00 00:00:00")) {
            try {
                dDate = sdf.parse(valueDate);
            } catch (ParseException e) {
                dDate = null;
            }
        }

        if (dDate != null) {
            return Periph.getBeautifulDateDelay(MyApplication.getAppContext(), dDate.getTime(), valueType, utilisationId);
        } else {
            return "";
        }
    }

    /**
     * Builds a display name from customName plus, depending on m2d_level, the utilisation name and
     * the room name; customName must be non-null because its length is read.
     */
    public String getPeriphFullName(int m2d_level) {
        SQLiteDatabase sqLiteDb = DbHelper.getInstance().getWritableDatabase();

        boolean show_utilisation_name = false;
        boolean show_room_name = false;

        // Only levels 1 (utilisation), 2 (room) and 7 (both) add anything; 0 and every other level
        // give the custom name alone.
        switch (m2d_level) {
            case 0:
                // show only device name
                break;
            case 1:
                show_utilisation_name = true;
                break;
            case 2:
                show_room_name = true;
                break;
            case 7:
                show_utilisation_name = true;
                show_room_name = true;
                break;
        }

        String fullName = "";

        // The utilisation name is used only when there is no custom name, and a utilisation id of
        // zero or less uses moduleName instead.
        if (show_utilisation_name && customName.length() == 0) {
            if (utilisationId <= 0) {
                fullName += moduleName;
            } else {
                // load utilisation name
                Cursor cursor= sqLiteDb.rawQuery("SELECT name FROM utilisations WHERE id="+utilisationId, null);
                if (cursor.getCount() == 1) {
                    cursor.moveToFirst();
                    fullName += cursor.getString(cursor.getColumnIndex("name"));
                    cursor.close();
                } else {
                    cursor.close();
                }
            }
        }

        if (customName.length() > 0) {
            if (fullName.length() != 0)
                fullName += " ";
            fullName += customName;
        }

        // The room name goes after a space; a missing or ambiguous rooms row adds nothing.
        if (show_room_name && roomId > 0) {
            // load room name
            Cursor cursor= sqLiteDb.rawQuery("SELECT name FROM rooms WHERE id="+roomId, null);
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                String roomName = cursor.getString(cursor.getColumnIndex("name"));
                cursor.close();
                fullName += " " + roomName;
            } else {
                cursor.close();
            }
        }

        // The greedy pattern removes everything from the first '[' to the last ']', e.g. "Lamp [A]
        // Hall [B]" becomes "Lamp ".
        fullName = fullName.replaceAll("\\[.*\\]", "");
        // Each pair of spaces becomes one in a single pass, so three spaces leave two; trim then
        // strips both ends.
        fullName = fullName.replace("  ", " ").trim();

        return fullName;
    }
}
