/*
 * Talks to a device that records video and takes photos, over HTTP through the shared ZmerCGIUtils
 * helper: it reads system info, checks whether the device answers and has its own uplink, polls
 * and sets the device's Wi-Fi, and starts or stops video recording and timed photo capture. A
 * lazily created singleton keeps that helper in a static field, and the address held by the helper
 * is state that every request shares, so any call that changes it redirects all later requests.
 * Each network operation is queued on the executor ThreadPoolManager gives for this class's tag
 * and parses the JSON reply with Gson. Results go back through the caller's callback interface,
 * invoked on the worker thread, or as messages posted to the caller's Handler. The instance getter
 * must run before any other method, because only it creates the helper.
 */
package com.valnevia.zmersainuo.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valnevia.zmersainuo.entity.RecordVideoStatus;
import com.valnevia.zmersainuo.entity.RecordingStatus;
import com.valnevia.zmersainuo.entity.Result;
import com.valnevia.zmersainuo.entity.SystemInfoEntity;
import com.valnevia.zmersainuo.entity.WifiResultInfo;
import com.valnevia.zmersainuo.interfaces.DeviceOnlineCheckInterface;
import com.valnevia.zmersainuo.interfaces.DeviceRecordVideoInterface;
import com.valnevia.zmersainuo.interfaces.DeviceRecordingCheckInterface;
import com.valnevia.zmersainuo.interfaces.DeviceStatusInterface;
import com.valnevia.zmersainuo.utils.sputils.SharedPreferencesUtil;

import java.lang.reflect.Type;

import org.json.JSONObject;

/**
 * 功能：初始化IP地址、检测设备是否在线，获取设备电量、SD卡可用内存，控制录像与拍照
 * 
 */
public class ControllZmerDevice {

    /**
     * Used as the log tag, as the key for ThreadPoolManager.getExecutor and as the lock object in
     * the instance getter.
     */
    private final static String TAG = ControllZmerDevice.class.getSimpleName();
    /**
     * The single instance; it stays null until getControllZmerDeviceInstance runs.
     * checkDeviceIsConnected and controlZmerToConnectWifi reach the address setter through this
     * field.
     */
    private static ControllZmerDevice controllZmerDevice = null;
    /**
     * Static and null until the getter first runs. getIpAddress and updateDeviceIpAddress check it
     * for null; the other methods call it directly.
     */
    private static ZmerCGIUtils mZmerCGIUtils;

    /**
     * Private, so the getter below is the only way to create the instance.
     */
    private ControllZmerDevice() {
    }

    // 获取实例
    public static ControllZmerDevice getControllZmerDeviceInstance() {
        // Locking on the TAG constant means two threads calling at once cannot both create an
        // instance, and the helper is fetched and given the default address only once.
        synchronized (TAG) {
            if (null == controllZmerDevice) {
                // Inside the lock the instance is assigned first, then the helper is fetched and
                // given the default address. A caller that sees a non-null instance therefore also
                // finds the helper ready.
                controllZmerDevice = new ControllZmerDevice();
                // 实例ZmerCGIUtils
                mZmerCGIUtils = ZmerCGIUtils.getInstance();
                // 初始化IP
                mZmerCGIUtils.setIpAddress("192.168.56.1");
            }
            // Later calls return the same instance without touching the helper, so an address
            // changed through updateDeviceIpAddress is kept.
            return controllZmerDevice;
        }

    }

    public String getIpAddress() {
        // Returns null before the getter has run; otherwise it returns the address the helper last
        // received, which may be the one left by a probe loop in checkDeviceIsConnected.
        return mZmerCGIUtils != null ? mZmerCGIUtils.getIpAddress() : null;
    }

    /**
     * Changes the target of every later request from every method, including tasks already queued
     * but not yet run. Does nothing before the getter has created the helper.
     */
    public void updateDeviceIpAddress(String ipAddress) {
        if (mZmerCGIUtils != null) {
            mZmerCGIUtils.setIpAddress(ipAddress);
        }
    }

