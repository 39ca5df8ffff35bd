package com.pelretia.andnewringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        service = Robolectric.buildService(SoundboardService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SoundboardService.class), service.onBind(null));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .setClassName(app, screen.getName());
        controller = Robolectric.buildActivity(screen, launch).setup();
        activity = controller.get();
        idle();
    }

    static <A extends Activity> ScreenDriver<A> open(Class<A> screen) {
        return new ScreenDriver<>(screen);
    }

    void idle() {
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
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
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                chosen = menu.getItem(i);
            }
        }
        if (chosen == null) {
            chosen = menu.add(group, position, 0, "hidden");
        }
        activity.onContextItemSelected(chosen);
        idle();
    }
}
