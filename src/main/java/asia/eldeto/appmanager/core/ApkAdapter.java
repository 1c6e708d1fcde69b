/*
 * Adapts a list of Apk records to rows showing an icon, name and version, date and size, with a
 * checkbox whose taps go to a callback. Text sizes come from dimension resources times a scale and
 * are reapplied on each bind. The sort is chosen by a flag. Every comparator reads the shared
 * sortUp direction, and the removal comparator also reads treePath, so both must be set before
 * setSort runs.
 */
package asia.eldeto.appmanager.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldeto.core.frame.app.Converter;
import com.eldeto.core.frame.model.Apk;
import com.eldeto.core.frame.view.BindableAdapter;
import com.eldeto.core.frame.view.OnPackageAdapterCallBackListener;
import com.eldeto.core.frame.widget.LoadAppIconCache;

import java.util.Comparator;
import java.util.List;

public class ApkAdapter extends BindableAdapter<Apk> {
    
    /**
     * Taken from the constructor's context and passed to the icon cache on every bind.
     */
    private final PackageManager packageManager;
    /**
     * May be null, in which case checkbox taps are ignored.
     */
    private OnPackageAdapterCallBackListener mCallBack;

    private LoadAppIconCache mloadAppIconTask;
    /**
     * Read by every comparator at compare time. It defaults to true and is changed only by
     * setSort(int, boolean).
     */
    private boolean sortUp = true;
    /**
     * When true, each row's second label gains a first line with the package name.
     */
    private boolean packageFlag = false;

    /**
     * These pixel defaults are overwritten by the constructor before any row is bound.
     */
    private float nomarlTextSize = 14;
    private float miniTextSize = 12;
    /**
     * Files under this folder can be deleted; sort 5 puts them first.
     */
    private String treePath;

    public ApkAdapter(Context context
             , List<Apk> list
             , boolean packageFlag
             , float textScale
             , OnPackageAdapterCallBackListener callBack
    )
    {
        super(context, list);
        packageManager = context.getPackageManager();
        mCallBack = callBack;
        mloadAppIconTask = LoadAppIconCache.getInstance();
        // Read once here. Later changes arrive only through resetTreePath.
        treePath = SAFManager.getInstance().getSetTreePath(context);
        this.packageFlag = packageFlag;
        // getDimension returns pixels, so a 28px dimension with scale 1.5 gives 42px. Math.abs
        // keeps the size non-negative if the scale is negative.
        nomarlTextSize = Math.abs(context.getResources().getDimension(R.dimen.list_text_size_normal) * textScale);
        miniTextSize = Math.abs(context.getResources().getDimension(R.dimen.list_text_size_mini) * textScale);
    }

    /**
     * Recomputes both sizes and notifies, so visible rows rebind and setUpTextSize applies the new
     * sizes.
     */
    public void setBaseTextScale(float textScale) {

        nomarlTextSize = Math.abs(getContext().getResources()
                .getDimension(R.dimen.list_text_size_normal) * textScale);
        miniTextSize = Math.abs(getContext().getResources()
                .getDimension(R.dimen.list_text_size_mini) * textScale);

        notifyDataSetChanged();
    }

