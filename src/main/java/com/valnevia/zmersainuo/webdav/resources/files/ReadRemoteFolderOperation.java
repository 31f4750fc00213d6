/*
 * Lists one folder level with a PROPFIND request and parses every DAV:href in the 207 multistatus
 * reply into a RemoteFile path relative to /dav. The entry for the folder itself is kept but
 * marked with a trailing slash, so callers can tell it apart from its children. Any status other
 * than 207 gives a failed result with an empty data list.
 */
package com.valnevia.zmersainuo.webdav.resources.files;

import android.net.Uri;

import com.valnevia.zmersainuo.webdav.common.OwnCloudClient;
import com.valnevia.zmersainuo.webdav.common.operations.RemoteOperation;
import com.valnevia.zmersainuo.webdav.common.operations.RemoteOperationResult;

import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.w3c.dom.NodeList;

/**
 * 读取文件夹（PROPFIND，Depth 1），结果为每个子项的RemoteFile，路径不以"/"结尾；
 * 文件夹本身的路径以"/"结尾
 */
public class ReadRemoteFolderOperation extends RemoteOperation {

    /**
     * Asks only for resourcetype, which keeps the reply small; nothing but the hrefs is read back.
     */
    private static final String PROPFIND_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<d:propfind xmlns:d=\"DAV:\"><d:prop><d:resourcetype/></d:prop></d:propfind>";

    private final String mRemotePath;

    public ReadRemoteFolderOperation(String remotePath) {
        mRemotePath = remotePath;
    }

    @Override
    protected RemoteOperationResult run(OwnCloudClient client) throws Exception {
        RequestBody body = RequestBody.create(MediaType.parse("application/xml; charset=utf-8"), PROPFIND_BODY);
        // Depth 1 limits the reply to the folder and its direct children.
        try (Response response = client.execute("PROPFIND", mRemotePath, body, "Depth", "1")) {
            if (response.code() != 207) {
                return new RemoteOperationResult(false, response.code());
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for getElementsByTagNameNS to match hrefs whatever
            // prefix the server uses.
            factory.setNamespaceAware(true);
            NodeList hrefs = factory.newDocumentBuilder().parse(response.body().byteStream())
                    .getElementsByTagNameNS("DAV:", "href");
            // Normalised the same way as each href, so "video/" and "/video" both compare as
            // "/video".
            String folder = trimSlash(mRemotePath.startsWith("/") ? mRemotePath : "/" + mRemotePath);
            ArrayList<Object> files = new ArrayList<>();
            for (int i = 0; i < hrefs.getLength(); i++) {
                // getPath drops any scheme and host and decodes percent escapes, so
                // "/dav/video/a%20b.mp4" yields "/dav/video/a b.mp4".
                String path = Uri.parse(hrefs.item(i).getTextContent().trim()).getPath();
                if (path.startsWith("/dav")) {
                    // Removes the four characters of "/dav", so the paths match the form that
                    // OwnCloudClient takes.
                    path = path.substring(4);
                }
                path = trimSlash(path);
                // Only an exact match with the requested folder gets the trailing slash back;
                // every child keeps a path without one.
                files.add(new RemoteFile(path.equals(folder) ? folder + "/" : path));
            }
            RemoteOperationResult result = new RemoteOperationResult(true, response.code());
            result.setData(files);
            return result;
        }
    }

    private static String trimSlash(String path) {
        // Removes only one trailing slash, so "/" becomes "".
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }
}
