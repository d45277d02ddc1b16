/*
 * Uploads a local video to an FTP server and then registers it with the video service, reporting
 * progress through a static callback. uploadVideo queues the work on a single-thread executor. On
 * a first attempt it saves the file info, asks the service for an FTP address and stores the
 * reply; a repeat attempt for the same path reads those saved prefs and goes straight to
 * startUpload. startUpload either skips the transfer for type "2", or connects, creates the remote
 * directories, and uploads or resumes through uploadFile. Once a transfer is confirmed,
 * submitVideoInfo registers the video, updates its metadata and clears the saved prefs.
 */
package com.sylera.sdk;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 视频上传类，处理视频上传逻辑
 *
 */
public class Uploader {
    /** 上传回调 */
    static UploadCallback callback;
    /** 已经上传的进度 */
    static int progress;
    /** ftp 客户端 */
    private static FTPClient ftpClient;
    /** 上传逐个执行，回调、进度与 ftp 客户端为静态共享 */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * 上传视频入口，处理逻辑，ftp上传等
     * @param context
     * @param videoPath
     * @param videoInfo
     * @param callback
     **/
    public static void uploadVideo(final Context context,
                                   final String videoPath, final JSONObject videoInfo,
                                   final UploadCallback callback) {
        // All the work runs on the executor thread, so uploadVideo returns at once and callback
        // methods are invoked off the caller's thread.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Stored in the static field because startUpload and submitVideoInfo report
                // through it instead of taking it as a parameter, so it must be set before either
                // of them runs.
                Uploader.callback = callback;
                File videoFile = new File(videoPath);
                if (!videoFile.exists()) {
                    Uploader.callback.onFail("{\"err\":\"videopath error, file not exist\",\"errno\":\"000002\"}");
                    return;
                }

                // Prefs for a video are keyed by the MD5 of its path, so the same path always
                // finds the same saved state. A non-empty stored time means an earlier attempt
                // already reached this point, and the address request is skipped.
                String hash_key = FTPComm.md5(videoPath);
                String prev_time = FTPComm.getPref(hash_key, context, "time");
                if(!prev_time.equals("")){
                    //常传时，只需调用 start upload 即可
                    String save_type = FTPComm.getPref(hash_key, context, "trans_type");
                    // Resuming relies on the trans_type saved on the first attempt. Prefs are
                    // cleared only after a successful submit, so an interrupted upload of the same
                    // path comes back through this branch.
                    startUpload(context, videoPath, save_type);
                } else {
                    String sid = videoInfo.optString("sid");
                    if (sid.equals("")) {
                        Uploader.callback.onFail("{\"err\":\"sid is null, please check input json\",\"errno\":\"000003\"}");
                        return;
                    }

                    // 第一从请求FTP上传地址
                    String time = videoInfo.optString("time");
                    // The token is the MD5 of time concatenated with sid; for example, time "100"
                    // and sid "7" hash the string "1007".
                    String token = FTPComm.md5(time + sid);
                    String baseName = videoPath.substring(videoPath.lastIndexOf("/") + 1);
                    // Example: "/sdcard/DCIM/a.b.mp4" gives baseName "a.b.mp4" and ext "mp4". A
                    // name with no dot yields the whole baseName as ext.
                    String ext = baseName.substring(baseName.lastIndexOf(".") + 1);
                    String title = videoInfo.optString("title");
                    String tag = videoInfo.optString("tag");
                    String desc = videoInfo.optString("desc");
                    String category = videoInfo.optString("category");
                    //保存文件信息
                    FTPComm.saveFileInfo(context, videoPath, token, time, sid, baseName, ext, title, tag, desc, category);
                    // Progress 0 is reported before the address request and 1 after it succeeds,
                    // so callers see movement before any bytes are sent.
                    progress = 0;
                    Uploader.callback.onProgress(progress);
                    JSONObject result = FTPComm.requestFtpAddress(context, videoPath, sid, token, ext);
                    Logger.logMessage(result.toString());
                    //返回中带有 api 字段表示请求出错
                    String api = result.optString("api");
                    if (!api.equals("")) {
                        Uploader.callback.onFail(result.toString());
                        // The caller is told of the failure first, then the raw reply is sent to
                        // the exception-log endpoint along with the address URL.
                        JSONObject msg = ApiUrls.toExceptionJson("Exception :the callback result is," + result.toString(), null);
                        String sendResult = FTPComm.sendExceptionLog(context,FTPComm.ftpAddressUrl, msg);
                        Logger.logWithTag("EXCEPTION_LOG", "sendExceptionResult :" + sendResult + " ,host: " + FTPComm.ftpAddressUrl);
                        Logger.logWithTag("EXCEPTION_LOG", "msg: " + msg.toString());
                        return;
                    } else {
                        String save_type = result.optString("trans_type");
                        // Saving the reply before starting lets a later call for the same path
                        // take the stored-prefs branch above.
                        FTPComm.saveUploadInfo(context, videoPath,result,save_type);
                        progress = 1;
                        Uploader.callback.onProgress(progress);
                        startUpload(context,videoPath,save_type);
                    }
                }

            }
        });
    }

    /**
     * 提交至 提交视频数据 接口
     * @param context Context
     * @param videoPath String
     */
    private static void submitVideoInfo(Context context, String videoPath) {
        // Called once the file is on the server, or when no transfer is needed. The reply is
        // expected to be a JSON object carrying a vid. A parse error leaves the result null, which
        // is reported as a network failure.
        String secondJsonResponse = FTPComm.sendRequest(context, videoPath);
        JSONObject secondResultJson = null;

        try {
            secondResultJson = (JSONObject) new JSONTokener(secondJsonResponse).nextValue();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(secondResultJson == null) {
            callback.onFail("{\"err\":\"network error\",\"errno\":\"000001\",\"api\":\"api\"}");
            JSONObject msg = ApiUrls.toExceptionJson("connect saveUrl fail", FTPComm.params);
            String sendResult = FTPComm.sendExceptionLog(context, FTPComm.host,msg);
            Logger.logWithTag("EXCEPTION_LOG", "sendExceptionResult :" + sendResult + " ,host: " + FTPComm.host);
            Logger.logWithTag("EXCEPTION_LOG", "msg: " + msg.toString());
            return;
        }

        // A reply without a vid is passed to onFail unchanged and also sent to the exception log
        // with the request params.
        String vid = secondResultJson.optString("vid");
        if(vid.equals("")) {
            callback.onFail(secondResultJson.toString());
            JSONObject msg = ApiUrls.toExceptionJson("Exception :the callback result is," + secondResultJson.toString(), FTPComm.params);
            String sendResult = FTPComm.sendExceptionLog(context, FTPComm.host,msg);
            Logger.logWithTag("EXCEPTION_LOG", "sendExceptionResult :" + sendResult + " ,host: " + FTPComm.host);
            Logger.logWithTag("EXCEPTION_LOG", "msg: " + msg.toString());
            return;
        }

        //更新视频描述信息
        JSONObject updateResultJson = Video.updateVideoInfo(context, vid, videoPath);
        // The metadata update reads title, desc, tag and category from the prefs for this path, so
        // it has to run before those prefs are cleared below. Its result is only logged and does
        // not decide success.
        Logger.logMessage("update result " + updateResultJson);

        //clear info
        String hash_key = FTPComm.md5(videoPath);
        // The remote file name is read before anything is cleared, because it is itself stored
        // under the hash key. Prefs kept under that name, such as host, are cleared first, then
        // the path's own prefs.
        String remote_file_name = FTPComm.getPref(hash_key, context, "remoteFileName");
        FTPComm.clearPrefs(remote_file_name, context);
        FTPComm.clearPrefs(hash_key, context);

        // Success is reported as 100 followed by onSuccess with the vid; uploadFile never reports
        // 100 itself.
        progress = 100;
        callback.onProgress(progress);
        callback.onSuccess("{\"videoId\":\""+ vid +"\"}");
    }

    /**
     * 开始上传，正常流程会直接调用此方法
     * @param context
     * @param videoPath
     * @param save_type
     */
    static void startUpload(Context context,String videoPath,String save_type){

        //转码，上传视频信息
        if(save_type.equals("2")){
            // Transfer type "2" needs no file transfer, so progress jumps to 99 and the video is
            // submitted directly.
            progress = 99;
            callback.onProgress(progress);
            submitVideoInfo(context,videoPath);
            return;
        }

        //视频文件上传
        String hash_key = FTPComm.md5(videoPath);
        // These values were saved on the first attempt. host is stored under the remote file name
        // rather than the path hash, so remote_file_name must be read first.
        String remote_file_name = FTPComm.getPref(hash_key, context, "remoteFileName");
        String ext = FTPComm.getPref(hash_key, context, "ext_name");
        String sid = FTPComm.getPref(hash_key, context, "sid");
        String host = FTPComm.getPref(remote_file_name, context, "host");
        Logger.logMessage("connect host" + host);
        FTPComm.UploadStatus status;
        //验证文件
        File videoFile = new File(videoPath);
        if (!videoFile.exists()) {
            Logger.logMessage("{\"err\":\"videopath error, file not exist\",\"errno\":\"000002\"}");
            return;
        }
        //开始上传
        try{
            // One client is shared by all uploads. The finally block below disconnects it on every
            // exit path, including the returns inside this try.
            ftpClient = getClient();
            ftpClient.connect(host, FTP.DEFAULT_PORT);
            boolean connectsuccess;
            //login
            String username = "YOUR_FTP_USERNAME";
            String password = "YOUR_FTP_PASSWORD";
            // After connection attempt, you should check the reply code to verify
            // success.
            if (FTPReply.isPositiveCompletion(ftpClient.getReplyCode()) && ftpClient.login(username, password)) {
                // The connection counts as successful only when the greeting reply is positive and
                // login succeeds; otherwise the client is disconnected here and the failure is
                // reported further down.
                connectsuccess = true;
            }else{
                disconnect();
                connectsuccess = false;
            }
            if(connectsuccess){
                String remote = remote_file_name;
                FTPComm.UploadStatus createDirectoryState = FTPComm.UploadStatus.Create_Directory_Success;
                // For a remote name like "/a/b/c.mp4", the directories are created and entered,
                // and only "c.mp4" is kept as the name relative to that working directory.
                if(remote.contains("/")){
                    createDirectoryState = createRemoteDirs(remote);
                    remote = remote.substring(remote.lastIndexOf("/")+1);
                }
                if(createDirectoryState == FTPComm.UploadStatus.Create_Directory_Fail){
                    status = FTPComm.UploadStatus.Create_Directory_Fail;
                }else{
                    //检查远程目标文件是否存在
                    ftpClient = getClient();
                    // Passive mode, binary file type and GBK control encoding are set after the
                    // directory step and before the listing and the transfer; binary type keeps
                    // the video bytes unaltered.
                    configureClient();
                    //using dirname as remote file directory, we need to get file name
                    String encodedRemote = new String(remote.getBytes("GBK"), "iso-8859-1");

                    // The GBK bytes of the name are wrapped one byte per char through ISO-8859-1.
                    // Exactly one listing match means the remote file exists; any other count
                    // starts a fresh upload from byte 0.
                    FTPFile[] files = ftpClient.listFiles(encodedRemote);
                    if (files.length != 1) {
                        //远程文件不存在，则新建文件，从0字节开始上传
                        status = uploadFile(context, videoPath, remote, 0);
                    }
                    else{
                        // The size comparison picks the case. For example, remote 51200 and local
                        // 102400 resumes from byte 51200. Equal sizes mean the file is already
                        // complete, and a larger remote file becomes a failure status.
                        long remoteSize = files[0].getSize();
                        long localSize = videoFile.length();
                        if(remoteSize==localSize){
                            //文件已经存在
                            status = FTPComm.UploadStatus.File_Exits;
                        }
                        else if(remoteSize>localSize){
                            status = FTPComm.UploadStatus.Remote_Bigger_Local;
                        }
                        else {
                            //尝试移动文件内读取指针,实现断点续传
                            status = uploadFile(context, videoPath, remote, remoteSize);
                            // If the resumed transfer is not confirmed, the partial remote file is
                            // deleted and the whole file is sent again from byte 0; a failed
                            // delete becomes its own status.
                            if (status == FTPComm.UploadStatus.Upload_From_Break_Failed) {
                                //如果断点续传没有成功，则删除服务器上文件，重新上传
                                if(!ftpClient.deleteFile(remote)) {
                                    status = FTPComm.UploadStatus.Delete_Remote_Faild;
                                }
                                else {
                                    status = uploadFile(context, videoPath, remote, 0);
                                }
                            }
                        }
                    }
                }

                Logger.logMessage("upload status " + status);
                // For the success statuses returned by uploadFile, submitVideoInfo has already run
                // inside uploadFile, so only File_Exits submits here. Any other status is passed
                // to onFail as its enum name.
                if (status.equals(FTPComm.UploadStatus.Upload_New_File_Success) || status.equals(FTPComm.UploadStatus.File_Exits)
                        || status.equals(FTPComm.UploadStatus.Upload_From_Break_Success)) {

                    Logger.logMessage("upload success " + status);
                    if(status == FTPComm.UploadStatus.File_Exits)
                    {
                        progress = 99;
                        callback.onProgress(progress);
                        submitVideoInfo(context, videoPath);
                    }
                }else{
                    callback.onFail(status + "");
                }
                return;
            }
            else{
                Logger.logMessage("connect fail" + host);
                // A failed connect or login is reported to the caller and then logged to the
                // exception endpoint with the FTP host.
                callback.onFail("{\"err\":\"ftp connect fail, please try again\",\"errno\":\"000004\"}");
                JSONObject msg = ApiUrls.toExceptionJson("connect ftp fail", null);
                String sendResult = FTPComm.sendExceptionLog(context, host,msg);
                Logger.logWithTag("EXCEPTION_LOG", "sendExceptionResult :" + sendResult + " ,host: " + host);
                Logger.logWithTag("EXCEPTION_LOG", "msg: " + msg.toString());
                return;
            }
        }catch(Exception e){
            // Any exception during connect, listing or transfer is reported as a connection
            // failure and logged remotely with the exception text.
            e.printStackTrace();
            callback.onFail("{\"err\":\"ftp connect fail, please try again\",\"errno\":\"000004\"}");
            JSONObject msg = ApiUrls.toExceptionJson(e.toString(), null);
            String sendResult = FTPComm.sendExceptionLog(context, host,msg);
            Logger.logWithTag("EXCEPTION_LOG", "sendExceptionResult :" + sendResult + " ,host: " + host);
            Logger.logWithTag("EXCEPTION_LOG", "msg: " + msg.toString());
            return;

        }finally{
            // Runs after every return and exception above, closing the control connection if it is
            // still open.
            disconnect();
        }
    }

    /**
     * 切换目录创建目录
     * @param remote
     * @return
     * @throws IOException
     */
    private static FTPComm.UploadStatus createRemoteDirs(String remote) throws IOException {
        // Walks the directory part of remote one segment at a time, entering each segment and
        // creating it when the change fails. On success the working directory is left at the
        // deepest segment, which the relative file name used later depends on.
        FTPComm.UploadStatus result = FTPComm.UploadStatus.Create_Directory_Success;
        // The trailing slash is kept so the loop finds an end index for every segment; for
        // example, "/a/b/c.mp4" gives "/a/b/".
        String directory = remote.substring(0, remote.lastIndexOf("/") + 1);

        // change to directory to remote
        String encodedDirectory = new String(directory.getBytes("GBK"), "iso-8859-1");
        boolean dirExists = ftpClient.changeWorkingDirectory(encodedDirectory);
        // Nothing is created when the directory is the root or when the whole path can be entered
        // in one step.
        if ((!directory.equalsIgnoreCase("/")) && !dirExists) {
            int start, end;
            if (directory.startsWith("/")) {
                start = 1;
            } else {
                start = 0;
            }
            end = directory.indexOf("/", start);
            // Trace for "/a/b/": start 1 and end 2 give "a"; then start 3 and end 4 give "b"; then
            // start is 5 and end is -1, so end <= start ends the loop.
            while (true) {
                String subDirectory = new String(remote
                        .substring(start, end).getBytes("GBK"), "iso-8859-1");

                if (!ftpClient.changeWorkingDirectory(subDirectory)) {

                    // If a segment can be neither entered nor created, the method returns
                    // Create_Directory_Fail, leaving the working directory at the last segment
                    // reached.
                    if (!ftpClient.makeDirectory(subDirectory)) {
                        return FTPComm.UploadStatus.Create_Directory_Fail;
                    }
                    ftpClient.changeWorkingDirectory(subDirectory);
                }
                start = end + 1;
                end = directory.indexOf("/", start);
                // check if all dir is created
                if (end <= start) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * 文件上传
     * @param context
     * @param localName
     * @param remote
     * @param remoteSize
     * @return
     * @throws IOException
     */
    private static FTPComm.UploadStatus uploadFile(Context context, String localName,
                                                   String remote, long remoteSize) throws IOException {
        // Sends the local file from remoteSize onward through an append stream, then asks the
        // server to confirm the transfer. When it is confirmed, this method calls submitVideoInfo
        // itself before returning, so callers must not submit again for the success statuses.
        FTPComm.UploadStatus status;

        //打开本地文件流
        File f = new File(localName);
        //文件总长度，用于计算进度
        long length = f.length();
        // process counts the bytes already on the server plus the bytes sent, so percentages
        // include the resumed part.
        long process = 0;
        RandomAccessFile raf = new RandomAccessFile(f, "r");
        remote = new String(remote.getBytes("GBK"), "iso-8859-1");
        OutputStream out = ftpClient.appendFileStream(remote);
        //断点续传
        if(remoteSize>0){
            // A positive remoteSize skips that many local bytes, so appending continues from where
            // the remote copy ends.
            ftpClient.setRestartOffset(remoteSize);
            process=remoteSize;
            raf.seek(remoteSize);
        }
        byte[] bytes = new byte[1024];
        int c;

        int count = 0;
        while ((c = raf.read(bytes)) != -1) {
            out.write(bytes, 0, c);
            process += c;
            // 每读取 11 块或读到不足一块时更新一次进度
            if(++count > 10 || c<1024){
                count = 0;
                // Example: a 102400-byte file uploaded from 0 first reports 11, after 11 reads
                // (11264 bytes). Resuming at 51200 first reports 61, since 62464 * 100 / 102400 =
                // 61. Only increases are reported, and 100 is left for submitVideoInfo.
                int processInt = (int) (process * 100 / length);
                if (processInt > progress) {
                    progress = processInt;
                    if(progress<100)
                        callback.onProgress(progress);
                }
            }
        }
        // 上传完之后刷新缓冲
        out.flush();
        raf.close();
        out.close();
        // completePendingCommand reads the server's final reply for the data transfer, so it must
        // come after the stream is closed.
        boolean result = ftpClient.completePendingCommand();
        // 传输确认完成后提交视频信息
        if (result) {
            submitVideoInfo(context, localName);
        }

        // The status records whether this was a resume (remoteSize > 0) or a fresh upload, and
        // whether the server confirmed it.
        if (remoteSize > 0) {
            status = result ? FTPComm.UploadStatus.Upload_From_Break_Success
                    : FTPComm.UploadStatus.Upload_From_Break_Failed;
        } else {
            status = result ? FTPComm.UploadStatus.Upload_New_File_Success
                    : FTPComm.UploadStatus.Upload_New_File_Failed;
        }

        return status;

    }

    /**
     * Creates the shared client lazily on first use and returns the same instance afterwards;
     * synchronized guards only that creation.
     */
    private static synchronized FTPClient getClient(){
        if(ftpClient == null){
            ftpClient = new FTPClient();
        }
        return ftpClient;
    }
    /**
     * Disconnects only a client that is connected; an error while closing is printed and not
     * rethrown.
     */
    private static void disconnect(){
        if(ftpClient != null && ftpClient.isConnected()){
            try{
                ftpClient.disconnect();
            }catch(IOException ioe){
                ioe.printStackTrace();
            }
        }
    }


    /**
     * IOExceptions from these settings are printed and not rethrown, so the upload goes on to the
     * listing and transfer.
     */
    private static void configureClient(){
        try{
            ftpClient.enterLocalPassiveMode();
            ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
            ftpClient.setControlEncoding("GBK");
        }catch(IOException ioe){
            ioe.printStackTrace();
        }

    }

    /** 上传回调 */
    public interface UploadCallback {
        /**
         * 返回上传百分比
         * @param progress
         */
        public void onProgress(int progress);
        /**
         * 返回出错内容
         * @param msg
         */
        public void onFail(String msg);
        /**
         * 返回上传成功内容
         * @param msg
         */
        public void onSuccess(String msg);
    }
}
