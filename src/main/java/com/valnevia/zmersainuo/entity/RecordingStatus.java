/*
 * Read-only holder for the recording_status reply; this class never assigns either field, so both
 * read null until something outside fills them.
 */
package com.valnevia.zmersainuo.entity;

/**
 * recording_status接口的返回值：status为"ready"或"recording"，video_title为最后一个视频在设备上的路径
 */
public class RecordingStatus {

    private String status;
    private String video_title;

    public String getStatus() {
        return status;
    }

    public String getVideo_title() {
        return video_title;
    }
}
