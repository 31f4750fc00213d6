/*
 * Runs every call of ControllZmerDevice and GetZmerResourceInfos once against the device's default
 * address and prints each call beside its result instead of asserting anything. The steps depend
 * on their order. The shadowed connectivity and Wi-Fi services come first, so connection checks
 * see a phone on Wi-Fi. The Wi-Fi join supplies the WAN address that later checks use, the stopped
 * recording supplies the clip that is renamed, and the durations listing supplies the URLs that
 * ffprobe measures before durations are read with reading on. It needs ffprobe on the PATH and
 * writes thumbnails under target/thumbnails.
 */
package com.valnevia.zmersainuo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.valnevia.zmersainuo.utils.ControllZmerDevice;
import com.valnevia.zmersainuo.utils.GetZmerResourceInfos;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;

import tv.danmaku.ijk.media.player.AvClipCore;

/**
 * Plays the app against the camera at its default address (the stand-in, reached through the proxy
 * that the build sets): each call once, printing what comes back. See the README.
 */
@RunWith(RobolectricTestRunner.class)
public class ZmerExample {

    /**
     * All calls share this object; each print reads cb.next() straight after its call, so replies
     * are printed in call order.
     */
    private final Callbacks cb = new Callbacks();

    private void print(String call, String result) {
        System.out.println(call + " -> " + result);
    }

    @Test
    public void playTheApp() throws Exception {
        // the phone: a connected Wi-Fi network
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric's shadow reports an active, connected Wi-Fi network, so any check of the
        // active network sees the phone on Wi-Fi.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);

        ControllZmerDevice device = ControllZmerDevice.getControllZmerDeviceInstance();
        print("getIpAddress", device.getIpAddress());
        // Set before the info calls so they go to this address rather than the one getIpAddress
        // printed.
        device.updateDeviceIpAddress("192.168.56.1");
        for (int info : new int[] {1, 2, 3, 7}) {
            device.getDeviceInfo(cb, info);
            print("getDeviceInfo " + info, cb.next());
        }
        // The first connection check runs with Wi-Fi switched off and the second with it on, so
        // both replies are printed.
        wifi.setWifiEnabled(false);
        device.checkDeviceIsConnected(context, false, "", cb);
        print("checkDeviceIsConnected, Wi-Fi off", cb.next());
        wifi.setWifiEnabled(true);
        device.checkDeviceIsConnected(context, false, "", cb);
        print("checkDeviceIsConnected", cb.next());
        device.controlZmerToConnectWifi("secret", "HomeWifi", cb);
        print("controlZmerToConnectWifi", cb.next());
        device.checkZmerConnectToWifi(context, cb);
        String joined = cb.next();
        print("checkZmerConnectToWifi", joined);
        // The WAN address is taken as the text after the last space of the reply, so the reply
        // must end with the address.
        String wanIp = joined.substring(joined.lastIndexOf(' ') + 1);
        device.checkDeviceIsConnected(context, false, "", cb);
        print("checkDeviceIsConnected", cb.next());
        device.checkDeviceIsConnected(context, true, wanIp, cb);
        print("checkDeviceIsConnected " + wanIp, cb.next());
        // The array form includes an empty entry, to show how a blank address among valid ones is
        // handled.
        device.checkDeviceIsConnected(context, true, new String[] {"192.168.56.1", "", wanIp}, cb);
        print("checkDeviceIsConnected [192.168.56.1, , " + wanIp + "]", cb.next());

        // Set again so the recording and picture calls use this address, whatever address the
        // checks above left behind.
        device.updateDeviceIpAddress("192.168.56.1");
        device.checkDeviceIsRecording(cb);
        print("checkDeviceIsRecording", cb.next());
        // false starts a recording and true stops it, as the printed labels say.
        device.recordVideo(cb, false, 3);
        print("recordVideo start", cb.next());
        device.checkDeviceIsRecording(cb);
        print("checkDeviceIsRecording", cb.next());
        device.recordVideo(cb, true, 3);
        // Kept because the stop reply carries the URL of the recorded clip, which is checked and
        // renamed further down.
        String recorded = cb.next();
        print("recordVideo stop", recorded);
        device.startTakePictures(cb, 5);
        print("startTakePictures", cb.next());
        device.stopTakePictures(cb);
        print("stopTakePictures", cb.next());
        print("getPlayRTSPPath", device.getPlayRTSPPath());

        GetZmerResourceInfos infos = GetZmerResourceInfos.getZmerResourceInfos("192.168.56.1", cb);
        print("initWebDav", String.valueOf(infos.initWebDav(context)));
        infos.getVideoNumbers();
        print("getVideoNumbers", cb.next());
        infos.getPictureNumbers();
        print("getPictureNumbers", cb.next());
        infos.getVideoDurations(false);
        String clips = cb.next();
        print("getVideoDurations(false)", clips);
        // the phone's media framework: durations of the clips that ffprobe can read
        List<String> videos = new ArrayList<>();
        // The reply is "durations" followed by space-separated url=value entries; cutting at the
        // last '=' keeps the URL even if it contains '=' itself.
        for (String entry : clips.substring("durations".length()).trim().split(" ")) {
            String url = entry.substring(0, entry.lastIndexOf('='));
            // ffprobe prints only the container duration in seconds, with no key or header.
            Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                    "-of", "csv=p=0", url).start();
            String seconds = new String(ffprobe.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            // Only clips that ffprobe reads cleanly get metadata: for example, "12.5" seconds is
            // stored as 12500 ms. The other clips stay without a duration and are also left out of
            // the thumbnails.
            if (ffprobe.waitFor() == 0 && !seconds.isEmpty()) {
                ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_DURATION,
                        String.valueOf(Math.round(Double.parseDouble(seconds) * 1000)));
                videos.add(url);
            }
        }
        infos.getVideoDurations(true);
        print("getVideoDurations(true)", cb.next());

        String clip = recorded.substring(recorded.indexOf("http://"));
        // For example, a clip ending in /153000.mp4 gives renamed-153000.mp4.
        String newName = "renamed-" + clip.substring(clip.lastIndexOf('/') + 1);
        infos.checkFileExistence(clip, newName);
        print("checkFileExistence " + newName, cb.next());
        infos.fileRename(clip, newName);
        print("fileRename " + newName, cb.next());
        // The same check after the rename, when the name now exists, so the two prints show free
        // and then taken.
        infos.checkFileExistence(clip, newName);
        print("checkFileExistence " + newName, cb.next());
        infos.updateIpAddress("192.168.56.1");

        // thumbnails of the clips that are real videos (the stand-in's own recordings aren't)
        File thumbnails = new File("target/thumbnails");
        thumbnails.mkdirs();
        for (String url : videos) {
            for (int seconds : new int[] {2, 5}) {
                // Seven characters skip "/video/"; for example, .../video/20261215/b.mp4 at 2 s
                // gives 20261215-b.mp4-2s.jpg.
                File jpg = new File(thumbnails, url.substring(url.indexOf("/video/") + 7).replace('/', '-') + "-" + seconds + "s.jpg");
                // Prints getFrame's result followed by the path it was given.
                print("getFrame " + url + " at " + seconds + " s", new AvClipCore().getFrame(url, seconds, jpg.getPath()) + " " + jpg);
            }
        }
    }
}
