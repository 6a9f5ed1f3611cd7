/*
 * Adapts the resolver's cached-result callback to a static handler on MainActivity: the
 * constructor captures the drawer's views, dialog, position and generation, and onResult forwards
 * them unchanged to MainActivity.episodeDrawerLoaded, followed by the three callback arguments.
 */
package com.altedex.app;

import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public final class MainActivityEpisodeDrawerResult implements AppCatalogEpisodeResolver.CachedCallback {
    public final MainActivity activity;
    public final AppCatalogEpisodeResolver.OwnerGuard owner;
    public final LinearLayout list;
    public final TextView count;
    public final TextView state;
    public final MainActivity.CollectionDrawerViews views;
    public final Dialog dialog;
    public final int index;
    /**
     * Stored as given at construction and never updated, so it carries the value from when this
     * callback was created, not from when the result arrives.
     */
    public final long generation;

    public MainActivityEpisodeDrawerResult(MainActivity activity, AppCatalogEpisodeResolver.OwnerGuard owner, LinearLayout list, TextView count, TextView state, MainActivity.CollectionDrawerViews views, Dialog dialog, int index, long generation) {
        this.activity = activity;
        this.owner = owner;
        this.list = list;
        this.count = count;
        this.state = state;
        this.views = views;
        this.dialog = dialog;
        this.index = index;
        this.generation = generation;
    }

    public final void onResult(JSONObject collection, Exception error, AppPageDataCache.State cacheState) {
        MainActivity.episodeDrawerLoaded(this.activity, this.owner, this.list, this.count, this.state, this.views, this.dialog, this.index, this.generation, collection, error, cacheState);
    }
}
