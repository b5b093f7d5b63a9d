/*
 * Tests `downloadAndInstall` against the local `Backend` serving a folder over HTTPS. `setUp`
 * writes 8192 seeded random bytes as `app.apk`, serves them and records their SHA-256 as lowercase
 * hex. The first test expects the checked download to reach the installer through the app's
 * FileProvider with identical bytes. The second expects refusals for a wrong hash, plain http,
 * another host and a missing hash, and `needsPermission` once installs may not be requested.
 */
package app.dordalor.luck;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import backend.Backend;

import java.io.*;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;

import org.json.JSONObject;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Backend backend;
    private byte[] apk;
    private String url, sha256;

    @Before
    public void setUp() throws Exception {
        apk = new byte[8192];
        // A fixed seed gives the same bytes on every run.
        new Random(7).nextBytes(apk);
        Files.write(new File(folder.getRoot(), "app.apk").toPath(), apk);
        // The API takes fixed port 8765, while port 0 lets the file server take any free port,
        // read back by `filesPort`.
        backend = new Backend(8765).serveFiles(0, folder.getRoot(), new File("stubs/backend/backend.p12"));
        url = "https://apk-bucket.example:" + backend.filesPort() + "/files/app.apk";
        StringBuilder hex = new StringBuilder();
        // `%02x` writes two lowercase hex digits per byte, 64 characters in all.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hex.append(String.format("%02x", b));
        sha256 = hex.toString();
        shadowOf(Host.app().getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @After
    public void tearDown() { backend.stop(); }

    @Test
    public void downloadIsCheckedAndHandedToTheInstaller() throws Exception {
        Host host = Host.start();
        // The hash is sent in uppercase, so the app's check must ignore case.
        JSONObject done = host.call("downloadAndInstall", new JSONObject().put("url", url).put("sha256", sha256.toUpperCase()));
        assertTrue(done.getBoolean("started"));
        assertEquals(apk.length, done.getLong("bytes"));
        Intent install = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        Uri uri = install.getData();
        assertEquals("content://app.dordalor.luck.fileprovider", uri.getScheme() + "://" + uri.getAuthority());
        // Reading through the content resolver shows the URI really leads to the downloaded file.
        try (InputStream in = Host.app().getContentResolver().openInputStream(uri)) {
            assertArrayEquals(apk, in.readAllBytes());
        }
    }

    @Test
    public void badUpdatesAreRejected() throws Exception {
        Host host = Host.start();
        // Every occurrence of the first hex digit becomes `a`, or `b` if it was `a`, so at least
        // the first digit differs. For example, `"3f3…"` becomes `"afa…"`.
        String wrong = sha256.replace(sha256.charAt(0), sha256.charAt(0) == 'a' ? 'b' : 'a');
        assertFalse(host.call("downloadAndInstall", new JSONObject().put("url", url).put("sha256", wrong)).has("started"));
        // A rejected download leaves no file behind in the cache.
        assertFalse(new File(Host.app().getCacheDir(), "updates/cptn-update.apk").exists());
        for (String bad : new String[] {url.replace("https:", "http:"), url.replace("apk-bucket.example", "127.0.0.1")}) {
            assertTrue(host.call("downloadAndInstall", new JSONObject().put("url", bad).put("sha256", sha256)).has("message"));
        }
        assertTrue(host.call("downloadAndInstall", new JSONObject().put("url", url)).has("message"));
        // None of the refused calls launched the installer.
        assertEquals(null, shadowOf(Host.app()).getNextStartedActivity());
        shadowOf(Host.app().getPackageManager()).setCanRequestPackageInstalls(false);
        assertTrue(host.call("downloadAndInstall", new JSONObject().put("url", url).put("sha256", sha256)).getBoolean("needsPermission"));
    }
}
