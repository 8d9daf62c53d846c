/*
 * Keeps a list of automation tasks and a form for creating or editing one, both drawn into a
 * single scrolling column that is cleared and rebuilt on every render. Tasks are always read from
 * and written to TaskRepository as a whole list. The form works on a separate draft (mDraft plus
 * mDraftActions) that reaches storage only when saveDraft runs. Pickers and input dialogs are
 * built here and handed callback objects created with this activity, and the public methods such
 * as createDraft, addAction, moveAction and saveDraft change the draft and redraw. The list screen
 * also holds five manual vehicle switches sent through ApiClient, and a share menu that moves the
 * task JSON between a file in the download folder and the clipboard.
 */
package com.welrerio.launcher;

import theme.AppColors;

import app.aircon.ui.DialogButtonListener;
import app.aircon.ui.DialogDismissListener;
import app.aircon.ui.DialogUtils;
import ui.PickerItemListener;
import app.aircon.ui.SwitchToggleListener;

import app.launcher.ActivityTracker;
import app.launcher.ThemedActivity;
import app.launcher.TaskCard;
import app.launcher.TaskRepository;
import app.launcher.IndexedClickListener;
import app.launcher.StepClickListener;
import app.launcher.TaskSwitchListener;
import app.launcher.LogUtil;
import app.launcher.TaskDialogClickListener;
import app.launcher.TaskPickerCallback;
import app.launcher.TaskUiRunnable;
import app.launcher.DeferredAction;
import app.launcher.SpeedInputCallback;
import app.launcher.TaskItemCallback;
import app.launcher.ActionListCallback;
import app.launcher.RuleClickListener;
import app.launcher.TaskLongClickListener;
import app.launcher.TaskCallback;
import app.launcher.TitleTextWatcher;
import app.launcher.ThemeColors;
import app.launcher.ManualItem;

import app.voice.ApiClient;

