/*
 * The RecyclerView counterpart of the exit grid, using the same AppItem list and cell layout. Each
 * bound cell also gets a click listener that hands the app's link to openUrl on the hosting
 * SA_secondSplashActivity. The context passed in must be that activity, because the listener casts
 * it.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellavik.callernameandlocation.R;
import com.pellavik.callernameandlocation.sa_splash_ex.SA_activity.SA_secondSplashActivity;

import java.util.ArrayList;

/**
 * The second splash screen's grid: each cell shows an app's name, and a tap opens its link.
 */
public class SplashAppsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final ArrayList apps;

    public SplashAppsAdapter(Context context, ArrayList apps) {
        this.context = context;
        this.apps = apps;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // An empty anonymous subclass is used because RecyclerView.ViewHolder is abstract. The
        // holder keeps no fields, so binding reads everything through itemView.
        return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.ad_item_app, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Final so that the listener captures the item bound now. Rebinding a recycled cell
        // replaces the listener with one for the cell's new item.
        final AppItem app = (AppItem) apps.get(position);
        ((TextView) holder.itemView).setText(app.getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((SA_secondSplashActivity) context).openUrl(app.getLink());
            }
        });
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }
}
