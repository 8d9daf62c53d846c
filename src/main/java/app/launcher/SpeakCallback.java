/*
 * Immutable holder for a single downloaded package file.
 */
package app.launcher;

import java.io.File;

/** 应用商店里已下载的一个安装包文件。 */
public final class SpeakCallback {
    public final File file;

    public SpeakCallback(File file) {
        this.file = file;
    }
}
