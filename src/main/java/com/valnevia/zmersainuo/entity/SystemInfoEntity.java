/*
 * Read-only holder for the device's sys reply. The serial starts as null and the numeric fields
 * start at 0, so any key the filler leaves out reads as that default rather than failing.
 */
package com.valnevia.zmersainuo.entity;

/**
 * 设备信息：序列号、电量、SD卡总内存和空闲内存（单位KB），由Gson从sys接口的JSON填充
 */
public class SystemInfoEntity {

    private String sn;
    private int battery_usage;
    private long sd_storage_total;
    private long sd_storage_free;

    public String getSn() {
        return sn;
    }

    public int getBattery_usage() {
        return battery_usage;
    }

    public long getSd_storage_total() {
        return sd_storage_total;
    }

    public long getSd_storage_free() {
        return sd_storage_free;
    }
}
