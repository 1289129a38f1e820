/*
 * Row view for a list of scans that inflates its own layout and shows or hides a check box. The
 * check box holds the checked state, and checked rows get a translucent grey background. It starts
 * as not checkable, and hiding the box clears the background.
 */
package com.talleto.shiptrack.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.talleto.shiptrack.R;

public class CheckableScanLayout extends LinearLayout implements Checkable {

    private View view;
    private CheckBox checkBox;


    public CheckableScanLayout(final Context context) {
        super(context);
        onCreate(context);
    }

    public CheckableScanLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        onCreate(context);
    }

    public CheckableScanLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        onCreate(context);
    }

    public boolean isCheckable() {
        return checkBox.getVisibility() == View.VISIBLE;
    }

    public void setCheckable(final boolean value) {
        this.checkBox.setVisibility(value ? View.VISIBLE : View.GONE);

        if(!value) {
            setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public View getView() {
        return view;
    }

    private void onCreate(Context context) {
        // Because the layout is attached to this view, the inflated result is this layout, so
        // getView returns this object.
        view = LayoutInflater.from(context).inflate(R.layout.expandable_listrow_batch_scan, this, true);

        checkBox = view.findViewById(R.id.checkmark);

        // Starting with the box hidden also sets the background to transparent.
        setCheckable(false);
    }

    @Override
    public boolean isChecked() {
        if( checkBox != null) {
            return checkBox.isChecked();
        } else {
            return false;
        }
    }

    @Override
    public void setChecked(boolean checked) {
        if(checkBox != null) {
            checkBox.setChecked(checked);
        }

        if(checked) {
            // Alpha 60 of 255 gives a light grey over the row's normal look.
            setBackgroundColor(Color.argb(60, 128, 128, 128));
        } else {
            setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Changes only the box; the grey background follows setChecked, not this method.
     */
    @Override
    public void toggle() {
        if(checkBox != null) {
            checkBox.setChecked(!checkBox.isChecked());
        }
    }
}
