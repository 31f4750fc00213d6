package com.valnevia.zmersainuo.interfaces;

/**
 * 设备是否在线的回调
 */
public interface DeviceOnlineCheckInterface {

    /**
     * @param code 0：默认地址在线，1：给定地址在线
     * @param ipAddress 在线的地址，多个地址以","分隔
     */
    void deviceIsOnLine(int code, String ipAddress, String ssid);

    /**
     * @param code 1：没有网络，2：Wi-Fi未打开，3：设备未连接Wi-Fi，4：返回值异常，5：设备不在线
     */
    void deviceIsOffLine(int code);
}
