/*
 * Adapter over a list it is given and changes in place, so the caller's list sees every add,
 * remove and sort. getView makes a row through newView only when no recycled view is passed, then
 * always calls bindView, so bindView must reset every part of a reused row.
 */
package com.eldeto.core.frame.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A BaseAdapter over the given list, which it changes in place. Subclasses make a row in newView
 * and fill it in bindView; every change notifies the list.
 */
public abstract class BindableAdapter<T> extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private final List<T> list;

    public BindableAdapter(Context context, List<T> list) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.list = list;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an item's id changes when items before it are added, removed
        // or sorted.
        return position;
    }

    @Override
    public final View getView(int position, View view, ViewGroup container) {
        if (view == null) {
            view = newView(inflater, position, container);
        }
        bindView(getItem(position), position, view);
        return view;
    }

    public abstract View newView(LayoutInflater inflater, int position, ViewGroup container);

    public abstract void bindView(T item, int position, View view);

    public void add(T item) {
        list.add(item);
        notifyDataSetChanged();
    }

    public void addAll(Collection<? extends T> items) {
        list.addAll(items);
        notifyDataSetChanged();
    }

    public void remove(T item) {
        // Removes only the first element equal to the item; when none is equal the list stays as
        // it was, but the change is still notified.
        list.remove(item);
        notifyDataSetChanged();
    }

    public void removeAll() {
        list.clear();
        notifyDataSetChanged();
    }

    /**
     * -1 when the item is not in the list.
     */
    public int getPosition(T item) {
        return list.indexOf(item);
    }

    public void sort(Comparator<? super T> comparator) {
        // Collections.sort is stable, so items the comparator finds equal keep their order.
        Collections.sort(list, comparator);
        notifyDataSetChanged();
    }
}
