/*
 * Shows grouped recent-call records in a list view, one row per group, with the first call of each
 * group supplying the name, call type, time and photo. refreshAdapter loads the groups from
 * MyApplication, either all of them or only missed-call groups; in the missed-only case it also
 * records each group's index in the application list. Tapping a row opens
 * RecentCallDetailsActivity. selectRecentCall toggles row indices into a selection that getView
 * highlights, and removeSelectedRecentCall deletes those groups. Selection and filtering both work
 * on row indices, so a refresh or delete changes which group an index refers to.
 */
package ge.lemondo.myphone.ui.navigation.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ge.lemondo.myphone.R;
import ge.lemondo.myphone.models.RecentCall;
import ge.lemondo.myphone.ui.common.MyApplication;
import ge.lemondo.myphone.ui.recentcall.RecentCallDetailsActivity;
import ge.lemondo.myphone.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RecentCallsAdapter extends BaseAdapter {
    Context mContext;
   /**
    * Row indices into groupedCalls, kept in descending order so that removeSelectedRecentCall can
    * remove groups by index without shifting the ones still waiting to be removed.
    */
   List<Integer> selectedRecentCalls;
    /**
     * Filled only by a filtered refresh and kept in step with groupedCalls; it maps each row to
     * the group's index in the application list.
     */
    List<Integer> originalPositions;
    /**
     * Each inner list is one group of calls; element 0 stands for the whole row.
     */
    List<List<RecentCall>> groupedCalls;
    LayoutInflater mInflater;
    SimpleDateFormat mFormat, mTodayFormat;


    /**
     * Calls delete on every call of each selected group, then removes the group from this adapter.
     * Working from the largest index down matters: with selection [5,2], removing index 5 first
     * leaves index 2 pointing at the same group.
     */
    public void removeSelectedRecentCall() {
        for (int i = 0; i < selectedRecentCalls.size(); i++) {
            for(int j=0;j< groupedCalls.get(selectedRecentCalls.get(i)).size();j++){
                groupedCalls.get(selectedRecentCalls.get(i)).get(j).delete(mContext);
            }
           groupedCalls.get(selectedRecentCalls.get(i).intValue()).clear();
            groupedCalls.remove(selectedRecentCalls.get(i).intValue());
        }
        selectedRecentCalls.clear();
        notifyDataSetChanged();
    }

    /**
     * Edit mode has no flag of its own; it is on while at least one row is selected.
     */
    public boolean isEditMode() {
        return selectedRecentCalls.size() > 0;
    }

    public int selectedRecentCallCount() {
        return selectedRecentCalls.size();
    }


    /**
     * Passing -1 clears the whole selection. Any other position toggles that row: it is removed if
     * already selected, otherwise inserted where the descending order requires it.
     */
    public void selectRecentCall(int position) {
        if (position == -1) {
            selectedRecentCalls.clear();
            notifyDataSetChanged();
        } else {
            // selected positions are kept in descending order
            int i=0;
            if(selectedRecentCalls.size()>0){
                for (i = 0; i < selectedRecentCalls.size(); i++) {
                    if (selectedRecentCalls.get(i) <= position) {
                        break;
                    }
                }
            }
            if (selectedRecentCalls.size()>0&&i<selectedRecentCalls.size() && selectedRecentCalls.get(i) == position) {
                selectedRecentCalls.remove(i);
            } else {
                selectedRecentCalls.add(i, position);
            }
            notifyDataSetChanged();
        }
    }

    public RecentCallsAdapter(Context context) {
        super();
        mContext = context;
        // The newline puts the date on a second line under the time in older rows.
        mFormat = new SimpleDateFormat("hh:mma\n dd MMM, yyyy", Locale.ENGLISH);
        mTodayFormat = new SimpleDateFormat("hh:mma", Locale.ENGLISH);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        groupedCalls = new ArrayList<>();
        selectedRecentCalls = new ArrayList<>();
        originalPositions= new ArrayList<>();
    }


    /**
     * Both lists are rebuilt from the application list on every call. Without the filter,
     * originalPositions stays empty, so row positions are passed straight to the details screen.
     */
    public void refreshAdapter(boolean filter) {
        groupedCalls.clear();
        originalPositions.clear();
        if (!filter) {
            groupedCalls.addAll(MyApplication.getInstance().getRecentCalls());
        } else {
            for (int i = 0; i < MyApplication.getInstance().getRecentCalls().size(); i++) {
                // 3 is the missed call type
                if (MyApplication.getInstance().getRecentCalls().get(i).get(0).getCallType() == 3) {
                    groupedCalls.add(MyApplication.getInstance().getRecentCalls().get(i));
                    originalPositions.add(i);
                }
            }
        }
        notifyDataSetChanged();
    }


    /**
     * Leaves the selection and originalPositions as they are.
     */
    public void clear() {
        groupedCalls.clear();
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return groupedCalls.size();
    }

    @Override
    public Object getItem(int position) {
        return groupedCalls.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.recent_calls_item, parent, false);
            holder = new ViewHolder();
            holder.phoneNumberTextView = (TextView) convertView.findViewById(R.id.recent_calls_item_contact);
            holder.callTypeTextView = (TextView) convertView.findViewById(R.id.recent_calls_item_type_text);
            holder.dateTextView = (TextView) convertView.findViewById(R.id.recent_calls_item_date);
            holder.photoImageView = (ImageView) convertView.findViewById(R.id.recent_calls_item_photo);
            holder.rootLayout = (LinearLayout) convertView.findViewById(R.id.recent_calls_item_root_layout);
            // The listener is attached once per inflated view. It reads the row index from the tag
            // that every bind refreshes, so a recycled view always opens the group it currently
            // shows.
            convertView.findViewById(R.id.recent_calls_item_info_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int positionToStart = (int) v.getTag();
                    Intent intent = new Intent(mContext, RecentCallDetailsActivity.class);
                    List<RecentCall>  list = groupedCalls.get(positionToStart);
                    intent.putExtra("display_name", list.get(0).getDisplayName());
                    intent.putExtra("photo_uri", list.get(0).getPhotoUri());
                    // Uses the mapped index when a filtered list supplied one, e.g. row 1 sends 3
                    // in the example above.
                    if (originalPositions.size() > positionToStart) {
                        intent.putExtra("position", originalPositions.get(positionToStart));
                    } else {
                        intent.putExtra("position", positionToStart);
                    }
                    mContext.startActivity(intent);
                }
            });
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String displayName = groupedCalls.get(position).get(0).getDisplayName();
        int type = groupedCalls.get(position).get(0).getCallType();
        String countText = "";
        // A group of three gives the text "name  (3)". A single call gets no count, only a
        // trailing space.
        if (groupedCalls.get(position).size() > 1) {
            countText = " (" + groupedCalls.get(position).size() + ")";
        }
        holder.phoneNumberTextView.setText(displayName + " " + countText);

        // Types 1 and 2 render the same. Any other value changes nothing here, so a recycled view
        // keeps the icon and text from its previous row.
        switch (type) {
            case 0:
                holder.callTypeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.incomming_call, 0, 0, 0);
                holder.callTypeTextView.setText(R.string.answered_call);
                holder.callTypeTextView.setTextColor(Utils.getColor(mContext, R.color.green));
                break;
            case 1:
                holder.callTypeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.out_going_call, 0, 0, 0);
                holder.callTypeTextView.setText(R.string.outgoing_call);
                holder.callTypeTextView.setTextColor(Utils.getColor(mContext, R.color.grey_5));
                break;
            case 2:
                holder.callTypeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.out_going_call, 0, 0, 0);
                holder.callTypeTextView.setText(R.string.outgoing_call);
                holder.callTypeTextView.setTextColor(Utils.getColor(mContext, R.color.grey_5));
                break;
            case 3:
                holder.callTypeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.missed_call, 0, 0, 0);
                holder.callTypeTextView.setText(R.string.missed_call);
                holder.callTypeTextView.setTextColor(Utils.getColor(mContext, R.color.red));
                break;
        }
        // The background is reset before the selection check so a recycled view does not keep the
        // green of a previously selected row.
        holder.rootLayout.setBackgroundColor(Utils.getColor(mContext, R.color.transparent));
        for (int i = 0; i < selectedRecentCalls.size(); i++) {
            if (selectedRecentCalls.get(i) == position) {
                holder.rootLayout.setBackgroundColor(Utils.getColor(mContext, R.color.green));
                break;
            }
        }

        // Calls from today show only the time, calls from yesterday show a fixed label, and older
        // calls show the time plus the date.
        if (Utils.isToday(groupedCalls.get(position).get(0).getDate())) {
            holder.dateTextView.setText(mTodayFormat.format(groupedCalls.get(position).get(0).getDate()));
        } else if (Utils.isYesterday(groupedCalls.get(position).get(0).getDate())) {
            holder.dateTextView.setText(R.string.yesterday);
        } else {
            holder.dateTextView.setText(mFormat.format(groupedCalls.get(position).get(0).getDate()));
        }
        convertView.findViewById(R.id.recent_calls_item_info_layout).setTag(position);
        // An empty thumbnail URI or the literal text "null" falls back to the placeholder image.
        if (TextUtils.isEmpty(groupedCalls.get(position).get(0).getThumbnailPhotoUri()) || groupedCalls.get(position).get(0).getThumbnailPhotoUri().equals("null")) {
            holder.photoImageView.setImageResource(R.drawable.username);
        } else {
            holder.photoImageView.setImageURI(Uri.parse(groupedCalls.get(position).get(0).getThumbnailPhotoUri()));
            holder.photoImageView.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    /**
     * Holds the row's views, found once at inflation and reused on each rebind, so getView avoids
     * repeated lookups.
     */
    private class ViewHolder {
        LinearLayout rootLayout;
        TextView phoneNumberTextView;
        TextView callTypeTextView;
        TextView dateTextView;
        ImageView photoImageView;
    }
}
