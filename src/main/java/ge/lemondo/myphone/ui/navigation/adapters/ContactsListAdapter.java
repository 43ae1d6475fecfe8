/*
 * Feeds a contact ListView, drawing each row with the contact's name, a photo or placeholder, an
 * indicator when isMyphoneNumber holds, and a letter header on the first row of each section.
 * refreshAdapter supplies the contacts together with a map from section letter to that section's
 * first position, and both getView and getPosition read this map. Selection is kept as row
 * positions toggled by selectContact. Any selection puts the adapter in edit mode and paints the
 * selected rows green.
 */
package ge.lemondo.myphone.ui.navigation.adapters;

import android.content.Context;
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
import ge.lemondo.myphone.models.Contact;
import ge.lemondo.myphone.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactsListAdapter extends BaseAdapter {
    Context mContext;
    LayoutInflater mInflater;
    List<Contact> contactList;
    /**
     * These are row positions, not contact ids. refreshAdapter does not adjust them, so each one
     * points at whatever contact later sits at that position.
     */
    List<Integer> selectedContact;
    /**
     * Maps a section letter such as "A" or "#" to the position of the first row in that section.
     * It stays empty until refreshAdapter fills it.
     */
    private HashMap<String, Integer> sectionToPosition = new HashMap<>();

    public ContactsListAdapter(Context context, List<Contact> contacts) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contactList = new ArrayList<>();
        // The contacts are copied into the adapter's own list, so later changes to the caller's
        // list show only after refreshAdapter.
        contactList.addAll(contacts);
        selectedContact = new ArrayList<>();
    }


    public boolean isEditMode() {
        return selectedContact.size() > 0;
    }

    public int selectedContactCount() {
        return selectedContact.size();
    }


    /**
     * Passing -1 clears every selection. Any other position is toggled: removed if present,
     * otherwise appended, and every case redraws the list.
     */
    public void selectContact(int position) {
        if (position == -1) {
            selectedContact.clear();
            notifyDataSetChanged();
        } else {
            for(int i = 0; i < selectedContact.size(); i++) {
                if (selectedContact.get(i) == position) {
                    selectedContact.remove(i);
                    notifyDataSetChanged();
                    return;
                }
            }
            selectedContact.add(position);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return contactList.size();
    }

    @Override
    public Object getItem(int position) {
        return contactList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return contactList.get(position).getId();
    }

    public int getPosition(String item) {
        return (sectionToPosition.containsKey(item)) ? sectionToPosition.get(item) : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.contacts_list_item, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.contact_list_item_fullname);
            viewHolder.sectionTextView = (TextView) convertView.findViewById(R.id.contact_list_item_section_text);
            viewHolder.sectionLinearLayout = (LinearLayout) convertView.findViewById(R.id.contact_list_item_section_layout);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.contact_list_item_photo);
            viewHolder.myphoneIndicatorImageView = (ImageView) convertView.findViewById(R.id.contact_list_item_myphone_indicator);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        String fullName = contactList.get(position).getFullName().trim();
        // A blank name falls into the " " section. Otherwise the upper-cased first character picks
        // the section, so "bob" and "Bob" both map to "B".
        String firstCapital = "";
        if(TextUtils.isEmpty(fullName)) {
            firstCapital = " ";
        } else {
            firstCapital += Character.toUpperCase(fullName.charAt(0));
        }

        // A header appears only on the row the map names as a section's start. Letters missing
        // from the map share "#": with {"A":0, "#":5}, row 5 named "9 Lives" has key "9", which is
        // not in the map, so that row shows "#" and row 6 shows no header.
        if (sectionToPosition.containsKey(firstCapital) && position == sectionToPosition.get(firstCapital)) {
            viewHolder.sectionLinearLayout.setVisibility(View.VISIBLE);
            viewHolder.sectionTextView.setText(firstCapital);
        } else if(!sectionToPosition.containsKey(firstCapital) && sectionToPosition.containsKey("#") && position == sectionToPosition.get("#")) {
                viewHolder.sectionLinearLayout.setVisibility(View.VISIBLE);
                viewHolder.sectionTextView.setText("#");
        }else {
            viewHolder.sectionLinearLayout.setVisibility(View.GONE);
        }

        viewHolder.nameTextView.setText(fullName);

        String imageUrl = "";
        if (contactList.get(position).getThumbnailPhotoUri() != null)
            imageUrl = contactList.get(position).getThumbnailPhotoUri().toString();
        if (!TextUtils.isEmpty(imageUrl)) {
            viewHolder.imageView.setVisibility(View.VISIBLE);
            viewHolder.imageView.setImageURI(Uri.parse(imageUrl));
        } else {
            viewHolder.imageView.setImageResource(R.drawable.username);
        }

        if (contactList.get(position).isMyphoneNumber()) {
            viewHolder.myphoneIndicatorImageView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.myphoneIndicatorImageView.setVisibility(View.GONE);
        }

        // The background is reset first because a recycled row may still be green from an earlier
        // selected position. A match in selectedContact then colours this row.
        convertView.findViewById(R.id.contact_list_item_root).setBackgroundColor(Utils.getColor(mContext, R.color.transparent));
        for (int i = 0; i < selectedContact.size(); i++) {
            if (selectedContact.get(i) == position) {
                convertView.findViewById(R.id.contact_list_item_root).setBackgroundColor(Utils.getColor(mContext, R.color.green));
                break;
            }
        }

        return convertView;
    }

    private class ViewHolder {
        TextView nameTextView, sectionTextView;
        ImageView imageView;
        ImageView myphoneIndicatorImageView;
        LinearLayout sectionLinearLayout;
    }

    /**
     * The contacts and the section map are replaced together, since header placement depends on
     * the map's positions matching the new list.
     */
    public void refreshAdapter(List<Contact> contacts, HashMap<String, Integer> sectionToPosition) {
        contactList.clear();
        contactList.addAll(contacts);

        this.sectionToPosition.clear();
        this.sectionToPosition.putAll(sectionToPosition);

        notifyDataSetChanged();
    }
}
