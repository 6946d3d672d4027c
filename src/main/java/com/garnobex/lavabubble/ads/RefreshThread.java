/*
 * Runs refreshGames for one manager off the calling thread, then clears the manager's loading flag
 * so startRefresh can launch a later refresh.
 */
package com.garnobex.lavabubble.ads;

import android.content.Context;

import com.garnobex.lavabubble.BitmapLoader;

class RefreshThread extends Thread {
    private final BitmapLoader callback;
    private final Context appContext;
    final MoreGamesManager owner;

    RefreshThread(MoreGamesManager owner, Context appContext, BitmapLoader callback) {
        this.owner = owner;
        this.appContext = appContext;
        this.callback = callback;
    }

    @Override
    public void run() {
        this.owner.refreshGames(this.appContext, this.callback);
        // Cleared only after refreshGames returns, so startRefresh cannot start a second thread
        // while downloads are in progress.
        this.owner.loading = false;
    }
}
