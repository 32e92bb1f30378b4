/*
 * Tests OnlineService against a local CloudServer holding one account, created before and stopped
 * after each test. The login helper turns the static, callback-based OnlineService.login into a
 * CompletableFuture, so a test can wait up to 30 seconds for a result string; the upload and
 * download listeners are bridged the same way. The tests check what login and logout leave in the
 * shared preferences and signing in with a name that has spaces. They also check the failure when
 * the server is down and a byte-for-byte upload and download round trip.
 */
package com.torrerio.onlineservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torrerio.servers.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OnlineServiceTest {
    private CloudServer server;
    private OnlineService service;

    @Before
    public void setUp() throws Exception {
        server = new CloudServer();
        // The account used by login(password): user name, nick name and password.
        server.addUser("alice@example.org", "测绘小组", "secret");
        service = new OnlineService(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Signs in and returns "ok" or the failure message. */
    private static String login(String password) throws Exception {
        return login("alice@example.org", password);
    }

    private static String login(String user, String password) throws Exception {
        // The callbacks may arrive on another thread; get blocks until one of them completes the
        // future, or throws TimeoutException after 30 seconds.
        CompletableFuture<String> result = new CompletableFuture<>();
        OnlineService.login(user, password, new OnlineService.LoginCallback() {
            @Override
            public void loginSuccess() {
                result.complete("ok");
            }

            @Override
            public void loginFailed(String error) {
                result.complete(error);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    @Test
    public void loginStoresTheAccountAndLogoutClearsTheSession() throws Exception {
        // A wrong password yields the server's error text as the result.
        assertEquals("用户名或用户密码错误", login("wrong"));

        assertEquals("ok", login("secret"));
        assertEquals("测绘小组", service.getNickName());
        assertEquals("alice@example.org", service.getUserName());
        assertEquals("alice@example.org", OnlineService.mSharedPreferences.getString("username", null));
        String session = OnlineService.mSharedPreferences.getString("onlineSecretKey", "");
        // The stored session key is 32 characters long.
        assertEquals(32, session.length());

        // logout clears the preferences asynchronously, so the loop polls every 10 ms, up to 500
        // times or about 5 seconds, until the key reads empty.
        OnlineService.logout();
        for (int i = 0; i < 500 && !OnlineService.mSharedPreferences.getString("onlineSecretKey", "").isEmpty(); i++) {
            Thread.sleep(10);
        }
        // The session key is left as an empty string, while the user name entry is removed.
        assertEquals("", OnlineService.mSharedPreferences.getString("onlineSecretKey", null));
        assertEquals(null, OnlineService.mSharedPreferences.getString("username", null));
    }

    @Test
    public void aNameWithSpacesSignsInAndAnUnreachableServerFails() throws Exception {
        server.addUser("map team", "map team", "secret");
        assertEquals("ok", login("map team", "secret"));
        assertEquals("map team", service.getNickName());
        // The password is never written to the shared preferences.
        assertEquals(null, OnlineService.mSharedPreferences.getString("password", null));

        server.stop();
        String error = login("secret");
        // With the server stopped, the failure text must name ConnectException.
        assertTrue(error, error.contains("ConnectException"));
    }

    @Test
    public void anUploadedFileDownloadsAgain() throws Exception {
        assertEquals("ok", login("secret"));
        File dir = Files.createTempDirectory("cloud").toFile();
        File source = new File(dir, "roads.udb");
        // 20000 bytes of i * 31 cut to a byte vary along the file, so any reordering or truncation
        // fails the comparison.
        byte[] bytes = new byte[20000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 31);
        }
        Files.write(source.toPath(), bytes);

        CompletableFuture<String> uploaded = new CompletableFuture<>();
        service.UpLoadFile("roads.udb", source.getPath(), new UpLoadFile.UpLoadListener() {
            @Override
            public void onProgress(int percent) {
            }

            @Override
            public void onSuccess(String fileId) {
                uploaded.complete(fileId);
            }

            @Override
            public void onFailure(String error) {
                // A failed upload completes the future exceptionally, so get below throws instead
                // of returning an id.
                uploaded.completeExceptionally(new AssertionError(error));
            }
        });
        String fileId = uploaded.get(30, TimeUnit.SECONDS);

        File copy = new File(dir, "copy.udb");
        assertEquals(copy.getPath(), download(fileId, copy));
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));

        // An unknown file id must end in onFailure, seen here as the "failed:" prefix.
        String error = download("no-such-file", new File(dir, "none.udb"));
        assertTrue(error, error.startsWith("failed:"));
    }

    /** Downloads and returns the saved path, or "failed: " and the error. */
    private String download(String fileId, File target) throws Exception {
        // Failures come back as ordinary strings prefixed "failed: ", so a caller can assert on
        // either outcome; a hang ends in TimeoutException after 30 seconds.
        CompletableFuture<String> done = new CompletableFuture<>();
        service.DownLoadFile(RuntimeEnvironment.getApplication(), fileId, target.getPath(), new DownLoadFile.DownLoadListener() {
            @Override
            public void onProgress(int percent) {
            }

            @Override
            public void onSuccess(String savePath) {
                done.complete(savePath);
            }

            @Override
            public void onFailure(String error) {
                done.complete("failed: " + error);
            }
        });
        String result = done.get(30, TimeUnit.SECONDS);
        assertNotNull(result);
        return result;
    }
}
