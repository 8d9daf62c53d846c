/*
 * Implements the file manager page, plus static helpers for recursive counting and deletion, a
 * directory fingerprint and a QR code encoder. Browsing starts at the external storage root.
 * reload is the only method that lists currentDir, records its fingerprint in lastListingHash and
 * rebuilds the rows; folder taps and back presses move currentDir first and then call it. For QR
 * codes, qrModules builds the module grid from the UTF-8 bytes of the text, and qrBitmap turns
 * that grid into pixels.
 */
package com.welrerio.launcher;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;

import app.launcher.FileTransferClickListener;
import app.launcher.ItemLongClickListener;
import app.launcher.QrCodeUtil;
import app.launcher.ThemeColors;
import app.launcher.ThemeInputHandler;
import app.launcher.ThemedActivity;
import app.split.TaskRunnable;
import app.transfer.TransferServer;

/**
 * 文件管理：浏览、重命名/删除（长按）、文件快传。目录内容变化时由 TaskRunnable 20 每 1.5 秒比对后重载。
 */
public class FileManagerActivity extends ThemedActivity {
    /**
     * Back navigation stops at this folder.
     */
    public File rootDir;
    public File currentDir;
    public boolean active;
    /**
     * Fingerprint of the listing that reload last drew, taken with listingHash.
     */
    public int lastListingHash;
    public final Handler handler = new Handler(Looper.getMainLooper());
    private TextView pathView;
    private LinearLayout listBox;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        rootDir = Environment.getExternalStorageDirectory();
        currentDir = rootDir;
        setContentView(R.layout.activity_page);
        ((TextView) findViewById(R.id.page_title)).setText("文件管理");
        findViewById(R.id.btn_back).setOnClickListener(new FileTransferClickListener(this, 0));
        ViewGroup bar = (ViewGroup) findViewById(R.id.page_title).getParent();
        bar.addView(button("文件快传", new FileTransferClickListener(this, 1)));
        bar.addView(button("刷新", new FileTransferClickListener(this, 2)));
        pathView = new TextView(this);
        pathView.setTextColor(ThemeColors.textSecondary());
        pathView.setPadding(0, dp(8), 0, dp(8));
        ((ViewGroup) bar.getParent()).addView(pathView, 1);
        listBox = findViewById(R.id.page_container);
        reload();
    }

    @Override
    public void onResume() {
        super.onResume();
        active = true;
        // Posted on every resume, after active is set to true; onPause clears active.
        handler.post(new TaskRunnable(this, 20));
    }

    @Override
    public void onPause() {
        super.onPause();
        active = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TransferServer.stop();
    }

    /** 在子目录里返回上一级，在根目录才退出页面。 */
    @Override
    public void onBackPressed() {
        File parent = currentDir == null ? null : currentDir.getParentFile();
        // At rootDir, or where there is no parent, back leaves the page instead of climbing
        // higher.
        if (parent != null && !currentDir.equals(rootDir)) {
            currentDir = parent;
            reload();
        } else {
            finish();
        }
    }

    public final void refreshList() {
        reload();
    }

    /** 重新列出当前目录：文件夹在前，按名字排序。 */
    public final void reload() {
        // listFiles gives null for a missing or unreadable folder. That case and an empty folder
        // both show the 空文件夹 note. The fingerprint is taken before sorting.
        File[] files = currentDir == null ? null : currentDir.listFiles();
        lastListingHash = listingHash(files);
        pathView.setText(currentDir == null ? "" : currentDir.getAbsolutePath());
        listBox.removeAllViews();
        if (files == null || files.length == 0) {
            TextView empty = new TextView(this);
            empty.setText("空文件夹");
            empty.setTextColor(ThemeColors.textSecondary());
            listBox.addView(empty);
            return;
        }
        files = files.clone();
        // Sorting on !isDirectory puts folders first because false orders before true. Within each
        // group, names compare without case, so "b" follows "A".
        Arrays.sort(files, Comparator.comparing((File f) -> !f.isDirectory()).thenComparing(File::getName, String.CASE_INSENSITIVE_ORDER));
        for (final File f : files) {
            TextView row = new TextView(this);
            row.setText((f.isDirectory() ? "📁 " : "📄 ") + f.getName() + (f.isDirectory() ? "" : "  ·  " + size(f.length())));
            row.setTextColor(ThemeColors.textPrimary());
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            row.setPadding(dp(12), dp(14), dp(12), dp(14));
            // Only folders get a click handler, but every row gets the long-press listener.
            if (f.isDirectory()) {
                row.setOnClickListener(v -> {
                    currentDir = f;
                    reload();
                });
            }
            row.setOnLongClickListener(new ItemLongClickListener(this, f, 0));
            listBox.addView(row);
        }
    }

    public final int dp(int v) {
        // Adding 0.5 before truncating rounds to the nearest pixel for positive values: 10 dp at
        // density 1.5 gives 15.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    private TextView button(String text, View.OnClickListener l) {
        TextView b = new TextView(this);
        b.setText(text);
        b.setTextColor(ThemeColors.onAccent());
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        b.setPadding(dp(16), dp(10), dp(16), dp(10));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(12));
        bg.setColor(ThemeColors.accentColor());
        b.setBackground(bg);
        b.setOnClickListener(l);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.leftMargin = dp(10);
        b.setLayoutParams(lp);
        return b;
    }

    private static String size(long n) {
        // The unit is picked by size: 512 gives "512 B", 1536 gives "1.5 KB", and 3145728 gives
        // "3.0 MB".
        if (n < 1024) return n + " B";
        if (n < 1024 * 1024) return String.format("%.1f KB", n / 1024f);
        return String.format("%.1f MB", n / 1048576f);
    }

    /** 目录里（含子目录）的文件个数。 */
    public static int countFiles(File f) {
        // A missing path counts 0 and a plain file counts 1. A folder adds up its children without
        // counting itself, and an unreadable folder adds 0.
        if (f == null || !f.exists()) return 0;
        if (!f.isDirectory()) return 1;
        int n = 0;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) n += countFiles(k);
        return n;
    }

    /** 删除文件或整个目录；成功返回 null，否则返回原因。 */
    public static String deleteEntry(File f) {
        if (f == null || !f.exists()) return "文件不存在";
        // Children go depth-first because a folder must be empty before delete succeeds. The first
        // failure returns at once, and anything already removed stays removed.
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) {
                for (File k : kids) {
                    String err = deleteEntry(k);
                    if (err != null) return err;
                }
            }
        }
        return f.delete() ? null : "系统拒绝删除 " + f.getName();
    }

    /** 目录列表的指纹：名字、大小、修改时间；目录不存在时为 0。 */
    public static int listingHash(File[] files) {
        if (files == null) return 0;
        // Seeded with the count and folded in the order listFiles returned, so the same entries in
        // another order may give another value. An empty folder also yields 0, the same as a
        // missing one.
        int h = files.length;
        for (File f : files) {
            h = 31 * h + f.getName().hashCode();
            h = 31 * h + Long.hashCode(f.length());
            h = 31 * h + Long.hashCode(f.lastModified());
        }
        return h;
    }

    // ---- 二维码（字节模式、纠错等级 M、版本 1-10），用 QrCodeUtil 的表和图形 ----

    private static final int[][] ALIGN = {{}, {6, 18}, {6, 22}, {6, 26}, {6, 30}, {6, 34}, {6, 22, 38}, {6, 24, 42}, {6, 26, 46}, {6, 28, 50}};

    /** 把文本编成二维码图片，每个模块 8 像素，四周留 4 模块白边。 */
    public static Bitmap qrBitmap(String text) {
        boolean[][] m = qrModules(text.getBytes(StandardCharsets.UTF_8));
        // The border adds 4 modules on each side, so a 21-module version 1 code becomes (21 + 8) ×
        // 8 = 232 pixels square.
        int n = m.length, scale = 8, size = (n + 8) * scale;
        int[] px = new int[size * size];
        Arrays.fill(px, Color.WHITE);
        for (int y = 0; y < n; y++)
            for (int x = 0; x < n; x++)
                if (m[y][x])
                    for (int dy = 0; dy < scale; dy++)
                        Arrays.fill(px, ((y + 4) * scale + dy) * size + (x + 4) * scale, ((y + 4) * scale + dy) * size + (x + 5) * scale, Color.BLACK);
        return Bitmap.createBitmap(px, size, size, Bitmap.Config.ARGB_8888);
    }

    static boolean[][] qrModules(byte[] data) {
        int v = 1;
        while (v <= 10 && 4 + (v < 10 ? 8 : 16) + data.length * 8 > QrCodeUtil.DATA_CODEWORDS_PER_VERSION[v - 1] * 8) v++;
        // Text that does not fit version 10 throws here, and qrBitmap passes the exception on to
        // its caller.
        if (v > 10) throw new IllegalArgumentException("text too long for a QR code: " + data.length + " bytes");
        int cap = QrCodeUtil.DATA_CODEWORDS_PER_VERSION[v - 1];
        ThemeInputHandler bits = new ThemeInputHandler();
        bits.target = new byte[cap];
        bits.appendBits(4, 4);
        bits.appendBits(data.length, v < 10 ? 8 : 16);
        for (byte b : data) bits.appendBits(b & 0xFF, 8);
        // Adds up to 4 zero terminator bits, fewer if capacity runs out, then zeros to the next
        // byte boundary. In the 92-bit case, 4 terminator bits reach 96 and no boundary bits
        // follow.
        bits.appendBits(0, Math.min(4, cap * 8 - bits.index));
        bits.appendBits(0, (8 - bits.index % 8) % 8);
        // The remaining bytes alternate 0xEC and 0x11, because XOR with 0xEC ^ 0x11 swaps one for
        // the other on each pass.
        for (int pad = 0xEC; bits.index < cap * 8; pad ^= 0xEC ^ 0x11) bits.appendBits(pad, 8);
        byte[] dataCw = Arrays.copyOf((byte[]) bits.target, cap);
        // 分块加纠错码，再交错
        int blocks = QrCodeUtil.BLOCK_COUNTS_PER_VERSION[v - 1], ecc = QrCodeUtil.ECC_PER_BLOCK_PER_VERSION[v - 1];
        // Data bytes are split as evenly as possible, with the last cap % blocks blocks one byte
        // longer. For example, 43 bytes in 2 blocks gives 21 and 22.
        int shortLen = cap / blocks, longBlocks = cap % blocks;
        byte[][] dataBlocks = new byte[blocks][], eccBlocks = new byte[blocks][];
        int[] gen = rsGenerator(ecc);
        for (int i = 0, off = 0; i < blocks; i++) {
            int len = shortLen + (i >= blocks - longBlocks ? 1 : 0);
            dataBlocks[i] = Arrays.copyOfRange(dataCw, off, off + len);
            eccBlocks[i] = rsRemainder(dataBlocks[i], gen);
            off += len;
        }
        byte[] all = new byte[cap + ecc * blocks];
        int k = 0;
        // Interleaves column by column. Running i up to shortLen inclusive picks up each long
        // block's extra byte last, while short blocks are skipped at that index. ECC bytes follow,
        // interleaved the same way.
        for (int i = 0; i <= shortLen; i++)
            for (int b = 0; b < blocks; b++)
                if (i < dataBlocks[b].length) all[k++] = dataBlocks[b][i];
        for (int i = 0; i < ecc; i++)
            for (int b = 0; b < blocks; b++) all[k++] = eccBlocks[b][i];
        // 功能图形
        int n = 17 + 4 * v;
        boolean[][] mod = new boolean[n][n], res = new boolean[n][n];
        QrCodeUtil.stampFinderPattern(mod, res, 3, 3);
        QrCodeUtil.stampFinderPattern(mod, res, n - 4, 3);
        QrCodeUtil.stampFinderPattern(mod, res, 3, n - 4);
        // Timing lines along row 6 and column 6 alternate, dark at even indexes, and skip modules
        // the finders already reserved.
        for (int i = 0; i < n; i++) {
            if (!res[6][i]) QrCodeUtil.setModule(mod, res, i, 6, i % 2 == 0);
            if (!res[i][6]) QrCodeUtil.setModule(mod, res, 6, i, i % 2 == 0);
        }
        int[] al = ALIGN[v - 1];
        for (int ay : al)
            for (int ax : al) {
                // 和定位图形重叠的三个角不放
                if ((ax == 6 && ay == 6) || (ax == 6 && ay == al[al.length - 1]) || (ax == al[al.length - 1] && ay == 6)) continue;
                // Each 5×5 pattern is dark where the Chebyshev distance from its centre is 0 or 2,
                // and light on the ring at distance 1.
                for (int dy = -2; dy <= 2; dy++)
                    for (int dx = -2; dx <= 2; dx++)
                        QrCodeUtil.setModule(mod, res, ax + dx, ay + dy, Math.max(Math.abs(dx), Math.abs(dy)) != 1);
            }
        // Drawn with mask 0 only so the format positions are reserved before data placement. The
        // chosen mask's bits overwrite them at the end.
        drawFormat(mod, res, 0);
        // Versions 7 and up also carry 18 version bits: the version number followed by a 12-bit
        // BCH remainder. They are written as a 3-column by 6-row block left of the top-right
        // finder, and mirrored above the bottom-left one.
        if (v >= 7) {
            int rem = v;
            for (int i = 0; i < 12; i++) rem = (rem << 1) ^ ((rem >>> 11) * 0x1F25);
            int vbits = v << 12 | rem;
            for (int i = 0; i < 18; i++) {
                boolean bit = ((vbits >>> i) & 1) != 0;
                QrCodeUtil.setModule(mod, res, n - 11 + i % 3, i / 3, bit);
                QrCodeUtil.setModule(mod, res, i / 3, n - 11 + i % 3, bit);
            }
        }
        // 数据按之字形放入
        int bitIdx = 0;
        // Columns are filled in pairs from the right edge. Column 6 holds the vertical timing
        // line, so reaching it shifts to 5, and the last pairs are 5-4, 3-2 and 1-0.
        for (int right = n - 1; right >= 1; right -= 2) {
            if (right == 6) right = 5;
            for (int vert = 0; vert < n; vert++)
                for (int j = 0; j < 2; j++) {
                    int x = right - j;
                    // Direction alternates per pair: with n = 21 the first pair (right = 20) runs
                    // upward and the next (right = 18) runs downward.
                    boolean upward = ((right + 1) & 2) == 0;
                    int y = upward ? n - 1 - vert : vert;
                    // Free modules left over once every codeword bit is placed stay light.
                    if (!res[y][x] && bitIdx < all.length * 8) {
                        mod[y][x] = ((all[bitIdx >>> 3] >>> (7 - (bitIdx & 7))) & 1) != 0;
                        bitIdx++;
                    }
                }
        }
        // 选罚分最低的掩码
        int best = 0, bestPenalty = Integer.MAX_VALUE;
        // applyMask flips modules, so the second call in each pass undoes the first and every mask
        // is scored against the same unmasked data.
        for (int mask = 0; mask < 8; mask++) {
            applyMask(mod, res, mask);
            drawFormat(mod, res, mask);
            int p = penalty(mod);
            if (p < bestPenalty) {
                best = mask;
                bestPenalty = p;
            }
            applyMask(mod, res, mask);
        }
        applyMask(mod, res, best);
        drawFormat(mod, res, best);
        return mod;
    }

    /**
     * Builds the Reed–Solomon generator for the given number of ECC bytes by multiplying in one
     * factor per power of 2 in GF(256), starting at 2^0. The leading coefficient 1 is left out, so
     * g holds degree coefficients, highest power first.
     */
    private static int[] rsGenerator(int degree) {
        int[] g = new int[degree];
        g[degree - 1] = 1;
        int root = 1;
        for (int i = 0; i < degree; i++) {
            for (int j = 0; j < degree; j++) {
                g[j] = gfMul(g[j], root);
                if (j + 1 < degree) g[j] ^= g[j + 1];
            }
            root = gfMul(root, 2);
        }
        return g;
    }

    private static byte[] rsRemainder(byte[] data, int[] gen) {
        int[] r = new int[gen.length];
        for (byte b : data) {
            // Long division as a shift register. Each data byte XORed with the top remainder term
            // gives the factor, the register shifts left by one, and the generator scaled by that
            // factor is XORed in.
            int factor = (b & 0xFF) ^ r[0];
            System.arraycopy(r, 1, r, 0, r.length - 1);
            r[r.length - 1] = 0;
            for (int i = 0; i < r.length; i++) r[i] ^= gfMul(gen[i], factor);
        }
        byte[] out = new byte[r.length];
        for (int i = 0; i < r.length; i++) out[i] = (byte) r[i];
        return out;
    }

    private static int gfMul(int a, int b) {
        // Multiplies by adding logarithms and looking up the antilog. Zero has no logarithm, hence
        // the early return.
        return a == 0 || b == 0 ? 0 : QrCodeUtil.GF_EXP[QrCodeUtil.GF_LOG[a] + QrCodeUtil.GF_LOG[b]];
    }

    /** 格式信息：纠错等级 M（00）和掩码号，BCH(15,5) 后异或 0x5412；还有固定的暗模块。 */
    private static void drawFormat(boolean[][] mod, boolean[][] res, int mask) {
        // With level M the two level bits are 0, so the five data bits are just the mask number.
        // Ten remainder bits are appended before the XOR.
        int n = mod.length, data = mask, rem = data;
        for (int i = 0; i < 10; i++) rem = (rem << 1) ^ ((rem >>> 9) * 0x537);
        int bits = (data << 10 | rem) ^ 0x5412;
        // The 15 bits go once around the top-left finder, skipping row and column 6. They are
        // written again split between the top-right (bits 0-7 along row 8) and the bottom-left
        // (bits 8-14 down column 8).
        for (int i = 0; i <= 5; i++) QrCodeUtil.setModule(mod, res, 8, i, bit(bits, i));
        QrCodeUtil.setModule(mod, res, 8, 7, bit(bits, 6));
        QrCodeUtil.setModule(mod, res, 8, 8, bit(bits, 7));
        QrCodeUtil.setModule(mod, res, 7, 8, bit(bits, 8));
        for (int i = 9; i < 15; i++) QrCodeUtil.setModule(mod, res, 14 - i, 8, bit(bits, i));
        for (int i = 0; i < 8; i++) QrCodeUtil.setModule(mod, res, n - 1 - i, 8, bit(bits, i));
        for (int i = 8; i < 15; i++) QrCodeUtil.setModule(mod, res, 8, n - 15 + i, bit(bits, i));
        QrCodeUtil.setModule(mod, res, 8, n - 8, true);
    }

    private static boolean bit(int x, int i) {
        return ((x >>> i) & 1) != 0;
    }

    private static void applyMask(boolean[][] mod, boolean[][] res, int mask) {
        int n = mod.length;
        for (int y = 0; y < n; y++)
            for (int x = 0; x < n; x++) {
                // Function modules are never masked.
                if (res[y][x]) continue;
                boolean flip;
                switch (mask) {
                    case 0: flip = (x + y) % 2 == 0; break;
                    case 1: flip = y % 2 == 0; break;
                    case 2: flip = x % 3 == 0; break;
                    case 3: flip = (x + y) % 3 == 0; break;
                    case 4: flip = (x / 3 + y / 2) % 2 == 0; break;
                    case 5: flip = x * y % 2 + x * y % 3 == 0; break;
                    case 6: flip = (x * y % 2 + x * y % 3) % 2 == 0; break;
                    default: flip = ((x + y) % 2 + x * y % 3) % 2 == 0; break;
                }
                if (flip) mod[y][x] = !mod[y][x];
            }
    }

    /**
     * 11-module windows that rule 3 penalises: a dark 1:1:3:1:1 run with four light modules after
     * it, or before it in the mirrored form.
     */
    private static final int[] FINDER_LIKE_A = {1, 0, 1, 1, 1, 0, 1, 0, 0, 0, 0};
    private static final int[] FINDER_LIKE_B = {0, 0, 0, 0, 1, 0, 1, 1, 1, 0, 1};

    /** 罚分规则 1-4：连续同色、2×2 同色块、类定位图形、深浅比例。 */
    private static int penalty(boolean[][] m) {
        int n = m.length, p = 0, dark = 0;
        for (int a = 0; a < n; a++) {
            // Rule 1 scores a run of five same-coloured modules with 3 and each further module of
            // the run with 1, so a run of 7 scores 5.
            int runRow = 1, runCol = 1;
            for (int b = 1; b < n; b++) {
                runRow = m[a][b] == m[a][b - 1] ? runRow + 1 : 1;
                if (runRow == 5) p += 3; else if (runRow > 5) p++;
                runCol = m[b][a] == m[b - 1][a] ? runCol + 1 : 1;
                if (runCol == 5) p += 3; else if (runCol > 5) p++;
            }
        }
        for (int y = 0; y < n; y++)
            for (int x = 0; x < n; x++) {
                if (m[y][x]) dark++;
                // Rule 2 adds 3 for every 2×2 same-coloured square, and overlapping squares each
                // count.
                if (x + 1 < n && y + 1 < n && m[y][x] == m[y][x + 1] && m[y][x] == m[y + 1][x] && m[y][x] == m[y + 1][x + 1]) p += 3;
                // The 11-module window must fit. From these bounds, true checks along the row and
                // false down the column.
                if (x + 10 < n) {
                    if (QrCodeUtil.matchFinderPattern(m, x, y, FINDER_LIKE_A, true)) p += 40;
                    if (QrCodeUtil.matchFinderPattern(m, x, y, FINDER_LIKE_B, true)) p += 40;
                }
                if (y + 10 < n) {
                    if (QrCodeUtil.matchFinderPattern(m, x, y, FINDER_LIKE_A, false)) p += 40;
                    if (QrCodeUtil.matchFinderPattern(m, x, y, FINDER_LIKE_B, false)) p += 40;
                }
            }
        // Rule 4 adds 10 per full 5% step the dark share lies from 50%. With n = 21 and 265 dark
        // modules, |5300 − 4410| / 441 = 2, giving 20.
        p += Math.abs(dark * 20 - n * n * 10) / (n * n) * 10;
        return p;
    }
}
