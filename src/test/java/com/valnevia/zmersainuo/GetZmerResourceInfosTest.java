/*
 * Exercises GetZmerResourceInfos against a ZmerDevice server on the loopback address whose SD card
 * is a temporary folder, so every listing, duration, existence check and rename goes over real
 * HTTP to files the test created. setUp builds the folder tree, starts the server on a free port,
 * creates the client and requires initWebDav to succeed before any test runs. Each test then calls
 * one client method and compares the next result taken from the shared Callbacks with the expected
 * text. Failures appear as "resource error N", with a different N for each operation.
 */
package com.valnevia.zmersainuo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;
import com.valnevia.zmersainuo.utils.GetZmerResourceInfos;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import stubs.ZmerDevice;

@RunWith(RobolectricTestRunner.class)
public class GetZmerResourceInfosTest {

    /**
     * A fresh folder serves as the SD card for each test, so a rename or an added link in one test
     * never shows up in another.
     */
    @Rule
    public TemporaryFolder sdCard = new TemporaryFolder();

    private final Callbacks cb = new Callbacks();
    private HttpServer server;
    private String camera;
    private GetZmerResourceInfos infos;

    @Before
    public void setUp() throws IOException {
        // Only mp4 files in digit-named day folders should count; notes.txt, thumbs.db and the
        // files in the notes and raw folders are there to be left out. Each file holds its own
        // relative path as text, which the rename test reads back.
        for (String file : new String[] {"video/20261214/a.mp4", "video/20261215/b.mp4", "video/20261215/c.mp4",
                "video/20261215/notes.txt", "video/notes/x.mp4", "snapshots/20261215/1.jpg", "snapshots/20261215/2.jpg",
                "snapshots/20261215/thumbs.db", "snapshots/raw/3.jpg"}) {
            Path path = sdCard.getRoot().toPath().resolve(file);
            Files.createDirectories(path.getParent());
            Files.write(path, file.getBytes());
        }
        // Port 0 lets the system pick a free port; no test here looks at the serial number or the
        // battery level.
        server = ZmerDevice.start(sdCard.getRoot().toPath(), 0, "SN", 50);
        // The port must be part of the address because the bound port is never 80 here.
        camera = "127.0.0.1:" + server.getAddress().getPort();
        infos = GetZmerResourceInfos.getZmerResourceInfos(camera, cb);
        assertTrue(infos.initWebDav(RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void videosAreCountedInNumericSubfoldersOnly() throws Exception {
        infos.getVideoNumbers();
        // Day folders come newest first while files within a day keep name order, so b and c come
        // before a; video/notes/x.mp4 is left out because its folder name is not a number.
        assertEquals("videos 3 [/video/20261215/b.mp4, /video/20261215/c.mp4, /video/20261214/a.mp4]", cb.next());
    }

    @Test
    public void picturesAreCountedInNumericSubfoldersOnly() throws Exception {
        infos.getPictureNumbers();
        assertEquals("pictures 2 [/snapshots/20261215/1.jpg, /snapshots/20261215/2.jpg]", cb.next());
        // a subfolder that can't be read fails the count; the next count reads each folder once
        Path later = sdCard.getRoot().toPath().resolve("snapshots/20261216");
        // The link points at a path that doesn't exist, so the server treats this folder as absent
        // and answers 404 when it is read.
        Files.createSymbolicLink(later, later.resolveSibling("missing"));
        infos.getPictureNumbers();
        assertEquals("resource error 3", cb.next());
        Files.delete(later);
        // An empty real folder in its place adds nothing, so the count goes back to 2.
        Files.createDirectories(later);
        infos.getPictureNumbers();
        assertEquals("pictures 2 [/snapshots/20261215/1.jpg, /snapshots/20261215/2.jpg]", cb.next());
    }

    @Test
    public void videoDurationsWithAndWithoutReading() throws Exception {
        String dav = "http://" + camera + "/dav/video/";
        infos.getVideoDurations(false);
        // Without reading, each clip's full WebDAV URL comes with an empty value, in the same
        // newest-day-first order.
        assertEquals("durations " + dav + "20261215/b.mp4= " + dav + "20261215/c.mp4= " + dav + "20261214/a.mp4=", cb.next());
        // Durations are registered per URL in milliseconds; c.mp4 gets none.
        ShadowMediaMetadataRetriever.addMetadata(dav + "20261215/b.mp4", MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        ShadowMediaMetadataRetriever.addMetadata(dav + "20261214/a.mp4", MediaMetadataRetriever.METADATA_KEY_DURATION, "6400");
        infos.getVideoDurations(true);
        // 65000 ms is 65 s, shown as 01:05; 6400 ms shows as 00:06, in whole seconds; c.mp4 has no
        // metadata and gives null.
        assertEquals("durations " + dav + "20261215/b.mp4=01:05 " + dav + "20261215/c.mp4=null " + dav + "20261214/a.mp4=00:06",
                cb.next());
    }

    @Test
    public void checkFileExistenceTellsFreeAndTakenNames() throws Exception {
        String clip = "http://" + camera + "/dav/video/20261215/b.mp4";
        infos.checkFileExistence(clip, "new.mp4");
        assertEquals("name free", cb.next());
        // c.mp4 already sits in b.mp4's folder, so the name is taken and code 4 comes back.
        infos.checkFileExistence(clip, "c.mp4");
        assertEquals("resource error 4", cb.next());
        // A bare path rather than a URL, asking for the clip's own name, also ends in code 4.
        infos.checkFileExistence("/video/20261214/a.mp4", "a.mp4");
        assertEquals("resource error 4", cb.next());
    }

    @Test
    public void renameMovesTheFileAndOverwritesNothing() throws Exception {
        File folder = new File(sdCard.getRoot(), "video/20261215");
        // The space has to reach the server percent-encoded, because the server parses the
        // Destination header with URI.create, which rejects a raw space.
        infos.fileRename("http://" + camera + "/dav/video/20261215/b.mp4", "my clip.mp4");
        assertEquals("renamed", cb.next());
        assertTrue(new File(folder, "my clip.mp4").isFile());
        assertFalse(new File(folder, "b.mp4").exists());
        // Renaming onto the now-taken name fails with code 5, and c.mp4 must still hold its
        // original bytes, so nothing was overwritten.
        infos.fileRename("video/20261215/c.mp4", "my clip.mp4");
        assertEquals("resource error 5", cb.next());
        assertEquals("video/20261215/c.mp4", Files.readString(new File(folder, "c.mp4").toPath()));
        // b.mp4 was renamed away above, so renaming it again also fails with code 5.
        infos.fileRename("video/20261215/b.mp4", "d.mp4");
        assertEquals("resource error 5", cb.next());
    }

    @Test
    public void updatedAddressNamesTheVideosButKeepsTheClient() throws Exception {
        // The listing still finds three videos afterwards, so the client built by initWebDav keeps
        // its original server, while the duration URLs take the new address.
        infos.updateIpAddress("127.0.0.1:1");
        infos.getVideoNumbers();
        assertTrue(cb.next().startsWith("videos 3 "));
        infos.getVideoDurations(false);
        assertTrue(cb.next().startsWith("durations http://127.0.0.1:1/dav/video/20261215/b.mp4= "));
    }

    @Test
    public void listingWithoutDeviceGivesItsErrorCode() throws Exception {
        // This client reaches no server, and each operation reports its own code: 1 for the video
        // count, 2 for durations and 3 for the picture count.
        infos = GetZmerResourceInfos.getZmerResourceInfos(Callbacks.deadAddress(), cb);
        // Its result is not checked here; the calls below must still report their error codes.
        infos.initWebDav(RuntimeEnvironment.getApplication());
        infos.getVideoNumbers();
        assertEquals("resource error 1", cb.next());
        infos.getVideoDurations(false);
        assertEquals("resource error 2", cb.next());
        infos.getPictureNumbers();
        assertEquals("resource error 3", cb.next());
    }
}
