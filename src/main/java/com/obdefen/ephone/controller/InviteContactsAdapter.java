package com.obdefen.ephone.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obdefen.bean.InviteEntity;
import com.obdefen.ephone.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * the contacts list to be selected in the invite into conference
 */
public class InviteContactsAdapter extends ArrayAdapter<InviteEntity>{

	/**
	 * Static, so every new adapter replaces it for all users. Keys are positions 0 to size-1. A
	 * missing key makes getView throw when unboxing, so it must be rebuilt when the list changes.
	 */
	public static Map<Integer,Boolean> mark; //map clicked status
	
	private List<InviteEntity> list;
	private LayoutInflater inflater=null;
	public InviteContactsAdapter(Context context, List<InviteEntity> listData) {
		super(context, 0,listData);
		list=listData;
		inflater=LayoutInflater.from(context);
		mark=new HashMap<Integer, Boolean>();
		
		for (int i = 0; i < list.size(); i++) {
			mark.put(i, false);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder=null;
		InviteEntity en=getItem(position);
		if(convertView==null){
			convertView=inflater.inflate(R.layout.invite_list_item, null);
			holder=new ViewHolder();
			holder.alpha = (TextView) convertView.findViewById(R.id.alpha_tv);
			holder.selector= (CheckBox) convertView.findViewById(R.id.selector_cb);// checked means selected
			holder.name = (TextView) convertView.findViewById(R.id.name_tv);
			holder.phoneOrEmail= (TextView) convertView.findViewById(R.id.phone_tv);
			holder.phoneOrEmailType = (TextView) convertView.findViewById(R.id.phone_type_tv);
			convertView.setTag(holder);
			
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		
		 
		 //set data in the layout
		en.getContactId();
		String name=en.getDisplayname();
		// Index 0 holds the phone number or address, index 1 its type label.
		String phoneOrEmail=en.getPhoneOrEmail()[0];
		String phoneOrEmailType=en.getPhoneOrEmail()[1];
		
		// Set both ways because a recycled row keeps its previous checked state.
		if (mark.get(position)) {
			holder.selector.setChecked(true);
		} else {
			holder.selector.setChecked(false);
		}
		holder.name.setText(name);
		holder.phoneOrEmail.setText(phoneOrEmail);
		holder.phoneOrEmailType.setText(phoneOrEmailType);
		
		
		String currentStr = list.get(position).getSortKey();
		String previewStr = "";
		// The first item compares against " ", so it shows its header unless its sort key is " ".
		if (position - 1 >= 0)
			previewStr = list.get(position - 1).getSortKey();
		else
			previewStr = " ";

		//show the letter only for the first item of its group, hide it otherwise
		if (!previewStr.equals(currentStr)) {
			holder.alpha.setVisibility(View.VISIBLE);
			holder.alpha.setText(currentStr);
		} else {
			// GONE rather than INVISIBLE, so hidden headers take no space.
			holder.alpha.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	
	private class ViewHolder {
		TextView alpha; //if the alpha-bat is visible, show the alpha
		CheckBox selector; //if this contact is selected or not
		TextView name; //contact name which is to be displayed
		TextView phoneOrEmail; //phone number or net-address
		TextView phoneOrEmailType; //type of the phone number or net-address
	}



}
