package com.sylera.sdk;

import static com.sylera.sdk.StandInServers.upload;
import static com.sylera.sdk.StandInServers.videoFile;
import static com.sylera.sdk.StandInServers.videoInfo;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploaderTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = StandInServers.initApp();
    }

    @Test
    public void uploadsTheFileAndSavesItsInfo() throws Exception {
        File file = videoFile(54321);
        StandInServers.Upload upload = upload(context, file, videoInfo("up-new", "Harbour at dawn", "7"));

        assertNull(upload.fail);
        assertEquals(0, (int) upload.progress.get(0));
        for (int i = 1; i < upload.progress.size(); i++) {
            assertTrue(upload.progress.toString(), upload.progress.get(i) > upload.progress.get(i - 1));
        }
        assertEquals(100, (int) upload.progress.get(upload.progress.size() - 1));
        JSONObject info = Video.getVideoInfo(context, upload.vid());
        assertEquals("Harbour at dawn", info.getString("title"));
        assertEquals("Harbour at dawn-tag", info.getString("tag"));
        assertEquals("Harbour at dawn desc", info.getString("desc"));
        assertEquals("7", info.getString("category"));
        assertStored(file, info);
    }

    @Test
    public void everyFileSizeEndsInOneSuccess() throws Exception {
        // sizes under 100 bytes, above a whole step count, and of whole kilobytes
        for (int size : new int[] {50, 150, 1048576}) {
            File file = videoFile(size);
            StandInServers.Upload upload = upload(context, file, videoInfo("up-size", "size " + size, "7"));
            JSONObject info = Video.getVideoInfo(context, upload.vid());
            assertStored(file, info);
            assertEquals(1, upload.ends.size());
            assertEquals(100, (int) upload.progress.get(upload.progress.size() - 1));
        }
    }

    @Test
    public void resumesAPartlyStoredFile() throws Exception {
        File file = videoFile(30000);
        JSONObject videoInfo = videoInfo("up-resume", "Resumed", "8");
        String time = videoInfo.getString("time");
        String remoteName = FTPComm.md5(time + "up-resume") + "_coopsdk_" + time + "_coop_" + StandInServers.APP_KEY + ".mp4";
        try (OutputStream out = new FileOutputStream(StandInServers.stored(remoteName))) {
            out.write(Arrays.copyOf(Files.readAllBytes(file.toPath()), 10000));
        }

        StandInServers.Upload upload = upload(context, file, videoInfo);

        JSONObject info = Video.getVideoInfo(context, upload.vid());
        assertTrue(info.getString("url").endsWith("/" + remoteName));
        assertStored(file, info);
    }

    @Test
    public void savesAStoredFileWithoutSendingItAgain() throws Exception {
        File file = videoFile(4000);
        JSONObject videoInfo = videoInfo("up-again", "Sent once", "8");
        String vid = upload(context, file, videoInfo).vid();
        assertStored(file, Video.getVideoInfo(context, vid));

        StandInServers.Upload again = upload(context, file, videoInfo);

        assertEquals("{\"videoId\":\"" + vid + "\"}", again.success);
        assertEquals(Arrays.asList(0, 1, 99, 100), again.progress);
    }

    @Test
    public void failsOnAMissingFileAnEmptySidOrARefusedRequest() throws Exception {
        StandInServers.Upload missing = upload(context, new File("target/videos/none.mp4"), videoInfo("up-fail", "None", "1"));
        assertEquals("000002", new JSONObject(missing.fail).getString("errno"));

        StandInServers.Upload noSid = upload(context, videoFile(100), videoInfo("", "No sid", "1"));
        assertEquals("000003", new JSONObject(noSid.fail).getString("errno"));

        APP.init(context, "unknown_key", "unknown_secret");
        StandInServers.Upload refused = upload(context, videoFile(100), videoInfo("up-fail", "Refused", "1"));
        JSONObject error = new JSONObject(refused.fail);
        assertEquals("getFTPAddress", error.getString("api"));
        assertTrue(error.getString("err").contains("unknown_key"));
        assertNull(refused.success);
    }

    /** The stored file equals the local one once the FTP transfer is closed. */
    private static void assertStored(File local, JSONObject info) throws Exception {
        File stored = StandInServers.storedFile(info);
        byte[] expected = Files.readAllBytes(local.toPath());
        for (int wait = 0; wait < 100 && stored.length() != expected.length; wait++) Thread.sleep(100);
        assertArrayEquals(expected, Files.readAllBytes(stored.toPath()));
    }
}
