/*
 * Adapter over a list of ContentValues that inflates faq_list_item only when no view is recycled
 * and sets its text to the question; refresh swaps in a new list and redraws.
 */
package ge.lemondo.myphone.ui.faq.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ge.lemondo.myphone.R;

import java.util.List;

/**
 * FAQ rows: each ContentValues holds the question under "key" and the answer under "value"; a row
 * shows the question.
 */
public class FAQAdapter extends BaseAdapter {

    LayoutInflater mLayoutInflater;
    List<ContentValues> faqList;

    public FAQAdapter(Context context, List<ContentValues> faqList) {
        this.mLayoutInflater = LayoutInflater.from(context);
        this.faqList = faqList;
    }

    public void refresh(List<ContentValues> faqList) {
        // The list is replaced, not copied, so later changes to it show on the next notify.
        this.faqList = faqList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return faqList.size();
    }

    @Override
    public Object getItem(int i) {
        return faqList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Positions serve as ids, so an id does not stay with its row across a refresh.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.faq_list_item, viewGroup, false);
        }
        ((TextView) convertView.findViewById(R.id.faq_list_item_question)).setText(faqList.get(i).getAsString("key"));
        return convertView;
    }
}
