/*
 * Wraps the title text and the two buttons of a custom action bar so screens can set the title and
 * show or hide either button with its label and click handler. Hiding a button removes its
 * listener as well.
 */
package com.talleto.shiptrack.views;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class CustomActionBar {
    private TextView titleView;
    private Button leftButton;
    private Button rightButton;

    public CustomActionBar(TextView titleView, Button leftButton, Button rightButton) {
        this.titleView = titleView;
        this.leftButton = leftButton;
        this.rightButton = rightButton;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public Button getLeftButton() {
        return leftButton;
    }

    public Button getRightButton() {
        return rightButton;
    }

    /**
     * A bar built without a title view ignores titles instead of failing.
     */
    public void setTitle(CharSequence title){

        if(this.titleView != null){
            titleView.setText(title);
        }

    }

    public void hideLeftButton(){

        getLeftButton().setVisibility(View.GONE);
        getLeftButton().setOnClickListener(null);
    }


    /**
     * A null handler keeps whatever listener the button already had, so a button hidden earlier
     * stays without one.
     */
    public void showLeftButton(final String text, final View.OnClickListener clickHandler){

        this.leftButton.setVisibility(View.VISIBLE);
        this.leftButton.setText(text);

        if(clickHandler!=null)
            this.leftButton.setOnClickListener(clickHandler);

    }

    public void hideRightButton(){

        getRightButton().setVisibility(View.GONE);
        getRightButton().setOnClickListener(null);
    }


    public void showRightButton(final String text, final View.OnClickListener clickHandler){

        this.rightButton.setVisibility(View.VISIBLE);
        this.rightButton.setText(text);

        if(clickHandler!=null)
            this.rightButton.setOnClickListener(clickHandler);

    }
}
