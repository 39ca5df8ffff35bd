package com.pelretia.andnewringtones;

import android.os.AsyncTask;

/** Base of the background tasks that fetch a track's info for the track info dialog; the screens keep one to cancel it. */
abstract class PlaylistLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
