package com.valnevia.zmersainuo.interfaces;

/**
 * 设备信息回调，在后台线程中调用
 */
public interface DeviceStatusInterface {

    /**
     * @param info 1：序列号，2：电量，3：SD卡空闲内存和总内存，-1：无信息
     */
    void getDeviceStatus(int info, String value);

    /**
     * @param errorCode 1：IP地址错误或网络异常，2：设备返回非法数据
     */
    void getDeviceStatusError(int errorCode, String msg);
}
