/*
 * Handles long presses for two kinds of owner, chosen by kind. Kind 0 casts owner to
 * FileManagerActivity and item to File, then offers rename or delete in a choice dialog. Other
 * kinds cast owner to CardHost and item to a card FrameLayout. The casts rely on the constructor
 * getting the types that match kind.
 */
package app.launcher;

import android.view.View;
import android.widget.FrameLayout;

import com.welrerio.launcher.FileManagerActivity;

import java.io.File;

import app.aircon.ui.DialogUtils;
import app.aircon.ui.SelectionDialog;
import perf.CardHost;

public final class ItemLongClickListener implements View.OnLongClickListener {
    public final int kind;
    public final Object owner;
    public final Object item;

    public ItemLongClickListener(Object owner, Object item, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final boolean onLongClick(View view) {
        Object item = this.item;
        Object owner = this.owner;
        switch (this.kind) {
            case 0:
                FileManagerActivity activity = (FileManagerActivity) owner;
                File file = (File) item;
                String name = file.getName();
                String[] options = {"重命名", "删除"};
                FileActionListener fileRenameDialog = new FileActionListener(activity, file);
                // FileActionListener is given the activity and the pressed file, and the dialog is
                // handed to DialogUtils.runOnMainThread.
                DialogUtils.runOnMainThread(new SelectionDialog(activity, name, null, options, fileRenameDialog, 1, "取消"));
                return true;
            default:
                CardHost cardHost = (CardHost) owner;
                // Outside editing mode, a long press only runs the edit-request callback (if it is
                // set) and consumes the event. A drag starts only once editing is on, and
                // startDrag's result is returned as the consumed flag.
                if (!cardHost.editing) {
                    Runnable callback = cardHost.onEditRequest;
                    if (callback != null) {
                        callback.run();
                    }
                    return true;
                }
                FrameLayout frameLayout = (FrameLayout) item;
                return cardHost.container.startDrag(frameLayout);
        }
    }
}
