/*
 * Exercises ControllZmerDevice end to end. The ZmerDevice stub serves a temporary folder as its SD
 * card, and canned servers from Callbacks supply bad replies and dead addresses. Each test
 * triggers library calls and reads every resulting callback line with cb.next(), so the asserts
 * pin down the codes, messages and formats the library reports. The device object is shared, so
 * setUp points it at a fresh stub before each test, and tearDown stops every server registered
 * through start().
 */
package com.valnevia.zmersainuo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.sun.net.httpserver.HttpServer;
import com.valnevia.zmersainuo.utils.ControllZmerDevice;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ZmerDevice;

@RunWith(RobolectricTestRunner.class)
public class ControllZmerDeviceTest {

    @Rule
    public TemporaryFolder sdCard = new TemporaryFolder();

    /**
     * JUnit builds a new test object per test method, so each test starts with an empty callback
     * queue.
     */
    private final Callbacks cb = new Callbacks();
    /**
     * Every server a test starts is listed here so tearDown can stop it.
     */
    private final List<HttpServer> servers = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();
    private ControllZmerDevice device;
    private String camera;

    @Before
    public void setUp() throws IOException {
        camera = start(ZmerDevice.start(sdCard.getRoot().toPath(), 0, "SN-TEST", 130));
        // requests for the default address reach the camera through the proxy
        System.setProperty("http.proxyPort", camera.substring(camera.indexOf(':') + 1));
        device = ControllZmerDevice.getControllZmerDeviceInstance();
        // The device object outlives a single test, so its address must be reset to this test's
        // camera before each one.
        device.updateDeviceIpAddress(camera);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops each server at once, freeing its port before the next test.
        servers.forEach(server -> server.stop(0));
    }

