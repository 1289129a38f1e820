/*
 * Data for one group of an expandable list: its text, a hidden flag, and the child rows added to
 * it.
 */
package com.talleto.shiptrack.views;

import java.util.ArrayList;
import java.util.List;

public class ExpandableListGroup {

    private String string;
    private boolean hidden;

    /**
     * getChildren returns this same list, so changes made by a caller show up in the group.
     */
    final private List<ExpandableListChild> children = new ArrayList<>();

    public ExpandableListGroup( String string, boolean hide ) {

        this.string = string;

        this.hidden = hide;
    }

    public  String getString() {

        return string;

    }

    public void setString( String string ) {

        this.string = string;

    }

    public boolean isHidden() {

        return hidden;

    }

    public void setHidden( boolean hidden ) {

        this.hidden = hidden;

    }

    public List<ExpandableListChild> getChildren() {

        return children;

    }

    public void addChild( ExpandableListChild child ){

        children.add(child);

    }

}
