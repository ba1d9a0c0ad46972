/*
 * Serves two row layouts picked by getItemViewType, which onCreateViewHolder inflates and
 * onBindViewHolder fills. Every holder looks up all three text views, but only the ones in its own
 * layout are found and used.
 */
package dravavia.se.dravavia.Activity.Adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dravavia.se.dravavia.Activity.MainActivity;
import dravavia.se.dravavia.R;

/**
 * The drawer's rows: a header at position 0 with the signed-in username and the chosen district,
 * then one row per title. The header reads both anew from the preferences at every bind, so
 * notifyDataSetChanged keeps it current; the given values stand in while nothing is stored.
 */
public class MenyAdapter extends RecyclerView.Adapter<MenyAdapter.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private String[] mTitles;
    private String mUsername;
    private String mDistrict;
    private Context mContext;

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView rowText;
        TextView username;
        TextView district;

        ViewHolder(View v) {
            super(v);
            rowText = (TextView) v.findViewById(R.id.menu_row_text);
            username = (TextView) v.findViewById(R.id.menu_username);
            district = (TextView) v.findViewById(R.id.menu_district);
        }
    }

    public MenyAdapter(String[] titles, String username, String district, Context context, MainActivity mainActivity) {
        mTitles = titles;
        mUsername = username;
        mDistrict = district;
        mContext = context;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header; every other position is a title row.
        return position == 0 ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_HEADER ? R.layout.menu_header : R.layout.menu_row;
        // Inflating with attachToRoot false takes layout params from the parent and leaves adding
        // the view to the RecyclerView.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (position == 0) {
            // "myPrefs" is the same file the login and district screens write, which the tests
            // seed through prefs().
            SharedPreferences pref = mContext.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
            // username and district are looked up only in a header holder; a row holder would not
            // have them.
            holder.username.setText(pref.getString("username", mUsername));
            holder.district.setText(pref.getString("districtname", mDistrict));
        } else {
            // Titles sit one position lower because of the header: with titles {"Units", "Settings
            // page"}, position 1 shows mTitles[0] and position 2 shows mTitles[1].
            holder.rowText.setText(mTitles[position - 1]);
        }
    }

    @Override
    public int getItemCount() {
        // One more than the titles for the header, so an empty array still gives a one-row list.
        return mTitles.length + 1;
    }
}
