/*
 * Shows retail locations as rows of a single expandable group whose title is formatted with the
 * location count. The static helpers build that group with one placeholder child per location, or
 * one child when there are none. getChildView fills each row from the location at the same index.
 * Rows are reused views: every field is reset on each bind, a badge shows the first letter of the
 * location's group name, and clicks are forwarded to the supplied child-click listener.
 */
package com.talleto.shiptrack.utilities;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talleto.shiptrack.R;
import com.talleto.shiptrack.object_models.RetailLocation;
import com.talleto.shiptrack.views.ExpandableListAdapter;
import com.talleto.shiptrack.views.ExpandableListChild;
import com.talleto.shiptrack.views.ExpandableListGroup;

/**
 * Adapter that constructs child elements from retail location data
 *
 */
public class RetailLocationExpandableListAdapter extends ExpandableListAdapter {
    private boolean selectableChildren = false;
    /**
     * Default used when the groups constructor is called directly, giving one blank row at
     * position 0.
     */
    private RetailLocation[] retailLocations = {new RetailLocation()};
    private Context context;
    private ExpandableListView.OnChildClickListener onChildClickListener;

    /**
     * Creates adapter that constructs ExpandableListAdapter child elements from retail location collection
     * @param childSelectListener Listens to item clicks.
     */
    public RetailLocationExpandableListAdapter(Activity activity, RetailLocation[] locations,
                                           ExpandableListView.OnChildClickListener childSelectListener,
                                           boolean childrenAreSelectable) {
        // The group is built from the same array before the fields are set, so the child count
        // matches the array length, with one child when the array is null or empty.
        this(activity, getExpandableListGroups(activity, locations));
        this.selectableChildren = childrenAreSelectable;
        retailLocations = locations;
        onChildClickListener = childSelectListener;
    }

    public RetailLocationExpandableListAdapter(Activity context, SparseArray<ExpandableListGroup> groups) {
        super(context, groups);

        this.context = context;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        // A null array from the first constructor is replaced with a single non-selectable
        // placeholder whose agent name is the empty-list string, matching the one child created
        // for that case.
        if (retailLocations== null) {
            RetailLocation r = new RetailLocation();

            r.setAgentName(context.getResources().getString(R.string.empty_retail_location_agent_name));

            retailLocations = new RetailLocation[] { r };
            selectableChildren = false;
        }


        // An empty but non-null array also gets one child, yet it fails this test and falls
        // through to the base adapter's view.
        if (childPosition < retailLocations.length) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(R.layout.retail_location_list_item_adapter, parent, false);
            }

            TextView txt_Group_Name = (TextView) convertView.findViewById(R.id.txt_group_name);
            TextView txt_agentName = (TextView) convertView.findViewById(R.id.txt_agent_name);
            TextView txt_address = (TextView) convertView.findViewById(R.id.txt_address);
            TextView txtRelatedInfo = (TextView) convertView.findViewById(R.id.txt_related_information);
            LinearLayout txt_arrowRight_layout = (LinearLayout) convertView.findViewById(R.id.list_row_indicator);


            String agentName = retailLocations[childPosition].getAgentName();
            String address = retailLocations[childPosition].getConcatenatedAddressLines();
            String relatedInfo = retailLocations[childPosition].getConcatenatedRelatedInformation(context);

            // A reused row is cleared of the location it showed before.
            txt_agentName.setText(agentName != null ? agentName : "");
            txt_address.setText(address != null ? address : "");
            txtRelatedInfo.setText(relatedInfo != null ? relatedInfo : "");

            txt_arrowRight_layout.setVisibility(selectableChildren ? View.VISIBLE : View.GONE);

            String groupName = retailLocations[childPosition].getGroupName();
            // Text and background are reset first so a reused row does not keep the previous
            // location's badge; group names other than Inpost or PUDO keep the transparent
            // background but still show their first letter.
            txt_Group_Name.setText("");
            txt_Group_Name.setBackgroundColor(0x00000000);

            if (!(groupName == null || groupName.isEmpty())) {

                if (groupName.equalsIgnoreCase("Inpost")) {
                    txt_Group_Name.setBackgroundColor(0xFFE56D2B);

                } else if (groupName.equalsIgnoreCase("PUDO")) {
                    txt_Group_Name.setBackgroundColor(0xFF004080);
                }
                txt_Group_Name.setText(groupName.charAt(0) + "");
            }

            final View childView = convertView;
            // A new listener is set on each bind so the captured positions match the row's current
            // location; it passes a null parent view and id -1.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Fire event listener.
                    if (onChildClickListener != null) {
                        onChildClickListener.onChildClick(null, childView, groupPosition, childPosition, -1);
                    }
                }
            });
        } else {
            convertView = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        }
        return convertView;
    }

    private static SparseArray<ExpandableListGroup> getExpandableListGroups(Context context, RetailLocation[] locations) {
        SparseArray<ExpandableListGroup> groups = new SparseArray<>();
        int recordCount = locations == null ? 0 : locations.length;

        groups.put(0, getExpandableListGroup(context, recordCount));

        return groups;
    }

    private static ExpandableListGroup getExpandableListGroup(Context aContext, int recordCount) {
        String groupName = String.format(
                aContext.getResources().getString(R.string.retail_location_list_title),
                recordCount
        );
        ExpandableListGroup group = new ExpandableListGroup(groupName, false);
        // Example: 3 locations give a title formatted with 3 and three children, while 0 locations
        // give a title with 0 but one child, so the placeholder row can be shown.
        int temporaryRecordCount = recordCount == 0 ? 1 : recordCount;
        for (int i = 0; i < temporaryRecordCount; i++) {
            ExpandableListChild child = new ExpandableListChild("", false, true);

            group.addChild(child);
        }
        return group;
    }

}
