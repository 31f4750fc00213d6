/*
 * Lists media files on a device over WebDAV and renames them, reporting every outcome through a
 * DeviceResourceOperationInterface callback. One shared instance keeps the address, client and
 * callback in static fields. initWebDav must run after the address is set and before any request,
 * because every operation executes on mClient. Each public request starts one asynchronous
 * operation whose result returns to remoteOperationListener, which dispatches by operation type
 * and, for folder reads, by folderReadMode. Folder reads walk numerically named subfolders one at
 * a time, collecting matching file paths in per-mode lists until none remain, then report once.
 */
package com.valnevia.zmersainuo.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.valnevia.zmersainuo.entity.VideoInfoEntity;
import com.valnevia.zmersainuo.interfaces.DeviceResourceOperationInterface;
import com.valnevia.zmersainuo.webdav.common.OwnCloudClient;
import com.valnevia.zmersainuo.webdav.common.OwnCloudClientFactory;
import com.valnevia.zmersainuo.webdav.common.OwnCloudCredentialsFactory;
import com.valnevia.zmersainuo.webdav.common.operations.OnRemoteOperationListener;
import com.valnevia.zmersainuo.webdav.common.operations.RemoteOperation;
import com.valnevia.zmersainuo.webdav.common.operations.RemoteOperationResult;
import com.valnevia.zmersainuo.webdav.resources.files.ExistenceCheckRemoteOperation;
import com.valnevia.zmersainuo.webdav.resources.files.ReadRemoteFolderOperation;
import com.valnevia.zmersainuo.webdav.resources.files.RemoteFile;
import com.valnevia.zmersainuo.webdav.resources.files.RenameRemoteFileOperation;

import java.util.ArrayList;
import java.util.List;

public class GetZmerResourceInfos {

    /**
     * Also used as the lock in getZmerResourceInfos; it is never reassigned here, so every caller
     * synchronizes on the same object.
     */
    private static String TAG =GetZmerResourceInfos.class.getSimpleName();
    /**
     * Stays null until initWebDav runs, so every request method depends on initWebDav having been
     * called first.
     */
    private static  OwnCloudClient mClient;
    private static  Uri serverUri;
    /**
     * Used to build serverUri in initWebDav and again, at report time, to form video URLs in
     * onSuccessfulGetVideoDurations.
     */
    private static String mIpAddress ;
    /**
     * Replaced on each getZmerResourceInfos call, so only the most recent caller receives results.
     */
    private static DeviceResourceOperationInterface mDeviceResourceOperationInterface;
    private static GetZmerResourceInfos mGetZmerResourceInfos;
    /**
     * Mode 1 keeps .mp4 paths here and queues numeric subfolder paths in listVideoDocuments. Mode
     * 3 uses the two picture lists the same way, and mode 2 uses mVideoDocuments and mVideoPaths.
     * Each start method clears only its own pair.
     */
    private List<String> listVideoPaths = new ArrayList<>();
    private List<String> listPicturePaths = new ArrayList<>();
    private List<String> listVideoDocuments = new ArrayList<>();
    private List<String> listPictureDocuments = new ArrayList<>();
    private List<String> mVideoDocuments = new ArrayList<>();
    private List<String> mVideoPaths = new ArrayList<>();
    /**
     * 1 counts videos under /video, 2 builds video entities under /video, 3 counts pictures under
     * /snapshots; with any other value, such as the initial 0, folder-read results are ignored.
     */
    private int folderReadMode ;
    private boolean mGetVideoDuration;
    /**
     * A no-argument Handler binds to the Looper of the thread that creates it, so the first
     * getZmerResourceInfos call must come from a thread with a Looper; this handler is passed to
     * every execute call.
     */
    private Handler handler = new Handler();

    private GetZmerResourceInfos(){

    }

    /**
     * Returns the shared instance and creates it on the first call. Each call also replaces the
     * callback and address for every user of the instance. It does not rebuild the client, so a
     * changed address needs initWebDav again.
     */
    public static GetZmerResourceInfos getZmerResourceInfos(String ipAddress, DeviceResourceOperationInterface deviceResourceOperationInterface){
        synchronized (TAG){
            if (mGetZmerResourceInfos == null){
                mGetZmerResourceInfos = new GetZmerResourceInfos();
            }
            mDeviceResourceOperationInterface = deviceResourceOperationInterface;
            mIpAddress = ipAddress;
            return mGetZmerResourceInfos;
        }
    }

