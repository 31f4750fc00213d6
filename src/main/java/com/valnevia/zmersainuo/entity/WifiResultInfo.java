/*
 * Public-field holder for the wifi_setting reply, read directly without getters.
 */
package com.valnevia.zmersainuo.entity;

/**
 * wifi_setting接口的返回值，wan_ip为"0.0.0.0"表示设备还没有连接上Wi-Fi
 */
public class WifiResultInfo {

    public String ssid;
    public String passphrase;
    public String wan_ip;
}
