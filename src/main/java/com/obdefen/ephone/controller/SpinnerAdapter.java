/*
 * Supplies spinner rows that show each string of the given list in the dropdown layout's single
 * text view. getView inflates a row only when none is recycled, keeping its text view in a holder
 * stored as the view tag.
 */
package com.obdefen.ephone.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obdefen.ephone.R;

import java.util.List;

public class SpinnerAdapter extends ArrayAdapter<String> {
	
	private LayoutInflater inflater=null;
	
	public SpinnerAdapter(Context context, List<String> listData) {
		// Resource id 0 is passed because getView inflates R.layout.dropdown itself.
		super(context, 0,listData);
		inflater =LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
		String str=getItem(position);
		
		if(convertView==null){
			convertView=inflater.inflate(R.layout.dropdown, null);
			holder=new ViewHolder();
			holder.dropdown_value_tv=(TextView)convertView.findViewById(R.id.dropdown_value_tv);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		holder.dropdown_value_tv.setText(str);
		
		return convertView;
	}

	private class ViewHolder{
		TextView dropdown_value_tv;
	}
}
