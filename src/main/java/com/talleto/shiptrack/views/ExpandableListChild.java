/*
 * Data for one child row of an expandable list: its text, whether it shows an indicator, and
 * whether it is enabled.
 */
package com.talleto.shiptrack.views;

public class ExpandableListChild {

    private boolean enabled;
    private String string;
    private boolean indicator;

    /**
     * Rows made with this constructor are enabled.
     */
    public ExpandableListChild(String string, boolean indicator) {

        this.string = string;
        this.indicator = indicator;
        this.enabled = true;
    }

    public ExpandableListChild(String string, boolean indicator, boolean isEnabled) {

        this.string = string;
        this.indicator = indicator;
        this.enabled = isEnabled;
    }


    public String getString() {

        return string;

    }

    public void setString(String string) {

        this.string = string;

    }

    public boolean hasIndicator() {

        return indicator;

    }

    public void setIndicator(boolean indicator) {

        this.indicator = indicator;

    }

    public boolean isEnabled() {

        return enabled;

    }

    public void setEnabled(boolean enabled) {

        this.enabled = enabled;

    }


}
