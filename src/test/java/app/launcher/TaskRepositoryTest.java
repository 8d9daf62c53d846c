/*
 * Exercises TaskRepository through task JSON built by task(): import and export, trigger dispatch
 * with conditions, boot-seconds and clock triggers, the AUTOMATION_RUN broadcast and a spoken
 * keyword. Each AMBIENT action is expected to go out as a setlamp broadcast. lampValues reads
 * those values only after joining worker threads named xp-task-run, so the asserts see finished
 * runs. setUp re-initialises the repository and sets the static gear to 3, the value that GEAR
 * conditions are compared with.
 */
package app.launcher;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.voice.VoiceRig;

import com.welrerio.launcher.system.XpControlReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Automation tasks: storage, triggers and conditions, and the AUTOMATION_RUN broadcast. */
@RunWith(RobolectricTestRunner.class)
public class TaskRepositoryTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TaskRepository.init(app);
        // Gear 3 makes a GEAR:3 condition hold and a GEAR:1 condition fail in the tests below.
        TaskRepository.gear = 3;
    }

    /**
     * Arguments are concatenated unescaped, so they must not contain quotes; conds is spliced in
     * raw as the body of the conds array.
     */
    private static String task(String id, boolean on, String trigger, String arg, String conds, String action) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + id + "\",\"on\":" + on + ",\"trigger\":\"" + trigger
                + "\",\"arg\":\"" + arg + "\",\"conds\":[" + conds + "],\"actions\":[\"" + action + "\"]}";
    }

    /** Lamp broadcasts sent by the tasks that ran, after their worker threads finished. */
    private List<Integer> lampValues() throws InterruptedException {
        // Each live xp-task-run thread is joined for at most 2 s; a run that takes longer is not
        // waited for beyond that.
        for (Thread t : Thread.getAllStackTraces().keySet()) if ("xp-task-run".equals(t.getName())) t.join(2000);
        // Keeps only setlamp broadcasts and maps each one to its int "value" extra, or -1 when the
        // extra is absent.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.leapmotor.carcontrol.setlamp".equals(i.getAction()))
                .map(i -> i.getIntExtra("value", -1)).collect(Collectors.toList());
    }

    @Test
    public void importExportKeepsTasksAndRejectsOtherJson() {
        // Importing two tasks returns 2, and a JSON object instead of an array is rejected with
        // -1.
        assertEquals(2, TaskRepository.importJson(app, "[" + task("a", true, "GEAR_D", "", "", "AMBIENT:1") + ","
                + task("b", false, "TIME", "08:30", "\"WIFI_ON\"", "TOAST:hi") + "]"));
        assertEquals(-1, TaskRepository.importJson(app, "{\"not\":\"tasks\"}"));
        // same id replaces, new id appends
        assertEquals(1, TaskRepository.importJson(app, "[" + task("a", true, "GEAR_R", "", "", "AMBIENT:0") + "]"));
        // The replaced task keeps its place: "a" stays first with trigger GEAR_R, so the total
        // stays at 2.
        List<TaskCard> all = TaskRepository.loadTasks();
        assertEquals(2, all.size());
        // As these asserts read them, content holds the trigger, description the time argument and
        // entries the conditions.
        assertEquals("GEAR_R", all.get(0).content);
        assertEquals("08:30", all.get(1).description);
        assertEquals("WIFI_ON", all.get(1).entries.get(0));
        assertTrue(TaskRepository.toJson().contains("\"trigger\":\"GEAR_R\""));
    }

    @Test
    public void triggerRunsEnabledTasksWhoseConditionsHold() throws Exception {
        TaskRepository.importJson(app, "[" + task("d", true, "GEAR_D", "", "\"GEAR:3\"", "AMBIENT:1") + ","
                + task("off", false, "GEAR_D", "", "", "AMBIENT:0") + ","
                + task("r", true, "GEAR_D", "", "\"GEAR:1\"", "AMBIENT:0") + "]");
        // Of the three GEAR_D tasks only "d" runs: "off" is disabled and "r" needs gear 1, so a
        // single lamp value of 1 is expected.
        TaskRepository.dispatchTrigger("GEAR_D");
        assertEquals(List.of(1), lampValues());
    }

    @Test
    public void bootSecondsTriggerFiresOnceWhenReached() throws Exception {
        TaskRepository.importJson(app, "[" + task("boot", true, "BOOT_SEC", "30", "", "AMBIENT:1") + "]");
        TaskRepository.refreshStatus();
        // At start the 30 s boot mark has not been reached, so no task runs.
        assertEquals(List.of(), lampValues());
        // Idling the main looper for 31 s advances the clock past the mark; the two refreshes
        // after it must still yield only one run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        TaskRepository.refreshStatus();
        TaskRepository.refreshStatus();
        assertEquals(List.of(1), lampValues());
    }

    @Test
    public void automationRunBroadcastRunsTaskByIdIgnoringItsSwitch() throws Exception {
        // The task is switched off and its GEAR:1 condition fails at gear 3, yet the broadcast
        // naming its id runs it.
        TaskRepository.importJson(app, "[" + task("manual", false, "VOICE", "开灯", "\"GEAR:1\"", "AMBIENT:1") + "]");
        new XpControlReceiver().onReceive(app, new Intent("com.welrerio.AUTOMATION_RUN").putExtra("id", "manual"));
        assertEquals(List.of(1), lampValues());
    }

    @Test
    public void saidKeywordRunsItsVoiceTask() throws Exception {
        VoiceRig.setUp();
        TaskRepository.importJson(app, "[" + task("回家模式", true, "VOICE", "回家模式", "", "AMBIENT:1") + ","
                + task("music", true, "VOICE", "放音乐", "", "AMBIENT:0") + "]");
        VoiceRig.pressVoiceKey();
        // The utterance contains the keyword 回家模式, so that task runs rather than the 放音乐 one, and
        // the reply names it.
        assertEquals("已执行任务：回家模式", VoiceRig.say("开启回家模式"));
        assertEquals(List.of(1), lampValues());
    }

    @Test
    public void toastStepShowsItsMessage() throws Exception {
        TaskRepository.importJson(app, "[" + task("hello", true, "GEAR_D", "", "", "TOAST:到家了") + "]");
        new XpControlReceiver().onReceive(app, new Intent("com.welrerio.AUTOMATION_RUN").putExtra("id", "hello"));
        lampValues(); // waits for the task thread
        // Idling the main looper lets the toast from the task's step be shown before its text is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("到家了", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timeTriggeredTaskSpeaksItsSpeakStep() throws Exception {
        VoiceRig.setUp();
        // the car's clock in a zone whose minute the poll has not seen yet
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+14:00"));
        try {
            // %tR formats the current time as HH:mm in the default zone, so the TIME argument
            // equals the present minute.
            String now = String.format(Locale.US, "%tR", Calendar.getInstance());
            TaskRepository.importJson(app, "[" + task("go", true, "TIME", now, "", "SPEAK:到点出发") + "]");
            TaskRepository.refreshStatus();
            lampValues(); // waits for the task thread
            // Gives the voice rig 100 ms for the SPEAK step to reach tts.spoken.
            VoiceRig.idle(100);
            assertEquals(List.of("到点出发"), VoiceRig.tts.spoken);
        } finally {
            // Passing null restores the JVM's original default zone, so later tests are not
            // shifted.
            TimeZone.setDefault(null);
        }
    }
}
