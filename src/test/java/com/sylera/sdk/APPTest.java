package com.sylera.sdk;

import static com.sylera.sdk.StandInServers.APP_KEY;
import static com.sylera.sdk.StandInServers.RUN;
import static com.sylera.sdk.StandInServers.uploadVideo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class APPTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = StandInServers.initApp();
    }

    @Test
    public void initReportsTheDevice() throws Exception {
        JSONObject answer = APP.init(context, APP_KEY, StandInServers.settings().getProperty("app." + APP_KEY));

        assertEquals(APP_KEY, answer.getString("appkey"));
        assertEquals(FTPComm.buildClientInfo(context).getString("uniqid"), answer.getString("uniqid"));
        assertTrue(answer.getInt("devices") >= 1);
    }

    @Test
    public void initWithAnUnknownKeyGivesAnError() throws Exception {
        JSONObject answer = APP.init(context, "unknown_key", "unknown_secret");

        assertTrue(answer.getString("err").contains("unknown_key"));
        assertEquals("getAPPVideo", answer.getString("api"));
    }

    @Test
    public void clearForgetsTheKey() throws Exception {
        APP.clear(context);

        assertEquals("getAPPInfo", APP.getInfo(context).getString("api"));
    }

    @Test
    public void getVideoPagesTheNewestFirstKeyedByVid() throws Exception {
        String older = uploadVideo(context, "app-list-" + RUN, "Older", "31");
        String newer = uploadVideo(context, "app-list-" + RUN, "Newer", "31");

        JSONObject first = APP.getVideo(context, "1", "1").getJSONObject("videos");
        JSONObject second = APP.getVideo(context, "1", "2").getJSONObject("videos");

        assertEquals(1, first.length());
        assertEquals("Newer", first.getJSONObject(newer).getString("title"));
        assertEquals("Older", second.getJSONObject(older).getString("title"));
    }

    @Test
    public void getVideoWithAKeyGivesTheMostPlayedFirstAsAnArray() throws Exception {
        String key = "kestrel" + RUN;
        String once = uploadVideo(context, "app-hot-" + RUN, "Once " + key, "32");
        String twice = uploadVideo(context, "app-hot-" + RUN, "Twice " + key, "32");
        uploadVideo(context, "app-hot-" + RUN, "Other", "32");
        Video.getVideoAddress(context, twice);
        Video.getVideoAddress(context, twice);
        Video.getVideoAddress(context, once);

        JSONArray videos = APP.getVideo(context, "10", "1", "hot", key.toUpperCase()).getJSONArray("videos");

        assertEquals(2, videos.length());
        assertEquals(twice, videos.getJSONObject(0).getString("vid"));
        assertEquals(once, videos.getJSONObject(1).getString("vid"));
    }

    @Test
    public void getInfoCountsVideosUsersAndDevices() throws Exception {
        JSONObject before = APP.getInfo(context);
        uploadVideo(context, "app-info-" + RUN, "Counted", "33");

        JSONObject after = APP.getInfo(context);

        assertEquals(before.getInt("videos") + 1, after.getInt("videos"));
        assertEquals(before.getInt("users") + 1, after.getInt("users"));
        assertTrue(after.getInt("devices") >= 1);
    }
}
