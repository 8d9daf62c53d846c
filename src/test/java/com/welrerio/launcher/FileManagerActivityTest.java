package com.welrerio.launcher;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.launcher.FileActionListener;
import app.transfer.TransferServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** File manager: browse, rename, transfer server (list, download, upload) and the QR code of its address. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerActivityTest {
    @After
    public void tearDown() {
        TransferServer.stop();
    }

    /**
     * Adds the text of every `TextView` under `v` to `out`, depth-first in child order, and
     * returns `out` for chaining.
     */
    private static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /**
     * Joins the texts of the whole window's view tree with newlines, so a `contains` check matches
     * any label on the page.
     */
    private static String shown(FileManagerActivity a) {
        return String.join("\n", texts(a.getWindow().getDecorView(), new ArrayList<>()));
    }

    /**
     * Returns the first `TextView`, depth-first, whose text contains `prefix` anywhere, not only
     * at the start, or null if none does.
     */
    private static TextView find(View v, String prefix) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(prefix)) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), prefix);
            if (t != null) return t;
        }
        return null;
    }

    @Test
    public void browsesIntoFoldersRenamesAndGoesBack() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File music = new File(root, "music");
        music.mkdirs();
        Files.writeString(new File(music, "a.mp3").toPath(), "x");
        FileManagerActivity a = Robolectric.buildActivity(FileManagerActivity.class).setup().get();
        assertTrue(shown(a).contains("music"));
        // Tapping the folder row moves `currentDir` into it, and its file must then be listed.
        find(a.getWindow().getDecorView(), "music").performClick();
        assertEquals(music, a.currentDir);
        assertTrue(shown(a).contains("a.mp3"));
        // Renames by calling `FileActionListener.onInput` with the new name. Both the file on disk
        // and the shown list must change.
        new FileActionListener(a, new File(music, "a.mp3")).onInput("b.mp3");
        assertTrue(new File(music, "b.mp3").exists());
        assertTrue(shown(a).contains("b.mp3"));
        // The first back press returns to the root without finishing. A second back press at the
        // root finishes the activity.
        a.onBackPressed();
        assertEquals(root, a.currentDir);
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void transferServerListsDownloadsAndStoresUploads() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        Files.writeString(new File(root, "note.txt").toPath(), "hello car");
        FileManagerActivity a = Robolectric.buildActivity(FileManagerActivity.class).setup().get();
        find(a.getWindow().getDecorView(), "文件快传").performClick();
        // Polls up to 50 times at 50 ms (2.5 s) for `TransferServer.instance`, because it may
        // appear only after the click returns.
        for (int i = 0; i < 50 && TransferServer.instance == null; i++) Thread.sleep(50);
        int port = TransferServer.instance.serverSocket.getLocalPort();
        String base = "http://127.0.0.1:" + port;
        // The `path` query is the URL-encoded absolute path, and the JSON listing must contain the
        // `"name":"note.txt"` entry.
        String list = get(base + "/api/list?path=" + URLEncoder.encode(root.getAbsolutePath(), "UTF-8"));
        assertTrue(list, list.contains("\"name\":\"note.txt\""));
        assertEquals("hello car", get(base + "/api/dl?path=" + URLEncoder.encode(new File(root, "note.txt").getAbsolutePath(), "UTF-8")));
        HttpURLConnection up = (HttpURLConnection) new URL(base + "/upload?dir=" + URLEncoder.encode(root.getAbsolutePath(), "UTF-8")).openConnection();
        up.setDoOutput(true);
        up.setRequestMethod("POST");
        // A hand-built multipart body with boundary XYZ and a non-ASCII filename encoded as UTF-8.
        // The part's content must land in a file of that name in the target directory.
        up.setRequestProperty("Content-Type", "multipart/form-data; boundary=XYZ");
        try (OutputStream o = up.getOutputStream()) {
            o.write(("--XYZ\r\nContent-Disposition: form-data; name=\"files-1\"; filename=\"照片.txt\"\r\nContent-Type: text/plain\r\n\r\nfrom phone\r\n--XYZ--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, up.getResponseCode());
        assertEquals("from phone", Files.readString(new File(root, "照片.txt").toPath()));
        // Advances the main looper by 2 s so posted work can run. After that the uploaded file
        // must appear in the page's list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shown(a).contains("照片.txt"));
    }

    @Test
    public void transferServerDropsAnUploadCutOffMidway() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        FileManagerActivity a = Robolectric.buildActivity(FileManagerActivity.class).setup().get();
        find(a.getWindow().getDecorView(), "文件快传").performClick();
        for (int i = 0; i < 50 && TransferServer.instance == null; i++) Thread.sleep(50);
        try (java.net.Socket s = new java.net.Socket("127.0.0.1", TransferServer.instance.serverSocket.getLocalPort())) {
            // A raw request that declares `Content-Length` 100 but sends only 10 body bytes, then
            // shuts the output. `readAllBytes` waits until the server closes the connection, and
            // no `upload.bin` may be left behind.
            s.getOutputStream().write(("POST /upload?dir=" + URLEncoder.encode(root.getAbsolutePath(), "UTF-8")
                    + " HTTP/1.1\r\nContent-Length: 100\r\n\r\nonly ten b").getBytes(StandardCharsets.UTF_8));
            s.shutdownOutput();
            s.getInputStream().readAllBytes();
        }
        assertFalse(new File(root, "upload.bin").exists());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void qrCodeOfTheAddressDecodesBack() throws Exception {
        String url = "http://192.168.43.1:9898/";
        // Renders the address as a QR bitmap, copies its pixels and decodes them with ZXing's
        // `QRCodeReader`. `PURE_BARCODE` reads the image as a bare code, and the decoded text must
        // equal the input URL.
        android.graphics.Bitmap b = FileManagerActivity.qrBitmap(url);
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        String got = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px))),
                Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        assertEquals(url, got);
    }

    /**
     * Plain GET that returns the body decoded as UTF-8. An error status makes `getInputStream`
     * throw, which fails the calling test.
     */
    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