    /**
     * 查看设备序列号，电量，SD卡内存等
     * 
     * @param mDeviceStatusInterface
     * @param info
     *            :1：代表序列号，2：代表电量，3：代表SD卡空闲内存和总内存，其他：代表无信息
     */
    public void getDeviceInfo(final DeviceStatusInterface mDeviceStatusInterface, int info) {
        // Makes one GET of mZmerCGIUtils.sys per call, whatever info is; info only chooses which
        // field is reported. The callback runs on the worker thread, not on the caller's thread.
        ThreadPoolManager.getExecutor(TAG).execute(new Runnable() {

            @Override
            public void run() {
                // A null reply counts as no answer and leads to error code 1 below.
                final String result = mZmerCGIUtils.httpGet(mZmerCGIUtils.sys);
                // 判断返回值
                if (result != null) {
                    try {
                        Gson gson = new Gson();
                        Type type = new TypeToken<SystemInfoEntity>() {
                        }.getType();
                        // Malformed JSON throws and ends in the catch with error code 2. Gson
                        // returns null for an empty reply, so the getter calls below would then
                        // throw and also end in error code 2.
                        SystemInfoEntity entity = gson.fromJson(result, type);
                        // A null callback is skipped, but the parsing above still runs. An
                        // exception thrown by the callback itself also lands in the catch and
                        // triggers error code 2.
                        if (mDeviceStatusInterface != null) {
                            if (info == 1) {
                                 mDeviceStatusInterface.getDeviceStatus(1, entity.getSn());
                            } else if (info == 2) {
                                // Clamped before formatting: 150 becomes "100%", -5 becomes "1%",
                                // and 57 stays "57%".
                                int batteryLevel = entity.getBattery_usage();
                                if (batteryLevel > 100) {
                                    batteryLevel = 100;
                                } else if (batteryLevel < 0) {
                                    batteryLevel = 1;
                                }
                                mDeviceStatusInterface.getDeviceStatus(2, batteryLevel + "%");
                            } else if (info == 3) {
                                // Both sizes go through CommonUtils.convertKB2G. The free amount
                                // is reported first, as "free / total".
                                String totalStorage = CommonUtils.convertKB2G(entity.getSd_storage_total());
                                String freeStorage = CommonUtils.convertKB2G(entity.getSd_storage_free());
                                mDeviceStatusInterface.getDeviceStatus(3, freeStorage + " / " + totalStorage);
                            } else {
                                // Any info other than 1, 2 or 3 still reaches the success
                                // callback, with code -1 and an empty string.
                                mDeviceStatusInterface.getDeviceStatus(-1, "");
                            }
                        }
                    } catch (Exception e) {
                        // Every exception raised in the parse-and-report block lands here, so
                        // callers see code 2 for bad data and for parse failures alike.
                        e.printStackTrace();
                        if (mDeviceStatusInterface != null) {
                            mDeviceStatusInterface.getDeviceStatusError(2, "ZMER设备返回非法数据！");
                        }
                    }
                } else {
                    if (mDeviceStatusInterface != null) {
                        // Code 1 is sent only when the helper returned no reply.
                        mDeviceStatusInterface.getDeviceStatusError(1, "IP地址错误或网络异常！");
                    }
                }

            }
        });
    }

