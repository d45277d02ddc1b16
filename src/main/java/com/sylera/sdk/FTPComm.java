/*
 * Static helpers for HTTP, shared preferences, device details, request signing and per-video
 * upload records. Requests run as tasks on a four-thread pool that shares one pooled Apache
 * HttpClient, and callers block on each Future, so every call still waits for its response. Upload
 * state is kept in two levels of preferences. saveFileInfo stores a remote file name in a file
 * named by the MD5 of the video path. saveUploadInfo and sendRequest then use that remote name as
 * the preferences file for the server's upload parameters, so saveFileInfo must run first for a
 * given path, or the remote name read back is empty.
 */
package com.sylera.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Static access class provides some methods of communication with host,
 * manages the SharedPreferences and network connection,
 */
class FTPComm {
    /**
     * Created lazily by the synchronized getExecutor; go through that getter rather than this
     * field.
     */
    private static ExecutorService executor;
    /**
     * One client shared by the pool threads, which is why it uses a thread-safe connection
     * manager; it is built on first use in getHttpClient.
     */
    private static HttpClient httpClient;
    /**
     * Set by each sendRequest call and read back later in that same call; the next call replaces
     * it.
     */
    public static String host;
    /**
     * Form parameters of the latest sendRequest call, replaced on each call.
     */
    public static Map<String,Object> params;

    /**
     * Overwritten by every requestFtpAddress call.
     */
    public static String ftpAddressUrl;
    /**
     * Tagging the reply "getFTPAddress" makes requestJson send parse failures to the exception
     * log.
     */
    protected static JSONObject requestFtpAddress(Context context, String videoPath, String userId, String md5,  String ext){
        ftpAddressUrl = ApiUrls.checkUpload(context, videoPath, userId, md5, ext);
        JSONObject json = requestJson(context, ftpAddressUrl,"getFTPAddress");
        return json;
    }

    /**
     * Posts a video's save parameters to the save_url that saveUploadInfo stored under the video's
     * remote name. Returns the body as UTF-8 text. If the request fails, the failure is first
     * reported with the posted parameters and an empty string comes back.
     */
    protected static String sendRequest(Context context,String videoPath){
        String md5Path = md5(videoPath);
        String remoteName = getPref(md5Path, context,"remoteFileName");
        host = getPref(remoteName,context,"save_url");
        params = ApiUrls.buildSaveParams(context,videoPath);
        String httpJson="";
        try {
            // requestBytes gives null for a non-2xx status or a failed task, and building the
            // String from null then throws, so those cases also reach the catch below.
            byte[] httpBytes= requestBytes(host, null, params);
            httpJson = new String(httpBytes,"UTF-8");
        } catch (Exception e) {
            JSONObject json = ApiUrls.toExceptionJson(e.toString(),params );
            String resultMsg = sendExceptionLog(context, host,json);
            Logger.logWithTag("EXCEPTION_LOG", "sendExceptionResult :" + resultMsg +" ,host: " + host);
            Logger.logWithTag("EXCEPTION_LOG", "msg: " + json.toString());
        }
        return httpJson;
    }
    public enum UploadStatus
    {
        Create_Directory_Success, Create_Directory_Fail, File_Exits, Remote_Bigger_Local, Upload_From_Break_Failed, Delete_Remote_Faild,
        Upload_From_Break_Success, Upload_New_File_Success, Upload_New_File_Failed, Upload_Pause_Cancel;
    }

    /**
     * Sends an error report whose URL ApiUrls builds for the given host. Returns the server's
     * text, or the built-in network error JSON when no body comes back.
     */
    public static String sendExceptionLog(Context context, String host, JSONObject params){
        String url = ApiUrls.sendUploadLog(context, host, params);
        return requestString(url);
    }