    private void setUpTextSize(ViewHolder vh) {
        if(vh != null) {
            // Compares against the current pixel size so setTextSize runs only when the size
            // actually differs.
            if (vh.label.getTextSize() != nomarlTextSize)
                vh.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, nomarlTextSize);

            if(vh.sublabel.getTextSize() != miniTextSize)
                vh.sublabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, miniTextSize);
        }
    }

    @Override
    public View newView(LayoutInflater inflater, int position, ViewGroup container) {
        final View view = inflater.inflate(R.layout.row, container, false);
        final ViewHolder holder = new ViewHolder (view);
        // Attached once per inflated view. It reads the holder's position at tap time, so a
        // recycled row reports the position it was last bound to, or -1 if it was never bound.
        holder.check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mCallBack != null) mCallBack.onClickCheckBox(holder.getPosition(), holder.checkBox);
            }
        });
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(Apk item, int position, View view) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        setUpTextSize(holder);
        // Records the bound position for the checkbox click listener set in newView.
        holder.setPosition(position);
        // A null name marks an archive that could not be read: the row shows a placeholder icon, a
        // failure notice and the source path.
        if(item.name != null) {
            holder.label.setText(item.name + " : " + item.ver);
            // With packageFlag the second label has three lines: package, date, size. Without it
            // there are two: date, size.
            if(packageFlag) {
                holder.sublabel.setText(item.pk
                        + "\n"+ DateUtils.formatDateTime(getContext(), item.update
                        , DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_SHOW_YEAR
                        | DateUtils.FORMAT_NUMERIC_DATE)
                        + "\n" + Converter.convertFileSize(item.size, 100));
            } else {
                holder.sublabel.setText(DateUtils
                        .formatDateTime(getContext(), item.update
                        , DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_SHOW_YEAR
                        | DateUtils.FORMAT_NUMERIC_DATE)
                        + "\n" + Converter.convertFileSize(item.size, 100));
            }
        } else {
            holder.ic.setImageResource(R.drawable.ic_android_not_find_48dp);
            holder.label.setText(getContext().getString(R.string.notice_failed_file));
            holder.sublabel.setText("path : " + item.souceDir);
        }
        holder.ic.setTag(item.souceDir);
        mloadAppIconTask.loadApkBitmap(item.souceDir, holder.ic, packageManager);
        
        // Set on every bind so a recycled row never keeps the previous item's check state.
        holder.checkBox.setChecked(item.check);
    }
    
    /**
     * Stored as the row view's tag so bindView reuses the looked-up child views.
     */
    private static class ViewHolder {
        private TextView label;
        private TextView sublabel;
        private ImageView ic;
        private CheckBox checkBox;
        private View check;
        private int position = -1;

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        ViewHolder (View view) {
            label = (TextView) view.findViewById(android.R.id.text1);
            sublabel = (TextView) view.findViewById(android.R.id.text2);
            ic = (ImageView) view.findViewById(android.R.id.icon1);
            checkBox = (CheckBox) view.findViewById(android.R.id.checkbox);
            check = view.findViewById(R.id.check);
        }
    }


    /**
     * Sets the direction first because the comparators read sortUp while sorting. setSort(int)
     * alone reuses the last direction.
     */
    public void setSort(int flag, boolean up) {
        sortUp = up;
        setSort(flag);
    }

    public void setPackageShow(boolean packageFlag) {
        this.packageFlag = packageFlag;
        notifyDataSetChanged();
    }


    /**
     * Neither re-sorts nor notifies, so the order reflects the new path only after the next
     * setSort(5).
     */
    public void resetTreePath(String treePath) {
        this.treePath = treePath;
    }

    /**
     * 0 sorts by date, 1 by name, 2 by size, 3 by check state, 5 by removal (deletable files
     * first); any other flag leaves the order unchanged.
     */
    public void setSort(int flag) {
        switch (flag) {
            case 0 :
                sort(createComparator);
                break;
            case 1 :
                sort(nameComparator);
                break;
            case 2 :
                sort(sizeComparator);
                break;
            case 3 :
                sort(checkComparator);
                break;
            case 5 :
                sort(removalComparator);
                break;
        }
    }


    /**
     * Orders by update time. With sortUp true the newer item comes first, e.g. update 200 before
     * 100; false reverses this. Equal times give 0, and a null item gives -1.
     */
    private Comparator<Apk> createComparator = new Comparator<Apk>() {
        @Override
        public int compare(Apk lhs, Apk rhs) {
            int value = -1;
            if (lhs != null && rhs != null) {
                if(lhs.update != rhs.update) {
                    if (sortUp) {
                        value = (lhs.update > rhs.update) ? -1 : 1;
                    } else {
                        value = (lhs.update > rhs.update) ? 1 : -1;
                    }
                } else {
                    value = 0;
                }
            }
            return value;
        }
    };

    private Comparator<Apk> nameComparator = new Comparator<Apk>() {
        @Override
        public int compare(Apk lhs, Apk rhs) {
            int value = -1;
            // An item without a name (an unreadable archive) sorts as an empty name: first
            // ascending, last descending. A null item gives -1.
            if (lhs != null && rhs != null) {
                String name1 = lhs.name != null ? lhs.name : "";
                String name2 = rhs.name != null ? rhs.name : "";
                // With sortUp true the order is ascending, the opposite of the date and size
                // comparators. compareTo is case-sensitive by UTF-16 code unit, so "Zoo" sorts
                // before "apple".
                value = sortUp? name1.compareTo(name2) : name2.compareTo(name1);
            }

            return value;
        }
    };

    /**
     * With sortUp true the larger item comes first, e.g. 2048 before 1024; false puts the smaller
     * first. Equal sizes give 0, and a null item gives -1.
     */
    private Comparator<Apk> sizeComparator = new Comparator<Apk>() {
        @Override
        public int compare(Apk lhs, Apk rhs) {
            int value = -1;
            if (lhs != null && rhs != null) {
                if(lhs.size != rhs.size) {
                    if (sortUp) {
                        value = (lhs.size > rhs.size) ? -1 : 1;
                    } else {
                        value = (lhs.size > rhs.size) ? 1 : -1;
                    }
                } else {
                    value = 0;
                }
            }
            return value;
        }
    };

    /**
     * With sortUp true checked items come first. With false, unchecked items come first.
     */
    private Comparator<Apk> checkComparator = new Comparator<Apk>() {
        @Override
        public int compare(Apk o1, Apk o2) {
            int value = -1;
            if (o1 != null && o2 != null) {
                if (o1.check == o2.check) {
                    value = 0;
                } else {
                    if(sortUp) value = o1.check == false? 1 : -1;
                    else value = o2.check == false? 1 : -1;
                }
            }
            return value;
        }
    };

    /**
     * Descending puts the files under the tree path first, ascending puts them last; equal states
     * compare as 0.
     */
    private Comparator<Apk> removalComparator = new Comparator<Apk>() {
        @Override
        public int compare(Apk o1, Apk o2) {
            int value = -1;
            if (o1 != null && o2 != null) {
                // Both sides are tested against the current treePath, so a resetTreePath call
                // changes the result of later sorts.
                boolean r1 = o1.isRemovalTree(treePath);
                boolean r2 = o2.isRemovalTree(treePath);
                if (r1 == r2) {
                    value = 0;
                } else {
                    if(sortUp) value = r1 ? -1 : 1;
                    else value = r2 ? -1 : 1;
                }
            }
            return value;
        }
    };

}
