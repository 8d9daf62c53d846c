/*
 * Immutable wrapper holding one FileManagerActivity for later use.
 */
package app.launcher;

import com.welrerio.launcher.FileManagerActivity;

/** 文件快传收到文件后要刷新的文件管理页。 */
public final class ActivityRef {
    public final FileManagerActivity activity;

    public ActivityRef(FileManagerActivity activity) {
        this.activity = activity;
    }
}
