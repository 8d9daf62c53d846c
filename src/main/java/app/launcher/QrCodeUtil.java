package app.launcher;

/**
 * 零依赖二维码生成辅助：GF(256) 运算表、各版本参数，以及功能图形的绘制与比对。
 */
public abstract class QrCodeUtil {

    /** 置一个模块的深浅，并在 reserved 中标记为已占用 */
    public static void setModule(boolean[][] modules, boolean[][] reserved, int x, int y, boolean dark) {
        modules[y][x] = dark;
        reserved[y][x] = true;
    }

    /** 以 (col, row) 为中心绘制 9×9 finder pattern（含 1 模块分隔带），越界部分跳过 */
    public static void stampFinderPattern(boolean[][] modules, boolean[][] reserved, int col, int row) {
        // Modules are indexed [y][x]. Parts of the pattern that fall outside the n×n grid are
        // skipped, so it can sit at an edge.
        int n = modules.length;
        for (int r = -4; r <= 4; r++) {
            for (int c = -4; c <= 4; c++) {
                int mr = col + c, mc = row + r;
                if (mr < 0 || mc < 0 || mr >= n || mc >= n) continue;
                // Rings are measured by Chebyshev distance: distances 0, 1 and 3 are dark, while 2
                // and the separator ring at 4 are light.
                int d = Math.max(Math.abs(c), Math.abs(r));
                boolean dark = (d != 2) && (d != 4);
                setModule(modules, reserved, mr, mc, dark);
            }
        }
    }

    /**
     * 从 (col, row) 起连续比对 11 个模块与 pattern（1 = 深色）。
     * @param modules 模块矩阵
     * @param col 起始列
     * @param row 起始行
     * @param pattern 期望的 11 个值
     * @param horizontal {@code true} 沿行向右比对，{@code false} 沿列向下比对
     * @return 全部一致时为 {@code true}
     */
    public static boolean matchFinderPattern(boolean[][] modules, int col, int row, int[] pattern, boolean horizontal) {
        // No bounds check is done; the caller must keep the start at least 10 modules inside the
        // edge in the chosen direction.
        for (int i = 0; i < 11; i++) {
            boolean cell = horizontal ? modules[row][col + i] : modules[row + i][col];
            // Any pattern value other than 1 is taken as light.
            if (cell != (pattern[i] == 1)) return false;
        }
        return true;
    }

    public static final int[] GF_LOG = new int[256];
    public static final int[] GF_EXP = new int[512];

    /* GF(256) tables (p(x) = x^8 + x^4 + x^3 + x^2 + 1 = 0x11D) */
    static {
        int x = 1;
        for (int i = 0; i < 255; i++) {
            GF_EXP[i] = x;
            GF_LOG[x] = i;
            x <<= 1;
            // Reduction by 0x11D when bit 8 overflows: for example, 0x80 shifted gives 0x100, and
            // 0x100 ^ 0x11D = 0x1D, so GF_EXP[8] = 29.
            if ((x & 0x100) != 0) x ^= 0x11D;
        }
        // The table repeats up to 512 so that GF_EXP[log a + log b] needs no mod 255. GF_LOG[0]
        // stays 0, so callers must handle zero apart.
        for (int i = 255; i < 512; i++) GF_EXP[i] = GF_EXP[i - 255];
    }

    /* 各版本的数据码字数、每块纠错码字数和块数 */
    public static final int[] DATA_CODEWORDS_PER_VERSION = {16, 28, 44, 64, 86, 108, 124, 154, 182, 216};
    /**
     * The three arrays line up by index. For example, index 3 means 2 blocks, each with 18
     * error-correction codewords.
     */
    public static final int[] ECC_PER_BLOCK_PER_VERSION = {10, 16, 26, 18, 24, 16, 18, 22, 22, 26};
    public static final int[] BLOCK_COUNTS_PER_VERSION = {1, 1, 1, 2, 2, 4, 4, 4, 5, 5};
}
