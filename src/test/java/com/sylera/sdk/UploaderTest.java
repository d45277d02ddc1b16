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
import java.util.concurrent.TimeUnit;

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
        // sizes under 100 bytes, between 100 and 200, and of whole kilobytes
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
        String remoteName = remoteName(videoInfo);
        try (OutputStream out = new FileOutputStream(StandInServers.stored(remoteName))) {
            out.write(Arrays.copyOf(Files.readAllBytes(file.toPath()), 10000));
        }

        StandInServers.Upload upload = upload(context, file, videoInfo);

        JSONObject info = Video.getVideoInfo(context, upload.vid());
        assertTrue(info.getString("url").endsWith("/" + remoteName));
        assertStored(file, info);
    }

    @Test
    public void uploadsTwoFilesStartedTogether() throws Exception {
        File first = videoFile(20000);
        File second = videoFile(30000);
        StandInServers.Upload one = new StandInServers.Upload();
        StandInServers.Upload two = new StandInServers.Upload();

        Uploader.uploadVideo(context, first.getPath(), videoInfo("up-two", "First", "9"), one);
        Uploader.uploadVideo(context, second.getPath(), videoInfo("up-two", "Second", "9"), two);

        assertTrue(one.done.await(60, TimeUnit.SECONDS) && two.done.await(60, TimeUnit.SECONDS));
        assertEquals(1, one.ends.size());
        assertEquals(1, two.ends.size());
        assertStored(first, Video.getVideoInfo(context, one.vid()));
        assertStored(second, Video.getVideoInfo(context, two.vid()));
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

    @Test
    public void failsOnABiggerRemoteFileOrAFailedTransfer() throws Exception {
        JSONObject videoInfo = videoInfo("up-fail", "Bigger remote", "1");
        try (OutputStream out = new FileOutputStream(StandInServers.stored(remoteName(videoInfo)))) {
            out.write(new byte[5000]);
        }
        assertEquals("Remote_Bigger_Local", upload(context, videoFile(3000), videoInfo).fail);

        // a folder can't be read as the video's data
        StandInServers.Upload folder = upload(context, new File("target/videos"), videoInfo("up-fail", "Folder", "1"));
        assertEquals("000004", new JSONObject(folder.fail).getString("errno"));
    }

    /** The name that Uploader gives the file on the FTP server. */
    private static String remoteName(JSONObject videoInfo) throws Exception {
        String time = videoInfo.getString("time");
        return FTPComm.md5(time + videoInfo.getString("sid")) + "_coopsdk_" + time + "_coop_" + StandInServers.APP_KEY + ".mp4";
    }

    private static void assertStored(File local, JSONObject info) throws Exception {
        assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(StandInServers.storedFile(info).toPath()));
    }
}
