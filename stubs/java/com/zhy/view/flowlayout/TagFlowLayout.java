/*
 * Stands in for TagFlowLayout of the com.zhy.view.flowlayout library (hongyangAndroid
 * "FlowLayout"), which no package registry serves. A small replacement written from the app's
 * calls: a FlowLayout filled from a TagAdapter whose tags toggle between selected and not when
 * tapped, unless the layout is disabled. A selected tag view is selected, activated and, when it
 * is Checkable, checked, so a state selector can draw it.
 */
package com.zhy.view.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import java.util.Set;
import java.util.TreeSet;

public class TagFlowLayout extends FlowLayout implements TagAdapter.OnDataChangedListener {

    private TagAdapter<?> tagAdapter;
    private final Set<Integer> selectedPositions = new TreeSet<Integer>();

    public TagFlowLayout(Context context) {
        super(context);
    }

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(TagAdapter<?> adapter) {
        tagAdapter = adapter;
        tagAdapter.setOnDataChangedListener(this);
        changeAdapter();
    }

    /**
     * Positions of the selected tags, in ascending order. A copy: changing it changes nothing.
     */
    public Set<Integer> getSelectedList() {
        return new TreeSet<Integer>(selectedPositions);
    }

    @Override
    public void onChanged() {
        changeAdapter();
    }

    private void changeAdapter() {
        removeAllViews();
        selectedPositions.clear();
        TagAdapter<?> adapter = tagAdapter;
        for (int i = 0; i < adapter.getCount(); i++) {
            View tagView = makeTagView(adapter, i);
            final int position = i;
            if (adapter.getPreCheckedList().contains(i)) {
                selectedPositions.add(i);
            }
            // The tag view is a direct child here, not wrapped in a container, so it keeps its
            // own drawable state instead of copying this layout's (tag_flow_item asks to copy).
            tagView.setDuplicateParentStateEnabled(false);
            setViewSelected(tagView, selectedPositions.contains(i));
            tagView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isEnabled()) {
                        return;
                    }
                    boolean selected = !selectedPositions.contains(position);
                    if (selected) {
                        selectedPositions.add(position);
                    } else {
                        selectedPositions.remove(position);
                    }
                    setViewSelected(v, selected);
                }
            });
            addView(tagView);
        }
    }

    private <T> View makeTagView(TagAdapter<T> adapter, int position) {
        return adapter.getView(this, position, adapter.getItem(position));
    }

    private static void setViewSelected(View view, boolean selected) {
        view.setSelected(selected);
        view.setActivated(selected);
        if (view instanceof Checkable) {
            ((Checkable) view).setChecked(selected);
        }
    }
}
