/*
 * Renders a chat transcript from a list that the caller passes in and keeps. The adapter stores
 * that reference, so whatever the owner adds to the list appears after the next
 * notifyDataSetChanged. Each message uses one of two layouts: incoming (type 1), with the sender's
 * photo or initials, or outgoing for every other type. A row shows either the text or, when the
 * content is recognised as an image URL, that image loaded with Picasso, followed by a timestamp
 * relative to the current day. addMessage appends to the same shared list and refreshes the view.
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

import com.squareup.picasso.Picasso;

import ge.lemondo.myphone.R;
import ge.lemondo.myphone.models.Message;
import ge.lemondo.myphone.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class ChatMessagesAdapter extends BaseAdapter {

    private List<Message> messageList;
    private LayoutInflater mInflater;

    /**
     * The list is kept by reference, not copied, so the caller and the adapter read and change the
     * same instance.
     */
    public ChatMessagesAdapter(Context context, List<Message> list) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        messageList = list;
    }

    @Override
    public int getCount() {
        return messageList.size();
    }

    @Override
    public Object getItem(int position) {
        return messageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return messageList.get(position).getId();
    }

    /**
     * ListView requires getItemViewType to return a value from 0 to this count minus one, so every
     * type other than 1 is shown with the outgoing layout, type 0.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return messageList.get(position).getType() == 1 ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ListView only passes back a convertView that was created for the same view type, so a
        // reused holder always matches the layout chosen here. In outgoing rows the holder's
        // imageView and noImageTextView stay null.
        int type = getItemViewType(position);
        ViewHolder viewHolder;

        if(convertView == null){
            viewHolder = new ViewHolder();
            // type 1 is an incoming message
            if(type == 1){
                convertView = mInflater.inflate(R.layout.chat_message_item_incoming_layout, parent, false);
                viewHolder.contentTextView = (TextView) convertView.findViewById(R.id.chat_message_item_incoming_content);
                viewHolder.noImageTextView = (TextView) convertView.findViewById(R.id.chat_message_item_incoming_no_image);
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.chat_message_item_incoming_image);
                viewHolder.textImageView = (ImageView) convertView.findViewById(R.id.chat_message_item_incoming_text_image);
                viewHolder.dateTextView = (TextView) convertView.findViewById(R.id.chat_message_item_incoming_date);
            } else{
                convertView = mInflater.inflate(R.layout.chat_message_item_outgoing_layout, parent, false);
                viewHolder.textImageView = (ImageView) convertView.findViewById(R.id.chat_message_item_outgoing_text_image);
                viewHolder.contentTextView = (TextView) convertView.findViewById(R.id.chat_message_item_outgoing_content);
                viewHolder.dateTextView = (TextView) convertView.findViewById(R.id.chat_message_item_outgoing_date);
            }
            convertView.setTag(viewHolder);
        } else{
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Both layouts set contentTextView, so in practice this check always passes.
        if(viewHolder.contentTextView != null) {
            if (messageList != null && !TextUtils.isEmpty(messageList.get(position).getContent())) {
                String messageText = messageList.get(position).getContent();
                if (!Utils.isImageUrl(messageText)) {
                    viewHolder.contentTextView.setText(messageText);
                    // Each branch sets both views, because a recycled row may last have shown the
                    // other form of content.
                    viewHolder.textImageView.setVisibility(View.GONE);
                    viewHolder.contentTextView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.textImageView.setVisibility(View.VISIBLE);
                    viewHolder.contentTextView.setVisibility(View.GONE);
                    Picasso.with(convertView.getContext()).load(messageText).into(viewHolder.textImageView);
                }
            } else {
                // A message with no content gets empty text and no image.
                viewHolder.contentTextView.setText("");
                viewHolder.textImageView.setVisibility(View.GONE);
            }
        }

        // Holds the message date so its year can be compared with the current year further down.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(messageList.get(position).getCreateDate());

        // Today and yesterday get only the time plus a word, for example "09:30, yesterday". Other
        // days in the current year add day and month. Earlier years also add the year.
        if(Utils.isToday(messageList.get(position).getCreateDate())){
            // SimpleDateFormat formats with the device's default locale and time zone, so the
            // month name and the hour follow the device settings.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            viewHolder.dateTextView.setText(sdf.format(messageList.get(position).getCreateDate()) + ", today");
        } else if(Utils.isYesterday(messageList.get(position).getCreateDate())){
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            viewHolder.dateTextView.setText(sdf.format(messageList.get(position).getCreateDate()) + ", yesterday");
        } else{
            Calendar c = Calendar.getInstance();
            SimpleDateFormat sdf;
            if(calendar.get(Calendar.YEAR) == c.get(Calendar.YEAR)){
                sdf = new SimpleDateFormat("HH:mm dd/MMM");
            } else{
                sdf = new SimpleDateFormat("HH:mm dd/MMM/yyy");
            }

            viewHolder.dateTextView.setText(sdf.format(messageList.get(position).getCreateDate()));
        }

        // Only incoming rows have the avatar views, which the holder leaves null for outgoing
        // rows.
        if(type == 1){
            if(!TextUtils.isEmpty(messageList.get(position).getPhone().getPhotoThumbnailUri())){
                viewHolder.imageView.setImageURI(Uri.parse(messageList.get(position).getPhone().getPhotoThumbnailUri()));
                viewHolder.imageView.setVisibility(View.VISIBLE);
                viewHolder.noImageTextView.setVisibility(View.GONE);
            } else{
                // show the initials of the sender when there is no photo
                String[] names = messageList.get(position).getPhone().getDisplayName().split(" ");
                // Builds one upper-case letter per word of the display name. "ana  maria" splits
                // into "ana", "" and "maria", the empty part is skipped, and the result is "AM".
                String noImageText = "";
                for(String name : names){
                    if(!TextUtils.isEmpty(name))
                        noImageText += name.toUpperCase().charAt(0);
                }

                viewHolder.noImageTextView.setText(noImageText);
                viewHolder.imageView.setVisibility(View.GONE);
                viewHolder.noImageTextView.setVisibility(View.VISIBLE);
            }
        }

        return convertView;
    }

    /**
     * Appends to the list shared with the owner and refreshes the view. synchronized only stops
     * two addMessage calls from overlapping on this adapter.
     */
    public synchronized void addMessage(Message message){
        messageList.add(message);
        notifyDataSetChanged();
    }

    /**
     * For outgoing rows imageView and noImageTextView stay null, because that layout has neither
     * view.
     */
    private class ViewHolder{
        TextView contentTextView;
        ImageView textImageView;
        TextView dateTextView;
        ImageView imageView;
        TextView noImageTextView;
    }
}