    public boolean initWebDav(Context context){
        if(mIpAddress != null){
            serverUri = Uri.parse("http://"+mIpAddress);
            mClient = OwnCloudClientFactory.createOwnCloudClient(serverUri,context,true);
            mClient.setCredentials(OwnCloudCredentialsFactory.newBasicCredentials(null,null));
            return true;
        }else{
            return false;
        }

    }

    /**
     * Only the stored address changes; mClient keeps targeting the previous server until
     * initWebDav runs again, while video URLs built afterwards use the new address.
     */
    public void updateIpAddress(String ipAddress){
        mIpAddress = ipAddress;
    }

    public void fileRename(String oldPath,String newFileName) {
        if (oldPath != null && !oldPath.equals("") && newFileName != null) {
            String oldName = "a";
            if(oldPath.contains("/")){
                oldName = oldPath.substring(oldPath.lastIndexOf("/") + 1);
                if(oldPath.contains("http://") && oldPath.contains("/dav")){
                    oldPath = oldPath.substring(oldPath.indexOf("/video") + 1);
                }
                RenameRemoteFileOperation renameRemoteFileOperation = new RenameRemoteFileOperation(oldName, oldPath, newFileName, false);

                renameRemoteFileOperation.execute(mClient, remoteOperationListener, handler);
            }

        }
    }
    /**
     * The walk ends with onGetFileNumsSuccess(false, count, paths) or failure code 3.
     */
    public void getPictureNumbers(){
        folderReadMode = 3;//判断是获取图片数量
        listPictureDocuments.clear();
        listPicturePaths.clear();
        RemoteOperation refreshOperation =
                new ReadRemoteFolderOperation("/snapshots");
        refreshOperation.execute(mClient, remoteOperationListener, handler);
    }

    /**
     * The walk ends with onGetFileNumsSuccess(true, count, paths) or failure code 1.
     */
    public void getVideoNumbers(){
        folderReadMode = 1;//判断是是获取视频数量
        listVideoDocuments.clear();
        listVideoPaths.clear();
        RemoteOperation refreshOperation =
                new ReadRemoteFolderOperation("/video");
        refreshOperation.execute(mClient, remoteOperationListener, handler);
    }

    //读取子目录，结果按当前的 folderReadMode 处理
    private void readSubfolder(String path){
        RemoteOperation refreshOperation =
                new ReadRemoteFolderOperation(path);
        refreshOperation.execute(mClient, remoteOperationListener, handler);
    }

    /**
     * When getVideoDuration is false, each entity gets an empty duration and
     * CommonUtils.getVideoDuration is not called. The walk ends with onGetVideoDurationsSuccess or
     * failure code 2.
     */
    public void getVideoDurations(boolean getVideoDuration){
        folderReadMode = 2;//判断是是获取视频时长
        mGetVideoDuration = getVideoDuration;//是否获取时长
        mVideoDocuments.clear();
        mVideoPaths.clear();
        RemoteOperation refreshOperation =
                new ReadRemoteFolderOperation("/video");
        refreshOperation.execute(mClient, remoteOperationListener, handler);
    }

    /**
     * Results are routed by the shared folderReadMode, and subfolder reads reuse it, so
     * starting another folder read before the last one reports makes its pending results take the
     * new mode's path.
     */
    private OnRemoteOperationListener remoteOperationListener = new OnRemoteOperationListener() {
        @Override
        public void onRemoteOperationFinish(RemoteOperation operation, RemoteOperationResult result) {
            // A failed subfolder read ends the walk with that mode's failure code, and the partial
            // lists stay until the next start method clears them. The existence check is inverted:
            // its failure means the new name is free and goes to onSuccessCheckFileExistence,
            // while its success reports code 4.
            if (!result.isSuccess()) {
                Log.e(TAG, result.getLogMessage(), result.getException());
                if (operation instanceof ReadRemoteFolderOperation) {
                    if(folderReadMode == 2){
                        if(mDeviceResourceOperationInterface != null)mDeviceResourceOperationInterface.onOperationFailed(2,"ip地址错误，或网络异常");
                    }else if(folderReadMode == 1){
                        if(mDeviceResourceOperationInterface != null)mDeviceResourceOperationInterface.onOperationFailed(1,"ip地址错误，或网络异常");
                    }else if(folderReadMode == 3) {
                        if (mDeviceResourceOperationInterface != null)
                            mDeviceResourceOperationInterface.onOperationFailed(3, "ip地址错误，或网络异常");
                    }
                }  else if(operation instanceof RenameRemoteFileOperation){
                    if(mDeviceResourceOperationInterface != null)mDeviceResourceOperationInterface.onOperationFailed(5,"ip地址错误或原文件不存在！");
                }else if(operation instanceof ExistenceCheckRemoteOperation){
                    onSuccessCheckFileExistence((ExistenceCheckRemoteOperation) operation, result);
                }
            } else {
                if (operation instanceof ReadRemoteFolderOperation) {
                    if(folderReadMode == 2) {
                        onSuccessfulGetVideoDurations((ReadRemoteFolderOperation) operation, result);
                    }else if(folderReadMode == 1){
                        onSuccessfulRefreshVideos((ReadRemoteFolderOperation) operation, result);
                    }else if(folderReadMode == 3){
                        onSuccessfulRefreshPictures((ReadRemoteFolderOperation) operation, result);
                    }
                } else if(operation instanceof RenameRemoteFileOperation){
                    onSuccessfulRename((RenameRemoteFileOperation) operation, result);
                }else if(operation instanceof ExistenceCheckRemoteOperation){
                    if (mDeviceResourceOperationInterface != null)mDeviceResourceOperationInterface.onOperationFailed(4, "新文件名已存在！");
                }

            }
        }
    };

