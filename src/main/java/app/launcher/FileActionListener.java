/*
 * Serves both steps of the file manager's single-file menu. onSelected handles the menu choice,
 * opening a rename input or a delete confirmation. onInput receives the new name from that input,
 * because the rename dialog is given a fresh listener for the same activity and file.
 */
package app.launcher;

import android.util.Log;
import android.widget.Toast;

import app.aircon.ui.ChoiceCallback;
import app.aircon.ui.DialogUtils;
import app.aircon.ui.InputCallback;

import com.welrerio.launcher.FileManagerActivity;

import java.io.File;

/** FileManagerActivity 单文件菜单的共用回调：选项 0 重命名，其余删除；也接收重命名输入 */
public final class FileActionListener implements InputCallback, ChoiceCallback {

    public final FileManagerActivity activity;
    public final File file;

    public FileActionListener(FileManagerActivity activity, File file) {
        this.activity = activity;
        this.file = file;
    }

    @Override
    public void onSelected(int which) {
        File target = file;
        FileManagerActivity self = activity;
        if (which == 0) {
            DialogUtils.showInput(self, "重命名", "输入新名称", target.getName(), 1, "确定", new FileActionListener(self, target));
        } else {
            // The inner count changes the warning only when the target is a directory with at
            // least one file. Confirming runs UiTask mode 1 for this file.
            int inner = FileManagerActivity.countFiles(target);
            String hint = (target.isDirectory() && inner > 0)
                ? "会连同里面 " + inner + " 个文件一起删除，删除后无法恢复，确定删除？"
                : "删除后无法恢复，确定删除？";
            DialogUtils.showMessage(self, "删除", hint, "删除", true, new UiTask(self, target, 1));
        }
    }

    @Override
    public void onInput(String text) {
        // An empty name is ignored silently. The destination uses the same parent directory, so
        // this renames in place rather than moving the file.
        if (text.length() == 0)
            return;
        File src = file;
        File dst = new File(src.getParentFile(), text);
        // renameTo reports failure only through its return value. A false result logs a warning
        // and shows a toast blaming a duplicate name or missing permission.
        boolean ok = src.renameTo(dst);
        FileManagerActivity self = activity;
        if (ok) {
            Log.i("XpFileMgr", "重命名成功 " + dst.getAbsolutePath());
            self.refreshList();
        } else {
            Log.w("XpFileMgr", "重命名失败 " + src.getAbsolutePath() + " → " + text);
            Toast.makeText(self, "重命名失败：系统拒绝改名（同名或权限不足）", Toast.LENGTH_LONG).show();
        }
    }
}
