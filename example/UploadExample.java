/*
 * Example: what an app does with the SDK, run under Robolectric (its Android host) against the
 * stand-in servers of stubs/. Not part of the test run; see README.md for its command.
 */
import android.content.Context;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sylera.sdk.APP;
import com.sylera.sdk.Uploader;
import com.sylera.sdk.Video;

@RunWith(RobolectricTestRunner.class)
public class UploadExample {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String videoPath = System.getProperty("video");
        System.out.println("init: " + APP.init(context, "demo_app_key", "demo_app_secret"));

        final String[] result = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        JSONObject videoInfo = new JSONObject().put("sid", "example-user").put("time", String.valueOf(System.currentTimeMillis()))
                .put("title", "Example video").put("tag", "example").put("desc", "uploaded by the example").put("category", "1");
        Uploader.uploadVideo(context, videoPath, videoInfo, new Uploader.UploadCallback() {
            public void onProgress(int progress) {
                System.out.println("progress: " + progress);
            }

            public void onFail(String msg) {
                result[0] = msg;
                done.countDown();
            }

            public void onSuccess(String msg) {
                result[0] = msg;
                done.countDown();
            }
        });
        done.await(60, TimeUnit.SECONDS);
        System.out.println("upload: " + result[0]);

        String vid = new JSONObject(result[0]).optString("videoId");
        System.out.println("list: " + APP.getVideo(context, "10", "1"));
        System.out.println("search: " + Video.searchVideo(context, "example", "10", "1"));
        System.out.println("info: " + Video.getVideoInfo(context, vid));
        System.out.println("address: " + Video.getVideoAddress(context, vid));
    }
}
