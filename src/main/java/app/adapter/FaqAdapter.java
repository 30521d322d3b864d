/*
 * Expandable list adapter over a fixed FAQ list. Each Faq is a group whose header shows its title
 * in the platform's simple_expandable_list_item_1 layout. It has a single child row that shows its
 * content in simple_list_item_1. Rows are reused through convertView. Group ids come from the Faq
 * ids and child ids from the child position.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import app.model.Faq;

public class FaqAdapter extends BaseExpandableListAdapter {

    private final ArrayList<Faq> faqs;

    public FaqAdapter(ArrayList<Faq> faqs) {
        this.faqs = faqs;
    }

    @Override
    public int getGroupCount() {
        return faqs.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each FAQ has exactly one child, its content text, so childPosition is always 0 in the
        // methods below.
        return 1;
    }

    @Override
    public Faq getGroup(int groupPosition) {
        return faqs.get(groupPosition);
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        return faqs.get(groupPosition).getContent();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return faqs.get(groupPosition).getId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Stable ids hold only as long as the Faq ids are unique within the list.
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(getGroup(groupPosition).getTitle());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(getChild(groupPosition, childPosition));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // The content rows are displayed but cannot be selected.
        return false;
    }
}
