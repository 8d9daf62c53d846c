/*
 * Drives the shared dialog helpers in DialogUtils and the SettingsRowBuilder rows on a real
 * AboutActivity under Robolectric, finding buttons by their visible text and clicking them as a
 * user would. Each dialog test opens a dialog, takes it from ShadowDialog.getLatestDialog, and
 * checks both the callback's value and whether the dialog is still showing. The static walkers
 * find and input search a view tree depth-first and return the first match. click then climbs from
 * the matched text to the nearest ancestor that has a click listener.
 */
package app.aircon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.welrerio.launcher.R;
import com.welrerio.launcher.settings.AboutActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** 共用对话框（提示、消息、选择、输入）把结果交回回调；设置行由 SettingsRowBuilder 建。 */
@RunWith(RobolectricTestRunner.class)
public class DialogKitTest {
    /**
     * Rebuilt before every test; it supplies the context for the dialogs and the page_container
     * that the row test fills.
     */
    private AboutActivity page;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so dialogs opened on it get
        // a window whose decor view can be searched.
        page = Robolectric.buildActivity(AboutActivity.class).setup().get();
    }

    /** 按文字找视图（EditText 除外）。 */
    static View find(View v, String text) {
        // Pre-order depth-first search that returns the first TextView whose text equals the given
        // string, or null if there is none. EditText is skipped so that a prefilled input box
        // holding the same words as a button is never matched.
        if (v instanceof TextView && !(v instanceof EditText) && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /**
     * Same walk as find, but it returns the first EditText it meets. The input dialog test relies
     * on this to reach the text box without knowing its id.
     */
    static EditText input(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText hit = input(((ViewGroup) v).getChildAt(i));
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** 点到文字所在的可点视图（行的文字本身不可点时点它的行）。 */
    private static void click(Dialog d, String text) {
        // Precondition: the text exists and some ancestor up to the decor view has a click
        // listener, as list rows and dialog buttons do. Otherwise the climb cannot stop on a
        // clickable view.
        View v = find(d.getWindow().getDecorView(), text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    @Test
    public void noticeAndMessageCloseAndConfirmRunsOnlyOnConfirm() {
        DialogUtils.showNotice(page, "提示", "已保存");
        Dialog notice = ShadowDialog.getLatestDialog();
        assertNotNull(find(notice.getWindow().getDecorView(), "已保存"));
        // The notice has a single dismiss button, and clicking it is expected to close the dialog.
        click(notice, "知道了");
        assertFalse(notice.isShowing());

        AtomicInteger confirmed = new AtomicInteger();
        DialogUtils.showMessage(page, "删除主题", "确定删除？", "删除", true, confirmed::incrementAndGet);
        Dialog message = ShadowDialog.getLatestDialog();
        // Cancelling must not run the callback. The second dialog then shows that pressing the
        // confirm label runs it exactly once, so the count goes from 0 to 1.
        click(message, "取消");
        assertEquals(0, confirmed.get());
        DialogUtils.showMessage(page, "删除主题", "确定删除？", "删除", true, confirmed::incrementAndGet);
        click(ShadowDialog.getLatestDialog(), "删除");
        assertEquals(1, confirmed.get());
    }

    @Test
    public void choiceFromAWorkerThreadReturnsTheIndexAndClosesByItselfAfterFiveSeconds() throws Exception {
        AtomicInteger picked = new AtomicInteger(-1);
        // showChoice is called off the main thread. The dialog only appears after the thread has
        // finished and the main looper has been idled, so the helper is expected to post its work
        // to the main thread.
        Thread worker = new Thread(() -> DialogUtils.showChoice(page, "选择", "", new String[]{"甲", "乙", "丙"}, picked::set, "取消"));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog choice = ShadowDialog.getLatestDialog();
        assertTrue(choice.isShowing());
        click(choice, "丙");
        // The third item "丙" has index 2, so the callback receives the zero-based position of the
        // tapped row.
        assertEquals(2, picked.get());
        assertFalse(choice.isShowing());

        DialogUtils.showChoice(page, "选择", "", new String[]{"甲"}, picked::set, "取消");
        Dialog idle = ShadowDialog.getLatestDialog();
        // idleFor moves Robolectric's clock ahead 5 s and runs main-looper tasks that become due,
        // so a dismissal scheduled at 5 s fires here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse("an untouched choice closes after 5 s", idle.isShowing());
    }

    @Test
    public void inputReturnsTheTrimmedTextAndStaysOpenWhileTyping() {
        AtomicReference<String> got = new AtomicReference<>();
        DialogUtils.showInput(page, "名字", "输入名字", "旧名", InputType.TYPE_CLASS_TEXT, "确定", got::set);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText box = input(dialog.getWindow().getDecorView());
        assertEquals("旧名", box.getText().toString());
        // The input dialog is idled 6 s, longer than the choice dialog's 5 s timeout, and stays
        // open, so that auto-close does not apply here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(dialog.isShowing());
        // The leading and trailing spaces are removed before the callback, so "  新名字 " arrives as
        // "新名字".
        box.setText("  新名字 ");
        click(dialog, "确定");
        assertEquals("新名字", got.get());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void rowBuilderMakesSwitchValueAndChoiceRows() {
        LinearLayout box = page.findViewById(R.id.page_container);
        box.removeAllViews();
        SettingsRowBuilder rows = new SettingsRowBuilder(page, box, 0);
        List<Boolean> toggles = new ArrayList<>();
        Switch sw = rows.addSwitchRow("开关", "说明", false, (b, on) -> toggles.add(on));
        // The row starts unchecked, and building it must not report a change to the listener.
        assertTrue("building the row fires nothing", toggles.isEmpty());
        assertEquals("row text follows the mode", app.launcher.ThemeColors.textPrimary(),
                ((TextView) box.getChildAt(0).findViewById(R.id.row_title)).getCurrentTextColor());
        // The click goes to the whole row, not to the Switch itself. It flips the switch and
        // reports true exactly once.
        box.getChildAt(0).performClick();
        assertTrue(sw.isChecked());
        assertEquals(List.of(true), toggles);

        TextView value = rows.addValueRow("版本", "", "1.0", null);
        assertEquals("1.0", value.getText().toString());
        // With a null listener the value row gets no click handler, and its arrow is hidden with
        // GONE rather than INVISIBLE.
        assertFalse("no listener, no tap", box.getChildAt(1).hasOnClickListeners());
        assertEquals(View.GONE, box.getChildAt(1).findViewById(R.id.row_arrow).getVisibility());

        List<String> picks = new ArrayList<>();
        // With the true flag, tapping item 2 twice reports "2=true" both times, so a chosen item
        // stays chosen. In the second group below, which is passed false and starts with both
        // items on, tapping item 0 twice toggles it off and then on again.
        TextView[] one = rows.addChoiceGroup("模式", "", new String[]{"甲", "乙", "丙"}, null, new boolean[]{true}, true, (i, on) -> picks.add(i + "=" + on));
        one[2].performClick();
        one[2].performClick();
        TextView[] many = rows.addChoiceGroup("内容", "", new String[]{"甲", "乙"}, null, new boolean[]{true, true}, false, (i, on) -> picks.add(i + "=" + on));
        many[0].performClick();
        many[0].performClick();
        assertEquals(List.of("2=true", "2=true", "0=false", "0=true"), picks);
    }
}
