/*
 * Handles the file manager's toolbar clicks: action 0 goes back, 1 starts the HTTP transfer server
 * for the current directory, and anything else reloads the list and shows a toast. Starting the
 * server stops any previous instance, opens a server socket and runs the server on a daemon
 * thread. Only after that does it publish the instance, and it posts either the URL or an error
 * message back to the UI thread through ResultPoster.
 */
package app.launcher;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.welrerio.launcher.FileManagerActivity;

import java.io.File;
import java.net.ServerSocket;

import app.split.TaskRunnable;
import app.transfer.TransferServer;

public final class FileTransferClickListener implements View.OnClickListener {
    public final int action;
    public final FileManagerActivity activity;

    public FileTransferClickListener(FileManagerActivity fileManagerActivity, int action) {
        this.action = action;
        this.activity = fileManagerActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                this.activity.onBackPressed();
                return;
            case 1:
                FileManagerActivity activity = this.activity;
                // The activity reference is stored on TransferServer before the server starts. A
                // separate ActivityRef is built for the result posted below.
                TransferServer.activityRef = new ActivityRef(activity);
                final File file = activity.currentDir;
                final ActivityRef activityRef = new ActivityRef(activity);
                // Runs the stop-and-start sequence under the TransferServer class lock, so two
                // quick clicks on this button go through it one after the other.
                synchronized (TransferServer.class) {
                    TransferServer.stop();
                    final TransferServer transferServer = new TransferServer();
                    transferServer.rootDir = file;
                    try {
                        transferServer.serverSocket = TransferServer.openServerSocket();
                        // running is set true before the thread starts and is set back to false in
                        // the failure path.
                        transferServer.running = true;
                        Thread thread = new Thread(new TaskRunnable(transferServer, 3), "xp-transfer");
                        transferServer.serverThread = thread;
                        // As a daemon thread it does not keep the process's JVM alive on its own.
                        thread.setDaemon(true);
                        transferServer.serverThread.start();
                        StringBuilder sb = new StringBuilder("http://");
                        sb.append(TransferServer.getLocalIp());
                        sb.append(":");
                        sb.append(transferServer.serverSocket.getLocalPort());
                        sb.append("/");
                        String url = sb.toString();
                        Log.i("XpTransfer", "文件快传已启动 " + url + " dir=" + file);
                        // The instance is published only once the thread is running and the URL is
                        // built, so a failed start never becomes TransferServer.instance.
                        TransferServer.instance = transferServer;
                        activity.runOnUiThread(new ResultPoster(activityRef, url, 0));
                        return;
                    } catch (Throwable error) {
                        Log.w("XpTransfer", "启动失败: " + error);
                        // On failure the half-built server is torn down: the socket is closed
                        // (close errors are ignored) and the fields are cleared. The error text
                        // then goes to the UI as ResultPoster kind 1.
                        transferServer.running = false;
                        try {
                            ServerSocket serverSocket = transferServer.serverSocket;
                            if (serverSocket != null) {
                                serverSocket.close();
                            }
                        } catch (Throwable ignored) {
                        }
                        transferServer.serverSocket = null;
                        transferServer.serverThread = null;
                        final String message = "启动失败: " + error.getMessage();
                        activityRef.activity.runOnUiThread(new ResultPoster(activityRef, message, 1));
                        return;
                    }
                }
            // Case 1 returns from both of its paths, so it never falls through into this refresh.
            default:
                FileManagerActivity activity2 = this.activity;
                activity2.refreshList();
                Toast.makeText(activity2, "已刷新", Toast.LENGTH_SHORT).show();
                return;
        }
    }
}
