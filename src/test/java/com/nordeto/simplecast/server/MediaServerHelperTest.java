package com.nordeto.simplecast.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.nordeto.simplecast.Singletons;
import com.nordeto.simplecast.model.ImageItem;
import com.nordeto.simplecast.model.VideoItem;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class MediaServerHelperTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private MediaServerHelper mHelper;

    @After
    public void tearDown() {
        mHelper.release();
    }

    @Test
    public void servesTheItemsFileOverHttp() throws Exception {
        Singletons.reset();
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        // 127.0.0.1, first octet in the low byte as WifiManager reports it
        shadowOf(wifiInfo).setInetAddress(java.net.InetAddress.getByName("127.0.0.1"));
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);

        File image = mFolder.newFile("photo.png");
        Files.write(image.toPath(), new byte[]{1, 2, 3, 4});
        ImageItem imageItem = new ImageItem();
        imageItem.setId("11");
        imageItem.setData(image.getPath());
        imageItem.setMimeType("image/png");
        File video = mFolder.newFile("clip.mp4");
        Files.write(video.toPath(), new byte[]{5, 6, 7});
        VideoItem videoItem = new VideoItem();
        videoItem.setId("12");
        videoItem.setData(video.getPath());
        videoItem.setMimeType("video/mp4");
        videoItem.setSize(3);

        mHelper = MediaServerHelper.getInstance(context);
        mHelper.startMediaServer();
        mHelper.setupMediaServer(imageItem);
        mHelper.setupMediaServer(videoItem);
        // the next item set up leaves the earlier one its own type and length
        VideoItem nextItem = new VideoItem();
        nextItem.setId("13");
        nextItem.setData(image.getPath());
        nextItem.setMimeType("video/webm");
        nextItem.setSize(4);
        mHelper.setupMediaServer(nextItem);

        HttpURLConnection get = (HttpURLConnection) new URL("http://127.0.0.1:8080/11.png").openConnection();
        try (InputStream in = get.getInputStream()) {
            assertArrayEquals(new byte[]{1, 2, 3, 4}, in.readAllBytes());
        }
        HttpURLConnection head = (HttpURLConnection) new URL("http://127.0.0.1:8080/12.mp4").openConnection();
        head.setRequestMethod("HEAD");
        assertEquals(200, head.getResponseCode());
        assertEquals("video/mp4", head.getContentType());
        assertEquals(3, head.getContentLengthLong());

        image.delete();
        HttpURLConnection gone = (HttpURLConnection) new URL("http://127.0.0.1:8080/11.png").openConnection();
        assertEquals(404, gone.getResponseCode());
    }
}
