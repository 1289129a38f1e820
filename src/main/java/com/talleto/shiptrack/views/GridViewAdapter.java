/*
 * Adapter that shows a list of bitmaps in a grid, one image view per cell. The extra constructors
 * append to an existing adapter's list in place and build a new adapter over that same list, so
 * old and new adapters share their data. Bitmaps can be recycled in bulk, on the calling thread or
 * on a new one.
 */
package com.talleto.shiptrack.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.talleto.shiptrack.R;

import java.util.ArrayList;

public class GridViewAdapter extends ArrayAdapter<Bitmap> {
    private int layoutResourceId;
    private ArrayList<Bitmap> data = new ArrayList<>();

    public GridViewAdapter(Context context, int layoutResourceId, ArrayList<Bitmap> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.data = data;
    }

    /**
     * Adds the bitmap to currentAdapter's own list before building the new adapter on it.
     */
    public GridViewAdapter(GridViewAdapter currentAdapter, Bitmap newBitmap) {
        this(currentAdapter.getContext(), currentAdapter.getLayoutResourceId(), currentAdapter.getDataWithAddedData(newBitmap));
    }

    public GridViewAdapter(GridViewAdapter currentAdapter, ArrayList<Bitmap> newBitmaps) {
        this(currentAdapter.getContext(), currentAdapter.getLayoutResourceId(), currentAdapter.getDataWithAddedData(newBitmaps));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Bitmap image = data.get(position);
        View row = convertView;

        // Reuses a recycled cell when one is given; a new cell needs the context to be an Activity
        // because of the cast.
        if (row == null) {
            row = ((Activity) getContext()).getLayoutInflater().inflate(layoutResourceId, parent, false);
        }

        ((ImageView) row.findViewById(R.id.item_image)).setImageBitmap(image);
        return row;
    }

    public synchronized int getItemCount() {
        return data.size();
    }

    /**
     * Skips nulls and bitmaps already recycled, so calling it twice does nothing more.
     */
    public void disposeOfBitmaps() {
        for (Bitmap bitmap : data) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    public void disposeOfBitmapsAsync() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                disposeOfBitmaps();
            }
        });

        thread.start();
    }

    protected int getLayoutResourceId() {
        return layoutResourceId;
    }

    protected ArrayList<Bitmap> getData() {
        return data;
    }

    protected ArrayList<Bitmap> getDataWithAddedData(Bitmap dataToAppend) {
        data.add(dataToAppend);
        return data;
    }

    /**
     * addAll returns false whenever nothing was added, so an empty list to append also logs this
     * warning.
     */
    protected ArrayList<Bitmap> getDataWithAddedData(ArrayList<Bitmap> dataToAppend) {
        if (!data.addAll(dataToAppend)) {
            Log.w("GridViewAdapter", "Failed to merge both bitmap lists, returning original list");
        }

        return data;
    }
}
