/*
 * Public entry points that save the app key and secret, plus a JSON string of device details, in
 * shared preferences, then fetch JSON from the server through FTPComm.requestJson.
 * FTPComm.buildSignedQuery reads the key and secret from the same "appInfo" preferences. clear
 * empties only that file, so the stored "clientInfo" stays.
 */
package com.sylera.sdk;

import android.content.Context;

import org.json.JSONObject;

public class APP {

    public static JSONObject init(Context context, String appKey, String secret){
        FTPComm.putPref("appInfo",context,"appkey",appKey);
        FTPComm.putPref("appInfo",context,"secret",secret);
        FTPComm.putPref("clientInfo",context,"clientInfo",FTPComm.buildClientInfo(context).toString());
        String activeReportUrl =  ApiUrls.buildActiveReportUrl(context,appKey);
        Logger.logMessage("app video " + activeReportUrl);
        // The reply is tagged "getAPPVideo". On a network failure this is a parsed error object,
        // but it is null when the body is not a JSON object.
        JSONObject json = FTPComm.requestJson(context, activeReportUrl,"getAPPVideo");
        return json;
    }


    public static void clear(Context context){
        FTPComm.clearPrefs("appInfo",context);

    }
    public static JSONObject getVideo(Context context,String num,String page){
        String url = ApiUrls.getAppVideos(context,num,page);
        JSONObject json = FTPComm.requestJson(context, url,"getAPPVideo");
        return json;
    }
    /**
     * Same request as the two-argument form, but the URL also carries the sort and key values.
     */
    public static JSONObject getVideo(Context context,String num,String page,String sort,String key){
        String url = ApiUrls.getAppVideosJsonArray(context,num,page,sort,key);
        JSONObject json = FTPComm.requestJson(context, url,"getAPPVideo");
        return json;
    }
    public static JSONObject getInfo(Context context){
        String url = ApiUrls.getAppInfo(context);
        JSONObject json = FTPComm.requestJson(context, url,"getAPPInfo");
        return json;
    }

}
