package theme;

import android.content.Context;

import java.io.File;

/** 用户主题文件都在 files/themes/ 下，一个主题一个 &lt;名字&gt;.json。 */
public final class ThemeFileHelper {
    private ThemeFileHelper() {}

    /** 名字对应的主题文件；名字为空或带路径分隔时返回 null。 */
    public static File locateThemeFile(Context ctx, String name) {
        if (ctx == null || name == null || name.length() == 0) return null;
        if (name.indexOf('/') >= 0) return null;
        return new File(new File(ctx.getFilesDir(), "themes"), name + ".json");
    }
}
