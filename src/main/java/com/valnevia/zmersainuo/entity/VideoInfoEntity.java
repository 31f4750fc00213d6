/*
 * Mutable pair of a video's http URL and its mm:ss duration. The setters let a caller build one
 * entry per clip, and either field stays null until it is set.
 */
package com.valnevia.zmersainuo.entity;

/**
 * 视频的http地址和时长（mm:ss）
 */
public class VideoInfoEntity {

    private String videopath;
    private String duration;

    public String getVideopath() {
        return videopath;
    }

    public void setVideopath(String videopath) {
        this.videopath = videopath;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }
}
