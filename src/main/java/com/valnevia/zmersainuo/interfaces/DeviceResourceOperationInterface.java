/*
 * Callbacks for SD-card resource work: file counts with their paths, video durations, a free-name
 * check and renames. Every failure goes through the one method keyed by error code.
 */
package com.valnevia.zmersainuo.interfaces;

import com.valnevia.zmersainuo.entity.VideoInfoEntity;

import java.util.List;

/**
 * 设备SD卡资源操作的回调，在调用者的线程中调用
 */
public interface DeviceResourceOperationInterface {

    /**
     * @param isVideo true：视频，false：图片
     */
    void onGetFileNumsSuccess(boolean isVideo, int fileNums, List<String> filePaths);

    /**
     * Each entry pairs a video URL with its mm:ss duration.
     */
    void onGetVideoDurationsSuccess(List<VideoInfoEntity> videoInfos);

    void onCheckFileNoExistenceSuccess();

    void onRenameSuccess();

    /**
     * @param errorCode 1：获取视频数量失败，2：获取视频时长失败，3：获取图片数量失败，4：新文件名已存在，5：重命名失败
     */
    void onOperationFailed(int errorCode, String msg);
}
