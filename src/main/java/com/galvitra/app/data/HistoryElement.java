/*
 * Holds one history value with its time text, a video flag and two camera URLs, and can be passed
 * through an Android Parcel. writeToParcel and readFromParcel handle value, valueTime and isVideo,
 * in that order.
 */
package com.galvitra.app.data;

import android.os.Parcel;
import android.os.Parcelable;

public class HistoryElement implements Parcelable {
    String value;
    String valueTime;
    Boolean isVideo;
    String cameraUrl;
    String cameraOverlayURL;

    public HistoryElement(String valueTime, String value, Boolean isVideo) {
        this.valueTime = valueTime;
        this.value = value;
        this.isVideo = isVideo;
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel holds no file descriptors.
        return 0;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValueTime() {
        return valueTime;
    }

    public void setValueTime(String valueTime) {
        this.valueTime = valueTime;
    }

    public Boolean getVideo() {
        return isVideo;
    }

    public void setVideo(Boolean isVideo) {
        this.isVideo = isVideo;
    }

    public String getCameraUrl()
    {
        return cameraUrl;
    }

    public void setCameraUrl(String url)
    {
        cameraUrl = url;
    }

    public String getCameraOverlayURL()
    {
        return cameraOverlayURL;
    }

    public void setCameraOverlayURL(String value)
    {
        cameraOverlayURL = value;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(value);
        dest.writeString(valueTime);
        // The Boolean is packed as one byte: 1 for true, 0 for false.
        dest.writeByte((byte)(isVideo ? 1 : 0));
    }

    /**
     * Reads must follow the write order exactly: two strings, then one byte; any nonzero byte
     * becomes true.
     */
    public void readFromParcel(Parcel in) {
        value = in.readString();
        valueTime = in.readString();
        isVideo = in.readByte() != 0;
    }

    public static final Parcelable.Creator<HistoryElement> CREATOR = new Parcelable.Creator<HistoryElement>() {
        public HistoryElement createFromParcel(Parcel in) {
            // A placeholder with null strings and false is built first, then filled from the
            // parcel.
            HistoryElement element = new HistoryElement(null, null, false);
            element.readFromParcel(in);
            return element;
        }

        public HistoryElement[] newArray(int size) {
            return new HistoryElement[size];
        }
    };
}
