/*
 * Supplies regex patterns and helpers that turn car log lines into door positions and open states.
 * doorIndex maps a node name to a slot, parseState maps a value string to 1, 0 or -1, and doorName
 * gives a display label. pendingNode and pendingNodeTime hold a name-only node that is waiting for
 * its text line, and callers must hold lock while touching them.
 */
package adb.provider;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 车况日志里车门、胎压行的识别规则（CarSignal.parseSignal 按这里的正则取值）。
 * 门位下标：0 左前 1 右前 2 左后 3 右后 4 前舱盖 5 后备箱。
 */
public final class DoorSignalParser {

    /** Kanzi 节点行：node_name=DoorFL ... state=1（名字和状态在同一行）。 */
    public static final Pattern nodeStatePattern = Pattern.compile(
            "node[_-]name[\"':=\\s]+([\\w\\u4e00-\\u9fa5]+)[^\\n]*?(?:state|status|visible)[\"':=\\s]+([\\w\\u4e00-\\u9fa5]+)");
    /** 只有名字的节点行，状态由随后 500 ms 内的 setTextContent 行补上。 */
    public static final Pattern nodeNamePattern = Pattern.compile("node[_-]name[\"':=\\s]+([\\w\\u4e00-\\u9fa5]+)");
    /** xmlStr=<DoorFL>1</DoorFL><Trunk>0</Trunk>：一行可有多项。 */
    public static final Pattern xmlStrPattern = Pattern.compile("<(\\w+)>\\s*([^<\\s]+)\\s*</\\1>");
    /** setTextContent ... text=打开 */
    public static final Pattern textContentPattern = Pattern.compile("setTextContent\\b[^\\n]*?text[\"':=\\s]+([^\\s,;\"')]+)");
    /** SOME/IP 事件：eventId=9123 value=1（一行可有多项）。 */
    public static final Pattern eventIdPattern = Pattern.compile(
            "event[Ii]d[\"':=\\s]+(\\d+)[,;\\s]+(?:value|state|data)[\"':=\\s]+(-?\\d+(?:\\.\\d+)?)");
    /**
     * The tire pressure, wheel index and temperature each have their own pattern, so they are
     * found one at a time and may appear in any order on a line.
     */
    public static final Pattern tirePressPattern = Pattern.compile("singleTirePress[\"':=\\s]+(-?\\d+(?:\\.\\d+)?)");
    public static final Pattern tireIndexPattern = Pattern.compile("(?:tireIndex|index|position)[\"':=\\s]+(-?\\d+)");
    public static final Pattern tireTempPattern = Pattern.compile("(?:singleTireTemp|temperature|temp)[\"':=\\s]+(-?\\d+(?:\\.\\d+)?)");

    /** 事件号 9123..9128 依次对应的门位。 */
    public static final int[] eventDoors = {0, 1, 2, 3, 4, 5};

    private static final String[] DOOR_LABELS = {"左前门", "右前门", "左后门", "右后门", "前舱盖", "后备箱"};

    public static final Object lock = new Object();
    /** 等待 setTextContent 配对的节点名；由 lock 保护。 */
    public static String pendingNode;
    /**
     * Time paired with pendingNode, also guarded by lock.
     */
    public static long pendingNodeTime;

    /**
     * 节点名 → 门位；不认识返回 -1。前舱盖、后备箱先判，免得 "RearTrunk" 被当成后门。
     */
    public static int doorIndex(String name) {
        if (name == null) return -1;
        // Lowercasing and dropping underscores and hyphens turns "Door_FL", "door-fl" and "DoorFL"
        // all into "doorfl". The Chinese checks use the raw name, since case folding does not
        // change them.
        String n = name.toLowerCase(Locale.US).replace("_", "").replace("-", "");
        if (n.contains("hood") || n.contains("bonnet") || name.contains("前舱")) return 4;
        if (n.contains("trunk") || n.contains("tailgate") || name.contains("后备箱") || name.contains("尾门")) return 5;
        // Any name without door or 门 is rejected here, so a name like "flag" cannot reach the "fl"
        // test below.
        if (!n.contains("door") && !name.contains("门")) return -1;
        // These are substring tests run top to bottom, and the first one that hits wins. For
        // example, "doorleftfront" also contains "fr", but it returns 0 here before the
        // front-right test is reached.
        if (n.contains("fl") || n.contains("frontleft") || n.contains("leftfront") || n.contains("driver") || name.contains("左前") || name.contains("主驾")) return 0;
        if (n.contains("fr") || n.contains("frontright") || n.contains("rightfront") || n.contains("passenger") || name.contains("右前") || name.contains("副驾")) return 1;
        if (n.contains("rl") || n.contains("rearleft") || n.contains("leftrear") || name.contains("左后")) return 2;
        if (n.contains("rr") || n.contains("rearright") || n.contains("rightrear") || name.contains("右后")) return 3;
        return -1;
    }

    /** 1 开，0 关，-1 读不出。数字非 0 即开。 */
    public static int parseState(String value) {
        if (value == null) return -1;
        String v = value.trim().toLowerCase(Locale.US);
        if (v.isEmpty()) return -1;
        // Word forms are checked before the numeric parse, and the 开 test comes before the 关 test.
        if (v.equals("open") || v.equals("opened") || v.equals("true") || v.equals("on") || v.contains("开")) return 1;
        if (v.equals("close") || v.equals("closed") || v.equals("false") || v.equals("off") || v.contains("关")) return 0;
        try {
            // Any non-zero number counts as open: "2" gives 1, "0.0" gives 0, and "abc" falls into
            // the catch and gives -1.
            return Float.parseFloat(v) != 0f ? 1 : 0;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static String doorName(int index) {
        // An out-of-range index falls back to 门 plus the number, so 7 gives "门7".
        return index >= 0 && index < DOOR_LABELS.length ? DOOR_LABELS[index] : "门" + index;
    }
}
