/*
 * Callbacks for recording and picture-taking, with one success path and one failure path that
 * carries a code and a message.
 */
package com.valnevia.zmersainuo.interfaces;

/**
 * 录像与拍照的回调
 */
public interface DeviceRecordVideoInterface {

    /**
     * @param isVideo true：录像，false：拍照
     * @param isStart true：已开始，false：已结束
     * @param videoPath 结束录像时视频的http地址
     */
    void operationSuccess(boolean isVideo, boolean isStart, String videoPath);

    void operationFailed(boolean isVideo, int errorCode, String msg);
}
