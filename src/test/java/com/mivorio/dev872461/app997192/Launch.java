/*
 * Opens the screen through Host, which builds the activity, binds its services and settles
 * background work, then prints what a user would see. It prints the action bar title, one numbered
 * line per adapter position, and the track title with its current and total times. Each row is
 * rendered by having the adapter create and bind a fresh view holder outside the RecyclerView's
 * own layout, and texts flattens that holder's views into one line.
 */
package com.mivorio.dev872461.app997192;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host (mvn -q test -Dtest=Launch) and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        Audio554185 screen = Host.open().get();
        System.out.println("[" + screen.getSupportActionBar().getTitle() + "]");
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        RecyclerView.Adapter adapter = recycler.getAdapter();
        // A missing adapter prints no rows rather than failing; the loop condition is checked
        // before any position is read.
        for (int position = 0; adapter != null && position < adapter.getItemCount(); position++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(position));
            adapter.bindViewHolder(holder, position);
            System.out.println("  " + (position + 1) + ". " + texts(holder.itemView));
        }
        System.out.println(texts(screen.findViewById(R.id.track_title)) + "  "
                + texts(screen.findViewById(R.id.time_current)) + " / " + texts(screen.findViewById(R.id.time_total)));
    }

    /**
     * Walks the view tree depth first: a TextView gives its text only when it is itself visible,
     * and a group joins its non-empty child texts with " - ", so a row holding "A" and "dA" prints
     * "A - dA". A view that is neither gives "". Only each TextView's own visibility is checked,
     * not its parents'.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String child = texts(((ViewGroup) view).getChildAt(i));
            if (child.length() > 0) {
                text.append(text.length() > 0 ? " - " : "").append(child);
            }
        }
        return text.toString();
    }
}
