/*
 * Callback that receives progress and status text as plain strings.
 */
package app.message;

/** 过程消息的回调（提示文字、下载/安装进度消息）。 */
public interface ResultListener {
    void onMessage(String message);
}
