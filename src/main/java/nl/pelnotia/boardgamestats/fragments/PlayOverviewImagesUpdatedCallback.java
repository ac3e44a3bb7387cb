/*
 * Passes the image adapter's imagesUpdated notification on to one PlayOverviewFragment by calling
 * its updateImages method.
 */
package nl.pelnotia.boardgamestats.fragments;

import nl.pelnotia.boardgamestats.adapters.MyImageRecyclerAdapter;

// Forwarding callback for nl.pelnotia.boardgamestats.adapters.MyImageRecyclerAdapter.PlayImageRecyclerViewCallback#imagesUpdated().
public final class PlayOverviewImagesUpdatedCallback implements MyImageRecyclerAdapter.PlayImageRecyclerViewCallback {
    /**
     * The fragment whose images are refreshed; it is fixed at construction, and each notification
     * goes to it.
     */
    public final PlayOverviewFragment fragment;

    public PlayOverviewImagesUpdatedCallback(PlayOverviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override // nl.pelnotia.boardgamestats.adapters.MyImageRecyclerAdapter.PlayImageRecyclerViewCallback
    public final void imagesUpdated() {
        this.fragment.updateImages();
    }
}
