/*
 * Lists the countries held by the application singleton, each with its name and its phone code in
 * "(+code)" form, grouped under letter headers. Every count, item and row lookup reads
 * MyApplication.getInstance().getCountries() afresh, so the adapter keeps no copy and shows
 * whatever that list holds at the time.
 */
package ge.lemondo.myphone.ui.authorization.register.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ge.lemondo.myphone.R;
import ge.lemondo.myphone.ui.common.MyApplication;

public class CountryCodeAdapter extends BaseAdapter {
    LayoutInflater mInflater;

    public CountryCodeAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return MyApplication.getInstance().getCountries().size();
    }

    @Override
    public Object getItem(int position) {
        return MyApplication.getInstance().getCountries().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.country_codes_list_item, parent, false);

            holder.countryTextView = (TextView) convertView.findViewById(R.id.country_codes_list_item_country);
            holder.phoneCodeTextView = (TextView) convertView.findViewById(R.id.country_codes_list_item_phone_code);
            holder.sectionTextView = (TextView) convertView.findViewById(R.id.country_codes_list_item_section);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.countryTextView.setText(MyApplication.getInstance().getCountries().get(position).getName());
        // For example, a phone code of 44 is shown as "(+44)".
        holder.phoneCodeTextView.setText("(+" + MyApplication.getInstance().getCountries().get(position).getPhoneCode() + ")");

        // Section header is the upper-cased first letter of the country name
        String currentSection = "" + Character.toUpperCase(MyApplication.getInstance().getCountries()
                .get(position).getName().charAt(0));
        // Row 0 compares against this empty string, so the first row always gets a header. A
        // country with an empty name would make charAt(0) throw.
        String previousSection = "";

        if (position != 0) {
            previousSection = "" + Character.toUpperCase(MyApplication.getInstance().getCountries()
                    .get(position - 1).getName().charAt(0));
        }

        // A header appears only where the first letter differs from the previous row's, so the
        // grouping is correct only if the list is ordered by name. For example, Albania, Algeria,
        // Belgium give header A on row 0, no header on row 1 and B on row 2. GONE, not INVISIBLE,
        // keeps hidden headers from taking space on recycled rows.
        if (!currentSection.equals(previousSection)) {
            holder.sectionTextView.setVisibility(View.VISIBLE);
            holder.sectionTextView.setText(currentSection);
        } else {
            holder.sectionTextView.setVisibility(View.GONE);
        }

        return convertView;
    }

    private class ViewHolder {
        TextView countryTextView, phoneCodeTextView, sectionTextView;
    }
}
