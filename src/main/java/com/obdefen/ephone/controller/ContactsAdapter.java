/*
 * Draws each contact row from a ContactDBBean. The photo is loaded by its photo id, or falls back
 * to the head icon. The free-call logo and label show only for app users, and a letter header
 * appears on the first row of each letter group. The header test reads the previous row from the
 * same list the adapter was given, so that list must be sorted by letter for the headers to group.
 */
package com.obdefen.ephone.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdefen.bean.ContactDBBean;
import com.obdefen.ephone.R;
import com.obdefen.ephone.util.ObdefenUtils;

import java.util.List;

/**
 * The rows of the contacts lists: section letter, photo, name and the free-call mark.
 */
public class ContactsAdapter extends ArrayAdapter<ContactDBBean>{

	/**
	 * The same list the ArrayAdapter holds, kept so the previous row's name can be looked up by
	 * position.
	 */
	private List<ContactDBBean> list;
	private LayoutInflater inflater=null;
	public ContactsAdapter(Context context, List<ContactDBBean> listData) {
		// Resource 0 is passed because getView inflates contacts_list_item itself.
		super(context, 0,listData);
		list=listData;
		inflater=LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder=null;
		ContactDBBean bean=getItem(position);
		if(convertView==null){
			convertView=inflater.inflate(R.layout.contacts_list_item, null);
			// The holder caches the five child views on the row's tag, so a reused row skips the
			// lookups.
			holder=new ViewHolder();
			holder.alpha = (TextView) convertView.findViewById(R.id.alpha);
			holder.photo = (ImageView) convertView.findViewById(R.id.photo);
			holder.name = (TextView) convertView.findViewById(R.id.displayname);
			holder.ephoneLogo = (ImageView) convertView.findViewById(R.id.ephone_logo);
			holder.ephoneFree = (TextView) convertView.findViewById(R.id.ephone_free);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		
		byte[] photo = null;
		// A photo id of zero or below means no photo, and the default icon is shown.
		if(bean.getPhotoId() > 0){
			photo = ObdefenUtils.getInstance().getPhotobyPhotoID(bean.getPhotoId(), getContext());
		}
		if(photo != null){
			holder.photo.setImageBitmap(ObdefenUtils.getInstance().getBitmapbyByte(photo));
		}else{
			holder.photo.setImageResource(R.drawable.head_icon);
		}
		holder.name.setText(bean.getDisplayname());
		
		// Both marks share one visibility. They show only when getIsePhoneUser is exactly 1;
		// otherwise they are GONE and take no space.
		int mark = (1 == bean.getIsePhoneUser()) ? View.VISIBLE : View.GONE;
		holder.ephoneLogo.setVisibility(mark);
		holder.ephoneFree.setVisibility(mark);
		
		String currentStr = ObdefenUtils.getInstance().getAlpha(bean.getDisplayname());
		// Row 0 has no previous row, so it is compared against a single space. It shows its letter
		// unless getAlpha also gives a space.
		String previewStr = " ";
		if (position - 1 >= 0)
			previewStr = ObdefenUtils.getInstance().getAlpha(list.get(position - 1).getDisplayname());

		// Example: names under A, A and C get headers on rows 0 and 2 only. The header is hidden,
		// not just emptied, so a recycled row loses its old letter.
		if (!previewStr.equals(currentStr)) {
			holder.alpha.setVisibility(View.VISIBLE);
			holder.alpha.setText(currentStr);
		} else {
			holder.alpha.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	private class ViewHolder {
		TextView alpha;
		ImageView photo;
		TextView name;
		ImageView ephoneLogo;
		TextView ephoneFree;
	}
}
