/*
 * Feeds a ListView of conversations, one row each, with the participants' titles, a preview of the
 * last message, an unread indicator and up to three participant pictures. The list starts empty
 * and only refresh fills it, replacing everything and redrawing. getView reuses rows through
 * ViewHolder and picks how many picture slots to show from the size of the conversation's phone
 * list, filling them through setUserImage.
 */
package ge.lemondo.myphone.ui.navigation.adapters;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ge.lemondo.myphone.R;
import ge.lemondo.myphone.models.Conversation;
import ge.lemondo.myphone.models.Phone;
import ge.lemondo.myphone.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ConversationsAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    /**
     * The adapter owns this list. refresh copies the caller's items into it, so changes to the
     * caller's list do not reach the rows until the next refresh.
     */
    private List<Conversation> conversationList;

    public ConversationsAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        conversationList = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return conversationList.size();
    }

    @Override
    public Object getItem(int position) {
        return conversationList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return conversationList.get(position).getId();
    }

    @Override
    public int getViewTypeCount() {
        // Declaring two row kinds makes the ListView keep recycled rows apart, so convertView
        // always comes from a row of the same kind as position.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Kind 1 covers conversations with at most two phones and kind 0 the rest. For example, 2
        // phones give kind 1 and 5 phones give kind 0.
        return conversationList.get(position).getPhoneList().size() <= 2 ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.conversations_list_item, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.contactsTextView = (TextView) convertView.findViewById(R.id.conversations_list_item_title);
            viewHolder.contentTextView = (TextView) convertView.findViewById(R.id.conversations_list_item_content);
            viewHolder.dateTextView = (TextView) convertView.findViewById(R.id.conversations_list_item_date);
            viewHolder.firstImageLayout = (FrameLayout) convertView.findViewById(R.id.conversations_list_item_first_image_layout);
            viewHolder.firstImageView = (ImageView) convertView.findViewById(R.id.conversations_list_item_first_image);
            viewHolder.secondImageLayout = (FrameLayout) convertView.findViewById(R.id.conversations_list_item_second_image_layout);
            viewHolder.secondImageView = (ImageView) convertView.findViewById(R.id.conversations_list_item_second_image);
            viewHolder.thirdImageLayout = (FrameLayout) convertView.findViewById(R.id.conversations_list_item_third_image_layout);
            viewHolder.thirdImageView = (ImageView) convertView.findViewById(R.id.conversations_list_item_third_image);
            viewHolder.newIndicatorView = convertView.findViewById(R.id.conversations_list_item_new_message_indicator);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.contactsTextView.setText(conversationList.get(position).getPhoneTitles());

        String content = conversationList.get(position).getLastMessage();
        // A message that Utils.isImageUrl reports as an image address shows the photo_message
        // string instead of its raw text.
        if (!Utils.isImageUrl(content)) {
            viewHolder.contentTextView.setText(content);
        } else {
            viewHolder.contentTextView.setText(R.string.photo_message);
        }

        // Visibility is set in both branches because the row may be recycled from a conversation
        // with the other read state.
        if (conversationList.get(position).isRead()) {
            viewHolder.newIndicatorView.setVisibility(View.GONE);
        } else {
            viewHolder.newIndicatorView.setVisibility(View.VISIBLE);
        }

        // There is one picture slot fewer than phones, at most three: 2 phones show phone 0, 3
        // show phones 0 and 1, and 4 show phones 0 to 2. Each branch sets all three layouts, so a
        // recycled row does not keep slots from its earlier conversation.
        if (conversationList.get(position).getPhoneList().size() == 2) {
            viewHolder.firstImageLayout.setVisibility(View.VISIBLE);
            viewHolder.secondImageLayout.setVisibility(View.GONE);
            viewHolder.thirdImageLayout.setVisibility(View.GONE);

            setUserImage(conversationList.get(position).getPhone(0), (ImageView) convertView.findViewById(R.id.conversations_list_item_first_image), "");
        } else if (conversationList.get(position).getPhoneList().size() == 3) {
            viewHolder.firstImageLayout.setVisibility(View.VISIBLE);
            viewHolder.secondImageLayout.setVisibility(View.VISIBLE);
            viewHolder.thirdImageLayout.setVisibility(View.GONE);

            setUserImage(conversationList.get(position).getPhone(0), viewHolder.firstImageView, "");
            setUserImage(conversationList.get(position).getPhone(1), viewHolder.secondImageView, "");
        } else if (conversationList.get(position).getPhoneList().size() == 4) {
            viewHolder.firstImageLayout.setVisibility(View.VISIBLE);
            viewHolder.secondImageLayout.setVisibility(View.VISIBLE);
            viewHolder.thirdImageLayout.setVisibility(View.VISIBLE);

            setUserImage(conversationList.get(position).getPhone(0), viewHolder.firstImageView, "");
            setUserImage(conversationList.get(position).getPhone(1), viewHolder.secondImageView, "");
            setUserImage(conversationList.get(position).getPhone(2), viewHolder.thirdImageView, "");
        } else if (conversationList.get(position).getPhoneList().size() > 4) {
            viewHolder.firstImageLayout.setVisibility(View.VISIBLE);
            viewHolder.secondImageLayout.setVisibility(View.VISIBLE);
            viewHolder.thirdImageLayout.setVisibility(View.VISIBLE);

            setUserImage(conversationList.get(position).getPhone(0), viewHolder.firstImageView, "");
            setUserImage(conversationList.get(position).getPhone(1), viewHolder.secondImageView, "");
            setUserImage(conversationList.get(position).getPhone(2), viewHolder.thirdImageView, "" + conversationList.get(position).getPhoneList().size());
        }

        return convertView;
    }

    /**
     * A non-empty thumbnail URI is loaded into the view and made visible. Otherwise the username
     * placeholder drawable is used.
     */
    private void setUserImage(Phone phone, ImageView imageView, String text) {
        if (!TextUtils.isEmpty(phone.getPhotoThumbnailUri())) {
            imageView.setImageURI(Uri.parse(phone.getPhotoThumbnailUri()));
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setImageResource(R.drawable.username);
        }
    }

    private class ViewHolder {
        TextView contactsTextView, contentTextView, dateTextView;
        FrameLayout firstImageLayout, secondImageLayout, thirdImageLayout;
        ImageView firstImageView, secondImageView, thirdImageView;
        View newIndicatorView;
    }

    /**
     * The list is cleared before adding, so the adapter holds exactly the given conversations, and
     * then the ListView is notified to redraw.
     */
    public void refresh(List<Conversation> conversations) {
        conversationList.clear();
        conversationList.addAll(conversations);
        notifyDataSetChanged();
    }
}
