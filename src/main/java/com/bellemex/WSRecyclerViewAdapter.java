package com.bellemex;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * The WSRecyclerViewAdapter does 2 things.
 * How to use WSRecyclerViewAdapter (Extension of RecyclerViewAdapter):
 *  - Housekeep AdSpace nested inside your custom RecyclerViewAdapter
 *      (such as shutting the AdSpaces down or binding the newly available AdSpaces by housekeeping)
 *  - Override the onDetachedFromRecyclerView to make sure you shutdown the adspace too, that will not be retained.
 *
 */
public abstract class WSRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected ArrayList<AdSpace> adSpaceArrayList;

    public WSRecyclerViewAdapter() {
        adSpaceArrayList = new ArrayList<>();
    }

    /**
     * Adds the given AdSpace to the tracked list if it is not already there.
     */
    private void addIntoAdSpaceArrayList(View view) {
        // Callers pass only views already checked to be AdSpace. Anything else would throw
        // ClassCastException.
        AdSpace adSpace = (AdSpace) view;
        // contains compares views by equality, so rebinding a recycled holder does not track the
        // same AdSpace twice.
        if (!adSpaceArrayList.contains(adSpace)) {
            adSpaceArrayList.add(adSpace);
        }
    }

    /**
     * Clearing afterwards keeps a later detach from destroying the same AdSpaces again.
     */
    private void destroy() {
        for (AdSpace adSpace : adSpaceArrayList) {
            adSpace.destroy();
        }
        adSpaceArrayList.clear();
    }

    private void findAdSpaceInViewGroup(ViewGroup viewGroup) {
        // Only direct children are searched. An AdSpace nested deeper is not tracked.
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);
            if (view instanceof AdSpace) {
                addIntoAdSpaceArrayList(view);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.itemView instanceof AdSpace) {
            addIntoAdSpaceArrayList(holder.itemView);
        } else if (holder.itemView instanceof ViewGroup) {
            findAdSpaceInViewGroup((ViewGroup) holder.itemView);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        destroy();
    }
}
