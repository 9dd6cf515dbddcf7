/*
 * PureMVC mediator registered with MyFacade that checks Android runtime permissions on a
 * background thread. startCheck stores the activity, callback, mode and requested types, then
 * starts a thread running run(). That thread maps the types to manifest permissions and collects
 * the denied ones. It then reports granted, shows an explanatory dialog, or asks the system and
 * blocks on pendingCV until checkRequestPermissionsResult opens it. showDialog blocks the same
 * thread on dialogCV until the dialog is dismissed. A running flag guarded by runLock allows one
 * check at a time.
 */
package com.welrorel.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.ConditionVariable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.model.SettingProxy;
import com.welrorel.host.R;
import com.welrorel.ui.MyDialog;
import com.melnedor.ThreadHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

public class PermissionController extends Mediator implements Runnable {

    public static final String NAME = "PermissionController";

    /**
     * Passed to requestPermissions. checkRequestPermissionsResult does not compare requestCode, so
     * callers should forward only results for this code.
     */
    public static final int REQ_CODE   = 123;

    /**
     * Type codes accepted by startCheck; buildPermissionFrom skips any other value.
     */
    public final static int pStorage   = 3000;

    public final static int pLocation  = 3001;

    public final static int pVideo     = 3002;

    public final static int pAudio     = 3003;

    /**
     * Set by startCheck and read by buildPermissionFrom and buildSparse, so it must be non-null
     * before run starts.
     */
    private int[] willProcessTypes;

    /**
     * Selects the meeting-specific location text; buildDialogContentForLocation resets it after
     * one use.
     */
    private boolean isMeet;

    public void setMeet(boolean isMeet) {
        this.isMeet = isMeet;
    }

