package com.galvitra.app.data;

/**
 * Reply of the camera video conversion, read with Gson: the URL of the converted video.
 */
public class VideoInfo {

    private String video;

    public String getVideo() {
        return video;
    }
}