    /**
     * The result is not inspected, so every failed check, whatever its cause, is reported as the
     * name being free.
     */
    private void onSuccessCheckFileExistence(ExistenceCheckRemoteOperation operation, RemoteOperationResult result){
        if(mDeviceResourceOperationInterface != null && operation != null){
            mDeviceResourceOperationInterface.onCheckFileNoExistenceSuccess();
        }
    }

    /**
     * Sorts each entry by its last path segment. An all-digit name, as judged by
     * CommonUtils.isNumeric, is queued as a subfolder, and a name containing ".jpg" is kept as a
     * picture. Anything else, including an empty segment, is dropped.
     */
    private void onSuccessfulRefreshPictures(ReadRemoteFolderOperation operation,RemoteOperationResult result){
        List<RemoteFile> files = new ArrayList<>();
        for (Object file : result.getData()) {
            files.add((RemoteFile) file);
        }
        if (files != null) {
            for (RemoteFile file : files) {
                String path = file.getRemotePath();
                String documentName = path.substring(path.lastIndexOf("/") + 1);
                if (documentName != null && !documentName.equals("") && CommonUtils.isNumeric(documentName)) {
                    listPictureDocuments.add(path);
                } else {
                    if (documentName.contains(".jpg")) listPicturePaths.add(path);
                }
            }
        }
        if(listPictureDocuments != null && listPictureDocuments.size()>0) {
            Log.d(TAG, "size: " + listPictureDocuments.size());
            // The body returns on its first pass, so only the last queued subfolder is read and
            // removed now. Its result re-enters this method through the listener, and the walk
            // goes on until the queue is empty. Example: with queue [12, 15], 15 is read first and
            // then 12, each adding its own numeric subfolders to the same queue.
            for (int i = listPictureDocuments.size() - 1; i >= 0; i--) {
                readSubfolder(listPictureDocuments.get(i));
                listPictureDocuments.remove(i);
                return;
            }
        }
        // Reached only once no subfolder is pending, so a walk makes one report, with the total
        // across all folders visited.
        if(listPictureDocuments.size() <= 0){
            Log.d(TAG, "result: " + listPicturePaths.size());
            if (mDeviceResourceOperationInterface != null) {
                if (listPicturePaths == null){
                    mDeviceResourceOperationInterface.onGetFileNumsSuccess(false,0,null);
                }else {
                    mDeviceResourceOperationInterface.onGetFileNumsSuccess(false,listPicturePaths.size(),listPicturePaths);
                }
            }
        }
    }

