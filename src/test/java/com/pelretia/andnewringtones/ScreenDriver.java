/*
 * Drives one launcher activity under Robolectric the way the system would. The constructor builds
 * the soundboard service and registers its binder for binds to that component. It then starts the
 * activity from the package's launcher intent, pointed at the requested class. Every action ends
 * with idle(), which drains the main looper and routes started services: soundboard intents go
 * into the live service, all others are kept in started. askToSetAs and allowAndSet are meant to
 * run in that order: the first leaves write-settings denied and returns the dialog, and the second
 * grants access and runs the SetRingtoneService that results.
 */
package com.pelretia.andnewringtones;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/** Opens a screen from its launcher entry with the soundboard service bound, as Android does, and plays the host's part. */
final class ScreenDriver<A extends Activity> {
    final Application app = RuntimeEnvironment.getApplication();
    final SoundboardService service;
    final ActivityController<A> controller;
    final A activity;
    /** Started services other than the soundboard service, in order. */
    final List<Intent> started = new ArrayList<>();

    private ScreenDriver(Class<A> screen) {
        // Every media player reports a 500 ms duration with no preparation delay, so the screen
        // can prepare playback without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        service = Robolectric.buildService(SoundboardService.class).create().get();
        // Binds to the SoundboardService component receive this instance's binder, so the activity
        // and the test work with the same service object.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SoundboardService.class), service.onBind(null));
        // The manifest's launcher intent is kept as Android would send it; only its target class
        // is changed to the requested screen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .setClassName(app, screen.getName());
        // setup() takes the activity through create, start, postCreate, resume and visible before
        // the first idle.
        controller = Robolectric.buildActivity(screen, launch).setup();
        activity = controller.get();
        idle();
    }

    static <A extends Activity> ScreenDriver<A> open(Class<A> screen) {
        return new ScreenDriver<>(screen);
    }

    /**
     * Loops until the looper stays idle, because onStartCommand may post more work and that work
     * may start further services.
     */
    void idle() {
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Soundboard intents are handed to the held instance with flags 0 and startId 1,
                // instead of creating a new service.
                if (SoundboardService.class.getName().equals(intent.getComponent().getClassName())) {
                    service.onStartCommand(intent, 0, 1);
                } else {
                    started.add(intent);
                }
            }
        } while (!shadowOf(Looper.getMainLooper()).isIdle());
    }

    RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    View row(int position) {
        return list().getLayoutManager().findViewByPosition(position);
    }

    void click(int viewId) {
        activity.findViewById(viewId).performClick();
        idle();
    }

    void menu(int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    /** Long-presses a row and chooses the context menu entry of the given group, or adds one that the screen handles without offering it. */
    void contextMenu(int position, int group) {
        // The menu is filled by the row's own context-menu creation, the same path a long press
        // takes.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        MenuItem chosen = null;
        // When several items share the group, the last one found is chosen.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                chosen = menu.getItem(i);
            }
        }
        if (chosen == null) {
            // The added item's id is the row position, so a handler reading getItemId sees which
            // row was pressed.
            chosen = menu.add(group, position, 0, "hidden");
        }
        activity.onContextItemSelected(chosen);
        idle();
    }

    private void canWriteSettings(int mode) {
        // MODE_ERRORED denies the write-settings app-op for this app's uid and MODE_ALLOWED grants
        // it.
        shadowOf((AppOpsManager) app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Chooses "set as" (group 1 ringtone, 2 notification, 3 alarm) on a row while settings may not be written yet; returns the dialog that asks. */
    AlertDialog askToSetAs(int position, int group) {
        // The ringtone file goes to public external storage, which must read as mounted, and
        // MediaStore must accept rows with a _data path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new SetRingtoneServiceTest.LegacyMediaProvider());
        canWriteSettings(AppOpsManager.MODE_ERRORED);
        contextMenu(position, group);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Answers the dialog with OK, then the write-settings screen and the storage permission as the user and the
     * system do, and runs the SetRingtoneService that the screen starts. Returns its intent.
     */
    Intent allowAndSet(AlertDialog ask, int group) {
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // OK on the dialog must have opened the write-settings screen for a result; the assertion
        // fails if it opened anything else.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The op is granted before the result arrives, so the screen's check on return finds
        // settings writable.
        canWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // The permission request code is expected to equal the group, for example 2 for
        // notification.
        assertEquals(group, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(group, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        // The last non-soundboard service started is the one that the permission result triggered.
        Intent set = started.remove(started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread, so its effects are done when
        // this returns.
        Robolectric.buildIntentService(SetRingtoneService.class, set).create().handleIntent();
        return set;
    }
}
