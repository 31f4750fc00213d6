/*
 * Test double that implements every device callback interface and is also a Handler on the main
 * looper. Each callback or handler message is flattened into one text line on a blocking queue.
 * Tests call the library, then call next() to take the following line; next() also drives
 * Robolectric's paused main looper, so posted and delayed messages get delivered. The static
 * helpers start a loopback HTTP server with a canned reply, or return an address with nothing
 * listening.
 */
package com.valnevia.zmersainuo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;
import com.valnevia.zmersainuo.entity.VideoInfoEntity;
import com.valnevia.zmersainuo.interfaces.DeviceOnlineCheckInterface;
import com.valnevia.zmersainuo.interfaces.DeviceRecordVideoInterface;
import com.valnevia.zmersainuo.interfaces.DeviceRecordingCheckInterface;
import com.valnevia.zmersainuo.interfaces.DeviceResourceOperationInterface;
import com.valnevia.zmersainuo.interfaces.DeviceStatusInterface;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** What an app hands to the library: each callback and handler message becomes one line, read with next(). */
public class Callbacks extends Handler implements DeviceStatusInterface, DeviceOnlineCheckInterface,
        DeviceRecordingCheckInterface, DeviceRecordVideoInterface, DeviceResourceOperationInterface {

    /**
     * A blocking queue, because callbacks arrive on background threads while next() polls from the
     * test thread. Lines keep their arrival order.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    public Callbacks() {
        // Bound to the main looper, so messages sent to it are handled only while next() idles
        // that looper.
        super(Looper.getMainLooper());
    }

    /** The next line, running the main looper and moving its clock on until one comes. */
    public String next() throws InterruptedException {
        // Up to 500 rounds of a 20 ms real wait plus 100 ms of looper time. That allows about 10 s
        // of real time and 50 s of simulated clock before failing, enough for library delays of
        // several seconds.
        for (int i = 0; i < 500; i++) {
            String event = events.poll(20, TimeUnit.MILLISECONDS);
            if (event != null) {
                return event;
            }
            // idleFor advances the paused clock and runs any messages that become due, including
            // delayed posts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        throw new AssertionError("no callback came");
    }

    /** A server on a free loopback port that gives every request the same answer and keeps the bodies. */
    public static HttpServer answering(String reply, List<String> bodies) throws IOException {
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            // The body is recorded before the reply is sent, so it is already in the list when the
            // matching callback reaches the test.
            bodies.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            // The length comes from the UTF-8 bytes, so a reply with multibyte characters still
            // gets a correct Content-Length.
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** A loopback address where nothing answers. */
    public static String deadAddress() throws IOException {
        // The socket is closed on return, leaving a port that was just free; connecting to it is
        // then expected to be refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "127.0.0.1:" + socket.getLocalPort();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle data = msg.getData();
        // Only message 4 carries data, read from the bundle as ssid, psd and ip. Any other code
        // becomes just "message N".
        events.add("message " + msg.what + (msg.what == 4
                ? " " + data.getString("ssid") + " " + data.getString("psd") + " " + data.getString("ip") : ""));
    }

    @Override
    public void getDeviceStatus(int info, String value) {
        // Info 2 with value "100%" becomes "status 2 100%".
        events.add("status " + info + " " + value);
    }

    @Override
    public void getDeviceStatusError(int errorCode, String msg) {
        // The msg text is not recorded, so tests match on the code alone.
        events.add("status error " + errorCode);
    }

    @Override
    public void deviceIsOnLine(int code, String ipAddress, String ssid) {
        events.add("online " + code + " " + ipAddress + " " + ssid);
    }

    @Override
    public void deviceIsOffLine(int code) {
        events.add("offline " + code);
    }

    @Override
    public void deviceIsRecording(String videoPath, boolean isRecording) {
        // An empty path leaves a trailing space, as in "ready ", and a null path prints as "null".
        events.add((isRecording ? "recording " : "ready ") + videoPath);
    }

    @Override
    public void deviceError(int errorCode, String ipAddress) {
        events.add("recording error " + errorCode + " " + ipAddress);
    }

    @Override
    public void operationSuccess(boolean isVideo, boolean isStart, String videoPath) {
        // A started recording with an empty path gives "video started ".
        events.add((isVideo ? "video " : "pictures ") + (isStart ? "started " : "stopped ") + videoPath);
    }

    @Override
    public void operationFailed(boolean isVideo, int errorCode, String msg) {
        events.add((isVideo ? "video " : "pictures ") + "failed " + errorCode + " " + msg);
    }

    @Override
    public void onGetFileNumsSuccess(boolean isVideo, int fileNums, List<String> filePaths) {
        // The list prints through its toString, so two paths give "videos 2 [/a, /b]".
        events.add((isVideo ? "videos " : "pictures ") + fileNums + " " + filePaths);
    }

    @Override
    public void onGetVideoDurationsSuccess(List<VideoInfoEntity> videoInfos) {
        StringBuilder line = new StringBuilder("durations");
        for (VideoInfoEntity info : videoInfos) {
            // Each clip becomes path=duration, for example " /v/a.mp4=00:05".
            line.append(" ").append(info.getVideopath()).append("=").append(info.getDuration());
        }
        events.add(line.toString());
    }

    @Override
    public void onCheckFileNoExistenceSuccess() {
        events.add("name free");
    }

    @Override
    public void onRenameSuccess() {
        events.add("renamed");
    }

    @Override
    public void onOperationFailed(int errorCode, String msg) {
        // As with status errors, only the code is kept.
        events.add("resource error " + errorCode);
    }
}
