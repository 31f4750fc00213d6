/*
 * Checks AvClipCore.getFrame against a real clip. ffmpeg generates a six-second test video in a
 * temporary folder laid out like the device's SD card, and the ZmerDevice stub serves it over
 * HTTP. Frames taken at two different times must both be written, and they must differ. The first
 * must start with a fixed two-byte header. A second test feeds invalid inputs and expects -1 with
 * no output file created.
 */
package com.valnevia.zmersainuo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ZmerDevice;
import tv.danmaku.ijk.media.player.AvClipCore;

@RunWith(RobolectricTestRunner.class)
public class AvClipCoreTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void getFrameWritesTheFrameAtTheGivenTime() throws Exception {
        // The path under the temporary root mirrors /dav/video/..., so the stub serves it at the
        // URL built below.
        File clip = new File(folder.getRoot(), "video/20261215/clip.mp4");
        clip.getParentFile().mkdirs();
        // Needs ffmpeg on the PATH. The generated test pattern changes over time, which is what
        // lets the frames at 2 and 5 differ.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-f", "lavfi", "-i",
                "testsrc=duration=6:size=160x120:rate=10", "-pix_fmt", "yuv420p", clip.getPath()).inheritIO().start();
        // Exit code 0 means the clip was written; a missing ffmpeg binary makes start() throw
        // instead.
        assertEquals(0, ffmpeg.waitFor());
        HttpServer server = ZmerDevice.start(folder.getRoot().toPath(), 0, "SN", 50);
        try {
            // The port is read back from the running server, so whatever free port it bound is
            // used.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/dav/video/20261215/clip.mp4";
            File two = new File(folder.getRoot(), "two.jpg");
            File five = new File(folder.getRoot(), "five.jpg");
            // 0 is the success code. Both times, 2 and 5, lie inside the six-second clip.
            assertEquals(0, new AvClipCore().getFrame(url, 2, two.getPath()));
            assertEquals(0, new AvClipCore().getFrame(url, 5, five.getPath()));
            byte[] jpeg = Files.readAllBytes(two.toPath());
            // Compares the first two bytes of the written file with a fixed two-byte header.
            assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, new byte[] {jpeg[0], jpeg[1]});
            // Different times must give different images, so a single frame reused for both calls
            // fails here.
            assertFalse(Arrays.equals(jpeg, Files.readAllBytes(five.toPath())));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void getFrameRejectsBadArguments() {
        String out = new File(folder.getRoot(), "frame.jpg").getPath();
        // Every call below must return -1 before producing anything, whether or not a server
        // answers at this address.
        String url = "http://127.0.0.1:1/dav/video/20261215/clip.mp4";
        AvClipCore core = new AvClipCore();
        // Each case breaks one input: a null URL, an empty output path, time 0, a space in the
        // URL, an output path starting with '-', and a URL outside /dav/video/.
        assertEquals(-1, core.getFrame(null, 2, out));
        assertEquals(-1, core.getFrame(url, 2, ""));
        assertEquals(-1, core.getFrame(url, 0, out));
        assertEquals(-1, core.getFrame("http://127.0.0.1:1/dav/video/my clip.mp4", 2, out));
        assertEquals(-1, core.getFrame(url, 2, "-frame.jpg"));
        assertEquals(-1, core.getFrame("http://127.0.0.1:1/dav/snapshots/1.jpg", 2, out));
        // Rejected calls must leave no frame file behind.
        assertFalse(new File(out).exists());
    }
}
