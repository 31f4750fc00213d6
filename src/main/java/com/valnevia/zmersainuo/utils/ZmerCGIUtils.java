/*
 * Singleton client for the device's CGI endpoints. Callers set the address with setIpAddress, and
 * every GET or JSON POST then builds its URL from that address. Each request runs synchronously
 * and blocks the calling thread. It returns the body only on HTTP 200 and null otherwise. The
 * address field is volatile, so a value set on one thread is seen by the threads sending requests.
 */
package com.valnevia.zmersainuo.utils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 功能：访问ZMER设备的CGI接口 http://<IP地址>/cgi-bin/<接口名>，IP地址可以带端口
 */
public class ZmerCGIUtils {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static ZmerCGIUtils mZmerCGIUtils;

    public final String sys = "sys";
    public final String wifi_setting = "wifi_setting";
    public final String recording_status = "recording_status";
    public final String recording = "recording";
    public final String snapshot = "snapshot";

    private final OkHttpClient mClient = new OkHttpClient();
    private volatile String mIpAddress;

    private ZmerCGIUtils() {
    }

    /**
     * synchronized so that concurrent first calls get the same instance.
     */
    public static synchronized ZmerCGIUtils getInstance() {
        if (mZmerCGIUtils == null) {
            mZmerCGIUtils = new ZmerCGIUtils();
        }
        return mZmerCGIUtils;
    }

    public String getIpAddress() {
        return mIpAddress;
    }

    public void setIpAddress(String ipAddress) {
        mIpAddress = ipAddress;
    }

    public String httpGet(String cgi) {
        return call(mClient, new Request.Builder().url(cgiUrl(cgi)));
    }

    public String httpGet(String cgi, int timeoutMs) {
        // newBuilder shares the base client's connection pool and dispatcher; callTimeout caps the
        // whole call, from connect through body read, at timeoutMs.
        OkHttpClient client = mClient.newBuilder().callTimeout(timeoutMs, TimeUnit.MILLISECONDS).build();
        return call(client, new Request.Builder().url(cgiUrl(cgi)));
    }

    // POST json到接口，query不为空时作为URL的查询串
    public String settingZmerCGI(String cgi, String json, String query) {
        String url = cgiUrl(cgi) + (query != null && !query.isEmpty() ? "?" + query : "");
        return call(mClient, new Request.Builder().url(url).post(RequestBody.create(JSON, json)));
    }

    private String cgiUrl(String cgi) {
        // If setIpAddress was never called, the host part is the text "null".
        return "http://" + mIpAddress + "/cgi-bin/" + cgi;
    }

    // 返回200时的内容，其他情况返回null
    private static String call(OkHttpClient client, Request.Builder request) {
        try (Response response = client.newCall(request.build()).execute()) {
            // Non-200 replies and connection errors both come back as null, so callers cannot tell
            // them apart. try-with-resources closes the response either way.
            return response.code() == 200 ? response.body().string() : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
