package com.pelretia.andnewringtones;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.io.File;

/**
 * The base of the app's screens: sets the screen's layout, the action bar title and up navigation to the
 * screen's parent, and prepares the network state and the audio cache folder that the screens use.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen can navigate up to a parent screen. */
    public static class ParentChecker {
        public boolean isReachable(AndromoActivity activity, String themeName) {
            return "material".equals(themeName) && parentClass(activity) != null;
        }
    }

    private static Class<?> parentClass(AndromoActivity activity) {
        for (String name : activity.getParentClassNamesArray()) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // Try the next one.
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkState.init(getApplicationContext());
        File cacheRoot = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
        AudioCacheMap.setDirectory(new File(cacheRoot, "audio").getPath());
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isToolbarEnabled() && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void onToolbarSwatchReady(int titleTextColor, int bodyTextColor);

    /** Analytics stand-in: nothing is reported. */
    protected String getActivityTypeForAnalytics() {
        return null;
    }

    /** Analytics stand-in: nothing is reported. */
    protected String getActivityTitleForAnalytics() {
        return null;
    }

    /** Ad stand-in: the base loads no ad. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    /** The screen has inflated its menu with the given inflater already. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean scrollToCurrentTrackEnabled) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = parentClass(this);
            if (parent != null) {
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
