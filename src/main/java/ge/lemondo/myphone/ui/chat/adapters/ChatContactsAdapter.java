/*
 * Supplies rows for a list of phone numbers, grouped by contact. Consecutive entries with the same
 * contact id share one name and photo, and only the first row of such a run shows them. The
 * adapter owns its list, which starts empty; refresh replaces its whole content, clear empties it,
 * and both notify the attached view. getView reuses inflated rows through a ViewHolder stored in
 * each row's tag, so every visibility is set again on each call.
 */
package ge.lemondo.myphone.ui.chat.adapters;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ge.lemondo.myphone.R;
import ge.lemondo.myphone.models.Phone;

import java.util.ArrayList;
import java.util.List;

public class ChatContactsAdapter extends BaseAdapter {

    Context mContext;
    List<Phone> phoneList;
    LayoutInflater mInflater;

    public ChatContactsAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        phoneList = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return phoneList.size();
    }

    @Override
    public Object getItem(int position) {
        return phoneList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the phone's own id rather than its position, so it stays the same when the
        // list is refreshed in a different order.
        return phoneList.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if(convertView == null){
            convertView = mInflater.inflate(R.layout.phone_list_item, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.phone_list_item_fullname);
            viewHolder.numberTextView = (TextView) convertView.findViewById(R.id.phone_list_item_number);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.phone_list_item_photo);
            viewHolder.myphoneIndicatorImageView = (ImageView) convertView.findViewById(R.id.phone_list_item_myphone_indicator);

            convertView.setTag(viewHolder);

        } else{
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Grouping only compares each row with the row before it, so callers must pass phones of
        // one contact next to each other. With contact ids [7, 7, 9], rows 0 and 2 show name and
        // photo and row 1 shows only its number. INVISIBLE keeps the photo's width so that row's
        // number lines up with the row above.
        if(position > 0 && phoneList.get(position - 1).getContactId() == phoneList.get(position).getContactId()){
            viewHolder.nameTextView.setVisibility(View.GONE);
            viewHolder.imageView.setVisibility(View.INVISIBLE);
        } else{
            viewHolder.nameTextView.setVisibility(View.VISIBLE);
            // Both branches set VISIBLE because a recycled row may still be hidden from a grouped
            // position it showed before.
            if(!TextUtils.isEmpty(phoneList.get(position).getPhotoThumbnailUri())){
                viewHolder.imageView.setVisibility(View.VISIBLE);
                viewHolder.imageView.setImageURI(Uri.parse(phoneList.get(position).getPhotoThumbnailUri()));
            } else {
                viewHolder.imageView.setVisibility(View.VISIBLE);
                viewHolder.imageView.setImageResource(R.drawable.username);
            }
            viewHolder.nameTextView.setText(phoneList.get(position).getDisplayName());
        }

        // Set on every call because a recycled row keeps the indicator state of the phone it
        // showed before.
        if(phoneList.get(position).isMyphone()){
            viewHolder.myphoneIndicatorImageView.setVisibility(View.VISIBLE);
        } else{
            viewHolder.myphoneIndicatorImageView.setVisibility(View.GONE);
        }

        viewHolder.numberTextView.setText(phoneList.get(position).getNumberWithoutParsing());

        return convertView;
    }

    public void clear() {
        phoneList.clear();
        notifyDataSetChanged();
    }

    /**
     * The elements are copied into the adapter's own list, so later adds or removes on the
     * caller's list do not change what is shown.
     */
    public void refresh(List<Phone> objects){
        phoneList.clear();
        phoneList.addAll(objects);
        notifyDataSetChanged();
    }

    private class ViewHolder{
        TextView nameTextView;
        TextView numberTextView;
        ImageView imageView;
        ImageView myphoneIndicatorImageView;
    }

    public interface exampleInterface{

    }
}
