/*
 * Binds the help screen's expandable list: each group is a header string and each child is an HTML
 * string shown as formatted text. Text sizes are the list dimensions times the saved base text
 * scale, read once in the constructor, so a later scale change applies only to a new adapter. The
 * new*View methods inflate rows and set their size once; the bind*View methods fill in text and,
 * for headers, the expand state.
 */
package asia.eldeto.appmanager.core;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.idunnololz.widgets.BindableAnimatedExpandableAdapter;
import com.eldeto.core.frame.app.VersionSuportUtility;

import java.util.List;

public class HelpExpandableAdapter extends BindableAnimatedExpandableAdapter<String, String> {
    private final float bigTextSize;
    private final float nomarlTextSize;

    public HelpExpandableAdapter(Context context, List<String> groups, List<List<String>> children) {
        super(context, groups, children);
        float scale = GlobalState.getBaseTextScale(context);
        // Example: a 16px big dimension with scale 1.25 gives 20px; abs keeps the size positive
        // even for a negative scale.
        bigTextSize = Math.abs(context.getResources().getDimension(R.dimen.list_text_size_big) * scale);
        nomarlTextSize = Math.abs(context.getResources().getDimension(R.dimen.list_text_size_normal) * scale);
    }

    @Override
    public View newGroupView(LayoutInflater inflater, int groupPosition, ViewGroup container, boolean isExpanded) {
        View view = inflater.inflate(R.layout.help_header_row, container, false);
        ViewGroupHolder holder = new ViewGroupHolder(view);
        holder.label1.setTextSize(TypedValue.COMPLEX_UNIT_PX, bigTextSize);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindGroupView(String item, int groupPosition, View view, boolean isExpanded) {
        ViewGroupHolder holder = (ViewGroupHolder) view.getTag();
        holder.label1.setText(item);

        // An expanded group shows the expand_more icon and hides the divider; a collapsed group
        // shows expand_less and the divider.
        if(isExpanded) {
            holder.indicator.setImageResource(R.drawable.ic_expand_more_grey600_24dp);
            holder.div.setVisibility(View.GONE);
        }else{
            holder.indicator.setImageResource(R.drawable.ic_expand_less_grey600_24dp);
            holder.div.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View newChildView(LayoutInflater inflater, int groupPosition, int childPosition, ViewGroup container, boolean isLastChild) {
        View view = inflater.inflate(R.layout.help_row, container, false);
        ViewChildHolder holder = new ViewChildHolder(view);
        holder.label.setTextSize(TypedValue.COMPLEX_UNIT_PX,  nomarlTextSize);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindChildView(String item, int groupPosition, int childPosition, View view, boolean isLastChild) {
        ViewChildHolder holder = (ViewChildHolder) view.getTag();
        // Child strings may carry HTML markup, which VersionSuportUtility.fromHtml turns into
        // styled text.
        holder.label.setText(VersionSuportUtility.fromHtml(item));
    }

    private static class ViewChildHolder {
        private TextView label;

        ViewChildHolder(View view) {
            label = (TextView) view.findViewById(android.R.id.text1);
        }
    }

    /**
     * Holds the header's title, divider and indicator icon, found once for each inflated header.
     */
    private static class ViewGroupHolder {
        private View div;
        private TextView label1;
        private ImageView indicator;

        ViewGroupHolder(View view) {
            label1 = (TextView) view.findViewById(android.R.id.text1);
            div = view.findViewById(R.id.help_header_div);
            indicator = (ImageView) view.findViewById(android.R.id.icon1);
        }
    }
}
