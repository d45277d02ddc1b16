/*
 * Builds the request URLs for a video service and the parameter map for saving an uploaded video.
 * Most methods follow one pattern: replace some null arguments with empty strings, URL-encode each
 * value into a "name=value" entry, and pass the ordered list to FTPComm.buildSignedQuery. They
 * then append the resulting query after a '?' on a fixed endpoint and log the full URL through
 * Logger. buildActiveReportUrl skips signing and packs client details into one JSON parameter.
 * buildSaveParams reads earlier stored upload preferences, signs them itself and returns them in a
 * map.
 */
package com.sylera.sdk;

import android.content.Context;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers and no state, so the methods can be called in any order; each call
 * reads the current time or preferences afresh.
 */
final class ApiUrls {

	/**
	 * cid must be non-null, because only num and page are replaced by empty strings before
	 * encoding.
	 */
	protected static String getHotVideos(Context context, String cid,
			String num, String page) {
		String s = "http://api.video.example/video/hot.json";
		// A null count is still sent as an empty "num=" entry rather than being dropped, so the
		// parameter set stays the same for the signature step.
		num = num == null ? "" : num;
		page = page == null ? "" : page;
		ArrayList<String> params = new ArrayList<String>();
		params.add(new StringBuilder().append("cid=")
				.append(URLEncoder.encode(cid)).toString());
		params.add(new StringBuilder().append("num=")
				.append(URLEncoder.encode(num)).toString());
		params.add(new StringBuilder().append("page=")
				.append(URLEncoder.encode(page)).toString());
		// Parameter order in the list is kept as built and handed to the signer unchanged; the
		// returned string is used verbatim as the query.
		String p = FTPComm.buildSignedQuery(context, params);
		s = new StringBuilder().append(s).append("?").append(p).toString();
		Logger.logMessage(new StringBuilder().append("hot ").append(s)
				.toString());
		return s;
	}

	/**
	 * query is always sent as "keyword" and must be non-null; page and size are defaulted to
	 * empty, while category, sort and time are optional.
	 */
	protected static String searchVideos(Context context, String query,
			String page, String category, String size, String sort, String time) {
		String s = "http://api.video.example/video/search.json";
		size = size == null ? "" : size;
		page = page == null ? "" : page;
		ArrayList<String> lps = new ArrayList<String>();
		lps.add(new StringBuilder().append("keyword=")
				.append(URLEncoder.encode(query)).toString());
		// Unlike page and rows, a null category, sort or time leaves its entry out entirely. So
		// with all three null the query carries only keyword, page and rows.
		if (category != null)
			lps.add(new StringBuilder().append("c=")
					.append(URLEncoder.encode(category)).toString());
		if (sort != null)
			lps.add(new StringBuilder().append("s=")
					.append(URLEncoder.encode(sort)).toString());
		if (time != null)
			lps.add(new StringBuilder().append("t=")
					.append(URLEncoder.encode(time)).toString());
		// page and rows are always added last, after any optional filters, even when they were
		// passed as null and are now empty.
		lps.add(new StringBuilder().append("page=").append(URLEncoder.encode(page)).toString());
		lps.add(new StringBuilder().append("rows=").append(URLEncoder.encode(size)).toString());
		String paramStr = FTPComm.buildSignedQuery(context, lps);
		s = new StringBuilder().append(s).append("?").append(paramStr).toString();
		Logger.logMessage(
				new StringBuilder().append("search ").append(s).toString());
		return s;
	}

	/**
	 * userId is sent as "sid" and must be non-null; rows, page and category fall back to empty
	 * strings so all four entries are always present.
	 */
	protected static String getUserVideos(Context context, String userId,
			String rows, String page, String category) {
		String s = "http://api.video.example/user/appUserVideos.json";
		rows = rows == null ? "" : rows;
		page = page == null ? "" : page;
		category = category == null ? "" : category;
		ArrayList<String> lps = new ArrayList<String>();
		lps.add(new StringBuilder().append("sid=")
				.append(URLEncoder.encode(userId)).toString());
		lps.add(new StringBuilder().append("page=")
				.append(URLEncoder.encode(page)).toString());
		lps.add(new StringBuilder().append("rows=")
				.append(URLEncoder.encode(rows)).toString());
		lps.add(new StringBuilder().append("category=")
				.append(URLEncoder.encode(category)).toString());
		String paramStr = FTPComm.buildSignedQuery(context, lps);
		s = new StringBuilder().append(s).append("?").append(paramStr)
				.toString();
		Logger.logMessage(
				new StringBuilder().append("user video ").append(s).toString());
		return s;
	}

