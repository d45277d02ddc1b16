package com.sylera.sdk;

import static com.sylera.sdk.StandInServers.RUN;
import static com.sylera.sdk.StandInServers.storedFile;
import static com.sylera.sdk.StandInServers.uploadVideo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    private Application context;

    @Before
    public void setUp() throws Exception {
        context = (Application) StandInServers.initApp();
    }

    @Test
    public void getHotVideoGivesTheCategoryMostPlayedFirst() throws Exception {
        String category = "hot-" + RUN;
        String less = uploadVideo(context, "hot-" + RUN, "Less played", category);
        String more = uploadVideo(context, "hot-" + RUN, "More played", category);
        uploadVideo(context, "hot-" + RUN, "Other category", "41");
        Video.getVideoAddress(context, less);
        Video.getVideoAddress(context, more);
        Video.getVideoAddress(context, more);

        assertEquals(list(more, less), vids(Video.getHotVideo(context, category, "10", "1")));
    }

    @Test
    public void getChannelVideoGivesTheCategoryNewestFirst() throws Exception {
        String category = "channel-" + RUN;
        String older = uploadVideo(context, "channel-" + RUN, "Older", category);
        String newer = uploadVideo(context, "channel-" + RUN, "Newer", category);
        Video.getVideoAddress(context, older);
        uploadVideo(context, "channel-" + RUN, "Other category", "42");

        assertEquals(list(newer, older), vids(Video.getChannelVideo(context, category, "10", "1")));
    }

    @Test
    public void searchVideoFindsTheKeywordInAnyCase() throws Exception {
        String otter = uploadVideo(context, "search-" + RUN, "Otter" + RUN + " bay", "43");
        uploadVideo(context, "search-" + RUN, "Heron", "43");

        assertEquals(list(otter), vids(Video.searchVideo(context, "otter" + RUN.toUpperCase(), "10", "1")));
    }

    @Test
    public void searchVideoWithAnEmptyKeywordGivesAnError() throws Exception {
        JSONObject answer = Video.searchVideo(context, "", "10", "1");

        assertEquals("searchVideo", answer.getString("api"));
        assertFalse(answer.has("videos"));
    }

    @Test
    public void requestsGoOnAfterErrorStatuses() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"err\":\"busy\"}".getBytes("UTF-8");
            exchange.sendResponseHeaders(500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // more error answers than the pool's two connections to a host
            String url = "http://localhost:" + server.getAddress().getPort() + "/";
            for (int i = 0; i < 3; i++) {
                assertNull(FTPComm.getExecutor().submit(new RequestCallable(url, null, null)).get(10, TimeUnit.SECONDS));
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void getUserVideoGivesTheUsersVideosOfAllOrOneCategory() throws Exception {
        String sid = "user-" + RUN;
        String first = uploadVideo(context, sid, "First", "44");
        String second = uploadVideo(context, sid, "Second", "45");
        uploadVideo(context, "someone-else-" + RUN, "Not theirs", "44");

        assertEquals(list(second, first), vids(Video.getUserVideo(context, sid, "10", "1")));
        assertEquals(list(first), vids(Video.getUserVideo(context, sid, "10", "1", "44")));
    }

    @Test
    public void deleteVideoRemovesTheVideoAndItsFile() throws Exception {
        String vid = uploadVideo(context, "delete-" + RUN, "Deleted", "46");
        File stored = storedFile(Video.getVideoInfo(context, vid));

        Video.deleteVideo(context, vid);

        assertEquals("getVideoInfo", Video.getVideoInfo(context, vid).getString("api"));
        assertFalse(stored.exists());
    }

    @Test
    public void getVideoAddressGivesTheStoredFileAndCountsAPlay() throws Exception {
        String vid = uploadVideo(context, "address-" + RUN, "Played", "47");

        String url = Video.getVideoAddress(context, vid).getString("url");

        assertTrue(url.startsWith("ftp://localhost/"));
        assertTrue(storedFile(Video.getVideoAddress(context, vid)).isFile());
        assertEquals(2, Video.getVideoInfo(context, vid).getInt("plays"));
    }

    @Test
    public void getRecommendVideoLeavesOutWhatTheDevicePlayed() throws Exception {
        String mid = FTPComm.buildClientInfo(context).getString("uniqid");
        String played = uploadVideo(context, "recommend-" + RUN, "Played", "48");
        String fresh = uploadVideo(context, "recommend-" + RUN, "Fresh", "48");
        Video.getVideoAddress(context, played);

        List<String> forThisDevice = vids(Video.getRecommendVideo(context, mid, "1000", "1"));
        List<String> forAnother = vids(Video.getRecommendVideo(context, "another-" + RUN, "1000", "1"));

        assertFalse(forThisDevice.contains(played));
        assertTrue(forThisDevice.contains(fresh));
        assertTrue(forAnother.indexOf(played) < forAnother.indexOf(fresh));
    }

    @Test
    public void updateVideoInfoChangesTheDetails() throws Exception {
        String vid = uploadVideo(context, "update-" + RUN, "Before", "49");
        JSONObject json = new JSONObject().put("title", "After").put("desc", "new desc").put("tag", "new tag").put("category", "50");

        Video.updateVideoInfo(context, vid, json);

        JSONObject info = Video.getVideoInfo(context, vid);
        assertEquals("After", info.getString("title"));
        assertEquals("new desc", info.getString("desc"));
        assertEquals("new tag", info.getString("tag"));
        assertEquals("50", info.getString("category"));
    }

    @Test
    public void getVideoInfoGivesTheUploadedVideo() throws Exception {
        String vid = uploadVideo(context, "info-" + RUN, "Detailed", "51");

        JSONObject info = Video.getVideoInfo(context, vid);

        assertEquals("info-" + RUN, info.getString("sid"));
        assertEquals("mp4", info.getString("ext"));
        assertEquals(2048, info.getLong("size"));
    }

    @Test
    public void playStartsThePhonesPlayer() {
        Video.play(context, "/sdcard/DCIM/clip.mp4");

        Intent intent = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("/sdcard/DCIM/clip.mp4", intent.getData().toString());
        assertEquals("video/mp4", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void getFilePathReadsFileAndContentUris() {
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(projection);
                cursor.addRow(new Object[] {uri.getLastPathSegment(), "/sdcard/DCIM/clip" + uri.getLastPathSegment() + ".mp4"});
                return cursor;
            }
            @Override public String getType(Uri uri) { return "video/mp4"; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });

        assertEquals("/sdcard/DCIM/clip.mp4", Video.getFilePath(context, Uri.parse("file:///sdcard/DCIM/clip.mp4")));
        assertEquals("/sdcard/DCIM/clip7.mp4", Video.getFilePath(context, Uri.parse("content://media/external/video/media/7")));
    }

    private static List<String> vids(JSONObject answer) throws Exception {
        JSONArray videos = answer.getJSONArray("videos");
        List<String> vids = new ArrayList<>();
        for (int i = 0; i < videos.length(); i++) vids.add(videos.getJSONObject(i).getString("vid"));
        return vids;
    }

    private static List<String> list(String... vids) {
        return java.util.Arrays.asList(vids);
    }
}
