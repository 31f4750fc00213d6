/*
 * Builds an ffmpeg command line that pulls one frame at a given second from an HTTP /dav/video
 * source into an image file, then runs it through the native command entry point. getFrame returns
 * -1 before reaching native code when a path is empty, holds whitespace or fails the source check,
 * or when time is not positive.
 */
package tv.danmaku.ijk.media.player;

public class AvClipCore {

    static {
        System.loadLibrary("ijkffmpeg");
        // Both libraries load once, before any native call; a missing one makes class loading
        // fail.
        System.loadLibrary("AvClipCore");
    }
    /**
     *
     * cmd命令行
     *
     * @param strCmd  命令字串
     * @return 成功执行返回0
     */
    private native int command(String strCmd);

    /**
     * 从视频中获取一帧
     * @param videoPath 视频路径[仅支持通过http访问的/dav/video路径]
     * @param time 视频播放时间
     * @param thumbnailSavePath 提取的缩略图保存到哪个地址
     * @return 命令执行结果，参数无效时返回-1
     */
    public int getFrame(String videoPath, int time, String thumbnailSavePath) {
        String strAvCommand = "";

        if(videoPath == null || videoPath.equals("") || thumbnailSavePath == null || thumbnailSavePath.equals("")){
            return -1;
        }

        // 命令按空白分隔参数，路径中不能含有空白字符，输出路径不能以'-'开头
        if (containsWhitespace(videoPath) || containsWhitespace(thumbnailSavePath)
                || thumbnailSavePath.startsWith("-")) {
            return -1;
        }

        // Zero is rejected as well, so a frame at second 0 cannot be requested.
        if (time <= 0) {
            return -1;
        } else {

            // Both substrings only need to occur somewhere in the path. With time 5 the result is
            // "ffmpeg -i <path> -y -f image2 -ss 5 -vframes 1 <out>", where -y overwrites an
            // existing file.
            if (videoPath.contains("http://") && videoPath.contains("/dav/video")) {
                strAvCommand = "ffmpeg -i "
                        + videoPath
                        + " -y -f image2 -ss " + time + " -vframes 1 "
                        + thumbnailSavePath;
            } else {
                return -1;
            }

            // 路径中可能含有'%'（如URL编码），不能作为格式串使用
            //调用FFmpeg接口，执行命令
            return this.command(strAvCommand);
        }
    }

    /**
     * Character.isWhitespace also matches tabs and line breaks, not only spaces.
     */
    private static boolean containsWhitespace(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (Character.isWhitespace(value.charAt(i))) {
                return true;
            }
        }
        return false;
    }
}
