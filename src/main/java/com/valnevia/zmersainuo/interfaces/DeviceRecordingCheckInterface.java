/*
 * Reports whether the device is recording, or else an error code together with the address that
 * was queried.
 */
package com.valnevia.zmersainuo.interfaces;

/**
 * 设备是否正在录制的回调
 */
public interface DeviceRecordingCheckInterface {

    void deviceIsRecording(String videoPath, boolean isRecording);

    /**
     * @param errorCode 1：没有返回值，2：返回值无法解析
     */
    void deviceError(int errorCode, String ipAddress);
}
