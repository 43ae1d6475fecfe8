/*
 * Shows a fixed array of phone number strings as a single-choice list and lets callers read back
 * the chosen one. setActivePosition moves the highlight and redraws the list. getView paints the
 * row at activePosition as selected and every other row with selector resources. getSelectedNumber
 * returns the string at that same position.
 */
package ge.lemondo.myphone.ui.authorization.register.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ge.lemondo.myphone.R;
import ge.lemondo.myphone.utils.Utils;

public class ChooseNumberListAdapter extends BaseAdapter {

    LayoutInflater mLayoutInflater;
    String[] numbersList;
    /**
     * Index of the highlighted row. It starts at 0, so the first number is selected until
     * setActivePosition is called, and it is not range-checked, so a value outside the array makes
     * getSelectedNumber throw.
     */
    int activePosition;
    Context mContext;

    public void setActivePosition(int activePosition) {
        this.activePosition = activePosition;
        notifyDataSetChanged();
    }

    public String getSelectedNumber(){
        return numbersList[activePosition];
    }

    public ChooseNumberListAdapter(Context context, String[] numbersList) {
        this.mLayoutInflater = LayoutInflater.from(context);
        this.numbersList = numbersList;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return numbersList.length;
    }

    @Override
    public Object getItem(int i) {
        return numbersList[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.choose_number_list_item, viewGroup, false);
            holder = new ViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.choose_number_item_text);
            convertView.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
        }

        // Rows are recycled, so both branches set the text color, the right drawable and the
        // background; dropping one of them would let a reused row keep the previous row's
        // highlight.
        if(activePosition == i){
            holder.textView.setTextColor(Utils.getColor(mContext, R.color.green));
            holder.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.selected_number, 0);
            holder.textView.setBackgroundColor(Utils.getColor(mContext, R.color.grey_7));
        }
        else {
            holder.textView.setTextColor(mContext.getResources().getColorStateList(R.color.choose_number_text_selector));
            holder.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.textView.setBackgroundResource(R.color.choose_number_background_selector);
        }
        holder.textView.setText(numbersList[i]);

        return convertView;
    }

    class ViewHolder{
        TextView textView;
    }
}