    // 检测设备是否可以连接 方式一
    public void checkDeviceIsConnected(final Context context, final boolean hasConnectWifi, final String zmerIpAddress, final DeviceOnlineCheckInterface mDeviceOnlineCheckInterface) {
        // Both checks run at once on the caller's thread. No network gives offline code 1 and
        // Wi-Fi not open gives code 2, both delivered before any request is made.
        boolean isNetWorkOk = WifiUtil.isNetworkAvailable(context);
        SharedPreferencesUtil.getInstance(context);
        if (isNetWorkOk) {
            boolean wifiOpen = WifiUtil.isWifiOpen(context);
            if (wifiOpen) {
                // 开启子线程，查看设备是否在线
                if (hasConnectWifi) {
                    // 更新IP地址
                    controllZmerDevice.updateDeviceIpAddress(zmerIpAddress);
                    // In this branch the address is set on the caller's thread before the task is
                    // queued, so the probe and all later requests use zmerIpAddress. This goes
                    // through the static instance, so the getter must have run.
                    ThreadPoolManager.getExecutor(TAG).execute(new Runnable() {

                        @Override
                        public void run() {
                            // 判断Zmer设备是否有Wi-Fi
                            String result = mZmerCGIUtils.httpGet(mZmerCGIUtils.wifi_setting);
                            // 判断返回值
                            if (result != null) {
                                try {
                                    Gson gson = new Gson();
                                    Type type = new TypeToken<WifiResultInfo>() {
                                    }.getType();
                                    // An empty reply parses to null and leads to offline code 4. A
                                    // null wan_ip throws on equals and also ends in code 4 through
                                    // the catch.
                                    WifiResultInfo infos = gson.fromJson(result, type);
                                    if (infos != null) {
                                        // Here a zero wan_ip gives code 5, the same code as no
                                        // reply at all. Any other wan_ip reports online with code
                                        // 1, the device's wan_ip and its ssid.
                                        if (infos.wan_ip.equals("0.0.0.0")) {
                                            if (mDeviceOnlineCheckInterface != null) {
                                                mDeviceOnlineCheckInterface.deviceIsOffLine(5);
                                            }
                                        } else {
                                            if (mDeviceOnlineCheckInterface != null) {
                                                mDeviceOnlineCheckInterface.deviceIsOnLine(1, infos.wan_ip, infos.ssid);
                                            }
                                        }
                                    } else {
                                        if (mDeviceOnlineCheckInterface != null) {
                                            mDeviceOnlineCheckInterface.deviceIsOffLine(4);
                                        }
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    if (mDeviceOnlineCheckInterface != null) {
                                        // Parse failures and other exceptions in the block are
                                        // reported as offline code 4.
                                        mDeviceOnlineCheckInterface.deviceIsOffLine(4);
                                    }
                                }
                            } else {
                                if (mDeviceOnlineCheckInterface != null) {
                                    // No reply from zmerIpAddress gives code 5.
                                    mDeviceOnlineCheckInterface.deviceIsOffLine(5);
                                }
                            }

                        }
                    });
                } else {
                    // In this branch the address is reset to the default inside the task, not
                    // before queuing, so a request made between queuing and running still goes to
                    // the previous address.
                    ThreadPoolManager.getExecutor(TAG).execute(new Runnable() {

                        @Override
                        public void run() {
                            // 初始化IP
                            controllZmerDevice.updateDeviceIpAddress("192.168.56.1");
                            // Uses the two-argument httpGet with 3000, unlike the single-argument
                            // call in the other branch.
                            String result = mZmerCGIUtils.httpGet(mZmerCGIUtils.wifi_setting, 3000);
                            if (result != null) {
                                try {
                                    Gson gson = new Gson();
                                    Type type = new TypeToken<WifiResultInfo>() {
                                    }.getType();
                                    WifiResultInfo infos = gson.fromJson(result, type);
                                    if (infos != null) {
                                        // A zero wan_ip gives code 3 here instead of 5. Online
                                        // reports code 0 with the default address instead of
                                        // wan_ip, and with the ssid.
                                        if (infos.wan_ip.equals("0.0.0.0")) {
                                            if (mDeviceOnlineCheckInterface != null) {
                                                mDeviceOnlineCheckInterface.deviceIsOffLine(3);
                                            }
                                        } else {
                                            if (mDeviceOnlineCheckInterface != null) {
                                                mDeviceOnlineCheckInterface.deviceIsOnLine(0, "192.168.56.1", infos.ssid);
                                            }
                                        }
                                    } else {
                                        if (mDeviceOnlineCheckInterface != null) {
                                            // A null parse result gives code 4, the same code as
                                            // the catch below.
                                            mDeviceOnlineCheckInterface.deviceIsOffLine(4);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    if (mDeviceOnlineCheckInterface != null) {
                                        mDeviceOnlineCheckInterface.deviceIsOffLine(4);
                                    }
                                }
                            } else {
                                if (mDeviceOnlineCheckInterface != null) {
                                    // No reply at the default address gives code 5.
                                    mDeviceOnlineCheckInterface.deviceIsOffLine(5);
                                }
                            }
                        }
                    });
                }
            } else {
                if (mDeviceOnlineCheckInterface != null) {
                    // Network present but Wi-Fi not open gives code 2.
                    mDeviceOnlineCheckInterface.deviceIsOffLine(2);
                }
            }

        } else {
            // 说明没有网络
            if (mDeviceOnlineCheckInterface != null) {
                // No network at all gives code 1.
                mDeviceOnlineCheckInterface.deviceIsOffLine(1);
            }
        }
    }

    /**
     * 检查是否在线 方式二
     * 
     * @param context
     * @param hasConnectWifi
     * @param zmerIpAddress
     * @param mDeviceOnlineCheckInterface
     */
    public void checkDeviceIsConnected(final Context context, final boolean hasConnectWifi, final String[] zmerIpAddress,
            final DeviceOnlineCheckInterface mDeviceOnlineCheckInterface) {
        // The pre-checks, their codes and the branch without hasConnectWifi match the
        // single-address overload. Only the hasConnectWifi branch differs: it probes a list of
        // addresses.
        boolean isNetWorkOk = WifiUtil.isNetworkAvailable(context);
        SharedPreferencesUtil.getInstance(context);
        if (isNetWorkOk) {
            boolean wifiOpen = WifiUtil.isWifiOpen(context);
            if (wifiOpen) {
                // 开启子线程，查看设备是否在线
                if (hasConnectWifi) {
                    // The address is not set before queuing. Inside the task each non-empty entry
                    // becomes the helper's address in turn, so when the loop ends the helper is
                    // left on the last non-empty entry, and every later request goes there.
                    ThreadPoolManager.getExecutor(TAG).execute(new Runnable() {

                        @Override
                        public void run() {
                            // 判断Zmer设备是否有Wi-Fi
                            String ipStrs = "";
                            String ssid = null;
                            // Null and empty entries are skipped. A failed request or parse for
                            // one address is only logged, so the loop goes on to the rest.
                            for (int i = 0; i < zmerIpAddress.length; i++) {
                                final String ipAddress = zmerIpAddress[i];
                                if (ipAddress != null && !ipAddress.equals("")) {
                                    // 更新IP地址
                                    controllZmerDevice.updateDeviceIpAddress(ipAddress);
                                    String result = mZmerCGIUtils.httpGet(mZmerCGIUtils.wifi_setting);
                                    // 判断返回值
                                    if (result != null) {
                                        try {
                                            Gson gson = new Gson();
                                            Type type = new TypeToken<WifiResultInfo>() {
                                            }.getType();
                                            WifiResultInfo infos = gson.fromJson(result, type);
                                            if (infos != null) {
                                                // Only replies with a non-zero wan_ip are collected.
                                                // ssid is overwritten each time, so the last device
                                                // that answers supplies it.
                                                if (!infos.wan_ip.equals("0.0.0.0")) {
                                                    ipStrs += infos.wan_ip + ",";
                                                    ssid= infos.ssid;
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            // Example: entries answer with wan_ip p and q, giving "p,q,". The last
                            // comma is cut to give "p,q", which is reported as online code 1 with
                            // q's ssid. With no usable answer, or an empty array, the result is
                            // code 5, the only offline code this branch sends.
                            if (ipStrs!=null && ipStrs.length()>0 && ssid != null) {
                                ipStrs= ipStrs.substring(0, ipStrs.lastIndexOf(","));
                                if (mDeviceOnlineCheckInterface != null) {
                                    mDeviceOnlineCheckInterface.deviceIsOnLine(1, ipStrs, ssid);
                                }
                            }else {
                                if (mDeviceOnlineCheckInterface != null) {
                                    mDeviceOnlineCheckInterface.deviceIsOffLine(5);
                                }
                            }

                        }
                    });
                } else {
                    // Same as the branch without hasConnectWifi in the single-address overload:
                    // reset to the default address inside the task, then make one probe.
                    ThreadPoolManager.getExecutor(TAG).execute(new Runnable() {

                        @Override
                        public void run() {
                            // 初始化IP
                            controllZmerDevice.updateDeviceIpAddress("192.168.56.1");
                            String result = mZmerCGIUtils.httpGet(mZmerCGIUtils.wifi_setting, 3000);
                            if (result != null) {
                                try {
                                    Gson gson = new Gson();
                                    Type type = new TypeToken<WifiResultInfo>() {
                                    }.getType();
                                    WifiResultInfo infos = gson.fromJson(result, type);
                                    if (infos != null) {
                                        if (infos.wan_ip.equals("0.0.0.0")) {
                                            if (mDeviceOnlineCheckInterface != null) {
                                                // A zero wan_ip gives code 3. Otherwise online code
                                                // 0 is reported with the default address.
                                                mDeviceOnlineCheckInterface.deviceIsOffLine(3);
                                            }
                                        } else {
                                            if (mDeviceOnlineCheckInterface != null) {
                                                mDeviceOnlineCheckInterface.deviceIsOnLine(0, "192.168.56.1", infos.ssid);
                                            }
                                        }
                                    } else {
                                        if (mDeviceOnlineCheckInterface != null) {
                                            mDeviceOnlineCheckInterface.deviceIsOffLine(4);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    if (mDeviceOnlineCheckInterface != null) {
                                        // Parse failures give code 4, the same as a null parse
                                        // result.
                                        mDeviceOnlineCheckInterface.deviceIsOffLine(4);
                                    }
                                }
                            } else {
                                if (mDeviceOnlineCheckInterface != null) {
                                    // No reply gives code 5.
                                    mDeviceOnlineCheckInterface.deviceIsOffLine(5);
                                }
                            }
                        }
                    });
                }
            } else {
                if (mDeviceOnlineCheckInterface != null) {
                    // Wi-Fi not open gives code 2, delivered on the caller's thread.
                    mDeviceOnlineCheckInterface.deviceIsOffLine(2);
                }
            }

        } else {
            // 说明没有网络
            if (mDeviceOnlineCheckInterface != null) {
                // No network gives code 1, delivered on the caller's thread.
                mDeviceOnlineCheckInterface.deviceIsOffLine(1);
            }
        }
    }

    /**
     * 查看Zmer是否已经连接上网络
     * 
     * @param context
     * @param handler
     */
    public void checkZmerConnectToWifi(final Context context, final Handler handler) {
        // Reports only through Handler messages, never through a callback. Success posts what 4
        // after 2000 ms with a Bundle holding ssid, psd and ip. Every other outcome posts what 2
        // after 5000 ms.
        ThreadPoolManager.getExecutor(TAG).execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // 判断Zmer设备是否有Wi-Fi
                    String result = mZmerCGIUtils.httpGet(mZmerCGIUtils.wifi_setting);
                    if (result != null) {
                        Gson gson = new Gson();
                        Type type = new TypeToken<WifiResultInfo>() {
                        }.getType();
                        WifiResultInfo infos = gson.fromJson(result, type);
                        // A null parse result or null wan_ip throws and goes to the catch, which
                        // posts message 2. On a non-zero wan_ip, any message 2 still queued is
                        // removed first, so it cannot arrive after the success message.
                        if (!infos.wan_ip.equals("0.0.0.0")) {
                            // 说明ZMER设备连接Wi-Fi成功
                            handler.removeMessages(2);
                            Message msg = Message.obtain();
                            msg.what = 4;
                            Bundle bundle = new Bundle();
                            bundle.putString("ssid", infos.ssid);
                            bundle.putString("psd", infos.passphrase);
                            bundle.putString("ip", infos.wan_ip);
                            msg.setData(bundle);
                            // The 2000 ms delay applies only to the success message.
                            handler.sendMessageDelayed(msg, 2000);
                        } else {
                            // A zero wan_ip is handled like a missing reply: message 2 after 5000
                            // ms.
                            handler.sendEmptyMessageDelayed(2, 5000);
                        }
                    } else {
                        handler.sendEmptyMessageDelayed(2, 5000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Exceptions, including the null cases above, also post message 2 after 5000
                    // ms.
                    handler.sendEmptyMessageDelayed(2, 5000);
                }
            }
        });
    }

    // 检测设备是否正在录制
    public void checkDeviceIsRecording(final DeviceRecordingCheckInterface mDeviceRecordingCheckInterface) {
        // Makes one GET of recording_status and reports through the callback on the worker thread.
        ThreadPoolManager.getExecutor(TAG).execute(new Runnable() {
            @Override
            public void run() {

                String result = mZmerCGIUtils.httpGet(mZmerCGIUtils.recording_status);
                // 判断返回值
                if (result != null) {
                    try {
                        Gson gson = new Gson();
                        Type type = new TypeToken<RecordingStatus>() {
                        }.getType();
                        RecordingStatus status = gson.fromJson(result, type);
                        // The status is lower-cased and trimmed, so " Ready " matches "ready". A
                        // null status throws and gives deviceError code 2.
                        String recordStatus = status.getStatus().toLowerCase().trim();
                        String videoPath = status.getVideo_title();
                        // Titles longer than 13 chars are cut at the first "/" at index 12 or
                        // later: "/abcdefghijk/xy/v.mp4" becomes "/xy/v.mp4". With no such "/",
                        // substring gets -1 and throws, which gives error code 2. Shorter titles,
                        // or null, are passed on unchanged.
                        if (videoPath != null && videoPath.length() > 13) {
                            videoPath = videoPath.substring(videoPath.indexOf("/", 12));
                        }
                        if (mDeviceRecordingCheckInterface != null) {
                            // "ready" reports the trimmed path with false, and "recording" reports
                            // an empty path with true. Any other status gets no callback.
                            if ("ready".equals(recordStatus)) {
                                mDeviceRecordingCheckInterface.deviceIsRecording(videoPath, false);
                            } else if ("recording".equals(recordStatus)) {
                                mDeviceRecordingCheckInterface.deviceIsRecording("", true);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (mDeviceRecordingCheckInterface != null) {
                            // Errors carry the helper's current address: code 2 for a bad reply or
                            // an exception, code 1 for no reply.
                            mDeviceRecordingCheckInterface.deviceError(2, mZmerCGIUtils.getIpAddress());
                        }
                    }
                } else {
                    if (mDeviceRecordingCheckInterface != null) {
                        mDeviceRecordingCheckInterface.deviceError(1, mZmerCGIUtils.getIpAddress());
                    }
                }
            }
        });
    }

    // 控制Zmer设备开始和结束录制视频
    public void recordVideo(final DeviceRecordVideoInterface mDeviceRecordVideoInterface, final boolean isVideoRecording, final int bitrate) {
        // The caller's isVideoRecording flag chooses between stop and start. A start that the
        // device rejects with "already recording" is turned into a stop. On every callback from
        // this method the first argument is true.
        ThreadPoolManager.getExecutor(TAG).execute(new Runnable() {

            @Override
            public void run() {
                // 判断当前状态
                if (isVideoRecording /* 说明正在录制 */) {
                    // 停止录制
                    JSONObject json = new JSONObject();
                    try {
                        json.put("action", "stop");
                        // The stop request goes to the recording endpoint. Its reply is parsed as
                        // RecordVideoStatus to get the file title.
                        String results = mZmerCGIUtils.settingZmerCGI(mZmerCGIUtils.recording, json.toString(), "");
                        if (results != null) {
                            Gson g = new Gson();
                            Type t = new TypeToken<RecordVideoStatus>() {
                            }.getType();
                            RecordVideoStatus recordVideoStatus = g.fromJson(results, t);
                            String videoPath = recordVideoStatus.getVideo_title();
                            if (videoPath != null && videoPath.length() > 13) {
                                videoPath = videoPath.substring(videoPath.indexOf("/", 12));
                                if (mDeviceRecordVideoInterface != null) {
                                    videoPath = "http://" + mZmerCGIUtils.getIpAddress() +"/dav"+ videoPath;
                                    mDeviceRecordVideoInterface.operationSuccess(true, false, videoPath);
                                }
                            } else {
                                if (mDeviceRecordVideoInterface != null) {
                                    // Code 2 means the title was null or 13 chars or shorter. A
                                    // null reply gives code 5, and any exception, including a
                                    // title with no "/" from index 12, gives code 3.
                                    mDeviceRecordVideoInterface.operationFailed(true, 2, "获取视频文件路径失败！");
                                }
                            }
                        } else {
                            if (mDeviceRecordVideoInterface != null) {
                                mDeviceRecordVideoInterface.operationFailed(true, 5, "录制视频结束，返回值异常！");
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        if (mDeviceRecordVideoInterface != null) {
                            mDeviceRecordVideoInterface.operationFailed(true, 3, "解析json异常!");
                        }
                    }

                } else /* 说明没有在录制 */
                {
                    // 开始录制
                    JSONObject vjson = new JSONObject();
                    try {
                        vjson.put("action", "start");
                        // Bitrate outside 1 to 4 is replaced by 3: 0 and 7 both send 3, and 4
                        // sends 4.
                        if (bitrate < 1 || bitrate > 4) {
                            vjson.put("bitrate", 3);// 视频比特率
                        } else {
                            vjson.put("bitrate", bitrate);// 视频比特率
                        }
                        // duration and backup_interval are sent as JSON strings, while bitrate is
                        // sent as a number.
                        vjson.put("duration", "0");// 录制时间
                        vjson.put("backup_interval", "300");// 录制备份时间周期
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (mDeviceRecordVideoInterface != null) {
                            // If building the request fails, code 1 is sent with an empty message
                            // and nothing is sent to the device.
                            mDeviceRecordVideoInterface.operationFailed(true, 1, "");
                        }
                        return;
                    }

                    // The start reply is parsed as Result. A parse failure gives code 3 and
                    // returns.
                    String result = mZmerCGIUtils.settingZmerCGI(mZmerCGIUtils.recording, vjson.toString(), "");
                    if (result != null) {
                        Gson gson = new Gson();
                        Type type = new TypeToken<Result>() {
                        }.getType();
                        Result infos;
                        try {
                            infos = gson.fromJson(result, type);
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (mDeviceRecordVideoInterface != null) {
                                mDeviceRecordVideoInterface.operationFailed(true, 3, "解析json异常!");
                            }
                            return;
                        }
                        Log.d(TAG, "infos: "+infos);
                        if (infos != null) {
                            if (infos.getMsg() != null) {
                                // The lower-cased msg is tested in this order and the first match
                                // wins: "already recording" leads to a stop, "ok" to success,
                                // "failed" to code 4. Any other msg gets no callback.
                                if (infos.getMsg().toLowerCase().contains("already recording")) {
                                    // 说明当前正在录制,就停止录制
                                    JSONObject json = new JSONObject();
                                    try {
                                        json.put("action", "stop");
                                        // Makes a second request, handled like the stop branch
                                        // above. Only the message text for a null reply differs.
                                        String results = mZmerCGIUtils.settingZmerCGI(mZmerCGIUtils.recording, json.toString(), "");
                                        if (results != null) {
                                            Log.d(TAG, "result: "+results);
                                            Gson g = new Gson();
                                            Type t = new TypeToken<RecordVideoStatus>() {
                                            }.getType();
                                            RecordVideoStatus recordVideoStatus = g.fromJson(results, t);
                                            String videoPath = recordVideoStatus.getVideo_title();
                                            if (videoPath != null && videoPath.length() > 13) {
                                                videoPath = videoPath.substring(videoPath.indexOf("/", 12));
                                                if (mDeviceRecordVideoInterface != null) {
                                                    videoPath = "http://" + mZmerCGIUtils.getIpAddress() +"/dav"+videoPath;
                                                    mDeviceRecordVideoInterface.operationSuccess(true, false, videoPath);
                                                }
                                            } else {
                                                if (mDeviceRecordVideoInterface != null) {
                                                    mDeviceRecordVideoInterface.operationFailed(true, 2, "获取视频文件路径失败！");
                                                }
                                            }
                                        } else {
                                            if (mDeviceRecordVideoInterface != null) {
                                                mDeviceRecordVideoInterface.operationFailed(true, 5, "录制视频结束，返回值为空！");
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        if (mDeviceRecordVideoInterface != null) {
                                            mDeviceRecordVideoInterface.operationFailed(true, 3, "解析json异常!");
                                        }
                                    }
                                } else if (infos.getMsg().toLowerCase().contains("ok")) {
                                    if (mDeviceRecordVideoInterface != null) {
                                        // A successful start reports true as the second argument
                                        // and no path, since no file exists yet.
                                        mDeviceRecordVideoInterface.operationSuccess(true, true, "");
                                    }
                                } else if (infos.getMsg().toLowerCase().contains("failed")) {
                                    if (mDeviceRecordVideoInterface != null) {
                                        // The device's msg is passed on in its original case.
                                        mDeviceRecordVideoInterface.operationFailed(true, 4, infos.getMsg());
                                    }
                                }
                            } else {
                                if (mDeviceRecordVideoInterface != null) {
                                    // A null msg, a null parse result and a null reply all give
                                    // code 1 with the same message.
                                    mDeviceRecordVideoInterface.operationFailed(true, 1, "录制视频，返回值为空!");
                                }
                            }
                        } else {
                            if (mDeviceRecordVideoInterface != null) {
                                mDeviceRecordVideoInterface.operationFailed(true, 1, "录制视频，返回值为空!");
                            }
                        }
                    } else {
                        if (mDeviceRecordVideoInterface != null) {
                            mDeviceRecordVideoInterface.operationFailed(true, 1, "录制视频，返回值为空!");
                        }
                    }

                }

            }
        });
    }

    // 控制Zmer设备开始拍照
    public void startTakePictures(final DeviceRecordVideoInterface mDeviceRecordVideoInterface, final int timeInterval) {
        // Sends one start request to the snapshot endpoint and reports with false as the first
        // callback argument. shutter, mode, delay, times and qp are fixed; only interval comes
        // from the caller.
        ThreadPoolManager.getExecutor(TAG).execute(new Runnable() {
            @Override
            public void run() {
                // ******************拍照********************
                JSONObject obj = new JSONObject();
                try {
                    obj.put("action", "start");
                    obj.put("shutter", 1);// 照片尺寸
                    obj.put("mode", "1");
                    // 拍照延迟
                    obj.put("delay", 0);
                    // Interval outside 1 to 60 becomes 3: 0 and 90 both send 3, and 10 sends 10.
                    if (timeInterval >= 1 && timeInterval <= 60) {
                        obj.put("interval", timeInterval);
                    } else {
                        obj.put("interval", 3);
                    }
                    obj.put("times", 0);
                    obj.put("qp", "9999");
                } catch (Exception e) {
                    e.printStackTrace();
                    // If building the request fails, the method returns with no request and no
                    // callback.
                    return;
                }

                // A null reply gives code 1. The reply is logged before it is parsed.
                String snapJson = mZmerCGIUtils.settingZmerCGI(mZmerCGIUtils.snapshot, obj.toString(), "");
                if (snapJson != null) {
                    Log.d(TAG, "shoot: " + snapJson);
                    Gson gson = new Gson();
                    Type type = new TypeToken<Result>() {
                    }.getType();
                    Result infos;
                    try {
                        infos = gson.fromJson(snapJson, type);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (mDeviceRecordVideoInterface != null) {
                            // A parse failure gives code 3 and returns.
                            mDeviceRecordVideoInterface.operationFailed(false, 3, "解析json异常!");
                        }
                        return;
                    }
                    // A null parse result, such as from an empty reply, gets no callback.
                    if (infos != null) {
                        // Success is decided by the result field containing "success". In any
                        // other case the lower-cased msg, or "" without one, is passed on with
                        // failure code 2.
                        if (infos.getResult() != null && infos.getResult().toLowerCase().contains("success")) {
                            // 连拍设置成功
                            if (mDeviceRecordVideoInterface != null) {
                                mDeviceRecordVideoInterface.operationSuccess(false, true, "");
                            }
                        } else {
                            String msg = infos.getMsg() != null ? infos.getMsg().toLowerCase() : "";
                            if (mDeviceRecordVideoInterface != null) {
                                mDeviceRecordVideoInterface.operationFailed(false, 2, msg);
                            }
                        }
                    }

                } else {
                    // 提示连接网络失败
                    if (mDeviceRecordVideoInterface != null) {
                        mDeviceRecordVideoInterface.operationFailed(false, 1, "IP地址错误或ZMER内部错误!");
                    }
                }
            }
        });
    }

    // 停止拍照
    public void stopTakePictures(final DeviceRecordVideoInterface mDeviceRecordVideoInterface) {
        // Sends a stop to the snapshot endpoint and reports with false, false on success.
        ThreadPoolManager.getExecutor(TAG).execute(new Runnable() {

            @Override
            public void run() {
                JSONObject obj = new JSONObject();
                try {
                    // A failure to build the request is only logged; the request is still sent
                    // with whatever obj holds.
                    obj.put("action", "stop");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The reply is not read. Success is reported whenever the device answered, and
                // failure code 1 when it did not.
                if (mZmerCGIUtils.settingZmerCGI(mZmerCGIUtils.snapshot, obj.toString(), "") == null) {
                    if (mDeviceRecordVideoInterface != null) {
                        mDeviceRecordVideoInterface.operationFailed(false, 1, "IP地址错误或ZMER内部错误!");
                    }
                } else if (mDeviceRecordVideoInterface != null) {
                    mDeviceRecordVideoInterface.operationSuccess(false, false, "");
                }
            }
        });
    }

    // 在线播放 rtsp://192.168.56.1:554/CH1
    public String getPlayRTSPPath() {
        return "rtsp://" + mZmerCGIUtils.getIpAddress() + ":554/CH1";
    }

    // 控制ZMER 连接wifi
    public void controlZmerToConnectWifi(final String psd, final String ssid,final Handler handler) {
        // Resets the helper to the default address, sends ssid and passphrase to wifi_setting, and
        // ignores the reply. Afterwards message 2 is posted after 5000 ms whether or not the
        // device answered. If building or sending throws, the catch skips that message.
        ThreadPoolManager.getExecutor(TAG).execute(new Runnable() {

            @Override
            public void run() {

                try {
                    if (controllZmerDevice != null) {
                        // Resetting the address here changes the target of every later request
                        // from any method, not just this one.
                        controllZmerDevice.updateDeviceIpAddress("192.168.56.1");
                        if (mZmerCGIUtils != null) {
                            JSONObject obj = new JSONObject();
                            obj.put("ssid", ssid);
                            obj.put("passphrase", psd);
                            // The returned reply is discarded, so a null result leads to the same
                            // delayed message as a success.
                            mZmerCGIUtils.settingZmerCGI(mZmerCGIUtils.wifi_setting, obj.toString(), "");
                        }
                    }
                    // 延时通知检测Zmer是否连接上Wi-Fi
                    handler.sendEmptyMessageDelayed(2, 5000);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

}
