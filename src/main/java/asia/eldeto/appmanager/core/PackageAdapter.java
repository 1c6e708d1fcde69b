/*
 * List adapter that renders AppInfo rows: name and version, optional package name, install date
 * (plus update date when sorted by update), size, a disable-not-possible marker, an async icon and
 * a check box. Text sizes come from two dimension resources multiplied by a user scale and are
 * applied lazily when a row is bound. setSort picks one of six comparators whose direction depends
 * on the shared sortUp flag, and the update-date sort also switches rows to show the update date.
 * Check-box clicks are sent to the callback with the row's bound position.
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
import com.eldeto.core.frame.app.VersionSuportUtility;
import com.eldeto.core.frame.model.AppInfo;
import com.eldeto.core.frame.view.BindableAdapter;
import com.eldeto.core.frame.view.OnPackageAdapterCallBackListener;
import com.eldeto.core.frame.widget.LoadAppIconCache;

import java.util.Comparator;
import java.util.List;

/**
 * リストビューのアダプター クラス<br/>
 * パッケージの表示用に連結
 *
 */
public class PackageAdapter extends BindableAdapter<AppInfo> {

    /**
     * Cached per row view via setTag, so bindView reuses the lookups instead of searching the view
     * tree each time.
     */
    private static class ViewHolder {
        private TextView label;
        private TextView pklaabel;
        private TextView sublabel;
        private View check;
        private CheckBox checkBox;
        private View no_disable;
        private ImageView ic;

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        // we need this later for the onClick event, that's why we need to memorize
        // the position of the list item
        private int position = -1;

        /**
         * 最初に実行する<br/>
         * 各パーツをひも付け
         */
        ViewHolder(final View view) {
            // no_disable may be absent from the layout, so every use of it checks for null.
            label = (TextView) view.findViewById(android.R.id.text1);
            pklaabel = (TextView) view.findViewById(R.id.text3);
            sublabel = (TextView) view.findViewById(android.R.id.text2);
            ic = (ImageView) view.findViewById(android.R.id.icon1);
            checkBox = (CheckBox) view.findViewById(android.R.id.checkbox);
            check = view.findViewById(R.id.check);
            no_disable = view.findViewById(R.id.not_diable_flg);
        }
    }


    private final PackageManager packageManager;
    /**
     * Read by every comparator at comparison time, so it must be set before sort is called.
     */
    private boolean sortUp = true;
    private OnPackageAdapterCallBackListener mCallBack;
    private boolean packageFlag = false;
    /**
     * True only after sorting by update date (flag 5); bindView then appends the update date to
     * the sub-label.
     */
    private boolean updateFlg = false;
    private float nomarlTextSize = 14f;
    private float miniTextSize = 12f;
    private LoadAppIconCache mloadAppIconTask;

    /**
     * コンストラクタ<br/>
     * アイコンロード用にloadAppIconTaskを
     */
    public PackageAdapter(final Context context, final List<AppInfo> list, boolean packageFlag, float textScale, OnPackageAdapterCallBackListener mCallBack) {
        super(context, list);
        this.packageManager = context.getPackageManager();
        this.mCallBack = mCallBack;
        this.packageFlag = packageFlag;
        mloadAppIconTask = LoadAppIconCache.getInstance();
        // Dimension (in pixels) times textScale, made positive: a 14px dimension with textScale
        // 1.5 gives 21px.
        nomarlTextSize = Math.abs(context.getResources().getDimension(R.dimen.list_text_size_normal) * textScale);
        miniTextSize = Math.abs(context.getResources().getDimension(R.dimen.list_text_size_mini) * textScale);
    }

    /**
     * Recomputes both sizes and rebinds visible rows; setUpTextSize applies them when each row is
     * bound.
     */
    public void setBaseTextScale(float textScale) {
        nomarlTextSize = Math.abs(getContext().getResources().getDimension(R.dimen.list_text_size_normal) * textScale);
        miniTextSize = Math.abs(getContext().getResources().getDimension(R.dimen.list_text_size_mini) * textScale);
        notifyDataSetChanged();
    }

