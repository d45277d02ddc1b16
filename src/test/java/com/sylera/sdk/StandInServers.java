package com.sylera.sdk;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: starts the stand-in servers of stubs/ once in this JVM, unless port 80 already
 * answers, and uploads files through the SDK as an app does.
 */
final class StandInServers {
    static final String SETTINGS_FILE = "stubs/stand-in.properties";
    static final String APP_KEY = "demo_app_key";
    /** Makes names of this run unique, so runs against a long-running stand-in don't mix. */
    static final String RUN = Long.toString(System.currentTimeMillis(), 36);
    private static final AtomicInteger uploads = new AtomicInteger();

    /** Starts the stand-in if needed and gives the app's context after APP.init with the demo key. */
    static Context initApp() throws Exception {
        start();
        Context context = RuntimeEnvironment.getApplication();
        APP.init(context, APP_KEY, settings().getProperty("app." + APP_KEY));
        return context;
    }

    private static synchronized void start() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", 80)) {
            return;
        } catch (IOException notRunning) {
            // loaded outside Robolectric's sandbox, as the stand-in is no Android code
            ClassLoader.getSystemClassLoader().loadClass("StandIn")
                    .getMethod("start", String.class).invoke(null, SETTINGS_FILE);
        }
    }

    static Properties settings() throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(SETTINGS_FILE)) {
            settings.load(in);
        }
        return settings;
    }

    static File stored(String fileName) throws IOException {
        return new File(settings().getProperty("upload.dir"), fileName);
    }

    /** The stored file that a video's url names. */
    static File storedFile(JSONObject video) throws Exception {
        String url = video.getString("url");
        return stored(url.substring(url.lastIndexOf('/') + 1));
    }

    /** A local video file of the given size. */
    static File videoFile(int size) throws IOException {
        File file = new File("target/videos/video" + uploads.incrementAndGet() + ".mp4");
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) bytes[i] = (byte) (i * 31 + size);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /** The videoInfo an app hands to Uploader.uploadVideo; time makes the remote name unique. */
    static JSONObject videoInfo(String sid, String title, String category) throws Exception {
        return new JSONObject().put("sid", sid).put("time", String.valueOf(System.nanoTime()))
                .put("title", title).put("tag", title + "-tag").put("desc", title + " desc").put("category", category);
    }

    static Upload upload(Context context, File file, JSONObject videoInfo) throws Exception {
        Upload upload = new Upload();
        Uploader.uploadVideo(context, file.getPath(), videoInfo, upload);
        assertTrue("upload ends", upload.done.await(60, TimeUnit.SECONDS));
        return upload;
    }

    /** Uploads a small made file and gives the new video's vid. */
    static String uploadVideo(Context context, String sid, String title, String category) throws Exception {
        return upload(context, videoFile(2048), videoInfo(sid, title, category)).vid();
    }

    static final class Upload implements Uploader.UploadCallback {
        final List<Integer> progress = new CopyOnWriteArrayList<>();
        final List<String> ends = new CopyOnWriteArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        volatile String success;
        volatile String fail;

        String vid() throws Exception {
            return new JSONObject(success).getString("videoId");
        }

        @Override
        public void onProgress(int progress) {
            this.progress.add(progress);
        }

        @Override
        public void onFail(String msg) {
            fail = msg;
            ends.add(msg);
            done.countDown();
        }

        @Override
        public void onSuccess(String msg) {
            success = msg;
            ends.add(msg);
            done.countDown();
        }
    }
}