    /**
     * Same walk as onSuccessfulRefreshPictures over the video lists, keeping names that contain
     * ".mp4" and reporting with true as the first argument.
     */
    private void onSuccessfulRefreshVideos(ReadRemoteFolderOperation operation,RemoteOperationResult result){
        List<RemoteFile> files = new ArrayList<>();
        for (Object file : result.getData()) {
            files.add((RemoteFile) file);
        }
        if (files != null) {
            for (RemoteFile file : files) {
                String path = file.getRemotePath();
                String documentName = path.substring(path.lastIndexOf("/") + 1);
                if (documentName != null && !documentName.equals("") && CommonUtils.isNumeric(documentName)) {
                    listVideoDocuments.add(path);
                } else {
                    if (documentName.contains(".mp4")) listVideoPaths.add(path);
                }
            }
        }
        if(listVideoDocuments != null && listVideoDocuments.size()>0) {
            Log.d(TAG, "size: " + listVideoDocuments.size());
            for (int i = listVideoDocuments.size() - 1; i >= 0; i--) {
                readSubfolder(listVideoDocuments.get(i));
                listVideoDocuments.remove(i);
                return;
            }
        }
        if(listVideoDocuments.size() <= 0){
            Log.d(TAG, "result: " + listVideoPaths.size());
            if (mDeviceResourceOperationInterface != null) {
                if (listVideoPaths == null){
                    mDeviceResourceOperationInterface.onGetFileNumsSuccess(true,0,null);
                }else {
                    mDeviceResourceOperationInterface.onGetFileNumsSuccess(true,listVideoPaths.size(),listVideoPaths);
                }
            }
        }
    }

    /**
     * Same walk as the video count, but it uses mVideoDocuments and mVideoPaths, and the final
     * report turns each path into a VideoInfoEntity.
     */
    private void onSuccessfulGetVideoDurations(ReadRemoteFolderOperation operation,RemoteOperationResult result){
        List<RemoteFile> files = new ArrayList<>();
        for (Object file : result.getData()) {
            files.add((RemoteFile) file);
        }
        if (files != null) {
            for (RemoteFile file : files) {
                String path = file.getRemotePath();
                String documentName = path.substring(path.lastIndexOf("/") + 1);
                if (documentName != null && !documentName.equals("") && CommonUtils.isNumeric(documentName)) {
                    mVideoDocuments.add(path);
                } else {
                    if (documentName.contains(".mp4")) mVideoPaths.add(path);
                }
            }
        }
        if(mVideoDocuments != null && mVideoDocuments.size()>0) {
            Log.d(TAG, "size: " + mVideoDocuments.size());
            for (int i = mVideoDocuments.size() - 1; i >= 0; i--) {
                readSubfolder(mVideoDocuments.get(i));
                mVideoDocuments.remove(i);
                return;
            }
        }
        if(mVideoDocuments.size() <= 0){
            Log.d(TAG, "result: " + mVideoPaths.size());
            if (mDeviceResourceOperationInterface != null) {
                if (mVideoPaths != null){
                    List<VideoInfoEntity> entities = new ArrayList<>();
                    for(int i=0; i< mVideoPaths.size(); i++){
                        VideoInfoEntity entity = new VideoInfoEntity();
                        String videoPath  = mVideoPaths.get(i);
                        entity.setVideopath("http://"+mIpAddress+"/dav"+videoPath);
                        if(mGetVideoDuration){
                            // Runs once per file inside this loop, so the callback below is made
                            // only after this call has returned for every file.
                            String duration = CommonUtils.getVideoDuration(videoPath,mIpAddress);
                            entity.setDuration(duration);
                        }else{
                            entity.setDuration("");
                        }
                        entities.add(entity);
                    }
                    Log.d(TAG,"entity: "+entities.size()+",list: "+entities.toString());
                    mDeviceResourceOperationInterface.onGetVideoDurationsSuccess(entities);
                }else {
                    mDeviceResourceOperationInterface.onGetVideoDurationsSuccess(null);//回传空
                }
            }
        }
    }



    private void onSuccessfulRename(RenameRemoteFileOperation operation, RemoteOperationResult result) {
        if (mDeviceResourceOperationInterface != null) mDeviceResourceOperationInterface.onRenameSuccess();
    }

    public void checkFileExistence(String oldFilePath,String renameFileName){
        if (oldFilePath != null && !oldFilePath.equals("") && renameFileName != null) {
            if(oldFilePath.contains("/")){
                String filePath = oldFilePath.substring(0,oldFilePath.lastIndexOf("/")+1);
                String filePath1 = filePath + renameFileName;
                // Unlike fileRename, the cut here depends on "/video" being present rather than
                // "/dav".
                if(filePath1 != null && filePath1.contains("http://")&& filePath1.contains("/video")){
                    filePath1 = filePath1.substring(filePath1.indexOf("/video") + 1);
                }

                Log.d(TAG,"filePath: "+oldFilePath);
                ExistenceCheckRemoteOperation existenceCheckRemoteOperation = new ExistenceCheckRemoteOperation(filePath1, false);

                existenceCheckRemoteOperation.execute(mClient,remoteOperationListener,handler);

            }

        }
    }
}
