package app.voice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.split.MainTask;
import app.split.TaskRunnable;

import java.util.ArrayList;

/**
 * 一句话的收尾：大模型/天气的结果到了就把 CMD: 行交给路由、OEM: 行交给原车功能表，再把回复播出来；
 * 作为边缘播报的回调，播完放行等待的回调，失败就改由原车 TTS 播同一句。
 */
public final class EdgeFallback implements ResultCallback, SpeakCallback {
    public final Context context;
    public final String text;

    public EdgeFallback(Context context, String text) {
        this.context = context;
        this.text = text;
    }

    @Override
    public void onResult(ArrayList commands, String reply, String error) {
        new Handler(Looper.getMainLooper()).post(() -> finish(commands, reply, error));
    }

    private void finish(ArrayList commands, String reply, String error) {
        StringBuilder done = new StringBuilder();
        if (commands != null) {
            for (Object o : commands) {
                String line = String.valueOf(o).trim();
                String r;
                if (AiAssistant.matchPrefix(line, "OEM") == 4) {
                    String body = line.substring(4).trim();
                    int bar = body.indexOf('|');
                    r = VoiceHelper.handleOemCommand(context, bar < 0 ? body : body.substring(0, bar), bar < 0 ? "" : body.substring(bar + 1));
                } else {
                    String c = line.replace('：', ':');
                    if (c.startsWith("打开应用:")) c = "打开" + c.substring(5).trim();
                    else if (c.startsWith("导航:")) c = "导航去" + c.substring(3).trim();
                    r = VoiceCommandRouter.processVoiceText(context, c);
                }
                if (r != null && r.length() > 0) done.append(done.length() > 0 ? "；" : "").append(r);
            }
        }
        String say;
        // 大模型也不会的问题，后台去学，下次直接答
        if (reply != null && reply.contains("我还不会")) LearnController.learnLater(context, text);
        if (reply != null && reply.trim().length() > 0) say = reply;
        else if (done.length() > 0) say = done.toString();
        else say = error != null ? error : "这个我还不会";
        ToastHelper.show(context, "听到：" + text + "\n" + VoiceController.truncate(done.length() > 0 ? "已执行：" + done : say), 6000L);
        VoiceController.speakReply(context, say, VoiceController.continueAction);
    }

    @Override
    public void onDone() {
        new Handler(Looper.getMainLooper()).post(new TaskRunnable(this, 9));
    }

    @Override
    public void onError(String reason) {
        new Handler(Looper.getMainLooper()).post(new MainTask(14, reason, this, false));
    }
}
