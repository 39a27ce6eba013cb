/*
 * Fills each account row of a list. One CheckedTextView gets the display name above user@domain,
 * and its tick follows the account's needreg flag. A view the list hands back is reused instead of
 * being inflated again.
 */
package com.obdefen.ephone.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.obdefen.ephone.Account;
import com.obdefen.ephone.R;

import java.util.ArrayList;

/**
 * The rows of AccountsList: name and domain of each account, checked while it is to be registered.
 */
public class AccountAdapter extends ArrayAdapter<Account> {

	private int resource;
	private LayoutInflater inflater = null;

	public AccountAdapter(Context context, int resource, ArrayList<Account> listData) {
		super(context, resource, listData);
		this.resource = resource;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The layout must hold a view with id checked_text1, because the lookup below is used
			// without a null check.
			convertView = inflater.inflate(resource, null);
		}
		Account acc = getItem(position);
		CheckedTextView text = (CheckedTextView) convertView.findViewById(R.id.checked_text1);
		text.setText(acc.displayname + "\n" + acc.username + "@" + acc.domain);
		// Only a needreg of exactly 1 ticks the row. Any other value clears the tick, so a reused
		// view never keeps an old one.
		text.setChecked(1 == acc.needreg);
		return convertView;
	}
}
