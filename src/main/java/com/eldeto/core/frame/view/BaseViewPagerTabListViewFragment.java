/*
 * Builds a list page. onCreateView inflates the layout, adds a non-selectable header holding an
 * info text and a padding footer, lets the subclass wire the list, then inflates the progress and
 * empty views from ViewStubs. When the host activity takes scroll callbacks, it is registered, and
 * an optional ARG_INITIAL_POSITION argument is scrolled to after the first layout. Subclasses
 * supply the adapter, the empty text resource and the item listeners.
 */
package com.eldeto.core.frame.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.TextView;

import asia.eldeto.appmanager.core.GlobalState;
import asia.eldeto.appmanager.core.R;

import com.eldeto.core.frame.widget.ObservableListView;
import com.eldeto.core.frame.widget.ObservableScrollViewCallbacks;

public abstract class BaseViewPagerTabListViewFragment<T> extends Fragment {
    private ObservableListView listView;
    private TextView mInfoTextView;
    private ViewStub mProgress;
    private ViewStub mEmpty;


    public int getLayoutRes(){
        return R.layout.fragment_listview;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutRes(), container, false);
        Activity parentActivity = getActivity();
        // The layout must hold an ObservableListView with id android.R.id.list, or this cast fails
        // or listView stays null.
        listView = (ObservableListView) view.findViewById(android.R.id.list);
        // Header and footer are added before the subclass wires the list and sets any adapter, so
        // they sit at the first and last positions.
        initHeaderView(inflater, listView);
        initFooterView(inflater, listView);
        initListView(parentActivity, listView);
        initView(parentActivity, view, listView);
        if (parentActivity instanceof ObservableScrollViewCallbacks) {
            // Scroll to the specified position after layout
            Bundle args = getArguments();
            if (args != null && args.containsKey("ARG_INITIAL_POSITION")) {
                final int initialPosition = args.getInt("ARG_INITIAL_POSITION", 0);
                ViewTreeObserver vto = listView.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself on its first call, so the position is set
                        // once and not on every later layout. Before API 16 only the deprecated
                        // method name exists.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                        // setSelection counts the header row, so position 0 here is the header.
                        listView.setSelection(initialPosition);
                    }
                });
            }

            listView.setScrollViewCallbacks((ObservableScrollViewCallbacks) parentActivity);
        }
        return view;
    }

    @SuppressLint("InflateParams")
    private void initHeaderView(LayoutInflater inflater, ObservableListView listView){
        View v = inflater.inflate(R.layout.padding_header, null);
        mInfoTextView = (TextView) v.findViewById(R.id.info);
        setInfoTextScale(GlobalState.getBaseTextScale(getActivity()));
        // false makes the header unselectable, and the null data means the list holds no item
        // object for it.
        listView.addHeaderView(v, null, false);
    }

    @SuppressLint("InflateParams")
    private void initFooterView(LayoutInflater inflater, ObservableListView listView){
        listView.addFooterView(inflater.inflate(R.layout.padding, null), null, false);
    }

    public void showProgresss(){
        hideEmpty();
        if (mProgress != null){
            mProgress.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgresss(){
        if (mProgress != null){
            mProgress.setVisibility(View.GONE);
        }
    }

    public void initView(Activity parent, View root, ObservableListView listView){
        // Both stubs are inflated at once. Later setVisibility calls on the stub objects reach the
        // inflated views, which is how showProgresss, hideProgresss and hideEmpty work.
        mProgress = (ViewStub)root.findViewById(android.R.id.progress);
        if (mProgress != null){
            mProgress.setLayoutResource(R.layout.base_progress_overlay);
            mProgress.inflate();
        }
        mEmpty = (ViewStub)root.findViewById(android.R.id.empty);
        if (mEmpty != null) {
            mEmpty.setLayoutResource(R.layout.base_emptyview);
            View inf = mEmpty.inflate();
            try {
                TextView v = (TextView)inf.findViewById(R.id.empty_text);
                if (v != null){
                    v.setText(getEmptyTextRes());
                }
            }catch (Exception e){
            }
            listView.setEmptyView(mEmpty);
        }
    }

    public ObservableListView getListView(){
        return listView;
    }

    public void hideEmpty(){
        if (mEmpty != null){
            mEmpty.setVisibility(View.GONE);
        }
    }

    //full data check
    public boolean listLastVisiblePosition(){
        // Compares the adapter count with getAllVisibleCount; with no adapter the result is false.
        BaseAdapter ad = getAdapter();
        return ad != null && listView.getAllVisibleCount() >= ad.getCount();
    }

    public void setInfoText(String text){
        if (mInfoTextView != null) {
            mInfoTextView.setText(text);
        }
    }

    public void setInfoText(CharSequence text){
        if (mInfoTextView != null) {
            mInfoTextView.setText(text);
        }
    }

    public void setInfoTextScale(float scale) {
        if (mInfoTextView != null) {
            // Size is the normal list text dimension times scale, in pixels: 42px at scale 1.5
            // gives 63px. Math.abs keeps a negative scale from giving a negative size.
            mInfoTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    Math.abs(getResources().getDimension(R.dimen.list_text_size_normal) * scale));
        }
    }

    public abstract int getEmptyTextRes();

    public abstract void initListView(Activity parent, ObservableListView listView);

    public abstract BaseAdapter getAdapter();
}
