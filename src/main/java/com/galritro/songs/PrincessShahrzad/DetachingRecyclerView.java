/*
 * A RecyclerView that drops its adapter once it is removed from the window, so the adapter and
 * this view stop being connected after detachment.
 */
package com.galritro.songs.PrincessShahrzad;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current child views rather than keeping them for a
        // new adapter.
        swapAdapter(null, true);
    }
}