    /**
     * Submits a request with the given form parameters to the executor and waits for the response bytes.
     */
    private static byte[] requestBytes(String url, Map<String, String> headers, Map<String, Object> params){
        Future<byte[]> future = getExecutor().submit(new RequestCallable(url, null,params));
        byte[] bytes = null;
        // Blocks until the pooled task finishes. An interruption or task exception is only printed
        // and leaves the result null.
        try {
            bytes = future.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return bytes;
    }


    /**
     * Fetches the response bytes for the given url on the executor.
     */
    public static byte[] fetchBytes(String url) {
        // Sends no form parameters. Like requestBytes, it waits and returns null if the task is
        // interrupted or throws.
        Future<byte[]> future = getExecutor().submit(new RequestCallable(url, null,null));
        byte[] bytes = null;
        try {
            bytes = future.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return bytes;
    }
    /**
     * Perform a http POST and return a byte array response.
     * @throws ClientProtocolException
     * @throws IOException
     */
    public static byte[] postForm(String url, Map<String, String> headers, Map<String, Object> params) throws ClientProtocolException, IOException {
        HttpPost request = new HttpPost(url);
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        // Entries with null values are left out of the form, and the others are sent as their
        // toString text, URL-encoded as UTF-8. A null params map throws here.
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            Object value = entry.getValue();
            if (value != null) {
                nvps.add(new BasicNameValuePair(entry.getKey(), value.toString()));
            }
        }
        request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
        return executeRequest(request, headers);
    }
    /**
     * Perform a http GET request.
     * @throws IOException
     */
    public static byte[] getBytes(String url, Map<String, String> headers) throws IOException {
        // Only spaces are escaped, as %20; any other character must already be encoded, or HttpGet
        // rejects the URL.
        url = url.replaceAll(" ", "%20");
        HttpGet request = new HttpGet(url);
        return executeRequest(request, headers);
    }

    /**
     * Execute a http request with given request and add request headers stored
     * by given header. Returns the body on a 2xx status, otherwise null.
     * @throws ClientProtocolException
     * @throws IOException
     */
    private static byte[] executeRequest(HttpUriRequest request, Map<String, String> headers) throws ClientProtocolException, IOException {
        byte[] result = null;
        HttpResponse response = null;
        if (headers != null) {
            for (String key : headers.keySet()) {
                request.addHeader(key, headers.get(key));
                Logger.logMessage("headers "+key);
            }
        }
        HttpClient client = getHttpClient();
        HttpContext context = new BasicHttpContext();
        // Each call gets a fresh cookie store, so cookies from one response are not sent with the
        // next request, even though the client is shared.
        context.setAttribute(ClientContext.COOKIE_STORE, new BasicCookieStore());
        response = client.execute(request, context);
        int statusCode = response.getStatusLine().getStatusCode();
        Logger.logMessage( "http code "+ statusCode);
        // Only statuses 200 to 299 yield a body; for example 302 or 500 make the method return
        // null.
        if (statusCode != -1 && statusCode >= 200 && statusCode < 300) {
            HttpEntity entity = response.getEntity();
            int contentLength = (int) entity.getContentLength();
            // The initial buffer size stays between 32 and 65536 bytes. An unknown length of -1
            // gives 32, and a 1 MB body starts at 65536; the stream grows as needed.
            int bufferSize = Math.max(32, Math.min(65536, contentLength));
            ByteArrayOutputStream interim = new ByteArrayOutputStream(bufferSize);
            entity.writeTo(interim);
            interim.close();
            interim.flush();
            result = interim.toByteArray();
        } else if (response.getEntity() != null) {
            // The body of any other status is read too, which gives the pooled connection back.
            response.getEntity().consumeContent();
        }
        return result;
    }

    /**
     * Get the shared executor which runs the http requests.
     */
    public static synchronized ExecutorService getExecutor() {
        // Synchronized so that threads calling at once still create only one pool. The four
        // threads cap how many requests run at the same time.
        if (executor == null) {
            executor = Executors.newFixedThreadPool(4);
        }
        return executor;
    }

    /**
     * Get HttpClient singleton
     */
    public static synchronized HttpClient getHttpClient() {
        // Built once with HTTP/1.1, UTF-8 content, Expect: 100-continue and 20 second connect and
        // read timeouts, with plain sockets on port 80 and the default SSL factory on 443.
        if (httpClient == null) {
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");
            HttpProtocolParams.setUseExpectContinue(params, true);
            params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
            params.setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
            httpClient = new DefaultHttpClient(cm, params);
        }

        return httpClient;
    }

    /**
     * 存入偏好
     */
    protected static void putPref(String config,Context context,String type,String value){
        // config names the preferences file and type is the key inside it, so "appInfo" and each
        // video's MD5-named file are separate stores.
        try {
            // commit writes synchronously, and any exception is only printed.
            SharedPreferences prefs = context.getSharedPreferences(config, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // A null key skips the write, but the commit still runs. A null value removes the key,
            // and getPref then reads it back as empty.
            if (type != null)
                editor.putString(type, value);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 清除偏好
     */
    protected static void clearPrefs(String config,Context context){
        try {
            SharedPreferences prefs = context.getSharedPreferences(config, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Removes every key in the named file only; other files, such as "clientInfo", keep
            // their values.
            editor.clear();
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取得偏好信息
     */
    protected static String getPref(String config,Context context,String type){
        // A missing key, or a null preferences object, gives an empty string rather than null, so
        // callers can compare or concatenate without checks.
        String pref = "";
        SharedPreferences prefs = context.getSharedPreferences(config, Context.MODE_PRIVATE);
        if (prefs != null) {
            String tmp =  prefs.getString(type, null);
            if(tmp==null){
                return  "";
            }else{
                pref = tmp;
            }
        }
        return pref;
    }

    /**
     * construct client information
     * */
    protected static JSONObject buildClientInfo(Context context){
        String uniqueId = getSimSerial(context);
        String model = getModel();
        String mac;
        WifiManager wifiManager=(WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo=wifiManager == null ? null : wifiManager.getConnectionInfo();
        mac=wifiInfo == null ? null : wifiInfo.getMacAddress();
        // A missing Wi-Fi service, connection info or address gives the placeholder "mac". Colons
        // then become hyphens, so "aa:bb" becomes "aa-bb".
        if(mac == null || mac.equals("")){
            mac = "mac";
        }
        mac = mac.replaceAll(":","-");
        // getSimSerial returns "imei" when there is no SIM serial, and the hyphenated MAC, or
        // "mac", is then sent as the unique id instead.
        if(uniqueId.equals("imei")){
            uniqueId=mac;
        }
        JSONObject clientInfo=new JSONObject();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        String screen = screenWidth+"x"+screenHeight;
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String op = tm.getSimOperator();
        // An empty or null operator code is sent as "op".
        if(op==null||op.equals("")){
            op="op";
            Logger.logMessage("op is null");
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        String nettype = null;
        if (connectivityManager == null) {
            nettype = "none";
        } else {
            // Only a connected Wi-Fi network counts as "wifi". Any other state, including missing
            // Wi-Fi info, is reported as "cellular" whether or not mobile data is up.
            NetworkInfo wInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo.State wifiState = wInfo == null ? null : wInfo.getState();

            if (NetworkInfo.State.CONNECTED.equals(wifiState)) {
                nettype =  "wifi";
            } else {
                nettype = "cellular";
            }
        }

        String os_info = "android "+Build.VERSION.RELEASE;
        if(os_info==null ||"".equals(os_info)){
            os_info="os_info";
        }
        try {
            clientInfo.put("model", model);
            clientInfo.put("uniqid", uniqueId);
            clientInfo.put("mac", mac);
            clientInfo.put("screen", screen);
            clientInfo.put("os", "android");
            clientInfo.put("os_info", os_info);
            clientInfo.put("from", "10000");
            clientInfo.put("op", op);
            clientInfo.put("product", "sdk");
            clientInfo.put("net_type", nettype);
            clientInfo.put("version", "1.0.1");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(clientInfo.length()>0){
            return clientInfo;
        }else{
            return null;
        }
    }

    /**
     * 获取电话串行号
     */
    protected static String getSimSerial(Context context){
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A null or empty serial becomes the marker "imei", which buildClientInfo checks for.
        String sim = tm.getSimSerialNumber();
        if (sim == null || sim.equals("")) {
            sim = "imei";
        }
        return sim;
    }

    /**
     * 获取phone机型
     */
    protected static String getModel(){
        String model = Build.MODEL;
        if (model == null || model.equals("")) model = "model";
        return model;
    }

    /**
     * Send request url and return an Json object
     */
    protected static JSONObject requestJson(Context context,String url,String type) {
        // Starts from a built-in error object, so a null or empty response still parses into JSON
        // with "err" and "errno" fields.
        String result = "{\"err\":\"network error\",\"errno\":\"000001\",\"api\":\"api\"}";
        JSONObject json = null;
            try {
                byte[] bytes = fetchBytes(url);
                if (bytes != null && bytes.length > 0) {
                    result = new String(bytes, "UTF-8");
                }
                json = (JSONObject) new JSONTokener(result).nextValue();
                String api = json.optString("api");
                // A non-empty "api" field is replaced by the given type; for example, the default
                // error's "api" becomes "getAPPInfo". Replies without "api" keep it absent.
                if(!api.equals("")){
                    json.put("api", type);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Only "getFTPAddress" and "updateVideoInfo" requests report failures, such as a
                // reply that is not a JSON object, to the exception log. Other types just print
                // the trace and return null.
                if("getFTPAddress".equals(type) || "updateVideoInfo".equals(type)){
                    JSONObject json_err = ApiUrls.toExceptionJson(e.toString(), null);
                    String resultMsg = sendExceptionLog(context, url, json_err);
                    Logger.logWithTag("EXCEPTION_LOG", "sendExceptionResult :" + resultMsg + " ," + "host: " + url);
                    Logger.logWithTag("EXCEPTION_LOG", "msg: " + json_err.toString());
                }
            }
        return json;
    }

    /**
     * Send request url and return an json String
     */
    protected static String requestString(String url) {
        // Returns the raw text without parsing, falling back to the same error JSON string as
        // requestJson.
        String result = "{\"err\":\"network error\",\"errno\":\"000001\",\"api\":\"api\"}";
        try {
            byte[] bytes = fetchBytes(url);
            if (bytes != null && bytes.length > 0) {
                result = new String(bytes, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Adds the client info, appkey, signature and timestamp to the parameters and returns the query string.
     */
    protected static String buildSignedQuery(Context context,ArrayList<String> queryParams){
        // client_info is added to the caller's own list, which is changed in place, so the client
        // info is part of the signed input.
        JSONObject clientInfo = buildClientInfo(context);
        queryParams.add("client_info=" + URLEncoder.encode(clientInfo.toString()));

        String appkey = FTPComm.getPref("appInfo",context,"appkey");
        String secret = FTPComm.getPref("appInfo",context,"secret");
        String ts = String.valueOf(System.currentTimeMillis());
        // The key, secret and timestamp all go into the hash, but only appkey and ts are added to
        // the query; the secret itself is never sent.
        ArrayList<String> mdParams = new ArrayList<String>();
        mdParams.add(appkey);
        mdParams.add(secret);
        mdParams.add(ts);
        // Signing happens before appkey, sign and ts are added, and computeSign sorts the list, so
        // those three follow the sorted parameters in the final order.
        String sign = computeSign(queryParams, mdParams);
        queryParams.add("appkey=" + appkey);
        queryParams.add("sign=" + sign);
        queryParams.add("ts=" + ts);
        String params = "";
        for(String s:queryParams){
            params = params +"&";
            params = params+s;
        }
        // Every item got a leading '&', so dropping the first character gives for example
        // "a=1&client_info=...&appkey=k&sign=...&ts=...". The list is never empty here, because
        // client_info is always added.
        params = params.substring(1);
        return params;
    }

    /**
     * Signs the sorted query parameters: md5 of the query, joined with the given values by '#', hashed again.
     */
    protected static String computeSign(ArrayList<String> queryParams,ArrayList<String> mdParams){
        String params = "";
        // Sorting changes the caller's list in place. Whole strings are compared, so "a=2" sorts
        // before "b=1".
        Collections.sort(queryParams);
        for (String param : queryParams) {
            params += "&" + param;
        }
        Logger.logMessage("before sig "+params);
        // With parameters "a=1" and "b=2", the joined "a=1&b=2" is hashed; with none, the string
        // stays empty and is not hashed.
        if (params.length() > 0) {
            params = params.substring(1);
            Logger.logMessage("before sig "+params);
            params = md5(params);
        }
        // Each extra value is appended after '#', giving md5(query)#appkey#secret#ts, which is
        // then hashed again to form the signature.
        for(String mdParam:mdParams){
            params = params +"#";
            params = params+mdParam;
        }

        String encrypted = md5(params);
        Logger.logMessage("  sig "+encrypted);
        return encrypted;
    }
    /**
     * Returns the lowercase hex MD5 of the string's UTF-8 bytes.
     */
    protected static String md5(String s) {
        MessageDigest digest =null;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(s.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The empty string comes back only if no MD5 digest could be created.
        if(digest!=null){
            byte[] bytes = digest.digest();
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                // Masking with 0xFF maps negative bytes to 0 to 255, and single hex digits get a
                // leading zero. Each byte therefore gives two characters, and the result is 32
                // characters long.
                int value = 0xFF & bytes[i];
                String hex = Integer.toHexString(value);
                if (hex.length() == 1) stringBuffer.append("0").append(hex);
                else stringBuffer.append(hex);
            }

            return stringBuffer.toString().toLowerCase();
        }else{
            return "";
        }

    }

    /**
     * 将URI转化成文件路径
     */
    protected static String getPathFromUri(Context context, Uri uri) {
        String path="";
        // Asks the content resolver for the _data column, which holds the file path; only the
        // first row is read.
        String[] proj = {"_id", "_data"};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, proj, null, null, null);
            if(cursor!=null){
                // An empty cursor makes getString throw, which the catch turns into the default
                // empty path, and the cursor is still closed in finally.
                cursor.moveToFirst();
                path = cursor.getString(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return path;
    }

    /**
     * getFTPAddress parser: saves the returned upload parameters under the video's remote file name.
     */
    protected static void saveUploadInfo(Context context,String videoPath,JSONObject json,String type){
        // Finds the remote name that saveFileInfo saved under the MD5 of the path, then writes
        // each field into the preferences file with that name. optString stores missing JSON
        // fields as empty strings.
        String md5Video = md5(videoPath);
        String remoteFileName = getPref(md5Video,context,"remoteFileName");
        putPref(remoteFileName,context,"host",json.optString("host"));
        putPref(remoteFileName,context,"trans_type",type);
        putPref(remoteFileName,context,"video_type",json.optString("video_type"));
        putPref(remoteFileName,context,"tk",json.optString("tk"));
        // sendRequest later reads save_url from this same file.
        putPref(remoteFileName, context, "save_url", json.optString("save_url"));
        putPref(remoteFileName,context,"user_hex",json.optString("user_hex"));
    }

    protected static void saveFileInfo(Context context,String videoPath,String md5,String time,String sid,String videoName,String extName,String title,String tag,String desc, String category){
        File videoSrc= new File(videoPath);
        // The appkey saved by APP.init becomes part of the remote name, so without it the name
        // holds an empty key.
        String appkey = getPref("appInfo",context,"appkey");
        // For example, md5 "abc", time "7", appkey "k" and extName "mp4" give
        // "abc_coopsdk_7_coop_k.mp4".
        String remoteFileName = md5+"_coopsdk_"+time+"_coop_"+appkey+"."+extName;
        // File.length gives 0 for a file that does not exist, so the stored size is then "0".
        long src_filesize = videoSrc.length();
        // The key is the MD5 of the path string, not of the file content; the md5 argument is
        // stored separately.
        String md5Video = md5(videoPath);
        putPref(md5Video,context,"remoteFileName",remoteFileName);
        putPref(md5Video,context,"md5",md5);
        putPref(md5Video,context,"ext_name",extName);
        putPref(md5Video,context,"videoName",videoName);
        putPref(md5Video,context,"src_filesize",src_filesize+"");
        putPref(md5Video, context, "sid", sid);
        putPref(md5Video, context, "title", title);
        putPref(md5Video, context, "tag", tag);
        putPref(md5Video, context, "desc", desc);
        putPref(md5Video, context, "category", category);
    }
}