    private String start(HttpServer server) {
        servers.add(server);
        // Addresses are host:port strings, the form the tests pass to updateDeviceIpAddress.
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    private String answering(String reply, List<String> bodies) throws IOException {
        return start(Callbacks.answering(reply, bodies));
    }

    private void join() throws InterruptedException {
        // Has the camera join the test network named HomeWifi. The join reports message 2, and
        // later checks in the same test then see that SSID and password.
        device.controlZmerToConnectWifi("secret", "HomeWifi", cb);
        assertEquals("message 2", cb.next());
    }

    @Test
    public void instanceKeepsAnUpdatedAddress() {
        // Setting the address through one reference is visible through a fresh
        // getControllZmerDeviceInstance call, so both calls return one shared object.
        device.updateDeviceIpAddress("127.0.0.1:8080");
        assertEquals("127.0.0.1:8080", ControllZmerDevice.getControllZmerDeviceInstance().getIpAddress());
    }

    @Test
    public void deviceInfoGivesSerialClampedBatteryAndStorage() throws Exception {
        device.getDeviceInfo(cb, 1);
        // Info 1 is the serial that the stub was started with.
        assertEquals("status 1 SN-TEST", cb.next());
        device.getDeviceInfo(cb, 2);
        // The camera stub in setUp was started with 130 and reports 100%, so the battery value is
        // clamped at 100.
        assertEquals("status 2 100%", cb.next());
        device.getDeviceInfo(cb, 3);
        // Storage comes as free / total, each with two decimals and a G suffix, as convertKB2G
        // formats it.
        assertTrue(cb.next().matches("status 3 \\d+\\.\\d\\dG / \\d+\\.\\d\\dG"));
        device.getDeviceInfo(cb, 7);
        // An unknown info code gives -1 with an empty value, hence the trailing space.
        assertEquals("status -1 ", cb.next());
        device.updateDeviceIpAddress(start(ZmerDevice.start(sdCard.getRoot().toPath(), 0, "SN", -5)));
        device.getDeviceInfo(cb, 2);
        // A stub started with -5 reports 1%, so low values are raised to 1.
        assertEquals("status 2 1%", cb.next());
    }

    @Test
    public void deviceInfoErrors() throws Exception {
        device.updateDeviceIpAddress(Callbacks.deadAddress());
        device.getDeviceInfo(cb, 1);
        // No answer at the address gives code 1; a reply that is not JSON gives code 2.
        assertEquals("status error 1", cb.next());
        device.updateDeviceIpAddress(answering("<html>not json</html>", new ArrayList<>()));
        device.getDeviceInfo(cb, 1);
        assertEquals("status error 2", cb.next());
    }

    @Test
    public void onlineCheckAtOneAddress() throws Exception {
        device.checkDeviceIsConnected(context, false, "", cb);
        // Before the camera has joined Wi-Fi, the default-address check gives 3 and the
        // given-address check gives 5.
        assertEquals("offline 3", cb.next());
        device.checkDeviceIsConnected(context, true, camera, cb);
        assertEquals("offline 5", cb.next());
        join();
        device.checkDeviceIsConnected(context, false, "", cb);
        // After the join, the default-address check answers through the proxy and reports code 0
        // with the default address and the joined SSID.
        assertEquals("online 0 192.168.56.1 HomeWifi", cb.next());
        device.checkDeviceIsConnected(context, true, camera, cb);
        assertEquals("online 1 " + camera + " HomeWifi", cb.next());
        // A successful given-address check also makes that address the library's current one.
        assertEquals(camera, device.getIpAddress());
    }

    @Test
    public void onlineCheckWithoutNetworkWifiOrAnswer() throws Exception {
        device.checkDeviceIsConnected(context, true, Callbacks.deadAddress(), cb);
        // No answer gives 5, and a reply that does not parse gives 4.
        assertEquals("offline 5", cb.next());
        String garbage = answering("not json", new ArrayList<>());
        device.checkDeviceIsConnected(context, true, garbage, cb);
        assertEquals("offline 4", cb.next());
        // With the flag false the default address is checked through the proxy, so pointing the
        // proxy at the garbage server gives 4 again.
        System.setProperty("http.proxyPort", garbage.split(":")[1]);
        device.checkDeviceIsConnected(context, false, new String[] {garbage}, cb);
        assertEquals("offline 4", cb.next());
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // With Wi-Fi off the result is 2, even though the camera would answer.
        device.checkDeviceIsConnected(context, true, camera, cb);
        assertEquals("offline 2", cb.next());
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        device.checkDeviceIsConnected(context, true, new String[] {camera}, cb);
        // With no active network the result is 1. This is checked before the Wi-Fi state, which is
        // still off here.
        assertEquals("offline 1", cb.next());
    }

    @Test
    public void onlineCheckAtSeveralAddresses() throws Exception {
        String dead = Callbacks.deadAddress();
        // Before the join, a list holding the camera, an empty entry, a null entry and a dead
        // address still gives offline 5.
        device.checkDeviceIsConnected(context, true, new String[] {camera, "", null, dead}, cb);
        assertEquals("offline 5", cb.next());
        join();
        String garbage = answering("not json", new ArrayList<>());
        device.checkDeviceIsConnected(context, true, new String[] {camera, "", null, dead, garbage, camera}, cb);
        // After the join, every address that answers with valid data is reported, joined by commas
        // in list order with duplicates kept. Dead, garbage, empty and null entries are left out.
        assertEquals("online 1 " + camera + "," + camera + " HomeWifi", cb.next());
        device.checkDeviceIsConnected(context, false, new String[] {dead}, cb);
        // With the flag false the dead entry in the list does not matter: the default address
        // answers through the proxy and gives code 0.
        assertEquals("online 0 192.168.56.1 HomeWifi", cb.next());
    }

    @Test
    public void connectWifiSendsCredentialsAndMessageTwo() throws Exception {
        List<String> bodies = new ArrayList<>();
        // The join request goes to the default address, so the proxy is pointed at a server that
        // records request bodies.
        System.setProperty("http.proxyPort", answering("{}", bodies).split(":")[1]);
        device.controlZmerToConnectWifi("pass word", "Home \"Wifi\"", cb);
        long sent = android.os.SystemClock.uptimeMillis();
        assertEquals("message 2", cb.next());
        // Message 2 arrives at least 5000 ms of looper time after the request, so the library
        // waits before reporting, and next() advances the clock to reach it.
        assertTrue(android.os.SystemClock.uptimeMillis() - sent >= 5000);
        // The JSON body escapes the quotes in the SSID and keeps the space in the password.
        assertEquals("{\"ssid\":\"Home \\\"Wifi\\\"\",\"passphrase\":\"pass word\"}", bodies.get(0));
        // After joining, the library's address switches to the default address.
        assertEquals("192.168.56.1", device.getIpAddress());
    }

    @Test
    public void joinedWifiGivesMessageFourElseTwo() throws Exception {
        device.checkZmerConnectToWifi(context, cb);
        // Before the join this check gives message 2. After the join, at the reachable camera, it
        // gives message 4 with SSID, password and address; at a dead address it gives 2 again.
        assertEquals("message 2", cb.next());
        join();
        device.updateDeviceIpAddress(camera);
        device.checkZmerConnectToWifi(context, cb);
        assertEquals("message 4 HomeWifi secret " + camera, cb.next());
        device.updateDeviceIpAddress(Callbacks.deadAddress());
        device.checkZmerConnectToWifi(context, cb);
        assertEquals("message 2", cb.next());
    }

    @Test
    public void recordingStateAndErrors() throws Exception {
        device.checkDeviceIsRecording(cb);
        // A fresh stub is ready and has no last video, so the path is empty.
        assertEquals("ready ", cb.next());
        // Passing false starts a recording here; the following tests show what true does.
        device.recordVideo(cb, false, 3);
        assertEquals("video started ", cb.next());
        device.checkDeviceIsRecording(cb);
        assertEquals("recording ", cb.next());
        String dead = Callbacks.deadAddress();
        device.updateDeviceIpAddress(dead);
        device.checkDeviceIsRecording(cb);
        // Error 1 carries the address that gave no reply. Error 2 is for a reply that does not
        // parse as the status object, here a JSON array.
        assertEquals("recording error 1 " + dead, cb.next());
        String garbage = answering("[1,2]", new ArrayList<>());
        device.updateDeviceIpAddress(garbage);
        device.checkDeviceIsRecording(cb);
        assertEquals("recording error 2 " + garbage, cb.next());
    }

    @Test
    public void recordStartsAndStopsWithClipUrl() throws Exception {
        device.recordVideo(cb, false, 3);
        assertEquals("video started ", cb.next());
        device.recordVideo(cb, true, 3);
        String stopped = cb.next();
        // The stop callback gives the clip's full http URL under /dav, with an eight-digit folder
        // and a six-digit file name.
        assertTrue(stopped, stopped.matches("video stopped http://" + camera + "/dav/video/\\d{8}/\\d{6}\\.mp4"));
        // The URL path after /dav/ maps onto the stub's SD-card folder, where the file must now
        // exist.
        assertTrue(new File(sdCard.getRoot(), stopped.substring(stopped.indexOf("/dav/") + 5)).isFile());
        device.checkDeviceIsRecording(cb);
        // The status check then reports ready with the clip path relative to /dav.
        assertEquals("ready " + stopped.substring(stopped.indexOf("/video/")), cb.next());
        device.recordVideo(cb, true, 3);
        // Stopping again when nothing is recording fails with code 2.
        assertEquals("video failed 2 获取视频文件路径失败！", cb.next());
    }

    @Test
    public void startWhileRecordingTurnsIntoStop() throws Exception {
        device.recordVideo(cb, false, 3);
        assertEquals("video started ", cb.next());
        // A start request while recording is treated as a stop, so the clip ends instead of the
        // call failing.
        device.recordVideo(cb, false, 3);
        assertTrue(cb.next().startsWith("video stopped http://" + camera + "/dav/video/"));
        device.checkDeviceIsRecording(cb);
        assertTrue(cb.next().startsWith("ready /video/"));
    }

    @Test
    public void recordFailuresAndBitrateOutOfRange() throws Exception {
        List<String> bodies = new ArrayList<>();
        device.updateDeviceIpAddress(answering("{\"result\":\"failed\",\"msg\":\"SD card failed\"}", bodies));
        // Bitrate 7 is out of range, and the request body carries 3 instead. A failed result
        // passes the device's msg through with code 4.
        device.recordVideo(cb, false, 7);
        assertEquals("video failed 4 SD card failed", cb.next());
        assertTrue(bodies.get(0), bodies.get(0).contains("\"bitrate\":3"));
        device.updateDeviceIpAddress(answering("not json", bodies));
        device.recordVideo(cb, false, 3);
        // Code 3 is for an unparsable reply, code 1 for no reply to a start, and code 5 for no
        // reply to a stop.
        assertEquals("video failed 3 解析json异常!", cb.next());
        device.updateDeviceIpAddress(Callbacks.deadAddress());
        device.recordVideo(cb, false, 2);
        assertEquals("video failed 1 录制视频，返回值为空!", cb.next());
        device.recordVideo(cb, true, 2);
        assertEquals("video failed 5 录制视频结束，返回值异常！", cb.next());
    }

    @Test
    public void picturesStartAndStop() throws Exception {
        device.startTakePictures(cb, 5);
        assertEquals("pictures started ", cb.next());
        device.startTakePictures(cb, 5);
        // Starting again while shooting fails with code 2 and the stub's msg.
        assertEquals("pictures failed 2 already shooting", cb.next());
        device.stopTakePictures(cb);
        assertEquals("pictures stopped ", cb.next());
    }

    @Test
    public void picturesIntervalOutOfRangeAndOddReplies() throws Exception {
        List<String> bodies = new ArrayList<>();
        device.updateDeviceIpAddress(answering("{\"result\":\"success\"}", bodies));
        device.startTakePictures(cb, 0);
        // Interval 0 is out of range and is sent as 3.
        assertEquals("pictures started ", cb.next());
        assertTrue(bodies.get(0), bodies.get(0).contains("\"interval\":3"));
        device.updateDeviceIpAddress(Callbacks.deadAddress());
        device.startTakePictures(cb, 5);
        // No reply gives code 1 with a fixed message.
        assertEquals("pictures failed 1 IP地址错误或ZMER内部错误!", cb.next());
        device.updateDeviceIpAddress(answering("{\"msg\":\"Busy\"}", bodies));
        device.startTakePictures(cb, 5);
        // A reply with only msg fails with code 2 and the msg in lower case. A reply with neither
        // a success result nor a msg gives an empty message.
        assertEquals("pictures failed 2 busy", cb.next());
        device.updateDeviceIpAddress(answering("{\"result\":\"failed\"}", bodies));
        device.startTakePictures(cb, 5);
        assertEquals("pictures failed 2 ", cb.next());
        device.updateDeviceIpAddress(answering("not json", bodies));
        device.startTakePictures(cb, 5);
        assertEquals("pictures failed 3 解析json异常!", cb.next());
    }

    @Test
    public void rtspPathFollowsAddress() {
        // The RTSP URL is built from whatever address is current, with port 554 and path CH1.
        assertEquals("rtsp://" + camera + ":554/CH1", device.getPlayRTSPPath());
        device.updateDeviceIpAddress("192.168.56.1");
        assertEquals("rtsp://192.168.56.1:554/CH1", device.getPlayRTSPPath());
    }
}