    private void setUpTextSize(ViewHolder vh) {

        if (vh != null) {
            // Sizes are compared first so an unchanged row skips setTextSize and the relayout it
            // triggers.
            if (vh.label.getTextSize() != nomarlTextSize) {
                vh.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, nomarlTextSize);
            }
            // The sub-label's size stands in for all three small views, so they are always updated
            // together.
            if (vh.sublabel.getTextSize() != miniTextSize) {
                vh.pklaabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, miniTextSize);
                vh.sublabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, miniTextSize);
                if(vh.no_disable != null && vh.no_disable instanceof TextView){
                    ((TextView)vh.no_disable).setTextSize(TypedValue.COMPLEX_UNIT_PX, miniTextSize);
                }
            }
        }
    }

    /**
     * リストビューのリスト表示を連結
     */
    @Override
    public View newView(final LayoutInflater inflater, final int position, final ViewGroup container) {
        final View view = inflater.inflate(R.layout.row, container, false);
        final ViewHolder holder = new ViewHolder(view);
        // The position is read at click time, not captured here, because a recycled view is
        // rebound to other rows; bindView keeps it current.
        holder.check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallBack != null) {
                    mCallBack.onClickCheckBox(holder.getPosition(), holder.checkBox);
                }
            }
        });
        view.setTag(holder);
        return view;
    }

    /**
     * リストの表示<br/>
     * リストにあるデータを表示する
     */
    @Override
    public void bindView(final AppInfo item, final int position, final View view) {
        // The holder was attached in newView, so views not built there would fail this cast.
        final ViewHolder holder = (ViewHolder) view.getTag();
        setUpTextSize(holder);
        holder.setPosition(position);
        holder.label.setText(item.getName(packageManager) + " : " + item.ver);
        String showUpdate;
        if (!updateFlg) {
            showUpdate = "";
        } else {
            // Update date is formatted as a numeric date with year, the same format as the install
            // date.
            showUpdate = " : " + getContext().getResources().getString(R.string.list_show_update) + android.text.format.DateUtils.formatDateTime(getContext(), item.update, android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_SHOW_YEAR | android.text.format.DateUtils.FORMAT_NUMERIC_DATE);
        }

        if (packageFlag) {
            holder.pklaabel.setText(item.pk);
            holder.pklaabel.setVisibility(View.VISIBLE);
        } else {
            holder.pklaabel.setVisibility(View.GONE);
        }

        // Install date, optional update date, then a line break and the size; the text is HTML so
        // fromHtml turns the break into a second line.
        final String mess = android.text.format.DateUtils.formatDateTime(getContext(), item.install, android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_SHOW_YEAR | android.text.format.DateUtils.FORMAT_NUMERIC_DATE) + showUpdate + "<br />" + Converter.convertFileSize(item.size, 100);

        if (holder.no_disable != null) {
            // The marker shows only for system apps that cannot be disabled.
            if (item.user || item.disablable) {
                holder.no_disable.setVisibility(View.GONE);
            } else {
                holder.no_disable.setVisibility(View.VISIBLE);
            }
        }
        holder.sublabel.setText(VersionSuportUtility.fromHtml(mess));


        // The icon view is tagged with the package name before the icon load is requested for it.
        holder.ic.setTag(item.pk);
        mloadAppIconTask.loadBitmap(item.pk, holder.ic, packageManager);


        holder.checkBox.setChecked(item.check);
    }

    /**
     * Packageの表示/非表示を切り替える
     */
    public void setPackageShow(boolean packageFlag) {
        this.packageFlag = packageFlag;
        notifyDataSetChanged();
    }


    /**
     * Sets the direction before sorting because the comparators read sortUp.
     */
    public void setSort(int flag, boolean up) {
        this.sortUp = up;
        setSort(flag);
    }

    public void setSort(int flag) {

        // Flags 0 to 5 pick install, name, size, check, disablable and update order; any other
        // value leaves the order and updateFlg unchanged.
        switch (flag) {
            case 0: {
                sort(installComparator);
                updateFlg = false;
            }
            break;
            case 1: {
                sort(nameComparator);
                updateFlg = false;
            }
            break;
            case 2: {
                sort(sizeComparator);
                updateFlg = false;
            }
            break;
            case 3: {
                sort(checkComparator);
                updateFlg = false;
            }
            break;
            case 4: {
                sort(nofilterComparator);
                updateFlg = false;
            }
            break;
            case 5: {
                sort(updateComparator);
                updateFlg = true;
            }
            break;
        }
    }

    /**
     * With sortUp a smaller install time returns 1, so newer installs come first; with sortUp
     * false it is ascending. If either item is null the result is -1.
     */
    private Comparator<AppInfo> installComparator = new Comparator<AppInfo>() {

        @Override
        public int compare(AppInfo lhs, AppInfo rhs) {

            int flag = -1;
            if (lhs != null && rhs != null) {
                if (lhs.install == rhs.install) {
                    return 0;
                } else {
                    if (sortUp) {
                        if (lhs.install <= rhs.install) {
                            flag = 1;
                        }
                    } else {
                        if (lhs.install <= rhs.install) {
                            flag = -1;
                        } else {
                            flag = 1;
                        }
                    }
                }
            }

            return flag;
        }
    };

    /**
     * Same pattern on size: sortUp puts larger apps first, otherwise smaller first.
     */
    private Comparator<AppInfo> sizeComparator = new Comparator<AppInfo>() {

        @Override
        public int compare(AppInfo lhs, AppInfo rhs) {

            int flag = -1;
            if (lhs != null && rhs != null) {
                if (lhs.size == rhs.size) {
                    return 0;
                } else {
                    if (sortUp) {
                        if (lhs.size <= rhs.size) {
                            flag = 1;
                        }
                    } else {
                        if (lhs.size <= rhs.size) {
                            flag = -1;
                        } else {
                            flag = 1;
                        }
                    }
                }
            }

            return flag;
        }
    };

    /**
     * With sortUp an unchecked o1 returns 1, so checked items come first; with sortUp false an
     * unchecked o2 returns 1, so unchecked items come first.
     */
    private Comparator<AppInfo> checkComparator = new Comparator<AppInfo>() {
        @Override
        public int compare(AppInfo o1, AppInfo o2) {
            int flag = -1;
            if (o1 != null && o2 != null) {
                if (o1.check == o2.check) {
                    return 0;
                } else {
                    if (sortUp) {
                        if (!o1.check) {
                            flag = 1;
                        }
                    } else {
                        if (!o2.check) {
                            flag = 1;
                        }
                    }
                }
            }
            return flag;
        }
    };

    /**
     * Unlike the numeric comparators, sortUp here means ascending String.compareTo order of the
     * display names; false reverses it.
     */
    private Comparator<AppInfo> nameComparator = new Comparator<AppInfo>() {

        @Override
        public int compare(AppInfo lhs, AppInfo rhs) {

            int flag = -1;
            if (lhs != null && rhs != null) {
                String name1 = lhs.getName(packageManager);
                String name2 = rhs.getName(packageManager);
                // A null name on either side leaves the result at -1.
                if (name1 != null && name2 != null) {
                    if (sortUp) {
                        flag = name1.compareTo(name2);
                    } else {
                        flag = name2.compareTo(name1);
                    }
                }
            }
            return flag;
        }

    };

    /**
     * With sortUp disablable apps come first; with sortUp false non-disablable apps come first.
     */
    private Comparator<AppInfo> nofilterComparator = new Comparator<AppInfo>() {
        @Override
        public int compare(AppInfo o1, AppInfo o2) {
            int flag = -1;
            if (o1 != null && o2 != null) {
                if (o1.disablable == o2.disablable) {
                    return 0;
                } else {
                    if (sortUp) {
                        if (!o1.disablable) {
                            flag = 1;
                        }
                    } else {
                        if (!o2.disablable) {
                            flag = 1;
                        }
                    }
                }
            }
            return flag;
        }
    };

    /**
     * Same pattern as install order on the update time: sortUp puts recently updated apps first.
     */
    private Comparator<AppInfo> updateComparator = new Comparator<AppInfo>() {
        @Override
        public int compare(AppInfo lhs, AppInfo rhs) {
            int flag = -1;
            if (lhs != null && rhs != null) {
                if (lhs.update == rhs.update) {
                    return 0;
                } else {
                    if (sortUp) {
                        if (lhs.update <= rhs.update) {
                            flag = 1;
                        }
                    } else {
                        if (lhs.update <= rhs.update) {
                            flag = -1;
                        } else {
                            flag = 1;
                        }
                    }
                }
            }
            return flag;
        }
    };
}
