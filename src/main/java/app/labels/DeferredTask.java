/*
 * A Runnable whose kind field picks one of three jobs, with target and payload typed differently
 * for each kind. Kind 0 puts a prefetched list back into an app-list model and refreshes the
 * dialog's hint text, but only while that dialog is still showing. Kind 1 fetches the remote radio
 * directory, caches it in preferences and RadioStations, then always posts the result or error to
 * the main looper through a BackgroundTask for its listener. Any other kind writes a string into a
 * server-URL view.
 */
package app.labels;

import app.split.BackgroundTask;
import app.split.BackgroundTask3;
import app.floatwindow.FloatWindowUtils;
import app.launcher.LogUtil;
import radio.RadioDirectoryListener;
import radio.RadioStations;
import ota.ServerUrlCallback;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;

/** 多用途任务:0=弹窗仍显示时把预抓列表塞回并刷新状态文本;1=拉取远端电台目录并回主线程;其余=设置服务器地址文本 */
public final class DeferredTask implements Runnable {

  /**
   * Selects the branch in run(); the second constructor always sets 1, the first takes the
   * caller's number.
   */
  public final int kind;

  public final Object target;
  public final Object payload;

  /**
   * For kind 0 the target must be a BackgroundTask3 and the payload an ArrayList of strings; for
   * the default branch, a ServerUrlCallback and a String.
   */
  public DeferredTask(Object dialog, Serializable extraList, int extraNumeric) {
    this.kind = extraNumeric; this.target = dialog; this.payload = extraList;
  }

  
    @Override
    
    public final void run() {
    switch (kind) {
      case 0: {
        BackgroundTask3 st = (BackgroundTask3) target;
        AlertDialog dlg = (AlertDialog) st.arg1;
                        // If the dialog has been dismissed, the prefetched list is dropped and the
                        // model is left unchanged.
                        if (!dlg.isShowing()) return;
                        AppListState m2 = (AppListState) st.arg2;
                        ArrayList<String> list = m2.items;
            // The list is refilled in place, so anything else holding the same list object sees
            // the new contents.
            list.clear();
            list.addAll((ArrayList<String>) payload);
                        m2.dirty = true;
                        // The current query is re-resolved against the new list, and the hint text
                        // is rebuilt from that result.
                        int idx = m2.resolveIndex(m2.query);
            ((TextView) st.arg4).setText(FloatWindowUtils.getAppListHint(m2, idx));
        }
            return;
      case 1: {
        ArrayList fetched = null;
        String err = null;
        // Each directory URL is tried in order; the first non-empty result wins, and an empty one
        // is reset to null so the next URL is tried.
        for (String u : RadioStations.directoryUrls) {
          try { fetched = RadioStations.fetchDirectory(u); if (!fetched.isEmpty()) break; fetched = null; }
                    catch (Throwable t) { Log.w("XpRadio", LogUtil.buildLog("拉取电台目录失败 ", u, ": ") + t.getMessage()); err = t.getMessage(); }
                }
        // The JSON is cached with a timestamp; a failed write is logged and does not stop the
        // in-memory station list from being replaced.
        if (fetched != null) { Context ctx = (Context) payload; try { ctx
            .getSharedPreferences("xp_radio", Context.MODE_PRIVATE).edit()
            .putString("remote", RadioStations.toJson(fetched).toString())
            .putLong("remote_at", System.currentTimeMillis()).apply(); } catch (Throwable t) { LogUtil.logThrowable(t, new StringBuilder("写远端缓存失败: "), "XpRadio"); } RadioStations.stations = fetched; }
              // On success err2 is null; if every URL returned empty without throwing, both the
              // result and the error are null.
              final ArrayList res = fetched; final String err2 = fetched != null ? null : err;
        new Handler(Looper.getMainLooper()).post(new BackgroundTask(this.target, res, err2, 14));
            }
         return;
      default:
        ((ServerUrlCallback) target).activity.urlView.setText((String) payload);
      }
        }

  /**
   * Builds kind 1: the context is used for the preference cache and the listener is passed on to
   * the main-thread BackgroundTask.
   */
  public DeferredTask(Context context, RadioDirectoryListener listener) {
    this.kind = 1;
    this.payload = context;
    this.target = listener;
  }
    }
