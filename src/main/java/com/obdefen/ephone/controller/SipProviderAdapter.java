/*
 * Lists SIP providers. Each row's Text view gets the provider name from getSip_provider(), and a
 * view the list hands back is reused.
 */
package com.obdefen.ephone.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obdefen.ephone.R;
import com.obdefen.ephone.util.Domain;

import java.util.ArrayList;

/**
 * The SIP provider rows of AccountEditor, each showing the provider's name.
 */
public class SipProviderAdapter extends ArrayAdapter<Domain> {

	private int resource;
	private LayoutInflater inflater = null;

	public SipProviderAdapter(Context context, int resource, ArrayList<Domain> listData) {
		super(context, resource, listData);
		this.resource = resource;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The layout must contain a view with id Text. No other Domain field is shown.
			convertView = inflater.inflate(resource, null);
		}
		TextView text = (TextView) convertView.findViewById(R.id.Text);
		// A null provider name leaves the row blank.
		text.setText(getItem(position).getSip_provider());
		return convertView;
	}
}
