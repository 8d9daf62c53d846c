/*
 * Reports a projection outcome for one slot. A null label shows a toast of "已投送：" plus
 * AppManager's slot description, a non-null label is shown as is, and the cards refresh in both
 * cases.
 */
package app.launcher;

import android.widget.Toast;

import app.labels.AppManager;
import app.labels.ResultCallback;

import com.welrerio.launcher.ProjectionActivity;

// 投送结果回调：label 为 null 表示投送成功，否则为要提示的信息；之后刷新卡片。
public final class ProjectionResultCallback implements ResultCallback {
    public final ProjectionActivity activity;
    public final int slot;
    public ProjectionResultCallback(ProjectionActivity a, int s) { this.activity = a; this.slot = s; }
    @Override
    public void onResult(String label) {
ProjectionActivity a = activity; int s = slot;
        Toast.makeText(a, label == null ? "已投送：" + AppManager.describeSlot(a, s) : label, Toast.LENGTH_SHORT).show();
        a.refreshCards();
    }
}
