package app.voice;

import java.util.ArrayList;

/**
 * 一次解析的结果，kind 决定用哪组字段：
 * 0 = 大模型回复（commands 为 CMD:/OEM: 行，reply 为要播报的话）；
 * 1 = 高德地点检索（candidates 候选，message 为出错说明，无错为空串）；
 * 2 = 某块屏的焦点目标（items 为分屏各槽位包名，target 为顶层组件或包名）。
 */
public final class ParseResult {
    public final int kind;
    public final ArrayList<String> commands = new ArrayList<>();
    public String reply;
    public final ArrayList<PoiItem> candidates = new ArrayList<>();
    public String message = "";
    public final ArrayList<String> items = new ArrayList<>();
    public String target;

    public ParseResult(int kind) {
        this.kind = kind;
    }
}