	/**
	 * vid must be non-null; the single "vid" entry is the whole signed query.
	 */
	protected static String deleteVideo(Context context, String vid) {
		String s = "http://api.video.example/video/delete.json";
		ArrayList<String> lps = new ArrayList<String>();
		lps.add(new StringBuilder().append("vid=")
				.append(URLEncoder.encode(vid)).toString());
		String p = FTPComm.buildSignedQuery(context, lps);
		s = new StringBuilder().append(s).append("?").append(p).toString();
		Logger.logMessage(
				new StringBuilder().append("delete ").append(s).toString());
		return s;
	}

	/**
	 * Same three-parameter shape as getHotVideos, aimed at a different endpoint; cid is required
	 * and num and page default to empty.
	 */
	protected static String getChannelVideos(Context context, String cid,
			String num, String page) {
		String s = "http://api.video.example/video/channel.json";
		num = num == null ? "" : num;
		page = page == null ? "" : page;
		ArrayList<String> lps = new ArrayList<String>();
		lps.add(new StringBuilder().append("cid=")
				.append(URLEncoder.encode(cid)).toString());
		lps.add(new StringBuilder().append("num=")
				.append(URLEncoder.encode(num)).toString());
		lps.add(new StringBuilder().append("page=")
				.append(URLEncoder.encode(page)).toString());
		String paramStr = FTPComm.buildSignedQuery(context, lps);
		s = new StringBuilder().append(s).append("?").append(paramStr).toString();
		Logger.logMessage(
				new StringBuilder().append("channel ").append(s).toString());
		return s;
	}

	/**
	 * Builds the signed URL for fetching a video's mobile address, from a single required vid.
	 */
	protected static String getVideoAddress(Context context,String vid){
		String s="http://api.video.example/video/mobile.json";
		ArrayList<String> lps = new ArrayList<String>();
		lps.add(new StringBuilder().append("vid=")
				.append(URLEncoder.encode(vid)).toString());
		String p=FTPComm.buildSignedQuery(context, lps);
		s=new StringBuilder().append(s).append("?").append(p).toString();
		Logger.logMessage(new StringBuilder().append("video address ").append(s).toString());
		return s;
	}

	/**
	 * mid must be non-null; num and page are defaulted to empty strings before encoding.
	 */
	protected static String getRecommendVideos(Context context, String mid,
			String num, String page) {
		String s = "http://api.video.example/video/recommend.json";
		num = num == null ? "" : num;
		page = page == null ? "" : page;
		ArrayList<String> lps = new ArrayList<String>();
		lps.add(new StringBuilder().append("mid=")
				.append(URLEncoder.encode(mid)).toString());
		lps.add(new StringBuilder().append("num=")
				.append(URLEncoder.encode(num)).toString());
		lps.add(new StringBuilder().append("page=")
				.append(URLEncoder.encode(page)).toString());
		String paramStr = FTPComm.buildSignedQuery(context, lps);
		s = new StringBuilder().append(s).append("?").append(paramStr)
				.toString();
		Logger.logMessage(new StringBuilder().append("recommend ").append(s)
				.toString());
		return s;
	}

