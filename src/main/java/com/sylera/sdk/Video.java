/*
 * Static entry points to the video web API. Each query builds a URL with ApiUrls, fetches it
 * through FTPComm.requestJson with the method name as the last argument, and returns the parsed
 * JSONObject. Metadata updates can take a JSON object directly, or read the title, desc, tag and
 * category saved in prefs during an upload. The class also starts an external player and converts
 * a file or content Uri into a filesystem path.
 */
package com.sylera.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.json.JSONObject;

/**
 * 视频操作类，取得视频的相关api
 */
public class Video {
	/**
	 * 获取热门视频，API 
	 * @param context
	 * @param cid 视频分集ID
	 * @param num 显示视频的条数
	 * @param page 视频从第几条故事开始展示
	 * @return JSONObject 
	 */
	public static JSONObject getHotVideo(Context context, String cid, String num, String page) {
		
		return FTPComm.requestJson(context, ApiUrls.getHotVideos(context, cid, num, page), "getHotVideo");
	}
	
	/**
	 * 搜索视频
	 * @param context
	 * @param keyword
	 * @param num
	 * @param page
	 * @return
	 */
	public static JSONObject searchVideo(Context context, String keyword, String num, String page) {
		// Passes page ahead of num in the searchVideos argument list, with null in the remaining
		// slots.
		return FTPComm.requestJson(context, ApiUrls.searchVideos(context, keyword, page, null, num, null, null), "searchVideo");
	}
	
	/**
	 * 获取用户发布的视频
	 * @param sid
	 * @param num
	 * @param page
	 * @return
	 */
	public static JSONObject getUserVideo(Context context, String sid, String num, String page) {
		// Delegates to the five-argument form with category set to null.
		return getUserVideo(context, sid, num, page, null);
	}
	
	/**
	 * 获取用户发布的视频列表, 带分类
	 * @param sid
	 * @param num
	 * @param page
	 * @param category
	 * @return
	 */
	public static JSONObject getUserVideo(Context context, String sid, String num, String page, String category) {
		
		return FTPComm.requestJson(context, ApiUrls.getUserVideos(context, sid, num, page, category), "getUserVideo");
	}
	
	/**
	 * 删除视频
	 * @param context Context
	 * @param vid 视频id
	 * @return JSONObject
	 */
	public static JSONObject deleteVideo(Context context, String vid){
		return FTPComm.requestJson(context, ApiUrls.deleteVideo(context, vid), "deleteVideo");
	}
	
	/**
	 * 获取频道里的视频列表
	 * @param cid 频道ID
	 * @param num
	 * @param page
	 * @return
	 */
	public static JSONObject getChannelVideo(Context context, String cid, String num, String page) {		
		return FTPComm.requestJson(context, ApiUrls.getChannelVideos(context, cid, num, page), "getChannelVideo");
	}
	
	/**
	 * 通过视频ID获取视频地址
	 * @param vid String 视频ID
	 * @return JSONObject 视频地址
	 */
	public static JSONObject getVideoAddress(Context context, String vid) {
		return FTPComm.requestJson(context, ApiUrls.getVideoAddress(context, vid), "getVideoAddress");
	}
	
	/**
	 * 通过手机串码取用户推荐的视频列表
	 * @param mid 手机串码
	 * @param num
	 * @param page
	 * @return
	 */
	public static JSONObject getRecommendVideo(Context context, String mid, String num, String page) {
		
		return FTPComm.requestJson(context, ApiUrls.getRecommendVideos(context, mid, num, page), "getRecommendVideo");
	}
	

	/**
	 * Update video info
	 * @param context Context
	 * @param vid 视频id
	 * @param json json info like, title desc tag category sid time
	 * @return JSONObject
	 */
	public static JSONObject updateVideoInfo(Context context, String vid, JSONObject json) {
		// Forwards to the four-argument form with an empty path; only vid and the given JSON reach
		// ApiUrls.updateVideo.
		return updateVideoInfo(context, vid, "",json);
	}

    protected static JSONObject updateVideoInfo(Context context, String vid, String videoPath) {
        // Reads the metadata stored under the MD5 of the path on the first upload attempt, so it
        // has to run before those prefs are cleared; Uploader.submitVideoInfo calls it in that
        // order.
        String hash_key = FTPComm.md5(videoPath);
        String title = FTPComm.getPref(hash_key, context, "title");
        String desc = FTPComm.getPref(hash_key, context, "desc");
        String tag = FTPComm.getPref(hash_key, context, "tag");
        String category = FTPComm.getPref(hash_key, context, "category");
        JSONObject info = new JSONObject();
        // A put that fails is printed and its field is left out of the request.
        try {
            info.put("title", title);
            info.put("desc", desc);
            info.put("tag", tag);
            info.put("category", category);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return updateVideoInfo(context, vid, videoPath, info);
    }
    protected static JSONObject updateVideoInfo(Context context, String vid, String videoPath,JSONObject videoInfo) {
        return FTPComm.requestJson(context, ApiUrls.updateVideo(context, vid, videoInfo), "updateVideoInfo");
    }
	
	/**
	 * 获取用户视频信息详情
	 * @param vid 视频ID
	 * @return JSONObject 视频信息JSON
	 */
	public static JSONObject getVideoInfo(Context context, String vid) {
		return FTPComm.requestJson(context, ApiUrls.getVideoInfo(context, vid), "getVideoInfo");
	}
	
	/**
	 * 调用手机播放器播放视频
	 * @param context Context
	 * @param videoPath String
	 */
	public static void play(Context context, String videoPath){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets the activity start from a non-activity Context. The MIME type is always
		// video/mp4, whatever the file is.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.parse(videoPath), "video/mp4");
		context.startActivity(intent);
	}
	/**
	 * 根据视频Uri获取视频路径
	 * @param context
	 * @param videoUri
	 */
	public static String getFilePath(Context context, Uri videoUri) {
			String path = "";
			String uri = videoUri.toString();
			if(uri.contains("file:/")) {
				File videoFile = new File(uri);
				path = videoFile.getPath().substring(5);
			} else {
				// Uris without "file:/", such as content Uris, are resolved by
				// FTPComm.getPathFromUri.
				path = FTPComm.getPathFromUri(context, videoUri);
			}
		    
		return path;
	}
}
