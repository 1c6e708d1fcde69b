/*
 * Shows a list of action codes as rows, each with a label and a round colored icon. Each item is
 * an Integer; bindView passes it to setDetailString, which picks the string, icon and background
 * color for that action. newView sets the label size once for each inflated row, using the normal
 * list text dimension times the scale given to the constructor.
 */
package asia.eldeto.appmanager.core;

import android.content.Context;
import android.graphics.drawable.shapes.OvalShape;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldeto.core.frame.app.DrawableHelper;
import com.eldeto.core.frame.view.BindableAdapter;

import java.util.List;

public class DetailAdapter extends BindableAdapter<Integer> {
    /**
     * Pixel size kept as an absolute value, so a negative scale still gives a positive size; for
     * example, a 14px dimension with scale 1.5 gives 21px.
     */
    private final float nomarlTextSize;

    public DetailAdapter(Context context, List<Integer> list, float scale) {
        super(context, list);

        nomarlTextSize = Math.abs(getContext().getResources().getDimension(R.dimen.list_text_size_normal) * scale);
    }

    @Override
    public View newView(LayoutInflater inflater, int position, ViewGroup container) {
        View view = inflater.inflate(R.layout.dialog_detail_row, container, false);
        ViewHolder holder = new ViewHolder(view);
        // Size is set only when the row is inflated; recycled rows keep it, because bindView
        // changes only the text and icon.
        holder.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, nomarlTextSize);
        view.setTag(holder);
        return view;
    }
    /**
     * Sets the label and icon, and gives the icon a new oval background filled with the given
     * color.
     */
    private void setDetailViews(TextView v, ImageView ic, int tx_res,  int im_res, int im_back_color){
        v.setText(tx_res);
        ic.setImageResource(im_res);
        DrawableHelper.setBackgroundDrawbleCompat(ic,  DrawableHelper.createShapeDrawable(new OvalShape(), im_back_color, 0, 0));
    }
    /**
     * Codes 1 to 9 map to app_open, detail, uninstall, backup, g_play, share, install, delete and
     * shortcut_create. Any other code, or a row whose views were not found, leaves that row's
     * previous label and icon in place.
     */
    private void setDetailString(int flg, ImageView ic, TextView v){
        if(v != null && ic != null) {
            switch (flg) {
                case 1:
                    setDetailViews(v, ic, R.string.app_open, R.drawable.ic_open_in_new_white_18dp, getContext().getResources().getColor(R.color.detail_list_app_open));
                    break;
                case 2:
                    setDetailViews(v, ic, R.string.detail, R.drawable.ic_search_white_18dp, getContext().getResources().getColor(R.color.detail_list_detail));
                    break;
                case 3:
                    setDetailViews(v, ic, R.string.uninstall, R.drawable.ic_delete_white_18dp, getContext().getResources().getColor(R.color.detail_list_uninstall));
                    break;
                case 4:
                    setDetailViews(v, ic, R.string.backup, R.drawable.ic_insert_drive_apk_file_18dp, getContext().getResources().getColor(R.color.detail_list_backup));
                    break;
                case 5:
                    setDetailViews(v, ic, R.string.g_play, R.drawable.ic_play_shopping_bag_white_18dp, getContext().getResources().getColor(R.color.detail_list_g_play));
                    break;
                case 6:
                    setDetailViews(v, ic, R.string.share, R.drawable.ic_share_white_18dp, getContext().getResources().getColor(R.color.detail_list_share));
                    break;
                case 7:
                    setDetailViews(v, ic, R.string.install, R.drawable.ic_open_in_new_white_18dp, getContext().getResources().getColor(R.color.detail_list_install));
                    break;
                case 8:
                    setDetailViews(v, ic, R.string.delete, R.drawable.ic_delete_white_18dp, getContext().getResources().getColor(R.color.detail_list_delete));
                    break;
                case 9:
                    setDetailViews(v, ic, R.string.shortcut_create, R.drawable.ic_home_white_18dp, getContext().getResources().getColor(R.color.detail_list_shortcut));
                    break;
            }
        }
    }

    @Override
    public void bindView(Integer item, int position, View view) {
        // The holder comes from the tag set in newView, so bindView works only on views that
        // newView created.
        ViewHolder holder = (ViewHolder) view.getTag();
        setDetailString(item, holder.ic, holder.label);
    }

    /**
     * Caches the two views found by the platform ids icon1 and text1, so binding does not repeat
     * findViewById.
     */
    private static class ViewHolder {
        private TextView label;
        private ImageView ic;

        ViewHolder(View view) {
            ic = (ImageView) view.findViewById(android.R.id.icon1);
            label = (TextView) view.findViewById(android.R.id.text1);

        }
    }
}
