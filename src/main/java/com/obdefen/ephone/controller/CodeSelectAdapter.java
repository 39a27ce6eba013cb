/*
 * Binds the codec rows to static settings in sipsetting. Each check box reads its state from there
 * and writes back on every toggle, so the dialog edits the settings directly with no save step. On
 * a 3G network only the first row is live, and it stands for the G729 switch. Otherwise row i maps
 * to codec_select[i].
 */
package com.obdefen.ephone.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.obdefen.ephone.R;
import com.obdefen.ephone.sipsetting;

/**
 * The rows of the codec dialog. Each check box shows and sets sipsetting.codec_select; on a 3G
 * network the first row is the G729 choice, sipsetting.useG729Codec.
 */
public class CodeSelectAdapter extends ArrayAdapter<String> {

	private int resource;
	private boolean is3GNetwork;
	private LayoutInflater inflater = null;

	public CodeSelectAdapter(Context context, int resource, String[] codecs, boolean is3GNetwork) {
		super(context, resource, codecs);
		this.resource = resource;
		this.is3GNetwork = is3GNetwork;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(resource, null);
		}
		// A final copy of the position, so the listener below can capture it.
		final int index = position;
		TextView code = (TextView) convertView.findViewById(R.id.code_tv);
		CheckBox check = (CheckBox) convertView.findViewById(R.id.check_cb);
		code.setText(getItem(position));
		// The old listener is removed before setChecked. A recycled view still carries the
		// previous row's listener, and setting the state would fire it and write into that other
		// row's setting.
		check.setOnCheckedChangeListener(null);
		if (is3GNetwork) {
			// On 3G, row 0 is ticked only while useG729Codec is true. Later rows show unticked and
			// disabled.
			check.setChecked(index == 0 && sipsetting.useG729Codec);
			check.setEnabled(index == 0);
		} else {
			// codec_select must have at least as many entries as the codec array given to the
			// constructor.
			check.setChecked(sipsetting.codec_select[index]);
		}
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (is3GNetwork) {
					sipsetting.useG729Codec = isChecked;
				} else {
					sipsetting.codec_select[index] = isChecked;
				}
			}
		});
		return convertView;
	}
}