    /**
     * Registers only when absent, so repeated calls keep one instance and its state.
     */
    public static void register() {
        if (!MyFacade.get().hasMediator(NAME)) {
            MyFacade.get().registerMediator(new PermissionController());
        }
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    /**
     * Returns the registered instance, so register must have been called first.
     */
    public static PermissionController get() {
        return (PermissionController) MyFacade.get().retrieveMediator(NAME);
    }

    /**
     * Guards running separately from the object's own monitor.
     */
    private final Object runLock = new Object();

    private IPermission callback;

    private MyDialog dialog;

    private Activity activity;

    /**
     * Closed before a system request and opened by checkRequestPermissionsResult.
     */
    private ConditionVariable pendingCV  = new ConditionVariable();

    /**
     * Closed before a dialog is shown and opened by its dismiss listener.
     */
    private ConditionVariable dialogCV   = new ConditionVariable();

    /**
     * Permissions awaiting a system answer. Entries still present after the result arrives are the
     * refused ones. The worker and the caller of checkRequestPermissionsResult both touch it.
     */
    private ArrayList<String> pendingArrayList = new ArrayList<>();

    /**
     * One-shot switch to the second camera/microphone text; showDialog clears it when used.
     */
    private boolean follow = false;

    private boolean custom = false;

    private boolean photograph = false;

    public PermissionController() {
        super(NAME, null);
    }

    /**
     * Example: {pLocation, pAudio} gives [ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION,
     * RECORD_AUDIO]. Order follows the input, and duplicate codes produce duplicate entries.
     */
    private List<String> buildPermissionFrom(int[] permissions) {
        List<String> ret = new ArrayList<>();

        for (int p : permissions) {
            switch (p) {
                case pStorage:
                    ret.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    break;
                case pLocation:
                    ret.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    ret.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                    break;
                case pVideo:
                    ret.add(Manifest.permission.CAMERA);
                    break;
                case pAudio:
                    ret.add(Manifest.permission.RECORD_AUDIO);
                    break;
                default:
                    break;
            }
        }
        return ret;
    }

    /**
     * Uses SparseArray keys as a set of the requested type codes.
     */
    private SparseArray buildSparse() {
        SparseArray<String> typeList = new SparseArray();
        for (int type : willProcessTypes) {
            typeList.put(type, String.valueOf(type));
        }
        return typeList;
    }

    /**
     * Example: types holding pVideo and pAudio give the combined text, and pVideo alone gives the
     * camera text. Anything else, including pAudio alone, gives the microphone text.
     */
    private String buildDeviceString() {

        SparseArray sparseArray = buildSparse();
        if (sparseArray.indexOfKey(pVideo) >= 0 && sparseArray.indexOfKey(pAudio) >= 0) {
            return x.app().getString(R.string.permission_c_m);
        } else if (sparseArray.indexOfKey(pVideo) >= 0) {
            return x.app().getString(R.string.permission_camera);
        }
        return x.app().getString(R.string.permission_microphone);
    }

    private void buildDialogContentForLocation(MyDialog dialog){
        String s;
        if (isMeet) {
            s = x.app().getString(R.string.rose_location_permission_tips);
        } else {
            s = x.app().getString(R.string.permission_location);
        }
        dialog.setTitle(x.app().getString(R.string.permission_title));
        dialog.setContent(s);
        dialog.setYellowBtnText(x.app().getString(R.string.common_cancel));
        dialog.setYellowBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel reports denied; the settings button reports cancel and then opens the app
                // details screen.
                dialog.dismiss();
                notifyDenied();
            }
        });
        dialog.setBlueBtnText(x.app().getString(R.string.permission_opt_2));
        dialog.setBlueBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                notifyCancel();
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(intent);
            }
        });
        // Resets the flag so the next location dialog uses the standard text.
        isMeet = false;
    }

    private void showDialog(final String permission) {

        // Closed before posting, so an open left over from an earlier dismissal cannot let block
        // return at once.
        dialogCV.close();
        ThreadHelper.run(new Runnable() {
            @Override
            public void run() {

                dialog = new MyDialog(activity);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dialogCV.open();
                    }
                });
                dialog.setGravity(Gravity.CENTER);
                String content;
                // Every string buildPermissionFrom produces has a case here.
                switch (permission) {
                    case Manifest.permission.READ_EXTERNAL_STORAGE:
                        content = x.app().getString(R.string.permission_storage);
                        dialog.setTitle(x.app().getString(R.string.permission_title));
                        dialog.setContent(content);
                        dialog.setYellowBtnText(x.app().getString(R.string.common_cancel));
                        dialog.setYellowBtnListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Refusing storage also finishes the activity. The settings button
                                // in this case opens the details screen without calling back.
                                dialog.dismiss();
                                notifyDenied();
                                activity.finish();
                            }
                        });
                        dialog.setBlueBtnText(x.app().getString(R.string.permission_opt_2));
                        dialog.setBlueBtnListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                Intent    intent    = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                                activity.startActivity(intent);
                            }
                        });
                        break;
                    case Manifest.permission.ACCESS_FINE_LOCATION:
                    case Manifest.permission.ACCESS_COARSE_LOCATION:
                        buildDialogContentForLocation(dialog);
                        break;
                    case Manifest.permission.CAMERA:
                    case Manifest.permission.RECORD_AUDIO:
                        // The flag is consumed here, so only one dialog uses the second text.
                        if (isFollow()) {
                            setFollow(false);
                            String deviceName = buildDeviceString();
                            // The format string receives the device name twice.
                            content = String.format(Locale.getDefault(),
                                    x.app().getString(R.string.permission_about_camera_2), deviceName, deviceName);
                        } else {
                            String deviceName = buildDeviceString();
                            content = String.format(Locale.getDefault(),
                                    x.app().getString(R.string.permission_about_camera_1), deviceName, deviceName);
                        }
                        dialog.setContent(content);
                        dialog.setYellowBtnText(x.app().getString(R.string.permission_opt_not_now));
                        dialog.setYellowBtnListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                notifyDenied();
                                dialog.dismiss();
                            }
                        });
                        dialog.setBlueBtnText(x.app().getString(R.string.permission_opt_app_setting));
                        dialog.setBlueBtnListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                notifyCancel();
                                dialog.dismiss();
                                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                                activity.startActivity(intent);
                            }
                        });
                        break;
                }
                dialog.show();
            }
        });
        // Holds the worker thread until the dialog is dismissed by either button or otherwise.
        dialogCV.block();
    }

    @Override
    public void run() {
        try {
            // Example: types {pVideo} with CAMERA denied and never asked. getFirst returns
            // [CAMERA] and marks it asked, the request is sent, and the thread waits. If the user
            // refuses, CAMERA stays pending and its dialog is shown. On a later check, CAMERA is
            // requested again only if a rationale is due; otherwise it goes straight to the
            // dialog.
            setRunning(true);
            List<String> deny = new ArrayList<>();
            List<String> ps   = buildPermissionFrom(willProcessTypes);
            for (String p : ps) {
                if (ContextCompat.checkSelfPermission(activity, p) == PackageManager.PERMISSION_DENIED) {
                    deny.add(p);
                }
            }
            if (deny.isEmpty()) {
                notifyGranted();
                return;
            }

            // Custom mode skips the system request and shows the dialog for the first denied
            // permission.
            if (isCustom()) {
                showDialog(deny.get(0));
                return;
            }

            // Drops leftovers from an earlier check.
            pendingArrayList.clear();
            // getFirst removes first-time permissions from deny, so later steps see only
            // permissions asked before.
            List<String> pending = getFirst(deny);

            if (!pending.isEmpty()) {
                pendingCV.close();
                pendingArrayList.addAll(pending);
                requestPermission(pending);
                pendingCV.block();
                // A non-empty list means at least one was refused. Only the first refused one gets
                // a dialog, and the check ends with that dialog's callback.
                if (!pendingArrayList.isEmpty()) {
                    showDialog(pendingArrayList.get(0));
                    return;
                }
            }

            pending = getShouldShowRationale(deny);
            if (!pending.isEmpty()) {
                pendingCV.close();
                //rationale
                pendingArrayList.addAll(pending);
                requestPermission( pending);
                pendingCV.block();
                if (!pendingArrayList.isEmpty()) {
                    showDialog(pendingArrayList.get(0));
                    return;
                }
            }

            // deny now holds only previously asked permissions needing no rationale. It is empty
            // when every denied permission was granted by a request, and that counts as granted.
            if (!deny.isEmpty()) {
                showDialog(deny.get(0));
            } else {
                notifyGranted();
            }
        } catch (Exception e) {
            // An exception is only logged, and no callback is made.
            LogUtil.e(e.getMessage(),e);
        } finally {
            // Clears the flag on every exit path, so the next startCheck can run.
            setRunning(false);
        }
    }

    private void notifyDenied() {
        // Callbacks go through ThreadHelper.run, and a null callback is ignored; the same pattern
        // holds for cancel and granted.
        ThreadHelper.run(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onDenied();
                }
            }
        });
    }

    private void notifyCancel() {
        ThreadHelper.run(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });
    }

    private void notifyGranted() {
        ThreadHelper.run(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onGranted();
                }
            }
        });
    }

    public void startCheck(Activity activity, boolean isCustom, int[] permissions, IPermission result) {
        // While a check runs, the call is dropped with no callback. The flag is set before the
        // thread starts, so an immediate second call is dropped too.
        if (!isRunning()) {
            setRunning(true);
            this.activity = activity;
            this.callback = result;
            this.custom = isCustom;
            this.willProcessTypes = permissions;
            new Thread(this).start();
        }
    }

    // picks the permissions never requested before and marks them as requested
    private List<String> getFirst(List<String> permissions) {
        // The permission is marked asked before the request is sent, so it counts as asked even if
        // no result arrives. Removing the picks changes the caller's list.
        List<String> ret = new ArrayList<>();
        for (String p : permissions) {
            if (!SettingProxy.get().isPermission(p)) {
                SettingProxy.get().setPermission(p, true);
                ret.add(p);
            }
        }
        permissions.removeAll(ret);
        return ret;
    }

    /**
     * Also removes its picks from the caller's list, leaving the permissions that need no
     * rationale.
     */
    private List<String> getShouldShowRationale(List<String> permissions) {
        List<String> ret = new ArrayList<>();
        for (String p : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, p)) {
                ret.add(p);
            }
        }
        permissions.removeAll(ret);
        return ret;
    }

    /**
     * The result reaches the activity. It must be forwarded to checkRequestPermissionsResult, or
     * the worker stays blocked on pendingCV.
     */
    private void requestPermission(List<String> permissions) {
        int    size = permissions.size();
        String[] ps = permissions.toArray(new String[size]);
        ActivityCompat.requestPermissions(activity, ps, REQ_CODE);
    }

    public boolean hasMicrophonePermission(Activity activity) {
        int ret = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
        return (ret == PackageManager.PERMISSION_GRANTED);
    }

    public boolean hasLocationPermission(Activity activity) {
        int ret1 = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        int ret2 = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Requires both fine and coarse location.
        return (ret1 == PackageManager.PERMISSION_GRANTED && ret2 == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Example: pending [FINE, COARSE] with only FINE granted leaves [COARSE], so the dialog is
     * shown for COARSE. Each grant removes one matching entry, and the break stops iterating the
     * changed list.
     */
    public void checkRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        for (int i = 0; i<permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                for (String p : pendingArrayList) {
                    if (p.equals(permissions[i])) {
                        pendingArrayList.remove(p);
                        break;
                    }
                }
            }
        }
        // Opens whatever the outcome, even for empty result arrays, so the waiting worker always
        // resumes.
        pendingCV.open();
    }

    @Override
    public String[] listNotificationInterests() {
        // Listens to no facade notifications.
        return new String[0];
    }

    @Override
    public void handleNotification(INotification notification) {
    }

    public boolean isFollow() {
        return follow;
    }

    public void setFollow(boolean follow) {
        this.follow = follow;
    }

    @Override
    public void onRegister() {

    }

    @Override
    public void onRemove() {

    }

    public boolean isPhotograph() {
        return photograph;
    }

    public void setPhotograph(boolean photograph) {
        this.photograph = photograph;
    }

    public boolean isRunning() {
        boolean ret = false;
        synchronized (runLock) {
            ret = running;
        }
        return ret;
    }

    public void setRunning(boolean running) {
        synchronized (runLock) {
            this.running = running;
        }
    }

    public boolean isCustom() {
        return custom;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    /**
     * Guarded by runLock through isRunning and setRunning.
     */
    private boolean running = false;
}