	/**
	 * Fields are read from jo with optString, which returns an empty string for a missing key. A
	 * JSON with only a title therefore still sends empty desc, tag and category entries. jo and
	 * vid must be non-null.
	 */
	protected static String updateVideo(Context context, String vid,
			JSONObject jo) {
		String s = "http://api.video.example/video/update.json";
		String title = jo.optString("title");
		String desc = jo.optString("desc");
		String tag = jo.optString("tag");
		String category = jo.optString("category");
		ArrayList<String> lps = new ArrayList<String>();
		lps.add(new StringBuilder().append("vid=")
				.append(URLEncoder.encode(vid)).toString());
		lps.add(new StringBuilder().append("title=")
				.append(URLEncoder.encode(title)).toString());
		lps.add(new StringBuilder().append("desc=")
				.append(URLEncoder.encode(desc)).toString());
		lps.add(new StringBuilder().append("tag=")
				.append(URLEncoder.encode(tag)).toString());
		lps.add(new StringBuilder().append("category=")
				.append(URLEncoder.encode(category)).toString());
		String p = FTPComm.buildSignedQuery(context, lps);
		s = new StringBuilder().append(s).append("?").append(p).toString();
		Logger.logMessage(
				new StringBuilder().append("update video ").append(s)
				.toString());
		return s;
	}

	/**
	 * The whole JSON is serialised and URL-encoded into a single "msg" value, so its size adds
	 * directly to the URL length; host must be non-null.
	 */
	protected static String sendUploadLog(Context context, String host,
			JSONObject jo) {
		String s = "http://api.video.example/service/log.json";
		ArrayList<String> lps = new ArrayList<String>();
		lps.add(new StringBuilder().append("host=")
				.append(URLEncoder.encode(host)).toString());
		lps.add(new StringBuilder().append("msg=")
				.append(URLEncoder.encode(jo.toString())).toString());
		String p = FTPComm.buildSignedQuery(context, lps);
		s = new StringBuilder().append(s).append("?").append(p).toString();
		Logger.logMessage(
				new StringBuilder().append("sendUploadException url ").append(s)
				.toString());
		return s;
	}

	/**
	 * Signed single-parameter lookup of one video's details by vid.
	 */
	protected static String getVideoInfo(Context context, String vid) {
		String s = "http://api.video.example/video/getVideoInfo.json";
		ArrayList<String> lps = new ArrayList<String>();
		lps.add(new StringBuilder().append("vid=")
				.append(URLEncoder.encode(vid)).toString());
		String paramStr = FTPComm.buildSignedQuery(context, lps);
		s = new StringBuilder().append(s).append("?").append(paramStr)
				.toString();
		Logger.logMessage(
				new StringBuilder().append("video info ").append(s).toString());
		return s;
	}

