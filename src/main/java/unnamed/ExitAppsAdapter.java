/*
 * Adapts a raw list of AppItem objects to a GridView, inflating R.layout.ad_item_app for each cell
 * and setting the app's name as its text. The list is kept by reference, so the adapter always
 * shows the list's current contents.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pellavik.callernameandlocation.R;

import java.util.ArrayList;

/**
 * The exit screen's grid: each cell shows an app's name. Taps are handled by the screen.
 */
public class ExitAppsAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList apps;

    public ExitAppsAdapter(Context context, ArrayList apps) {
        this.context = context;
        this.apps = apps;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when the list's order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled cell the GridView passes in and inflates only when there is none.
        if (convertView == null) {
            // The layout's root must be a TextView, because the cell itself is cast below.
            // attachToRoot is false because the GridView adds the cell itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.ad_item_app, parent, false);
        }
        ((TextView) convertView).setText(((AppItem) apps.get(position)).getName());
        return convertView;
    }
}
