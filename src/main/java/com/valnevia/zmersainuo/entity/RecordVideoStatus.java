/*
 * Read-only holder for the reply to stopping a recording; no constructor or setter assigns its
 * field, so it stays null until filled from outside.
 */
package com.valnevia.zmersainuo.entity;

/**
 * 结束录制时的返回值，video_title为视频文件在设备上的路径
 */
public class RecordVideoStatus {

    private String video_title;

    public String getVideo_title() {
        return video_title;
    }
}
