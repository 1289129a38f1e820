/*
 * Adapts a SparseArray of groups to an ExpandableListView, looking up groups and children by
 * position. Group rows are inflated fresh on every call, and each one makes its group expand as it
 * is drawn. Child rows reuse a recycled view only when that view holds the child text field, and
 * they render the child's HTML.
 */
package com.talleto.shiptrack.views;

import android.app.Activity;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.talleto.shiptrack.R;

/**
 * Shows groups of text rows, all expanded. Child text may hold HTML; a child with an indicator shows
 * an arrow, and only enabled children can be selected. Hidden groups show no header.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Keyed by position, because every look-up calls get(position). Keys must therefore run from 0
     * to size minus one; otherwise get returns null and the following call on it throws.
     */
    private final SparseArray<ExpandableListGroup> groups;
    private final LayoutInflater inflater;

    public ExpandableListAdapter(Activity activity, SparseArray<ExpandableListGroup> groups) {
        this.groups = groups;
        this.inflater = activity.getLayoutInflater();
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).getChildren().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getChildren().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Ids are bare positions, not tied to the data, so they cannot be reported as stable.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ExpandableListGroup group = groups.get(groupPosition);
        // convertView is ignored here because the hidden and normal group layouts differ. After
        // inflating, the row asks the parent to expand its group, which keeps every drawn group
        // open.
        View view;
        if (group.isHidden()) {
            view = inflater.inflate(R.layout.expandable_listrow_group_hidden, parent, false);
        } else {
            view = inflater.inflate(R.layout.expandable_listrow_group, parent, false);
            ((CheckedTextView) view).setText(group.getString());
        }
        ((ExpandableListView) parent).expandGroup(groupPosition);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A recycled row is reused only if it has child_text, so a row of another layout is never
        // filled in; otherwise a details row is inflated.
        if (convertView == null || convertView.findViewById(R.id.child_text) == null) {
            convertView = inflater.inflate(R.layout.expandable_listrow_details, parent, false);
        }
        ExpandableListChild child = (ExpandableListChild) getChild(groupPosition, childPosition);
        ((TextView) convertView.findViewById(R.id.child_text)).setText(Html.fromHtml(child.getString(), Html.FROM_HTML_MODE_LEGACY));
        // GONE rather than INVISIBLE, so a row without an indicator leaves no space for the arrow.
        convertView.findViewById(R.id.child_indicator).setVisibility(child.hasIndicator() ? View.VISIBLE : View.GONE);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Selectability follows the child's enabled flag.
        return ((ExpandableListChild) getChild(groupPosition, childPosition)).isEnabled();
    }
}
