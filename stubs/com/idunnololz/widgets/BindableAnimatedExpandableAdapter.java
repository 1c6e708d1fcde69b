/*
 * Stand-in for the adapter that goes with AnimatedExpandableListView, which no package registry
 * serves. Written from this app's callers only: an expandable adapter over a group list and a
 * child list per group, whose rows subclasses make (new...View) and fill (bind...View).
 */
package com.idunnololz.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.List;

public abstract class BindableAnimatedExpandableAdapter<G, C> extends BaseExpandableListAdapter {
    private final LayoutInflater inflater;
    private final List<G> groups;
    private final List<List<C>> children;

    public BindableAnimatedExpandableAdapter(Context context, List<G> groups, List<List<C>> children) {
        this.inflater = LayoutInflater.from(context);
        this.groups = groups;
        this.children = children;
    }

    public abstract View newGroupView(LayoutInflater inflater, int groupPosition, ViewGroup container, boolean isExpanded);

    public abstract void bindGroupView(G item, int groupPosition, View view, boolean isExpanded);

    public abstract View newChildView(LayoutInflater inflater, int groupPosition, int childPosition, ViewGroup container, boolean isLastChild);

    public abstract void bindChildView(C item, int groupPosition, int childPosition, View view, boolean isLastChild);

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children.get(groupPosition).size();
    }

    @Override
    public G getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public C getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        if (view == null) {
            view = newGroupView(inflater, groupPosition, parent, isExpanded);
        }
        bindGroupView(getGroup(groupPosition), groupPosition, view, isExpanded);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        if (view == null) {
            view = newChildView(inflater, groupPosition, childPosition, parent, isLastChild);
        }
        bindChildView(getChild(groupPosition, childPosition), groupPosition, childPosition, view, isLastChild);
        return view;
    }
}
