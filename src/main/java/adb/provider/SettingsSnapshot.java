/*
 * Reads every row of Settings.Global into a map through the content resolver; keywords lists the
 * key fragments the door probe looks for.
 */
package adb.provider;

import android.content.Context;
import android.database.Cursor;
import android.provider.Settings;
import android.util.Log;

import java.util.HashMap;

/** Settings.Global 全表快照，车门探针用它找会跟着车况变的键。 */
public final class SettingsSnapshot {
    /** 探针关心的键名片段（小写）。 */
    public static final String[] keywords = {"door", "lock", "trunk", "hood", "window", "strcar", "门", "锁"};

    private SettingsSnapshot() {}

    /** 读出 Settings.Global 的所有行（键 → 值）；读不到时为空表。 */
    public static HashMap<String, String> readSettings(Context context) {
        HashMap<String, String> out = new HashMap<>();
        Cursor c = null;
        try {
            // Only the name and value columns are requested, so indexes 0 and 1 below are the name
            // and the value.
            c = context.getContentResolver().query(Settings.Global.CONTENT_URI,
                    new String[]{Settings.NameValueTable.NAME, Settings.NameValueTable.VALUE}, null, null, null);
            while (c != null && c.moveToNext()) {
                String name = c.getString(0);
                // Rows with a null name are skipped; a null value is stored as null.
                if (name != null) out.put(name, c.getString(1));
            }
        } catch (Throwable t) {
            // Any failure, including a null context, is logged, and whatever was read so far is
            // returned, possibly an empty map.
            Log.w("XpDoorProbe", "Settings.Global 读取失败: " + t);
        } finally {
            if (c != null) c.close();
        }
        return out;
    }
}
