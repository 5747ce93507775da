/*
 * Spinner adapter over country code strings that shows, in the closed spinner and its drop-down
 * alike, the English country name instead of the code, while getItem still returns the code.
 */
package com.rensavio.Adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

// Items are the country codes of a service; each row shows that country's name
public class CountryAdapter extends ArrayAdapter<String> {
    public CountryAdapter(Context context, List<String> countries) {
        super(context, android.R.layout.simple_spinner_item, countries);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return showName((TextView) super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return showName((TextView) super.getDropDownView(position, convertView, parent), position);
    }

    private TextView showName(TextView view, int position) {
        // The Locale has an empty language and the item as its region, so "GB" gives "United
        // Kingdom"; a code Locale has no name for is shown as the code itself.
        view.setText(new Locale("", getItem(position)).getDisplayCountry(Locale.ENGLISH));
        return view;
    }
}
