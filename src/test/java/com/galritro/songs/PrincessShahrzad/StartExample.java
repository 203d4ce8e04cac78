/*
 * Launches the Audio521004 activity under Robolectric, waits until its list is filled and prints
 * the text of each row. find walks the view tree to reach the RecyclerView, and texts flattens one
 * row into a single line.
 */
package com.galritro.songs.PrincessShahrzad;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does, here under Robolectric, and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        // Runs before buildActivity, because setup() takes the activity through create, start and
        // resume in one call.
        Host.bindable(AudioCacheService.class);
        Audio521004 activity = Robolectric.buildActivity(Audio521004.class).setup().get();
        RecyclerView list = find(activity.getWindow().getDecorView());
        // Waits for the adapter and more than one laid-out row, so a single child does not count
        // as loaded.
        Host.until(() -> list.getAdapter() != null && list.getChildCount() > 1);
        for (int i = 0; i < list.getChildCount(); i++) {
            String row = texts(list.getChildAt(i));
            // Rows with no text at all are skipped.
            if (!row.isEmpty()) {
                System.out.println(row);
            }
        }
    }

    /**
     * Searches depth first, children in index order, and returns the first match, or null if the
     * tree holds no RecyclerView.
     */
    private static RecyclerView find(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A TextView gives its text, and a group joins the non-empty texts of its children with " - ",
     * so children "A" and "B" give "A - B"; any other view gives "".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder row = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                if (!text.isEmpty()) {
                    row.append(row.length() > 0 ? " - " : "").append(text);
                }
            }
        }
        return row.toString();
    }
}