import android.graphics.Typeface;
import android.view.Gravity;
import android.content.Context;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class XpTaskSettingsActivity extends ThemedActivity {
    /**
     * TRIGGERS and TRIGGER_NAMES are parallel arrays: entry j of one names entry j of the other,
     * so both must keep the same length and order. The String overload of triggerName searches
     * them and returns the code itself when it is not listed. Codes such as TIME, BOOT_SEC,
     * SPEED_ABOVE and the WiFi codes are not listed here; the TaskCard overload names those.
     */
    private static final String[] TRIGGERS = new String[]{"GEAR_D", "GEAR_R", "GEAR_N", "CAMERA_ON", "CAMERA_OFF", "AMBIENT_ON", "AMBIENT_OFF", "VOICE", "TURN_ON", "TURN_OFF"};
    private static final String[] TRIGGER_NAMES = new String[]{"挂入 D 档", "挂入 R 档", "挂入 N 档", "摄像头打开", "摄像头关闭", "氛围灯打开", "氛围灯关闭", "语音关键词", "转向灯打开", "转向灯关闭"};
    /**
     * Seat labels indexed by seat number 0 to 3, in the same order as the four seats offered by
     * pickSeatZone. pickSeatAction indexes this array directly. actionName instead falls back to
     * the first label when the number is out of range.
     */
    private static final String[] SEAT_NAMES = new String[]{"主驾", "副驾", "后排左", "后排右"};
    /**
     * Steps of the task being edited, in execution order. They are kept apart from mDraft.actions
     * and are copied into the draft only inside saveDraft, so leaving the editor without saving
     * changes no stored task.
     */
    public final List<String> mDraftActions = new ArrayList();
    private LinearLayout mList;
    private TextView mTitle;
    private TextView mShareBtn;
    private TextView mAddBtn;
    /**
     * Separate copy of the task being created or edited, and null when no draft exists. While it
     * is null, renderEditor draws only the header, and saveDraft and pickTriggerSheet return at
     * once.
     */
    public TaskCard mDraft;
    /**
     * True when the draft came from an existing task through beginEdit. Here it only switches the
     * header between 编辑任务 and 新建任务.
     */
    public boolean mEditing;
    /**
     * Position of the step being replaced, or -1 to append. addAction reads it once and resets it
     * to -1, and backToEditor and saveDraft also reset it.
     */
    public int mEditIndex = -1;
    /**
     * While false, createDraft overwrites the draft title with the default name of each newly
     * picked trigger. While true, the user's own title is kept.
     */
    public boolean mNameTouched;
    /**
     * True only while a view is changed by code: the name field filled in renderEditor, or a
     * manual switch set back in execManual. Listeners that run synchronously during those changes
     * can read it to tell them apart from user input.
     */
    public boolean mManualSyncing;
    /**
     * Picks which view render builds: the editor when true, the task list when false.
     */
    public boolean mEditorOpen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The repository is initialised before anything in this activity loads tasks.
        TaskRepository.init(this);
        // The content is only a frame at this point. render fills mList from onResume, which runs
        // after onCreate on every start.
        setContentView(buildUi());
    }

    /**
     * Builds the fixed frame: a top bar with back, title, share and new buttons, and a ScrollView
     * whose inner LinearLayout mList is the only part that render later clears and refills.
     * Orientation 1 is vertical, gravity 16 centres vertically, and 17 centres both ways.
     */
    private View buildUi() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(ThemeColors.backgroundColor());
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(32.0f), dp(20.0f), dp(32.0f), dp(14.0f));
        TextView back = new TextView(this);
        back.setText("‹ 返回");
        back.setTextColor(ThemeColors.textPrimary());
        back.setTextSize(24.0f);
        back.setGravity(Gravity.CENTER);
        back.setPadding(dp(20.0f), dp(12.0f), dp(20.0f), dp(12.0f));
        back.setBackground(round(ThemeColors.surfaceColor(), 12));
        // The back, share and new buttons each get an IndexedClickListener with its own code, 5, 6
        // and 7. The editor buttons use the same class with codes 0 to 4.
        back.setOnClickListener(new IndexedClickListener(this, 5));
        top.addView(back);
        this.mTitle = new TextView(this);
        this.mTitle.setText("自动任务");
        this.mTitle.setTextColor(ThemeColors.textPrimary());
        this.mTitle.setTextSize(28.0f);
        this.mTitle.setTypeface(null, Typeface.BOLD);
        // Width 0 with weight 1 gives the title all the space left after the fixed-size back,
        // share and new buttons.
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(0, -2, 1.0f);
        titleLp.leftMargin = dp(20.0f);
        top.addView(this.mTitle, titleLp);
        this.mShareBtn = new TextView(this);
        this.mShareBtn.setText("分享");
        this.mShareBtn.setTextColor(ThemeColors.textPrimary());
        this.mShareBtn.setTextSize(16.0f);
        this.mShareBtn.setGravity(Gravity.CENTER);
        this.mShareBtn.setPadding(dp(24.0f), dp(12.0f), dp(24.0f), dp(12.0f));
        this.mShareBtn.setBackground(round(ThemeColors.surfaceColor(), 12));
        this.mShareBtn.setOnClickListener(new IndexedClickListener(this, 6));
        LinearLayout.LayoutParams lpShare = new LinearLayout.LayoutParams(-2, -2);
        lpShare.rightMargin = dp(12.0f);
        top.addView(this.mShareBtn, lpShare);
        this.mAddBtn = new TextView(this);
        this.mAddBtn.setText("＋ 新建");
        this.mAddBtn.setTextColor(ThemeColors.onAccent());
        this.mAddBtn.setTextSize(16.0f);
        this.mAddBtn.setTypeface(null, Typeface.BOLD);
        this.mAddBtn.setGravity(Gravity.CENTER);
        this.mAddBtn.setPadding(dp(24.0f), dp(12.0f), dp(24.0f), dp(12.0f));
        this.mAddBtn.setBackground(round(AppColors.current.accent, 12));
        this.mAddBtn.setOnClickListener(new IndexedClickListener(this, 7));
        top.addView(this.mAddBtn);
        root.addView(top);
        ScrollView scroll = new ScrollView(this);
        this.mList = new LinearLayout(this);
        this.mList.setOrientation(LinearLayout.VERTICAL);
        this.mList.setPadding(dp(32.0f), dp(6.0f), dp(32.0f), dp(40.0f));
        scroll.addView(this.mList, new LinearLayout.LayoutParams(-1, -2));
        // Height 0 with weight 1 gives the scroll area everything below the top bar.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        return root;
    }

    @Override
    public void onBackPressed() {
        // The back key goes through onBack, so an open editor asks before the draft is dropped.
        onBack();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rendering on every resume reloads the task list from storage each time the activity
        // comes back to the foreground.
        render();
    }

    public final void render() {
        // mList is null only before buildUi has run, and then there is nothing to draw into.
        if (this.mList != null) {
            if (this.mEditorOpen) {
                renderEditor();
            } else {
                renderList();
            }
        }
    }

    /**
     * Clears mList and rebuilds the list screen from a fresh TaskRepository load. Share and new
     * are made visible again (0 is VISIBLE) because the editor hides them. The manual vehicle
     * controls are always appended last, whether or not any tasks exist.
     */
    private void renderList() {
        this.mList.removeAllViews();
        this.mTitle.setText("自动任务");
        this.mShareBtn.setVisibility(View.VISIBLE);
        this.mAddBtn.setVisibility(View.VISIBLE);
        TextView hint = new TextView(this);
        hint.setText("触发：档位 / 摄像头 / 氛围灯 / 语音 / 时间 / 开机时长 / 车速 / WiFi\n可加前提条件；动作按应用 / 座椅 / 灯光 / 门锁车窗 / 提示分类。右上角「分享」可导出给车友。");
        hint.setTextColor(ThemeColors.textSecondary());
        hint.setTextSize(14.0f);
        hint.setLineSpacing((float) dp(4.0f), 1.0f);
        hint.setPadding(dp(4.0f), dp(4.0f), dp(4.0f), dp(12.0f));
        this.mList.addView(hint);
        ArrayList<TaskCard> all = TaskRepository.loadTasks();
        // A task counts as running when its visible flag is set. For example, 3 tasks with 2
        // visible give the header "共 3 个 · 运行中 2".
        int running = 0;
        for (int k = 0; k < all.size(); k++) {
            if (all.get(k).visible) {
                running++;
            }
        }
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(4.0f), dp(4.0f), dp(4.0f), dp(14.0f));
        TextView htitle = new TextView(this);
        htitle.setText("任务列表");
        htitle.setTextColor(ThemeColors.textPrimary());
        htitle.setTextSize(20.0f);
        htitle.setTypeface(null, Typeface.BOLD);
        header.addView(htitle, new LinearLayout.LayoutParams(0, -2, 1.0f));
        TextView hsub = new TextView(this);
        hsub.setText("共 " + all.size() + " 个 · 运行中 " + running);
        hsub.setTextColor(ThemeColors.textSecondary());
        hsub.setTextSize(15.0f);
        header.addView(hsub);
        this.mList.addView(header);
        // With no tasks, an empty-state card replaces the rows, the manual controls are added, and
        // the method returns before the row loop.
        if (all.isEmpty()) {
            LinearLayout empty = new LinearLayout(this);
            empty.setOrientation(LinearLayout.VERTICAL);
            empty.setGravity(Gravity.CENTER_HORIZONTAL);
            empty.setPadding(dp(40.0f), dp(48.0f), dp(40.0f), dp(48.0f));
            empty.setBackground(round(ThemeColors.cardColor(), 18));
            TextView et = new TextView(this);
            et.setText("还没有自动任务");
            et.setTextColor(ThemeColors.textPrimary());
            et.setTextSize(20.0f);
            et.setTypeface(null, Typeface.BOLD);
            empty.addView(et);
            TextView es = new TextView(this);
            es.setText("点右上角「＋ 新建」，选择触发方式与动作");
            es.setTextColor(ThemeColors.textSecondary());
            es.setTextSize(15.0f);
            es.setPadding(0, dp(10.0f), 0, 0);
            empty.addView(es);
            this.mList.addView(empty, new LinearLayout.LayoutParams(-1, -2));
            addManualControls();
            return;
        }
        for (int i = 0; i < all.size(); i++) {
            final TaskCard r = all.get(i);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(20.0f), dp(18.0f), dp(18.0f), dp(18.0f));
            row.setBackground(round(ThemeColors.cardColor(), 18));
            LinearLayout left = new LinearLayout(this);
            left.setOrientation(LinearLayout.VERTICAL);
            left.setClickable(true);
            LinearLayout line = new LinearLayout(this);
            line.setGravity(Gravity.CENTER_VERTICAL);
            View dot = new View(this);
            // The dot, the title colour and the status button all switch between the accent colour
            // and muted colours on r.visible.
            dot.setBackground(round(r.visible ? AppColors.current.accent : ThemeColors.surfaceColor(), 6));
            LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(dp(12.0f), dp(12.0f));
            dotLp.rightMargin = dp(10.0f);
            line.addView(dot, dotLp);
            TextView name = new TextView(this);
            name.setText(r.title);
            name.setTextColor(r.visible ? ThemeColors.textPrimary() : ThemeColors.textSecondary());
            name.setTextSize(20.0f);
            name.setTypeface(null, Typeface.BOLD);
            name.setMaxLines(1);
            name.setEllipsize(TextUtils.TruncateAt.END);
            line.addView(name, new LinearLayout.LayoutParams(0, -2, 1.0f));
            left.addView(line);
            addTaskLine(left, "触发", triggerName(r));
            String cond = conditionsText(r.entries);
            // conditionsText returns an empty string for a task with no conditions, so the 前提 line
            // is shown only when at least one condition exists.
            if (cond.length() > 0) {
                addTaskLine(left, "前提", cond);
            }
            addTaskLine(left, "动作", actionsText(r.actions));
            // The text column answers taps and long presses, and the whole row also answers long
            // presses, each with its own listener code. The status and manage buttons below use
            // RuleClickListener codes 1 and 2.
            left.setOnClickListener(new RuleClickListener(this, r, 0));
            left.setOnLongClickListener(new TaskLongClickListener(this, r, 0));
            row.setOnLongClickListener(new TaskLongClickListener(this, r, 1));
            row.addView(left, new LinearLayout.LayoutParams(0, -2, 1.0f));
            LinearLayout rightColumn = new LinearLayout(this);
            rightColumn.setOrientation(LinearLayout.VERTICAL);
            rightColumn.setGravity(Gravity.CENTER_HORIZONTAL);
            TextView statusBtn = new TextView(this);
            statusBtn.setText(r.visible ? "运行中" : "已停止");
            statusBtn.setTextColor(r.visible ? ThemeColors.onAccent() : ThemeColors.textPrimary());
            statusBtn.setTextSize(18.0f);
            statusBtn.setTypeface(null, Typeface.BOLD);
            statusBtn.setGravity(Gravity.CENTER);
            statusBtn.setBackground(round(r.visible ? AppColors.current.accent : ThemeColors.surfaceColor(), 14));
            statusBtn.setOnClickListener(new RuleClickListener(this, r, 1));
            rightColumn.addView(statusBtn, new LinearLayout.LayoutParams(-1, dp(46.0f)));
            TextView manageBtn = new TextView(this);
            manageBtn.setText("管理任务 ›");
            manageBtn.setTextColor(ThemeColors.textSecondary());
            manageBtn.setTextSize(15.0f);
            manageBtn.setGravity(Gravity.CENTER);
            manageBtn.setBackground(round(ThemeColors.surfaceAltColor(), 12));
            manageBtn.setOnClickListener(new RuleClickListener(this, r, 2));
            LinearLayout.LayoutParams manageLp = new LinearLayout.LayoutParams(-1, dp(40.0f));
            manageLp.topMargin = dp(10.0f);
            rightColumn.addView(manageBtn, manageLp);
            // The right column is a fixed 150dp wide, so status buttons line up across rows
            // whatever the title length.
            LinearLayout.LayoutParams rightLp = new LinearLayout.LayoutParams(dp(150.0f), -2);
            rightLp.leftMargin = dp(18.0f);
            row.addView(rightColumn, rightLp);
            LinearLayout.LayoutParams lpRow = new LinearLayout.LayoutParams(-1, -2);
            lpRow.bottomMargin = dp(14.0f);
            this.mList.addView(row, lpRow);
        }
        addManualControls();
    }

    /**
     * Adds one label and value line to a task card. The label's minimum width of 58dp lines the
     * values up, and the value is cut to two lines with an ellipsis.
     */
    private void addTaskLine(LinearLayout box, String name, String value) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(8.0f), 0, 0);
        TextView key = new TextView(this);
        key.setText(name);
        key.setTextColor(ThemeColors.textSecondary());
        key.setTextSize(15.0f);
        key.setMinWidth(dp(58.0f));
        row.addView(key);
        TextView val = new TextView(this);
        val.setText(value);
        val.setTextColor(ThemeColors.textPrimary());
        val.setTextSize(15.0f);
        val.setMaxLines(2);
        val.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(val, new LinearLayout.LayoutParams(0, -2, 1.0f));
        box.addView(row);
    }

    /**
     * SharedPreferences file that holds the last successfully sent state of each manual switch,
     * under keys "on_0" to "on_4".
     */
    private static final String SP_MANUAL = "xp_manual";

    /**
     * Appends the manual control section below the tasks. The loop reads the first five entries of
     * ActivityTracker.manualItems. Each index i is also the preference key suffix and the index
     * given to the switch's listener.
     */
    private void addManualControls() {
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(4.0f), dp(22.0f), dp(4.0f), dp(14.0f));
        TextView t = new TextView(this);
        t.setText("车辆控制（手动执行）");
        t.setTextColor(ThemeColors.textPrimary());
        t.setTextSize(20.0f);
        t.setTypeface(null, Typeface.BOLD);
        head.addView(t, new LinearLayout.LayoutParams(0, -2, 1.0f));
        TextView hint = new TextView(this);
        hint.setText("开关即执行，安全项开启时二次确认");
        hint.setTextColor(ThemeColors.textSecondary());
        hint.setTextSize(15.0f);
        head.addView(hint);
        this.mList.addView(head);
        for (int i = 0; i < 5; i++) {
            final int idx = i;
            ManualItem info = ActivityTracker.manualItems[i];
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(20.0f), dp(16.0f), dp(18.0f), dp(16.0f));
            row.setBackground(round(ThemeColors.cardColor(), 18));
            TextView icon = new TextView(this);
            icon.setText(info.label);
            icon.setTextColor(ThemeColors.textPrimary());
            icon.setTextSize(18.0f);
            icon.setTypeface(null, Typeface.BOLD);
            icon.setGravity(Gravity.CENTER);
            icon.setBackground(round(ThemeColors.surfaceColor(), 12));
            row.addView(icon, new LinearLayout.LayoutParams(dp(42.0f), dp(42.0f)));
            LinearLayout col = new LinearLayout(this);
            col.setOrientation(LinearLayout.VERTICAL);
            TextView nm = new TextView(this);
            nm.setText(info.title);
            nm.setTextColor(ThemeColors.textPrimary());
            nm.setTextSize(19.0f);
            nm.setTypeface(null, Typeface.BOLD);
            col.addView(nm);
            TextView ds = new TextView(this);
            ds.setText(info.subtitle);
            ds.setTextColor(ThemeColors.textSecondary());
            ds.setTextSize(15.0f);
            ds.setMaxLines(2);
            ds.setEllipsize(TextUtils.TruncateAt.END);
            ds.setPadding(0, dp(3.0f), 0, 0);
            col.addView(ds);
            LinearLayout.LayoutParams colLp = new LinearLayout.LayoutParams(0, -2, 1.0f);
            colLp.leftMargin = dp(16.0f);
            row.addView(col, colLp);
            final Switch sw = new Switch(this);
            // Each switch starts from the saved state, off by default, and not from any value read
            // back from the vehicle.
            sw.setChecked(getSharedPreferences(SP_MANUAL, Context.MODE_PRIVATE).getBoolean("on_" + idx, false));
            row.addView(sw, new LinearLayout.LayoutParams(dp(78.0f), dp(46.0f)));
            // The listener is attached after setChecked, so setting the initial state sends no
            // command.
            sw.setOnCheckedChangeListener(new TaskSwitchListener(this, info, sw, idx));
            // A tap anywhere on the row goes to a listener that holds the switch.
            row.setOnClickListener(new SwitchToggleListener(sw, 2));
            LinearLayout.LayoutParams lpRow = new LinearLayout.LayoutParams(-1, -2);
            lpRow.bottomMargin = dp(12.0f);
            this.mList.addView(row, lpRow);
        }
    }

    /**
     * Sends one manual command and keeps the switch in line with the result. Items with a command
     * go out as a car signal with state 1 or 0. Other items send an OPEN or CLOSE command naming
     * voiceTarget, with focus "cmd" when direct is set and "carControl" otherwise. Only success
     * is saved. On failure, or for an index outside 0 to 4, the switch is set back to its previous
     * position. A toast reports the result in every case.
     */
    public final void execManual(int idx, CompoundButton sw, boolean on) {
        boolean ok;
        ManualItem it = ActivityTracker.manualItems[idx];
        if (idx >= 0 && idx < 5) {
            String command = it.command;
            if (command != null) {
                ok = ApiClient.setLightState(this, command, on ? 1 : 0);
            } else {
                String target = it.voiceTarget;
                // The child lock state is also mirrored into a global setting.
                if ("儿童锁".equals(target)) {
                    try {
                        // A failed write of the global setting is only logged, and the command
                        // below is still dispatched.
                        Settings.Global.putString(getContentResolver(), "strCarChildLock", on ? "1" : "0");
                    } catch (Throwable e) {
                        LogUtil.logError(e, new StringBuilder("写 strCarChildLock 失败: "), "XpVehManual");
                    }
                }
                ok = ApiClient.send(this, ApiClient.buildCommand(it.direct ? "cmd" : "carControl", target, on ? "OPEN" : "CLOSE"));
            }
            // Adds a log line such as "已下发 <title> -> 开启" on success, or one starting with 下发失败 on
            // failure.
            LogUtil.logAppend(new StringBuilder().append(ok ? "已下发 " : "下发失败 ").append(it.title).append(" -> "), on ? "开启" : "关闭", "XpVehManual");
        } else {
            ok = false;
        }
        if (ok) {
            // The saved state changes only after a successful send, so the next render shows the
            // last state that actually went out.
            getSharedPreferences(SP_MANUAL, Context.MODE_PRIVATE).edit().putBoolean("on_" + idx, on).apply();
        } else {
            // setChecked calls the change listener synchronously, so the flag is already true when
            // that listener runs for this revert.
            this.mManualSyncing = true;
            sw.setChecked(!on);
            this.mManualSyncing = false;
        }
        // Builds the toast text. For example, an item titled 儿童锁 switched on successfully gives
        // "儿童锁：开启指令已发送", and a failure gives "儿童锁：发送失败".
        String msg = it.title + "：";
        if (!ok) {
            msg = msg + "发送失败";
        } else {
            msg = msg + (on ? "开启" : "关闭") + "指令已发送";
        }
        toast(msg);
    }

    /**
     * In the editor, back asks for confirmation and passes a TaskUiRunnable as the confirm action.
     * Outside the editor, the activity finishes at once.
     */
    public final void onBack() {
        if (!this.mEditorOpen) {
            finish();
        } else {
            confirm("放弃修改？", "当前任务的修改还没保存，返回后会丢掉", new TaskUiRunnable(this, 9));
        }
    }

    /**
     * Shows a two-button dialog built from a custom view. onYes goes to the confirm button's
     * listener together with the dialog, and the cancel button only gets the dialog. If show
     * throws, the method returns and nothing is displayed.
     */
    private void confirm(String title, String msg, final Runnable onYes) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(30.0f), dp(26.0f), dp(30.0f), dp(24.0f));
        box.setBackground(round(ThemeColors.cardColor(), 20));
        TextView t = new TextView(this);
        t.setText(title);
        t.setTextColor(ThemeColors.textPrimary());
        t.setTextSize(22.0f);
        t.setTypeface(null, Typeface.BOLD);
        box.addView(t);
        TextView m = new TextView(this);
        m.setText(msg);
        m.setTextColor(ThemeColors.textSecondary());
        m.setTextSize(16.0f);
        m.setPadding(0, dp(8.0f), 0, 0);
        box.addView(m);
        // The dialog is created before the buttons so that their listeners can hold it.
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(box).create();
        TextView ok = new TextView(this);
        ok.setText("确定");
        ok.setTextColor(ThemeColors.onAccent());
        ok.setTextSize(20.0f);
        ok.setTypeface(null, Typeface.BOLD);
        ok.setGravity(Gravity.CENTER);
        ok.setBackground(round(AppColors.current.accent, 14));
        ok.setOnClickListener(new DialogButtonListener(dialog, onYes, 1));
        LinearLayout.LayoutParams lpOk = new LinearLayout.LayoutParams(-1, dp(54.0f));
        lpOk.topMargin = dp(26.0f);
        box.addView(ok, lpOk);
        TextView cancel = new TextView(this);
        cancel.setText("取消");
        cancel.setTextColor(ThemeColors.textPrimary());
        cancel.setTextSize(20.0f);
        cancel.setGravity(Gravity.CENTER);
        cancel.setBackground(round(ThemeColors.surfaceAltColor(), 14));
        cancel.setOnClickListener(new DialogDismissListener(dialog, 9));
        LinearLayout.LayoutParams lpCancel = new LinearLayout.LayoutParams(-1, dp(54.0f));
        lpCancel.topMargin = dp(12.0f);
        box.addView(cancel, lpCancel);
        try {
            dialog.show();
        } catch (Throwable th) {
            return;
        }
        // The window is styled after show. A transparent background lets the rounded card give the
        // visible shape, and the width is fixed at 560dp with wrap-content height.
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(0));
            w.setLayout(dp(560.0f), -2);
        }
    }

    /**
     * Muted 16sp line used for empty-state hints inside the editor cards.
     */
    private TextView hintText(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(ThemeColors.textSecondary());
        tv.setTextSize(16.0f);
        tv.setPadding(0, dp(2.0f), 0, dp(4.0f));
        return tv;
    }

    /**
     * Returns a rounded vertical container that already carries LayoutParams with a 14dp bottom
     * margin. Callers can add it with a plain addView and still get the spacing between cards.
     */
    private LinearLayout card() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(22.0f), dp(18.0f), dp(22.0f), dp(18.0f));
        box.setBackground(round(ThemeColors.cardColor(), 18));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = dp(14.0f);
        box.setLayoutParams(lp);
        return box;
    }

    private TextView cardLabel(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(ThemeColors.textSecondary());
        tv.setTextSize(15.0f);
        tv.setPadding(0, 0, 0, dp(10.0f));
        return tv;
    }

    /**
     * Full-width surface button with a 10dp top margin. Passing other LayoutParams to addView
     * replaces these, as the editor's bottom row does to get 58dp height and equal weights.
     */
    private TextView wideBtn(String text, View.OnClickListener click) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(ThemeColors.textPrimary());
        tv.setTextSize(18.0f);
        tv.setGravity(Gravity.CENTER);
        tv.setBackground(round(ThemeColors.surfaceColor(), 12));
        tv.setOnClickListener(click);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(10.0f);
        tv.setLayoutParams(lp);
        return tv;
    }

    /**
     * Compact button with an 8dp left margin, used for 选择, the ✕ on condition chips, and the
     * controls on each step row.
     */
    private TextView smallBtn(String text, View.OnClickListener click) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(ThemeColors.textPrimary());
        tv.setTextSize(15.0f);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(dp(14.0f), dp(7.0f), dp(14.0f), dp(7.0f));
        tv.setBackground(round(ThemeColors.surfaceAltColor(), 10));
        tv.setOnClickListener(click);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.leftMargin = dp(8.0f);
        tv.setLayoutParams(lp);
        return tv;
    }

    /**
     * Asks for the text to be spoken and hands it to a TaskPickerCallback with code 8. askToast
     * below uses the same input dialog with code 9.
     */
    public final void askSpeak() {
        DialogUtils.showInput(this, "晓晓语音播报", "要念出的内容", "", 1, "添加", new TaskPickerCallback(this, 8));
    }

    public final void askToast() {
        DialogUtils.showInput(this, "提示消息", "提示内容", "", 1, "添加", new TaskPickerCallback(this, 9));
    }

    /**
     * Accent-coloured primary button. It sets no LayoutParams, so the caller must supply size and
     * margins when adding it.
     */
    private TextView accentBtn(String text, View.OnClickListener click) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(ThemeColors.onAccent());
        tv.setTextSize(19.0f);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setGravity(Gravity.CENTER);
        tv.setBackground(round(AppColors.current.accent, 12));
        tv.setOnClickListener(click);
        return tv;
    }

    /**
     * Builds every rounded background, with the radius given in dp. A thin outline of at least 1px
     * is added only in the light theme, only for radii of 12dp or more, and never for the accent
     * colour or for the value ruleOptions uses behind the delete button. The test already requires
     * the light theme, so the inner conditional is always compared with its light-theme value.
     */
    private GradientDrawable round(int color, int radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius((float) dp(radiusDp));
        // In the light theme, larger non-accent, non-danger shapes get a thin outline.
        if (!ThemeColors.isDark() && radiusDp >= 12 && color != AppColors.current.accent && color != (ThemeColors.isDark() ? -12965330 : -202520)) {
            d.setStroke(Math.max(1, dp(1.0f)), ThemeColors.strokeColor());
        }
        return d;
    }

    private int dp(float value) {
        // Converts dp to pixels with unit 1, COMPLEX_UNIT_DIP, and truncates. At density 1.5,
        // dp(12) is 18 and dp(1) is 1. At density 0.75, dp(1) is 0, which round guards against
        // with Math.max(1, ...).
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Starts an empty draft for a new task. The label is the current time in milliseconds as text.
     * saveDraft matches stored tasks by label, so a draft with a label no task has is appended
     * rather than replacing anything.
     */
    public final void startCreate() {
        this.mDraft = new TaskCard();
        this.mDraft.label = String.valueOf(System.currentTimeMillis());
        this.mDraft.title = "";
        this.mDraft.content = "";
        TaskCard taskCard = this.mDraft;
        taskCard.description = "";
        taskCard.entries.clear();
        this.mDraftActions.clear();
        this.mEditing = false;
        this.mNameTouched = false;
        showEditor();
    }

    /**
     * Copies a stored task into a new TaskCard, so r itself is untouched until saveDraft replaces
     * it by label. mNameTouched is true when the title differs from the trigger's default name. A
     * task titled 挂入 D 档 with trigger GEAR_D counts as untouched and is renamed when the trigger
     * changes. A custom title is kept.
     */
    public final void beginEdit(TaskCard r) {
        this.mDraft = new TaskCard();
        this.mDraft.label = r.label;
        this.mDraft.title = r.title;
        this.mDraft.content = r.content;
        this.mDraft.description = r.description;
        this.mDraft.visible = r.visible;
        this.mDraft.entries.addAll(r.entries);
        this.mDraftActions.clear();
        this.mDraftActions.addAll(r.actions);
        this.mEditing = true;
        String defName = triggerName(r);
        this.mNameTouched = r.title != null && !r.title.equals(defName);
        showEditor();
    }

    /**
     * Entry point after every draft change: it marks the editor open and rebuilds it from the
     * current draft.
     */
    public final void showEditor() {
        this.mEditorOpen = true;
        render();
    }

    public final void backToEditor() {
        // Drops any pending step replacement, so the next addAction appends.
        this.mEditIndex = -1;
        showEditor();
    }

    /**
     * Clears mList and rebuilds the editor as four cards (name, trigger, conditions, steps) plus a
     * cancel and save row. Share and new are hidden with visibility 8, GONE. When there is no
     * draft, only the header changes.
     */
    private void renderEditor() {
        this.mList.removeAllViews();
        this.mTitle.setText(this.mEditing ? "编辑任务" : "新建任务");
        this.mShareBtn.setVisibility(View.GONE);
        this.mAddBtn.setVisibility(View.GONE);
        if (this.mDraft != null) {
            LinearLayout nameBox = card();
            nameBox.addView(cardLabel("任务名称"));
            final EditText nameEt = new EditText(this);
            nameEt.setHint("例如：夜间氛围灯");
            nameEt.setTextColor(ThemeColors.textPrimary());
            nameEt.setHintTextColor(ThemeColors.textSecondary());
            nameEt.setTextSize(20.0f);
            nameEt.setSingleLine(true);
            nameEt.setPadding(dp(14.0f), dp(8.0f), dp(14.0f), dp(8.0f));
            nameEt.setBackground(round(ThemeColors.surfaceColor(), 12));
            // The flag is raised while the field is filled from the draft, and the
            // TitleTextWatcher is attached only afterwards.
            this.mManualSyncing = true;
            nameEt.setText(this.mDraft.title == null ? "" : this.mDraft.title);
            this.mManualSyncing = false;
            nameEt.addTextChangedListener(new TitleTextWatcher(this, 1));
            nameBox.addView(nameEt);
            this.mList.addView(nameBox);
            LinearLayout triggerBox = card();
            triggerBox.addView(cardLabel("触发条件"));
            // A trigger counts as set only when content is non-empty. Otherwise the hint asks the
            // user to press 选择.
            boolean hasTrigger = this.mDraft.content != null && this.mDraft.content.length() > 0;
            LinearLayout pickRow = new LinearLayout(this);
            pickRow.setGravity(Gravity.CENTER);
            TextView triggerHint = new TextView(this);
            triggerHint.setText(hasTrigger ? triggerName(this.mDraft) : "还没设置，点「选择」");
            triggerHint.setTextColor(hasTrigger ? ThemeColors.textPrimary() : ThemeColors.textSecondary());
            triggerHint.setTextSize(20.0f);
            pickRow.addView(triggerHint);
            pickRow.addView(smallBtn("选择", new IndexedClickListener(this, 0)));
            triggerBox.addView(pickRow);
            this.mList.addView(triggerBox);
            LinearLayout condBox = card();
            condBox.addView(cardLabel("前提条件（全部满足才执行）"));
            if (this.mDraft.entries.isEmpty()) {
                condBox.addView(hintText("没有前提条件，任何时候触发都会执行"));
            } else {
                for (int c = 0; c < this.mDraft.entries.size(); c++) {
                    // i is fixed per chip, so each ✕ button's StepClickListener (code 0) gets the
                    // index of its own condition.
                    final int i = c;
                    LinearLayout chip = new LinearLayout(this);
                    chip.setGravity(Gravity.CENTER_VERTICAL);
                    chip.setPadding(dp(14.0f), dp(6.0f), dp(8.0f), dp(6.0f));
                    chip.setBackground(round(ThemeColors.surfaceColor(), 12));
                    TextView chipTv = new TextView(this);
                    chipTv.setText(conditionName((String) this.mDraft.entries.get(c)));
                    chipTv.setTextColor(ThemeColors.textPrimary());
                    chipTv.setTextSize(18.0f);
                    chip.addView(chipTv, new LinearLayout.LayoutParams(0, -2, 1.0f));
                    chip.addView(smallBtn("✕", new StepClickListener(this, i, 0)));
                    LinearLayout.LayoutParams lpChip = new LinearLayout.LayoutParams(-1, -2);
                    lpChip.bottomMargin = dp(8.0f);
                    condBox.addView(chip, lpChip);
                }
            }
            condBox.addView(wideBtn("＋ 添加前提条件", new IndexedClickListener(this, 1)));
            this.mList.addView(condBox);
            LinearLayout stepBox = card();
            stepBox.addView(cardLabel("执行步骤（按从上到下的顺序执行）"));
            if (this.mDraftActions.isEmpty()) {
                stepBox.addView(hintText("还没有动作，点下面「＋ 添加动作」"));
            } else {
                for (int i2 = 0; i2 < this.mDraftActions.size(); i2++) {
                    // Each step row is built from its 0-based position in mDraftActions.
                    stepBox.addView(stepRow(i2));
                }
            }
            stepBox.addView(wideBtn("＋ 添加动作", new IndexedClickListener(this, 2)));
            this.mList.addView(stepBox);
            LinearLayout bottomRow = new LinearLayout(this);
            bottomRow.setOrientation(LinearLayout.HORIZONTAL);
            bottomRow.addView(wideBtn("取消", new IndexedClickListener(this, 3)), new LinearLayout.LayoutParams(0, dp(58.0f), 1.0f));
            LinearLayout.LayoutParams lpSave = new LinearLayout.LayoutParams(0, dp(58.0f), 1.0f);
            lpSave.leftMargin = dp(14.0f);
            bottomRow.addView(accentBtn("保存任务", new IndexedClickListener(this, 4)), lpSave);
            LinearLayout.LayoutParams lpRow = new LinearLayout.LayoutParams(-1, -2);
            lpRow.topMargin = dp(4.0f);
            this.mList.addView(bottomRow, lpRow);
        }
    }

    /**
     * Builds one step row. The badge shows the 1-based position, for example 1 for index 0. The
     * 编辑, 删除, ↑ and ↓ buttons each pass the 0-based index to a StepClickListener with codes 1 to
     * 4.
     */
    private View stepRow(int index) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(10.0f), dp(8.0f), dp(8.0f), dp(8.0f));
        row.setBackground(round(ThemeColors.surfaceColor(), 12));
        TextView num = new TextView(this);
        num.setText(String.valueOf(index + 1));
        num.setTextColor(ThemeColors.onAccent());
        num.setTextSize(14.0f);
        num.setGravity(Gravity.CENTER);
        num.setBackground(round(AppColors.current.accent, 9));
        row.addView(num, new LinearLayout.LayoutParams(dp(28.0f), dp(28.0f)));
        TextView name = new TextView(this);
        name.setText(actionName(this.mDraftActions.get(index)));
        name.setTextColor(ThemeColors.textPrimary());
        name.setTextSize(19.0f);
        name.setMaxLines(1);
        name.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(0, -2, 1.0f);
        nameLp.leftMargin = dp(12.0f);
        row.addView(name, nameLp);
        row.addView(smallBtn("编辑", new StepClickListener(this, index, 1)));
        row.addView(smallBtn("删除", new StepClickListener(this, index, 2)));
        row.addView(smallBtn("↑", new StepClickListener(this, index, 3)));
        row.addView(smallBtn("↓", new StepClickListener(this, index, 4)));
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
        rowLp.bottomMargin = dp(8.0f);
        row.setLayoutParams(rowLp);
        return row;
    }

    /**
     * Moves a step by delta places. For example, index 2 with delta -1 gives target 1: the action
     * is removed from 2 and inserted at 1. A move past either end, such as index 0 with delta -1,
     * is ignored with no re-render. The removal happens first, so the target is counted in the
     * shortened list.
     */
    public final void moveAction(int index, int delta) {
        int target = delta + index;
        if (target >= 0 && target < this.mDraftActions.size()) {
            String action = this.mDraftActions.remove(index);
            this.mDraftActions.add(target, action);
            showEditor();
        }
    }

    /**
     * Opens the trigger category picker, whose headline shows the current trigger if one is set.
     * The chosen index goes to a TaskPickerCallback with code 0, and the close and cancel buttons
     * run a TaskUiRunnable.
     */
    public final void pickTriggerSheet() {
        if (this.mDraft == null) {
            return;
        }
        String headline = (this.mDraft.content == null || this.mDraft.content.length() <= 0) ? "选一个触发条件，任务满足它就会执行" : LogUtil.concat(new StringBuilder("当前："), triggerName(this.mDraft), "，可以换成别的");
        String[] titleStrings = triggerCategories();
        String[] descStrings = triggerCategoryDetails();
        picker("选择触发条件", headline, titleStrings, descStrings, (String) null, "取消", new TaskPickerCallback(this, 0), (Runnable) null, new TaskUiRunnable(this, 0));
    }

    /**
     * Maps a trigger category index, in triggerCategories order, to its next step. Indexes 0, 1,
     * 2, 7 and 8 open fixed lists. Index 3 asks for a voice keyword, 4 for a time, 5 for boot
     * seconds, and 6 opens the speed picker. Any value not listed, 8 included, takes the
     * turn-signal branch.
     */
    public final void onTriggerCategory(int category) {
        if (category == 0) {
            pickSimple("选择档位", new String[]{"挂入 D 档", "挂入 R 档", "挂入 N 档"}, new String[]{"GEAR_D", "GEAR_R", "GEAR_N"});
        } else if (category == 1) {
            pickSimple("摄像头", new String[]{"摄像头打开", "摄像头关闭"}, new String[]{"CAMERA_ON", "CAMERA_OFF"});
        } else if (category == 2) {
            pickSimple("氛围灯", new String[]{"氛围灯打开", "氛围灯关闭"}, new String[]{"AMBIENT_ON", "AMBIENT_OFF"});
        } else if (category == 3) {
            askVoiceKeyword();
        } else if (category == 4) {
            askTime();
        } else if (category == 5) {
            askNumber("开机时长", "开机多少秒后触发", "BOOT_SEC", " 秒后");
        } else if (category == 6) {
            pickSpeed();
        } else if (category == 7) {
            pickSimple("WiFi", new String[]{"WiFi 连上", "WiFi 断开"}, new String[]{"WIFI_ON", "WIFI_OFF"});
        } else {
            pickSimple("转向灯", new String[]{"转向灯打开", "转向灯关闭"}, new String[]{"TURN_ON", "TURN_OFF"});
        }
    }

    /**
     * Opens the action category picker. When a step is being replaced, the texts name it:
     * mEditIndex 2 gives "第 3 步：选一个分类替换原来的动作". Otherwise the texts describe adding a step.
     */
    public final void pickCategory() {
        String[] titles = {"应用", "座椅", "灯光", "360 环视", "门锁 / 车窗", "提示消息"};
        String[] descs = {"打开应用或切换到前台", "座椅加热 / 通风 / 按摩", "近光（大灯）/ 后雾灯 / 示廓灯 / 阅读灯 / 行人警示音 / 氛围灯", "打开 360 环视，或退出 360 回到原应用", "儿童锁、车窗锁、后备箱、天窗、遮阳帘", "桌面提示 / 晓晓语音播报"};
        picker(this.mEditIndex >= 0 ? "替换这一步的动作" : "添加动作", this.mEditIndex >= 0 ? "第 " + (this.mEditIndex + 1) + " 步：选一个分类替换原来的动作" : "选择分类继续添加", titles, descs, (String) null, "取消", new TaskPickerCallback(this, 4), (Runnable) null, new TaskUiRunnable(this, 2));
    }

    public final void pickApp() {
        // Runs the TaskUiRunnable with code 11 on a new thread named xp-task-apps instead of on
        // the UI thread.
        new Thread(new TaskUiRunnable(this, 11), "xp-task-apps").start();
    }

    /**
     * The index of the chosen seat, 0 to 3, goes to a TaskPickerCallback with code 5, in the same
     * order as SEAT_NAMES.
     */
    public final void pickSeatZone() {
        picker("座椅：选择位置", "选择要调节的座椅", new String[]{"主驾座椅", "副驾座椅", "后排左座椅", "后排右座椅"}, (String[]) null, (String) null, "返回", new TaskPickerCallback(this, 5), (Runnable) null, new TaskUiRunnable(this, 4));
    }

    /**
     * Builds parallel label and command lists for one seat. Seat 2 gives eight entries, from
     * "SEAT:2:heat:1" to "SEAT:2:vent:0", where level 0 means off. Seats 0 and 1 also get
     * "MASSAGE:n:1" and "MASSAGE:n:0". ActionListCallback receives the command list, so the picked
     * row index selects the matching command.
     */
    public final void pickSeatAction(int seat) {
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<String> cmds = new ArrayList<>();
        labels.add("加热 1 档");
        cmds.add("SEAT:" + seat + ":heat:1");
        labels.add("加热 2 档");
        cmds.add("SEAT:" + seat + ":heat:2");
        labels.add("加热 3 档");
        cmds.add("SEAT:" + seat + ":heat:3");
        labels.add("加热关");
        cmds.add("SEAT:" + seat + ":heat:0");
        labels.add("通风 1 档");
        cmds.add("SEAT:" + seat + ":vent:1");
        labels.add("通风 2 档");
        cmds.add("SEAT:" + seat + ":vent:2");
        labels.add("通风 3 档");
        cmds.add("SEAT:" + seat + ":vent:3");
        labels.add("通风关");
        cmds.add("SEAT:" + seat + ":vent:0");
        if (seat == 0 || seat == 1) {
            labels.add("按摩开");
            cmds.add("MASSAGE:" + seat + ":1");
            labels.add("按摩关");
            cmds.add("MASSAGE:" + seat + ":0");
        }
        // The title uses the seat's name. For example, seat 1 gives "副驾：选择动作".
        picker(LogUtil.concat(new StringBuilder(), SEAT_NAMES[seat], "：选择动作"), "选完回到步骤列表", labels.toArray(new String[0]), (String[]) null, (String) null, "返回", new ActionListCallback(this, cmds, 0), (Runnable) null, new TaskUiRunnable(this, 5));
    }

    /**
     * The group names are handed to TaskItemCallback as well, so the picked index maps back to the
     * same name, which pickLightIn compares against.
     */
    public final void pickLight() {
        String[] ts = {"近光（大灯）", "后雾灯", "示廓灯", "阅读灯", "行人警示音", "氛围灯"};
        picker("灯光：选择灯组", "选完回到步骤列表", ts, (String[]) null, (String) null, "返回", new TaskItemCallback(this, ts, 1), (Runnable) null, new TaskUiRunnable(this, 6));
    }

    /**
     * Builds an on and off pair for every mode of the chosen light group, labelled with 开 and 关.
     * Most groups have one mode and give two entries. 阅读灯 has four seat positions and gives eight.
     * The three flags decide which command form lightAction produces.
     */
    public final void pickLightIn(String group) {
        String[] modes;
        if ("近光（大灯）".equals(group)) {
            modes = new String[]{"近光（大灯）"};
        } else if ("后雾灯".equals(group)) {
            modes = new String[]{"后雾灯"};
        } else if ("示廓灯".equals(group)) {
            modes = new String[]{"示廓灯"};
        } else if ("阅读灯".equals(group)) {
            modes = new String[]{"前左阅读灯", "前右阅读灯", "后左阅读灯", "后右阅读灯"};
        } else if ("行人警示音".equals(group)) {
            modes = new String[]{"行人警示音"};
        } else {
            modes = new String[]{"氛围灯"};
        }
        boolean isAmbient = "氛围灯".equals(group);
        boolean isPedestrians = "行人警示音".equals(group);
        boolean isReading = "阅读灯".equals(group);
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> actions = new ArrayList<>();
        for (String m : modes) {
            names.add(m + "开");
            actions.add(lightAction(isPedestrians, isAmbient, isReading, "OPEN", m));
            names.add(m + "关");
            actions.add(lightAction(isPedestrians, isAmbient, isReading, "CLOSE", m));
        }
        picker(group + "：选择动作", "选完回到步骤列表", names.toArray(new String[0]), (String[]) null, (String) null, "返回", new ActionListCallback(this, actions, 1), (Runnable) null, new TaskUiRunnable(this, 7));
    }

    /**
     * Encodes one light action, checking in order pedestrian warning, ambient, reading light, then
     * other lights. For example, the pedestrian group with OPEN gives "PEDESTRIANS:1", and the
     * reading light 前左阅读灯 with CLOSE gives "READINGLIGHT:CLOSE:前左阅读灯". Any other group, such as
     * 后雾灯 with OPEN, gives "CARLIGHT:OPEN:后雾灯".
     */
    private static String lightAction(boolean pedestrians, boolean ambient, boolean reading, String power, String mode) {
        if (pedestrians) {
            return "PEDESTRIANS:" + ("OPEN".equals(power) ? "1" : "0");
        }
        if (ambient) {
            return "AMBIENT:" + ("OPEN".equals(power) ? "1" : "0");
        }
        if (reading) {
            return "READINGLIGHT:" + power + ":" + mode;
        }
        return "CARLIGHT:" + power + ":" + mode;
    }

    /**
     * ls and as are parallel, twelve entries each. Every action has the form VOICE:carControl:OPEN
     * or CLOSE followed by a target, which actionName splits into four parts to show the target
     * and its state.
     */
    public final void pickLockWindow() {
        String[] ls = {"儿童锁开", "儿童锁关", "车窗锁开", "车窗锁关", "后备箱开", "后备箱关", "所有车窗开", "所有车窗关", "天窗开", "天窗关", "遮阳帘开", "遮阳帘关"};
        String[] as = {"VOICE:carControl:OPEN:儿童锁", "VOICE:carControl:CLOSE:儿童锁", "VOICE:carControl:OPEN:车窗锁", "VOICE:carControl:CLOSE:车窗锁", "VOICE:carControl:OPEN:后备箱", "VOICE:carControl:CLOSE:后备箱", "VOICE:carControl:OPEN:所有窗户", "VOICE:carControl:CLOSE:所有窗户", "VOICE:carControl:OPEN:天窗", "VOICE:carControl:CLOSE:天窗", "VOICE:carControl:OPEN:遮阳帘", "VOICE:carControl:CLOSE:遮阳帘"};
        picker("门锁 / 车窗：选择动作", "选完回到步骤列表", ls, (String[]) null, (String) null, "返回", new TaskItemCallback(this, as, 2), (Runnable) null, new TaskUiRunnable(this, 8));
    }

    /**
     * The two labels map by index to CAM360:OPEN and CAM360:CLOSE, which actionName shows as 360
     * 环视 开 or 关.
     */
    public final void pickCameraAround() {
        String[] ls = {"打开 360 环视", "退出 360 环视"};
        String[] as = {"CAM360:OPEN", "CAM360:CLOSE"};
        picker("360 环视：选择动作", "选完回到步骤列表", ls, (String[]) null, (String) null, "返回", new TaskItemCallback(this, as, 0), (Runnable) null, new TaskUiRunnable(this, 3));
    }

    /**
     * The chosen index, 0 for the text prompt and 1 for the voice prompt, goes to a
     * TaskPickerCallback with code 7.
     */
    public final void pickNotice() {
        picker("提示消息", "选择提示方式", new String[]{"桌面 Toast 提示", "晓晓语音播报"}, new String[]{"在桌面弹出一条文字", "用晓晓音色念出内容"}, (String) null, "返回", new TaskPickerCallback(this, 7), (Runnable) null, new TaskUiRunnable(this, 12));
    }

    /**
     * Labels and stored condition specs are parallel. Specs are either a bare role such as WIFI_ON
     * or role:value such as SPEED_ABOVE:30. For gear, 3 is D, 1 is R and 2 is N, the same mapping
     * conditionName uses to display them.
     */
    public final void pickConditionCategory() {
        String[] ls = {"车速超过 30 km/h", "车速超过 60 km/h", "车速低于 5 km/h", "车速低于 30 km/h", "开机超过 10 秒", "开机超过 30 秒", "开机超过 60 秒", "WiFi 已连接", "氛围灯已打开", "挂 D 档", "挂 R 档", "挂 N 档"};
        String[] as = {"SPEED_ABOVE:30", "SPEED_ABOVE:60", "SPEED_BELOW:5", "SPEED_BELOW:30", "BOOT_SEC:10", "BOOT_SEC:30", "BOOT_SEC:60", "WIFI_ON", "AMBIENT_ON", "GEAR:3", "GEAR:1", "GEAR:2"};
        picker("添加前提条件", "满足全部前提才执行动作", ls, (String[]) null, (String) null, "取消", new TaskItemCallback(this, as, 3), (Runnable) null, new TaskUiRunnable(this, 10));
    }

    /**
     * Labels and values must have the same length, since DeferredAction receives both arrays with
     * the activity. No cancel runnable is given, so closing the dialog leaves the draft as it was.
     */
    private void pickSimple(String title, String[] labels, final String[] values) {
        picker(title, "选择一个触发条件", labels, (String[]) null, (String) null, "取消", new DeferredAction(0, labels, this, values), (Runnable) null, (Runnable) null);
    }

    private void pickSpeed() {
        // The speed picker has no subtitle. The chosen direction goes to a TaskPickerCallback with
        // code 2.
        picker("车速条件", (String) null, new String[]{"车速超过", "车速低于"}, new String[]{"例如：超过 60 km/h 时触发", "例如：低于 5 km/h 时触发"}, (String) null, "取消", new TaskPickerCallback(this, 2), (Runnable) null, new TaskUiRunnable(this, 1));
    }

    /**
     * Shows a list dialog. The dialog is created before the rows so that each row's
     * PickerItemListener can hold the dialog, the callback and its row index. details may be null
     * or shorter than items, and rows without a detail show one line. The button row appears only
     * when okText or cancelText is non-null. The ✕ and the cancel button both run onCancel, which
     * may be null.
     */
    public final void picker(String title, String subtitle, String[] items, String[] details, String okText, String cancelText, TaskCallback callback, Runnable onOk, Runnable onCancel) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(28.0f), dp(24.0f), dp(28.0f), dp(22.0f));
        box.setBackground(round(ThemeColors.cardColor(), 20));
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView t = new TextView(this);
        t.setText(title);
        t.setTextColor(ThemeColors.textPrimary());
        t.setTextSize(24.0f);
        t.setTypeface(null, Typeface.BOLD);
        head.addView(t, new LinearLayout.LayoutParams(0, -2, 1.0f));
        TextView close = new TextView(this);
        close.setText("✕");
        close.setTextColor(ThemeColors.textSecondary());
        close.setTextSize(20.0f);
        close.setPadding(dp(14.0f), dp(2.0f), dp(2.0f), dp(2.0f));
        head.addView(close);
        box.addView(head);
        if (subtitle != null && subtitle.length() > 0) {
            TextView sub = new TextView(this);
            sub.setText(subtitle);
            sub.setTextColor(ThemeColors.textSecondary());
            sub.setTextSize(15.0f);
            sub.setPadding(0, dp(8.0f), 0, 0);
            box.addView(sub);
        }
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(box).create();
        close.setOnClickListener(new DialogButtonListener(dialog, onCancel, 2));
        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        listBox.setPadding(0, dp(16.0f), 0, dp(2.0f));
        for (int i = 0; i < items.length; i++) {
            LinearLayout item = new LinearLayout(this);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setPadding(dp(18.0f), dp(13.0f), dp(18.0f), dp(13.0f));
            item.setBackground(round(ThemeColors.surfaceColor(), 14));
            TextView name = new TextView(this);
            name.setText(items[i]);
            name.setTextColor(ThemeColors.textPrimary());
            name.setTextSize(20.0f);
            name.setMaxLines(1);
            name.setEllipsize(TextUtils.TruncateAt.END);
            item.addView(name);
            if (details != null && i < details.length) {
                String detail = details[i];
                if (detail != null && detail.length() > 0) {
                    TextView desc = new TextView(this);
                    desc.setText(details[i]);
                    desc.setTextColor(ThemeColors.textSecondary());
                    desc.setTextSize(14.0f);
                    desc.setPadding(0, dp(5.0f), 0, 0);
                    item.addView(desc);
                }
            }
            item.setOnClickListener(new PickerItemListener(dialog, callback, i, 3));
            LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(-1, -2);
            itemLp.bottomMargin = dp(10.0f);
            listBox.addView(item, itemLp);
        }
        scroll.addView(listBox);
        // Estimated list height, rows with details are taller; capped at 520dp.
        int itemHeight = dp(details == null ? 62.0f : 82.0f);
        // Estimated list height. At density 1, three rows without details give (62+10)×3+18 =
        // 234dp. The twelve condition rows give 882dp, which is capped to 520dp, so that list
        // scrolls.
        int height = Math.min((itemHeight + dp(10.0f)) * items.length + dp(18.0f), dp(520.0f));
        box.addView(scroll, new LinearLayout.LayoutParams(-1, height));
        // Every caller in this activity passes only cancelText, so here the row holds a single
        // full-width cancel button.
        if (okText != null || cancelText != null) {
            LinearLayout buttons = new LinearLayout(this);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams buttonsLp = new LinearLayout.LayoutParams(-1, -2);
            buttonsLp.topMargin = dp(10.0f);
            if (cancelText != null) {
                TextView cancel = new TextView(this);
                cancel.setText(cancelText);
                cancel.setTextColor(ThemeColors.textPrimary());
                cancel.setTextSize(20.0f);
                cancel.setGravity(Gravity.CENTER);
                cancel.setBackground(round(ThemeColors.surfaceAltColor(), 14));
                cancel.setOnClickListener(new DialogButtonListener(dialog, onCancel, 3));
                LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(0, dp(54.0f), 1.0f);
                if (okText != null) {
                    cancelLp.rightMargin = dp(12.0f);
                }
                buttons.addView(cancel, cancelLp);
            }
            if (okText != null) {
                TextView ok = new TextView(this);
                ok.setText(okText);
                ok.setTextColor(ThemeColors.onAccent());
                ok.setTextSize(20.0f);
                ok.setTypeface(null, Typeface.BOLD);
                ok.setGravity(Gravity.CENTER);
                ok.setBackground(round(AppColors.current.accent, 14));
                ok.setOnClickListener(new DialogButtonListener(dialog, onOk, 4));
                buttons.addView(ok, new LinearLayout.LayoutParams(0, dp(54.0f), 1.0f));
            }
            box.addView(buttons, buttonsLp);
        }
        // If show throws, the method returns before the window is styled, and no picker appears.
        try {
            dialog.show();
        } catch (Throwable th) {
            return;
        }
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(0));
            w.setLayout(dp(680.0f), -2);
        }
    }

    private void askVoiceKeyword() {
        // The keyword entered goes to a TaskPickerCallback with code 3. The hint says the task
        // fires when the car's voice text contains the word.
        DialogUtils.showInput(this, "语音关键词", "例如：回家（车机语音内容包含该词时触发）", "", 1, "下一步", new TaskPickerCallback(this, 3));
    }

    private void askTime() {
        // The entered time, in the 08:30 form shown by the hint, goes to a TaskPickerCallback with
        // code 1.
        DialogUtils.showInput(this, "每天几点触发", "例如 08:30", "", 4, "下一步", new TaskPickerCallback(this, 1));
    }

    private void askNumber(String title, String hint, String role, String unitText) {
        // Passes role, title and unit text on to SpeedInputCallback. The only caller here uses
        // role BOOT_SEC with the unit " 秒后".
        DialogUtils.showInput(this, title, hint, "", 2, "下一步", new SpeedInputCallback(this, role, title, unitText));
    }

    /**
     * The order of these nine categories must match the branches of onTriggerCategory and the
     * entries of triggerCategoryDetails.
     */
    private String[] triggerCategories() {
        return new String[]{"档位", "摄像头", "氛围灯", "语音关键词", "时间", "开机时长", "车速", "WiFi", "转向灯"};
    }

    /**
     * Places a new step. With mEditIndex -1 it is appended. With mEditIndex 1 and three steps, it
     * replaces the second step. A stale index at or beyond the list size also appends. The index
     * is then cleared and the editor redrawn.
     */
    public final void addAction(String action) {
        if (this.mEditIndex < 0 || this.mEditIndex >= this.mDraftActions.size()) {
            this.mDraftActions.add(action);
        } else {
            this.mDraftActions.set(this.mEditIndex, action);
        }
        this.mEditIndex = -1;
        showEditor();
    }

    /**
     * Sets the draft trigger, creating a draft with a fresh time-based label if none exists. A
     * null description becomes empty text. For example, content SPEED_ABOVE with description "60"
     * is later shown as "车速超过 60 km/h". The title changes only while mNameTouched is false.
     */
    public final void createDraft(String content, String defaultName, String description) {
        if (this.mDraft == null) {
            this.mDraft = new TaskCard();
            this.mDraft.label = String.valueOf(System.currentTimeMillis());
        }
        this.mDraft.content = content;
        this.mDraft.description = description == null ? "" : description;
        if (!this.mNameTouched) {
            this.mDraft.title = defaultName;
        }
        showEditor();
    }

    /**
     * Checks the draft and writes it to storage. It stops with a toast when no trigger is set or
     * when there are no steps, and leaves the editor open.
     */
    public final void saveDraft() {
        if (this.mDraft == null) {
            return;
        }
        String trigger = this.mDraft.content;
        if (trigger == null || trigger.length() == 0) {
            toast("还没选触发条件");
            return;
        }
        if (this.mDraftActions.isEmpty()) {
            toast("至少添加一个动作");
            return;
        }
        String name = this.mDraft.title;
        // A blank or whitespace-only name is replaced by the trigger's display name, so a saved
        // task always has a title.
        if (name == null || name.trim().length() == 0) {
            this.mDraft.title = triggerName(this.mDraft);
        }
        this.mDraft.actions.clear();
        this.mDraft.actions.addAll(this.mDraftActions);
        // Reloads the full stored list. The first task with the same label is replaced, which is
        // the edit case. Otherwise the draft is appended. The whole list is then saved.
        ArrayList<TaskCard> all = TaskRepository.loadTasks();
        boolean replaced = false;
        for (int j = 0; j < all.size(); j++) {
            String id = this.mDraft.label;
            if (id != null && id.equals(all.get(j).label)) {
                all.set(j, this.mDraft);
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            all.add(this.mDraft);
        }
        TaskRepository.saveTasks(this, all);
        // Clears all editor state before render, so render shows the list and the next startCreate
        // or beginEdit begins clean.
        this.mDraft = null;
        this.mDraftActions.clear();
        this.mEditing = false;
        this.mEditorOpen = false;
        this.mEditIndex = -1;
        this.mNameTouched = false;
        render();
        toast(replaced ? "任务已更新" : "任务已保存");
    }

    /**
     * One detail line per category, in the same order as triggerCategories.
     */
    private String[] triggerCategoryDetails() {
        return new String[]{"挂入 R / N / D 档时触发", "360 或行车记录仪摄像头打开 / 关闭", "氛围灯打开或关闭", "说到指定关键词时触发", "每天固定时间触发", "开机满指定秒数后触发", "车速超过或低于指定值", "WiFi 连上或断开", "转向灯打开 / 关闭时触发"};
    }

    /**
     * Turns a task's trigger into display text. Parameterised triggers take their value from
     * description: TIME with "08:30" gives "每天 08:30", and BOOT_SEC with "30" gives "开机 30 秒后".
     * Unknown codes are returned unchanged, and a null card gives an empty string. GEAR_P and
     * BOOT_MIN are also named, though no picker here produces them.
     */
    private String triggerName(TaskCard r) {
        if (r == null) {
            return "";
        }
        String c = r.content;
        if ("GEAR_D".equals(c)) {
            return "挂入 D 档";
        }
        if ("GEAR_R".equals(c)) {
            return "挂入 R 档";
        }
        if ("GEAR_P".equals(c)) {
            return "挂入 P 档（本车无此挡，不会触发）";
        }
        if ("GEAR_N".equals(c)) {
            return "挂入 N 档";
        }
        if ("CAMERA_ON".equals(c)) {
            return "摄像头打开";
        }
        if ("CAMERA_OFF".equals(c)) {
            return "摄像头关闭";
        }
        if ("AMBIENT_ON".equals(c)) {
            return "氛围灯打开";
        }
        if ("AMBIENT_OFF".equals(c)) {
            return "氛围灯关闭";
        }
        if ("VOICE".equals(c)) {
            return "语音：" + r.description;
        }
        if ("TIME".equals(c)) {
            return "每天 " + r.description;
        }
        if ("BOOT_SEC".equals(c)) {
            return LogUtil.concat(new StringBuilder("开机 "), r.description, " 秒后");
        }
        if ("BOOT_MIN".equals(c)) {
            return LogUtil.concat(new StringBuilder("开机 "), r.description, " 分钟后");
        }
        if ("SPEED_ABOVE".equals(c)) {
            return LogUtil.concat(new StringBuilder("车速超过 "), r.description, " km/h");
        }
        if ("SPEED_BELOW".equals(c)) {
            return LogUtil.concat(new StringBuilder("车速低于 "), r.description, " km/h");
        }
        if ("WIFI_ON".equals(c)) {
            return "WiFi 连上";
        }
        if ("WIFI_OFF".equals(c)) {
            return "WiFi 断开";
        }
        if ("TURN_ON".equals(c)) {
            return "转向灯打开";
        }
        if ("TURN_OFF".equals(c)) {
            return "转向灯关闭";
        }
        return c;
    }

    /**
     * Linear search of the parallel trigger arrays. It returns the code itself when the code is
     * not listed, and returns null for null input.
     */
    private String triggerName(String content) {
        for (int j = 0; j < TRIGGERS.length; j++) {
            if (TRIGGERS[j].equals(content)) {
                return TRIGGER_NAMES[j];
            }
        }
        return content;
    }

    /**
     * Joins condition names with 、 in list order, and returns an empty string for an empty list.
     */
    private String conditionsText(List<String> list) {
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < list.size(); j++) {
            if (j > 0) {
                sb.append("、");
            }
            sb.append(conditionName(list.get(j)));
        }
        return sb.toString();
    }

    /**
     * Turns one condition spec into a short label. split with limit 2 keeps any further colons
     * inside the value. For example, "SPEED_ABOVE:30" gives "车速>30", "GEAR:3" gives "挂D档", and
     * "GEAR:5" gives "档位5". A bare role such as WIFI_ON gets an empty value. Unknown roles return
     * the spec unchanged, and null returns an empty string.
     */
    private String conditionName(String spec) {
        if (spec == null) {
            return "";
        }
        try {
            String[] parts2 = spec.split(":", 2);
            String role = parts2[0];
            String value = parts2.length > 1 ? parts2[1] : "";
            if ("SPEED_ABOVE".equals(role))
                return "车速>" + value;
            if ("SPEED_BELOW".equals(role))
                return "车速<" + value;
            if ("BOOT_SEC".equals(role))
                return "开机>" + value + "秒";
            if ("BOOT_MIN".equals(role))
                return "开机>" + value + "分钟";
            if ("WIFI_ON".equals(role))
                return "WiFi已连";
            if ("WIFI_OFF".equals(role))
                return "WiFi断开";
            if ("AMBIENT_ON".equals(role))
                return "氛围灯开";
            if ("AMBIENT_OFF".equals(role))
                return "氛围灯关";
            if ("GEAR".equals(role)) {
                if ("1".equals(value))
                    return "挂R档";
                if ("2".equals(value))
                    return "挂N档";
                if ("3".equals(value))
                    return "挂D档";
                return "档位" + value;
            }
        } catch (Throwable ignored) {
        }
        return spec;
    }

    /**
     * Joins step names with arrows in execution order, the form shown on each task row.
     */
    private String actionsText(List<String> list) {
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < list.size(); j++) {
            if (j > 0) {
                sb.append(" → ");
            }
            sb.append(actionName(list.get(j)));
        }
        return sb.toString();
    }

    /**
     * Turns one stored action into display text. For example, "SEAT:1:vent:2" gives "副驾通风 2 档",
     * "SEAT:0:heat:0" gives "主驾加热关", and "MASSAGE:1:0" gives "副驾按摩关". Any exception, such as a
     * SEAT action with too few parts or a non-numeric seat, is caught, and the raw action is
     * returned. The raw action is also returned for prefixes not listed here.
     */
    private String actionName(String action) {
        try {
            if (action.startsWith("APP:"))
                return "打开 " + action.substring(4);
            if (action.startsWith("SEAT:")) {
                String[] parts2 = action.split(":");
                int seat = Integer.parseInt(parts2[1]);
                String seatVal = seat < 0 || seat >= SEAT_NAMES.length ? "主驾" : SEAT_NAMES[seat];
                String kindVal = "vent".equals(parts2[2]) ? "通风" : "加热";
                if ("0".equals(parts2[3])) {
                    return seatVal + kindVal + "关";
                }
                return seatVal + kindVal + " " + parts2[3] + " 档";
            }
            if (action.startsWith("MASSAGE:")) {
                int seatIdx = Integer.parseInt(action.split(":")[1]);
                String seatName = seatIdx < 0 || seatIdx >= SEAT_NAMES.length ? "主驾" : SEAT_NAMES[seatIdx];
                return seatName + "按摩" + (action.endsWith("1") ? "开" : "关");
            }
            if (action.startsWith("AMBIENT:"))
                return "氛围灯" + (action.endsWith("1") ? "开" : "关");
            if (action.startsWith("CARLIGHT:")) {
                // split with limit 3 keeps the mode text whole even if it contains a colon. Fewer
                // than three parts fall through and end with the raw action returned.
                String[] parts2 = action.split(":", 3);
                if (parts2.length >= 3) {
                    return parts2[2] + ("OPEN".equals(parts2[1]) ? " 开" : " 关");
                }
            }
            if (action.startsWith("READINGLIGHT:")) {
                String[] parts2 = action.split(":", 3);
                if (parts2.length >= 3) {
                    return parts2[2] + ("OPEN".equals(parts2[1]) ? " 开" : " 关");
                }
            }
            if (action.startsWith("PEDESTRIANS:"))
                return "行人警示音" + (action.endsWith("1") ? "开" : "关");
            if (action.startsWith("CAM360:"))
                return "360 环视" + (action.endsWith("OPEN") ? " 开" : " 关");
            if (action.startsWith("VOICE:")) {
                // Limit 4 puts the target at index 3. For example, "VOICE:carControl:OPEN:天窗"
                // gives "天窗 开".
                String[] parts2 = action.split(":", 4);
                if (parts2.length >= 4) {
                    return parts2[3] + ("OPEN".equals(parts2[2]) ? " 开" : " 关");
                }
            }
            if (action.startsWith("LIGHT_LOW:"))
                return "近光灯" + (action.endsWith("1") ? "开" : "关");
            if (action.startsWith("SPEAK:"))
                return "播报：" + action.substring(6);
            if (action.startsWith("TOAST:"))
                return "提示「" + action.substring(6) + "」";
        } catch (Throwable ignored) {
        }
        return action;
    }

    /**
     * Shows an options dialog for one task with edit, delete and cancel buttons. Edit and delete
     * pass the dialog and the task to TaskDialogClickListener with codes 0 and 1, and cancel only
     * dismisses. If show throws, nothing is displayed.
     */
    public final void ruleOptions(final TaskCard r) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(30.0f), dp(26.0f), dp(30.0f), dp(24.0f));
        box.setBackground(round(ThemeColors.cardColor(), 20));
        TextView nameTv = new TextView(this);
        nameTv.setText(r.title);
        nameTv.setTextColor(ThemeColors.textPrimary());
        nameTv.setTextSize(22.0f);
        nameTv.setTypeface(null, Typeface.BOLD);
        box.addView(nameTv);
        TextView triggerTv = new TextView(this);
        triggerTv.setText("触发 · " + triggerName(r));
        triggerTv.setTextColor(ThemeColors.textSecondary());
        triggerTv.setTextSize(15.0f);
        triggerTv.setPadding(0, dp(8.0f), 0, 0);
        box.addView(triggerTv);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(box).create();
        TextView edit = new TextView(this);
        edit.setText("编辑任务");
        edit.setTextColor(ThemeColors.textPrimary());
        edit.setTextSize(20.0f);
        edit.setGravity(Gravity.CENTER);
        edit.setBackground(round(ThemeColors.surfaceAltColor(), 14));
        edit.setOnClickListener(new TaskDialogClickListener(this, dialog, r, 0));
        LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(-1, dp(54.0f));
        elp.topMargin = dp(28.0f);
        box.addView(edit, elp);
        TextView del = new TextView(this);
        del.setText("删除任务");
        del.setTextColor(ThemeColors.dangerText());
        del.setTextSize(20.0f);
        del.setGravity(Gravity.CENTER);
        // The delete button uses the same theme-dependent value that round leaves without an
        // outline.
        del.setBackground(round(ThemeColors.isDark() ? -12965330 : -202520, 14));
        del.setOnClickListener(new TaskDialogClickListener(this, dialog, r, 1));
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(-1, dp(54.0f));
        dlp.topMargin = dp(12.0f);
        box.addView(del, dlp);
        TextView cancel = new TextView(this);
        cancel.setText("取消");
        cancel.setTextColor(ThemeColors.textPrimary());
        cancel.setTextSize(20.0f);
        cancel.setGravity(Gravity.CENTER);
        cancel.setBackground(round(ThemeColors.surfaceAltColor(), 14));
        cancel.setOnClickListener(new DialogDismissListener(dialog, 10));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, dp(54.0f));
        clp.topMargin = dp(12.0f);
        box.addView(cancel, clp);
        try {
            dialog.show();
        } catch (Throwable th) {
            return;
        }
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(0));
            w.setLayout(dp(560.0f), -2);
        }
    }

    /**
     * Reloads the stored list, sets visible on the first task whose label matches, saves the whole
     * list, and redraws. If no label matches, the list is saved unchanged but the toast still
     * appears.
     */
    public final void setRuleOn(TaskCard r, boolean on) {
        ArrayList<TaskCard> all = TaskRepository.loadTasks();
        for (int j = 0; j < all.size(); j++) {
            if (all.get(j).label.equals(r.label)) {
                all.get(j).visible = on;
                break;
            }
        }
        TaskRepository.saveTasks(this, all);
        render();
        toast(on ? "任务已运行" : "任务已停止");
    }

    public final void shareMenu() {
        // Option order is export to file, import from file, copy to clipboard, import from
        // clipboard. The chosen index goes to a TaskPickerCallback with code 6.
        DialogUtils.showChoice(this, "分享任务", "导出后可直接发给车友，或从车友的 JSON 导入", new String[]{"导出到 Download/小跑任务.json", "从 Download/小跑任务.json 导入", "复制任务 JSON 到剪贴板", "从剪贴板导入"}, new TaskPickerCallback(this, 6), "关闭");
    }

    /**
     * File shared by export and import, 小跑任务.json inside ActivityTracker's download directory.
     */
    private File taskFile() {
        return new File(ActivityTracker.downloadDir(this), "小跑任务.json");
    }

    /**
     * Writes the repository JSON as UTF-8, creating the folder if needed, and also copies it to
     * the clipboard. An empty or null export stops early with a toast. Any exception is shown in a
     * toast with its text.
     */
    public final void exportTasks() {
        String json = TaskRepository.toJson();
        if (json == null || json.length() == 0) {
            toast("没有任务可导出");
            return;
        }
        try {
            File f = taskFile();
            File dir = f.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            FileOutputStream out = new FileOutputStream(f);
            out.write(json.getBytes("UTF-8"));
            out.close();
            copy(json);
            toast("已导出并复制：" + f.getAbsolutePath());
        } catch (Throwable th) {
            Throwable e = th;
            toast("导出失败：" + e);
        }
    }

    /**
     * Reads the whole task file in 4KB chunks, then passes it to importJson as UTF-8. read returns
     * -1 at end of file, which ends the loop. A negative count means the text was rejected. Zero
     * or more counts as success and redraws the list.
     */
    public final void importTasks() {
        try {
            File f = taskFile();
            if (!f.exists()) {
                toast("未找到 " + f.getAbsolutePath());
                return;
            }
            FileInputStream in = new FileInputStream(f);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (true) {
                int n = in.read(buf);
                if (n <= 0) {
                    break;
                }
                bos.write(buf, 0, n);
            }
            in.close();
            int count = TaskRepository.importJson(this, bos.toString("UTF-8"));
            if (count >= 0) {
                render();
                toast("已导入 " + count + " 个任务");
            } else {
                toast("文件格式不对");
            }
        } catch (Throwable th) {
            Throwable e = th;
            toast("导入失败：" + e);
        }
    }

    /**
     * Copies the same JSON that export writes, without touching the file.
     */
    public final void copyTasks() {
        String json = TaskRepository.toJson();
        if (json == null || json.length() == 0) {
            toast("没有任务可复制");
            return;
        }
        copy(json);
        toast("任务 JSON 已复制到剪贴板");
    }

    /**
     * Imports from the first clipboard item only. coerceToText turns non-text items such as URIs
     * into text. An empty clipboard or an absent clipboard service shows 剪贴板为空. A negative count
     * from importJson means the text was not task JSON.
     */
    public final void importClipboard() {
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService("clipboard");
            ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
            if (clip == null || clip.getItemCount() == 0) {
                toast("剪贴板为空");
                return;
            }
            CharSequence cs = clip.getItemAt(0).coerceToText(this);
            String json = cs == null ? "" : cs.toString();
            int count = TaskRepository.importJson(this, json);
            if (count >= 0) {
                render();
                toast("已从剪贴板导入 " + count + " 个任务");
            } else {
                toast("剪贴板不是任务 JSON");
            }
        } catch (Throwable th) {
            Throwable e = th;
            toast("导入失败：" + e);
        }
    }

    /**
     * Clipboard failures are swallowed, so exportTasks still reports success when only the copy
     * fails.
     */
    private void copy(String json) {
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService("clipboard");
            clipboard.setPrimaryClip(ClipData.newPlainText("小跑任务", json));
        } catch (Throwable th) {
        }
    }

    public final void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