	/**
	 * Builds the activation-report URL without FTPComm.buildSignedQuery. The client info from
	 * FTPComm.buildClientInfo is extended with appkey, a millisecond timestamp and the api name,
	 * then sent as one encoded value.
	 */
	protected static String buildActiveReportUrl(Context context, String appkey) {
		String url = "http://stats.video.example/open_active.gif?";
		ArrayList<String> lps = new ArrayList<String>();
		JSONObject json = FTPComm.buildClientInfo(context);
		String time = new StringBuilder().append(System.currentTimeMillis()).toString();
		// A JSONException here is only printed, so the URL is still built from whatever fields
		// were added before the failure.
		try {
			json.put("appkey", appkey);
			json.put("ts", time);
			json.put("api", "open_active");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String paramStr = URLEncoder.encode(json.toString());
		lps.add(new StringBuilder().append("client_info=").append(paramStr).toString());
		// Each entry is prefixed with '&' and the first character is then cut off. With the single
		// entry, p goes from "&client_info=..." to "client_info=..." and is appended to the URL
		// that already ends in '?'. The list always holds one entry, so substring(1) never runs on
		// an empty string.
		String p = "";
		for (String param : lps)
			p = new StringBuilder().append(p).append("&").append(param).toString();
		p = p.substring(1);
		url = new StringBuilder().append(url).append(p).toString();
		return url;
	}

	/**
	 * rows and page default to empty strings, so both entries are always sent.
	 */
	protected static String getAppVideos(Context context, String rows, String page) {
		String s = "http://api.video.example/user/appVideos.json";
		rows = rows == null ? "" : rows;
		page = page == null ? "" : page;
		ArrayList<String> lps = new ArrayList<String>();
		lps.add(new StringBuilder().append("rows=")
				.append(URLEncoder.encode(rows)).toString());
		lps.add(new StringBuilder().append("page=")
				.append(URLEncoder.encode(page)).toString());
		String paramStr = FTPComm.buildSignedQuery(context, lps);
		s = new StringBuilder().append(s).append("?").append(paramStr)
				.toString();
		Logger.logMessage(
				new StringBuilder().append("app video ").append(s).toString());
		return s;
	}
	
	/**
	 * Same endpoint as getAppVideos, with sort and keyword added and defaulted to empty. The fixed
	 * "json_array=1" flag is added as a constant entry with nothing to encode.
	 */
	protected static String getAppVideosJsonArray(Context context, String rows, String page, String sort,String keyword) {
		String s = "http://api.video.example/user/appVideos.json";
		rows = rows == null ? "" : rows;
		page = page == null ? "" : page;
		sort = sort == null ? "" : sort;
		keyword = keyword == null ? "" : keyword;
		ArrayList<String> lps = new ArrayList<String>();
		lps.add(new StringBuilder().append("rows=").append(URLEncoder.encode(rows)).toString());
		lps.add(new StringBuilder().append("page=").append(URLEncoder.encode(page)).toString());
		lps.add(new StringBuilder().append("s=").append(URLEncoder.encode(sort)).toString());
		lps.add(new StringBuilder().append("key=").append(URLEncoder.encode(keyword)).toString());
		lps.add(new StringBuilder().append("json_array=1").toString());
		String paramStr = FTPComm.buildSignedQuery(context, lps);
		s = new StringBuilder().append(s).append("?").append(paramStr).toString();
		Logger.logMessage(new StringBuilder().append("app video with jsonArray: ").append(s).toString());
		return s;
	}

	/**
	 * The only parameter is the constant version "2.0", so every call signs the same entry list.
	 */
	protected static String getAppInfo(Context context) {
		String s = "http://api.video.example/user/appProfile.json";
		ArrayList<String> lps = new ArrayList<String>();
		lps.add(new StringBuilder().append("version=")
				.append(URLEncoder.encode("2.0")).toString());
		String paramStr = FTPComm.buildSignedQuery(context, lps);
		s = new StringBuilder().append(s).append("?").append(paramStr)
				.toString();
		Logger.logMessage(
				new StringBuilder().append("appinfo ").append(s).toString());
		return s;
	}

	/**
	 * File.length returns 0 for a missing file, so a bad path yields "src_filesize=0" rather than
	 * an error. userId, the SIM serial, the model and ext must be non-null to be encoded.
	 */
	protected static String checkUpload(Context context, String localFile,
			String userId, String md5, String ext) {
		File file = new File(localFile);
		long fileSize = file.length();
		String simSerial = FTPComm.getSimSerial(context);
		String model = FTPComm.getModel();
		String s = "http://api.video.example/service/clientUpload.json";
		ArrayList<String> lps = new ArrayList<String>();
		lps.add(new StringBuilder().append("sid=")
				.append(URLEncoder.encode(userId)).toString());
		lps.add("version=2.0");
		// md5 is appended without URL-encoding, unlike the other values.
		lps.add(new StringBuilder().append("v_md5=").append(md5).toString());
		lps.add(new StringBuilder().append("machine_id=")
				.append(URLEncoder.encode(simSerial)).toString());
		lps.add(new StringBuilder().append("machine_info=")
				.append(URLEncoder.encode(model)).toString());
		lps.add(new StringBuilder()
				.append("src_filesize=")
				.append(URLEncoder.encode(new StringBuilder()
						.append(fileSize).toString())).toString());
		lps.add(new StringBuilder().append("ext_name=")
				.append(URLEncoder.encode(ext)).toString());
		String paramStr = FTPComm.buildSignedQuery(context, lps);
		s = new StringBuilder().append(s).append("?").append(paramStr)
				.toString();
		Logger.logMessage(
				new StringBuilder().append("check ").append(s).toString());
		return s;
	}

	/**
	 * Returns a map holding a signed JSON object plus the appkey, tk, sid, user_hex, coop and
	 * category values kept beside it. Everything except the timestamp, SIM serial and model comes
	 * from preferences saved for this upload.
	 */
	protected static Map<String, Object> buildSaveParams(Context context,
			String path) {
		JSONObject jsonObject = new JSONObject();
		String appkey;
		String ts = new StringBuilder().append(System.currentTimeMillis())
				.toString();
		// Values are looked up by the hash of the local path. The remote-side values (trans_type,
		// video_type, tk, user_hex) are then looked up by the stored remoteFileName, so that value
		// must already be saved for them to be found.
		String md5Path = FTPComm.md5(path);
		String remoteFileName = FTPComm.getPref(md5Path, context, "remoteFileName");
		String md5 = FTPComm.getPref(md5Path, context, "md5");
		String transType = FTPComm.getPref(remoteFileName, context, "trans_type");
		String videoType = FTPComm.getPref(remoteFileName, context, "video_type");
		String fileSize = FTPComm.getPref(md5Path, context, "src_filesize");
		String extName = FTPComm.getPref(md5Path, context, "ext_name");
		String tk = FTPComm.getPref(remoteFileName, context, "tk");
		String userHex = FTPComm.getPref(remoteFileName, context, "user_hex");
		String title = FTPComm.getPref(md5Path, context, "title");
		String userId = FTPComm.getPref(md5Path, context, "sid");
		String simSerial = FTPComm.getSimSerial(context);
		String model = FTPComm.getModel();

		HashMap<String, String> maps = new HashMap<String, String>();
		maps.put("version", "2.0");
		maps.put("v_md5", md5);
		maps.put("machine_id", simSerial);
		maps.put("machine_info", model);
		maps.put("collaborator", "coop_sdk");
		// The title is URL-encoded before it goes into the map, so both the signature and the JSON
		// carry the encoded form.
		maps.put("subject", URLEncoder  
						.encode(title));
		maps.put("v_file", remoteFileName);
		maps.put("video_type", videoType);
		maps.put("trans_type", transType);
		maps.put("timestamp", ts);
		maps.put("src_filesize", fileSize);
		maps.put("ext_name", extName);
		Set<String> keys = maps.keySet();
		ArrayList<String> keyList = new ArrayList<String>();
		for (String key : keys) {
			keyList.add(key);
		}
		// Sorting gives a fixed order: collaborator, ext_name, machine_id, machine_info,
		// src_filesize, subject, timestamp, trans_type, v_file, v_md5, version, video_type. So the
		// signed string starts with "coop_sdk" followed by the extension name.
		Collections.sort(keyList);
		// concatenate the values in key order, then sign them with the secret
		String key = "";
		// Values are joined with no separators or key names, so the signature covers only the
		// values in sorted-key order.
		for (String k : keyList) {
			key = new StringBuilder().append(key).append(maps.get(k))
					.toString();
		}
		// The signature is the md5 of that joined string followed by a constant suffix; changing
		// any map value or adding a key changes it.
		String sign = FTPComm.md5(new StringBuilder().append(key)
				.append("YOUR_API_SECRET").toString());
		// The JSON is filled in the same sorted order used for signing, and "signature" is added
		// last. A failure is only printed and leaves a partly filled object.
		try {
			for (String k : keyList) {
				jsonObject.put(k, maps.get(k));
			}
			jsonObject.put("signature", sign);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// appkey is read from the "appInfo" preferences rather than per-file ones, so it depends
		// on app info having been stored earlier.
		appkey = FTPComm.getPref("appInfo", context, "appkey");
		
		Map<String, Object> tmpparams = new HashMap<String, Object>();
		tmpparams.put("json", jsonObject);
		tmpparams.put("appkey", appkey);
		tmpparams.put("tk", tk);
		tmpparams.put("sid", userId);
		tmpparams.put("user_hex", userHex);
		tmpparams.put("coop", "coop_sdk");
		String category;
		category=FTPComm.getPref(md5Path, context, "category");
		tmpparams.put("category", category);
		Logger.logMessage(new StringBuilder().append("save params ")
				.append(tmpparams.toString()).toString());
		return tmpparams;
	}

	/**
	 * Wraps an error message and its request parameters into one JSON object. putOpt skips null
	 * values, so a null error or null params leaves that key absent instead of throwing.
	 */
	public static JSONObject toExceptionJson(String error,
			Map<String, Object> params) {
		JSONObject json = new JSONObject();
		try {
			json.putOpt("exception", error);
			json.putOpt("params", params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

}
