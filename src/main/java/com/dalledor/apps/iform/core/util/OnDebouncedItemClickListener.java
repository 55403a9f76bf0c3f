package com.dalledor.apps.iform.core.util;

import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;

/**
 * debounces item clicks in case the user clicks rapidly
 */
public abstract class OnDebouncedItemClickListener implements AdapterView.OnItemClickListener {

    // the min click time limit
    private final long mMinimumInterval = 750;

    /**
     * Starts at zero so the first click passes once uptime exceeds the interval.
     */
    private long mLastClickTimestamp = 0;

    /**
     * called when a click happens and time between clicks is greater than mMinimumInterval, override this instead of onItemClick
     *
     * @param adapterView adapter view
     * @param view view
     * @param pos position
     * @param id id
     */
    public abstract void onDebouncedItemClick(AdapterView<?> adapterView, View view, int pos, long id);

    /**
     * debounces clicks so that they are not handled too quickly
     *
     * @param adapterView adapter view
     * @param view view
     * @param pos position
     * @param id id
     */
    @Override
    public void onItemClick(AdapterView adapterView, View view, int pos, long id) {
        // Uptime is monotonic, so wall-clock changes can't block or release clicks.
        long clicked = SystemClock.uptimeMillis();

        // Strictly greater, and dropped clicks don't reset the timer. For clicks at 1000, 1500 and
        // 1800 ms, only 1000 and 1800 pass.
        if (clicked - mLastClickTimestamp > mMinimumInterval) {
            mLastClickTimestamp = clicked;
            onDebouncedItemClick(adapterView, view, pos, id);
        }
    }
}
