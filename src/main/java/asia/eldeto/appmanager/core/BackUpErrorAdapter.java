/*
 * Lists the package names whose backup failed, showing each package's icon and label looked up
 * through the PackageManager. Each lookup falls back to a placeholder on a null result or any
 * exception, so a package whose lookup fails still gets a row.
 */
package asia.eldeto.appmanager.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldeto.core.frame.app.Utilty;
import com.eldeto.core.frame.view.BindableAdapter;

import java.util.List;

public class BackUpErrorAdapter
        extends BindableAdapter<String> {

    private final PackageManager packageManager;
    
    public BackUpErrorAdapter(Context context, List<String> list) {
        super(context, list);
        packageManager = context.getPackageManager();
	}
	
    @Override
    public View newView(LayoutInflater inflater, int position, ViewGroup container) {
        final View view = inflater.inflate(R.layout.backup_row, container, false);
        // The holder is stored as the view's tag so bindView can reuse it when the row is
        // recycled.
        final ViewHolder holder = new ViewHolder (view);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(String item, int position, View view) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        
        // The icon and the label sit in separate try blocks, so a failed icon lookup still lets
        // the label be shown.
        try {
            Drawable d = Utilty.getPackageIcon(packageManager, item);
            if(d == null ) {
                holder.ic.setImageResource(R.drawable.ic_android_not_find_48dp);
            } else {
                holder.ic.setImageDrawable(d);
            }
        } catch (Exception e) {
            holder.ic.setImageResource(R.drawable.ic_android_not_find_48dp);
        }
        
        // Uses the same fallback text whether the lookup returns null or throws.
        try {
            String l = Utilty.getPackageLabel(packageManager, item);
            if(l == null) {
                holder.label.setText(R.string.notice_backup_failed_list_not_applabel);
            } else {
                holder.label.setText(l);
            }
        } catch (Exception e) {
            holder.label.setText(R.string.notice_backup_failed_list_not_applabel);
        }
    }
    
    
    /**
     * Holds only the label and icon, since rows in this list have no click handling.
     */
    private static class ViewHolder {
        private TextView label;
        private ImageView ic;
        
        ViewHolder (View view) {
            label = (TextView) view.findViewById(android.R.id.text1);
            ic = (ImageView) view.findViewById(android.R.id.icon1);
        }
    }

}
