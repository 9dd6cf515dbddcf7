package com.welrorel.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.welrorel.thrift.Gender;
import com.welrorel.thrift.LoginAns;
import com.welrorel.thrift.LoginReq;
import com.welrorel.thrift.LoginType;
import com.welrorel.thrift.SendVerificationCodeReq;
import com.welrorel.thrift.UpdateUserInfoReq;
import com.welrorel.thrift.VerifyVerificationCodeReq;

import android.widget.EditText;

import standin.AccessHandler;
import standin.StandIns;

/** Runs the app under Robolectric against the stand-in servers: launch, follow screens, read them. */
public final class AppDriver {
    private AppDriver() {
    }

    /**
     * Starts the stand-ins; the app's own calls to Baidu's web APIs go through the HTTP stand-in,
     * the Branch SDK's calls to the Branch API stand-in.
     */
    public static AccessHandler standIns() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(StandIns.HTTP_PORT));
        io.branch.referral.Branch.getInstance().setBranchRemoteInterface(new standin.BranchApiStandIn());
        return StandIns.start();
    }

    /** Launches MainActivity as the launcher does, or with the given intent. */
    public static MainActivity launch(Intent intent) {
        // A null intent means a launch from the launcher icon.
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        }
        // setup() creates, starts, resumes and makes the activity visible.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Runs the main looper (and lets background threads work) until cond holds. */
    public static void idleUntil(BooleanSupplier cond, long timeoutMs) {
        // Polls every 50 ms; the condition is tested before the deadline, so a wait can overrun
        // the timeout by one idle step.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            idle(50);
        }
    }

    /** Runs the main looper for ms of its clock while background threads run for as long. */
    public static void idle(long ms) {
        // Moves the paused main looper's clock on by ms and runs the delayed tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            // A real sleep too, so background threads get the same wall time to work.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Runs what those threads posted to the main looper during the sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates and starts the services the app asked to start (Robolectric only records them). */
    public static void startServices() throws Exception {
        Intent next;
        // Each call takes one recorded start off the queue, so the loop ends once every start has
        // been run.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends android.app.Service> cls = Class.forName(next.getComponent().getClassName())
                    .asSubclass(android.app.Service.class);
            Robolectric.buildService(cls, next).create().startCommand(0, 1);
        }
    }

    /** Waits for the app to start an activity, then creates, starts and resumes it. */
    public static Activity follow(long timeoutMs) throws Exception {
        // A one-slot array, because the lambda cannot assign a local variable.
        Intent[] next = new Intent[1];
        // Each call takes one start off the queue; starts without a component are dropped and the
        // wait goes on.
        idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && next[0].getComponent() != null, timeoutMs);
        Class<? extends Activity> cls = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, next[0]).setup().get();
    }

    /**
     * The device's view of the app (what AppUtils.checkState reads): with a task of its own or
     * none (stopped), and its process in the foreground or not.
     */
    public static void appState(boolean running, boolean foreground) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        android.app.ActivityManager am = app.getSystemService(android.app.ActivityManager.class);
        List<android.app.ActivityManager.AppTask> tasks = new ArrayList<>();
        // Running means one task with MainActivity on top; stopped means no task at all.
        if (running) {
            android.app.ActivityManager.AppTask task = org.robolectric.shadows.ShadowAppTask.newInstance();
            android.app.ActivityManager.RecentTaskInfo info = new android.app.ActivityManager.RecentTaskInfo();
            info.topActivity = new android.content.ComponentName(app, MainActivity.class);
            shadowOf(task).setTaskInfo(info);
            tasks.add(task);
        }
        shadowOf(am).setAppTasks(tasks);
        android.app.ActivityManager.RunningAppProcessInfo proc = new android.app.ActivityManager.RunningAppProcessInfo();
        proc.processName = app.getPackageName();
        // Anything but foreground is reported as a cached process.
        proc.importance = foreground ? android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(am).setProcesses(java.util.Collections.singletonList(proc));
    }

    /**
     * Another user (another phone): an account with a profile, made through the stand-in's own
     * calls. Returns its login answer (uid, token).
     */
    public static LoginAns otherUser(AccessHandler server, String phone, String nickname, Gender gender) throws Exception {
        server.SendVerificationCode(new SendVerificationCodeReq(phone, "86", false, 0));
        // The verification token from the code check is the receipt the login needs.
        String receipt = server.VerifyVerificationCode(new VerifyVerificationCodeReq(phone, "86", server.lastCode(phone)))
                .getVerification_token();
        LoginAns login = server.Login(new LoginReq(phone, LoginType.Phone).setReceipt(receipt).setCountry_code("86"));
        server.UpdateUserInfo(new UpdateUserInfoReq(login.getUid(), login.getToken())
                .setNickname(nickname).setGender(gender).setAvatar("").setBirthday(19900101));
        return login;
    }

    /**
     * Signs in through the app's screens (entry, phone, SMS code) as a user whose profile exists,
     * made first with otherUser(); returns the home screen. Needs the zh-rCN qualifier (+86).
     */
    public static Activity signIn(AccessHandler server, String phone, String nickname, Gender gender) throws Exception {
        otherUser(server, phone, nickname, gender);
        // Saved so the wait below sees the new code the app asks for, not the one otherUser left.
        String before = server.lastCode(phone);
        launch(null);
        Activity entry = follow(15000);
        click(entry.findViewById(R.id.login_entry_btn));
        Activity input = follow(5000);
        ((EditText) input.findViewById(R.id.login_phone_input_edit)).setText(phone);
        idle(100);
        click(input.findViewById(R.id.login_phone_input_confirm));
        idleUntil(() -> !before.equals(server.lastCode(phone)), 10000);
        ((EditText) input.findViewById(R.id.login_vc_input_edit)).setText(server.lastCode(phone));
        click(input.findViewById(R.id.login_vc_input_confirm));
        return follow(10000);
    }

    /** A user's tap: xUtils drops a click that comes within 300 ms of the one before. */
    public static void click(View view) {
        try {
            Thread.sleep(350);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Unlike the tests' own tap helpers, this does not check that the click was handled.
        view.performClick();
    }

    /** The texts of the visible TextViews (buttons and fields included) of a screen, in tree order. */
    public static List<String> visibleTexts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    /** The texts of the visible TextViews under a view (a dialog's decor view, a fragment's view). */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // An invisible or gone view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts are left out, so the list holds only texts a user could read.
            if (text != null && text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }
}
