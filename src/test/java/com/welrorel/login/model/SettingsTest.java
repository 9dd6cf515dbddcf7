package com.welrorel.login.model;

import static org.junit.Assert.*;

import com.welrorel.chat.ChatDriver;
import com.welrorel.coredata.ImageDirectory;
import com.welrorel.coredata.model.SettingProxy;
import com.welrorel.host.AppDriver;
import com.welrorel.host.model.picture.ImageDownloader;
import com.welrorel.host.model.picture.ImageUploader;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.LoginAns;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import standin.AccessHandler;
import standin.HttpStandIn;
import standin.StandIns;

/** Settings from the config server or the raw defaults; images up and down through the settings' URLs. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
    @Test
    public void a_configServerDownGivesRawDefaults() {
        // the stand-ins are not started yet: the config URL does not answer
        pull();
        // A pull time of 0 shows that no server answer was used. The loopback values still hold,
        // so the raw defaults carry the same servers.
        assertEquals(0, SettingProxy.get().getPullTime());
        assertLoopback();
    }

    @Test
    public void b_configServerGivesLoopbackServers() throws Exception {
        AppDriver.standIns();
        boot();
        // setConfig(false) clears the flag, so the wait in pull sees this pull set it again rather
        // than an earlier one.
        SettingProxy.get().setConfig(false);
        pull();
        assertTrue(SettingProxy.get().getPullTime() > 0);
        assertLoopback();
    }

    @Test
    public void c_uploadedImageDownloadsSame() throws Exception {
        AccessHandler server = AppDriver.standIns();
        LoginAns login = AppDriver.otherUser(server, "13800000330", "Tom", Gender.MALE);
        boot();
        SettingProxy.get().setConfig(false);
        pull();
        // Registers the player with the other user's UID and token, plus the image helpers and
        // image directory, as the app's start would.
        PlayerProxy.register();
        PlayerProxy.get().setUID(login.getUid());
        PlayerProxy.get().setToken(login.getToken());
        ImageUploader.register();
        ImageDownloader.register();
        ImageDirectory.init(RuntimeEnvironment.getApplication());
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "up.jpg");
        byte[] bytes = ChatDriver.jpeg(0xcc3300);
        Files.write(file.toPath(), bytes);
        // Upload and download run off the test thread through supplyAsync, while idleUntil keeps
        // the Robolectric looper moving until each future completes.
        CompletableFuture<String> path = CompletableFuture.supplyAsync(() -> ImageUploader.get().upload(file.getPath(), "upload/chat"));
        AppDriver.idleUntil(path::isDone, 15000);
        assertArrayEquals(bytes, HttpStandIn.images.get(path.get()));

        File back = new File(RuntimeEnvironment.getApplication().getCacheDir(), "down.jpg");
        String url = SettingProxy.get().getImageUrlBase() + path.get() + "/large.jpg";
        CompletableFuture<Boolean> ok = CompletableFuture.supplyAsync(() -> ImageDownloader.get().download(url, back));
        AppDriver.idleUntil(ok::isDone, 15000);
        assertTrue(ok.get());
        assertArrayEquals(bytes, Files.readAllBytes(back.toPath()));
    }

    /** The database and settings proxy, as the app's start registers them. */
    private static void boot() {
        com.welrorel.coredata.MyFacade.initDB(RuntimeEnvironment.getApplication(), null);
        SettingProxy.register();
    }

    private static void pull() {
        boot();
        SettingExtractor.register();
        SettingExtractor.get().pullSettingFromServer();
        // Waits up to 30 s for hadConfig, which every caller of pull relies on before reading any
        // setting.
        AppDriver.idleUntil(() -> SettingProxy.get().hadConfig(), 30000);
    }

    private static void assertLoopback() {
        SettingProxy s = SettingProxy.get();
        assertEquals(Arrays.asList("127.0.0.1", String.valueOf(StandIns.ACCESS_PORT)),
                Arrays.asList(s.getAccessServer(0).getName(), s.getAccessServer(0).getValue()));
        assertEquals("127.0.0.1", s.getAllPushServers().get(0).getName());
        assertEquals("http://127.0.0.1:" + StandIns.HTTP_PORT + "/upload", s.getImageServerUrl(0));
        assertEquals("http://127.0.0.1:" + StandIns.HTTP_PORT + "/image/", s.getImageUrlBase());
    }
}
