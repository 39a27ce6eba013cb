/*
 * Fills each call-log row with the caller id and number, a medium-style date and time, and an icon
 * chosen from the stored direction and missed flag. getView reuses rows through a CallViewHolder
 * kept in the view's tag. It also writes the position, row id, number and final call type into
 * that holder. The holder's info-button listener reads those fields when clicked and passes them,
 * with the shown date text, to HistoryActivity.history whenever that static reference is set.
 */
package com.obdefen.ephone.controller;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdefen.bean.HistoryCallBean;
import com.obdefen.ephone.HistoryActivity;
import com.obdefen.ephone.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * this adapter is used to set up the data in the call log listview.
 */
public class HistoryCallAdapter extends ArrayAdapter<HistoryCallBean>{
	/**
	 * Created once from the constructor's context and reused for every row inflated in getView.
	 */
	private LayoutInflater inflater=null;

	/**
	 * 
	 * @param context activity context
	 * @param listData list of call log properties
	 */
	public HistoryCallAdapter(Context context, List<HistoryCallBean> listData) {
		// Resource id 0 is passed because getView inflates its own callinfo layout instead of
		// relying on the superclass.
		super(context, 0,listData);
		inflater=LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		CallViewHolder holder=null;
		HistoryCallBean bean=getItem(position);
		// A new row is inflated only when no recycled view is offered; its holder is stored as the
		// tag so later binds skip the findViewById lookups.
		if(convertView==null){
			convertView=inflater.inflate(R.layout.callinfo, null);
			holder=new CallViewHolder(convertView);
			convertView.setTag(holder);
		}else{
			holder=(CallViewHolder)convertView.getTag();
		}
		
		/*get fields from the ArrayAdapter and set these filed to the view.*/
		long id=bean.getRowid();
		String name=bean.getCallerId();
		String number=bean.getPhoneNumber();
		String direction=bean.getDirection();
		String type=bean.getType();
		String duration=bean.getDuration();
		String date=bean.getDate();
		long missed=bean.getMissed();
		// The label becomes the caller id followed by the number in parentheses with no space
		// between them.
		name+="("+number+")";

		
		holder.callerName.setText(name);
		/*----deal with date----*/
		holder.date.setText(setDate(Long.parseLong(date)));
		
		// The direction is stored as a numeric string (1 incoming, 2 outgoing, 3 missed); a
		// non-numeric value makes parseInt throw NumberFormatException.
		int callType= Integer.parseInt(direction);
		Log.i("mylog", "type="+type+"|missed="+missed+"|dire ="+direction+"|duration"+duration);
		switch(callType){
		case 1:
		{
			//incoming call flagged as missed is shown as a MISSED call instead.
		if(missed==1){
			// Rewriting callType means holder.type, and so the value handed to showCallLog,
			// reports 3 just as a stored missed call would.
			callType=3;
			holder.headIcon.setImageResource(R.drawable.missed_record);
			
		}else{
			holder.headIcon.setImageResource(R.drawable.icon_record1);
			}
		
		}break;
		case 2:
			//outgoing call
		 holder.headIcon.setImageResource(R.drawable.icon_record);
			break;
		case 3:
			//missed call
		 holder.headIcon.setImageResource(R.drawable.missed_record);
		
			break;
		}
		
		// A recycled holder still carries the previous item's values, and the click listener reads
		// these fields, so they are overwritten on every bind.
		holder.position=position;
		holder.cur=id;
		holder.number=number;
		holder.type=callType;

		return convertView;
		
	}

	private class ViewHolder {
		ImageView iv_historyicon;
		TextView tv_callerId;
		TextView tv_phonenum;
		TextView tv_date;
		TextView tv_time;
		TextView tv_type;
		TextView tv_direction;
	}

	private String dealwithDate(String date) {
		int DAY=1440;
		long callTime=Long.parseLong(date);
		String value=date;
		Date curDate=new Date();
		long curTime=curDate.getTime();
		
		// Elapsed whole minutes. For example, 90 gives "1 Hours Ago", 3000 falls between two and
		// three days and gives "2 Days Ago", 5000 gives 5000/1440 = 3 days, and 10080 or more
		// switches to a weekday, month and day format.
		long during=(curTime-callTime)/1000/60;
		if(during< 60){
			value=during+"Minutes Ago";
		}else if(during>=60 && during < DAY){
			value=during/60+" Hours Ago";
		}else if(during>=DAY && during< DAY*2){
			value="Yesterday";
		}else if(during>=DAY*2&&during<DAY*3){
			value="2 Days Ago";
		}else if(during>=DAY*7){
			SimpleDateFormat sdf=new SimpleDateFormat("E, MMMM dd");
			value=sdf.format(callTime);
		}else {
			value=(during/DAY)+"Days Ago";
		}
		
		return value;
	}
	
	private String setDate(long date){
		// Formats the epoch-millisecond value with the default locale's medium date and medium
		// time styles.
		Date cur=new Date(date);
		  //format the date with DateFormat.MEDIUM, DateFormat.MEDIUM
		  java.text.DateFormat mediumDateFormat = java.text.DateFormat.
		      getDateTimeInstance(java.text.DateFormat.MEDIUM,
		                          java.text.DateFormat.MEDIUM);
		  String date2 = mediumDateFormat.format(cur);
		 
		  return date2;
	}
	
	/**
	 * the view holder
	 */
	class CallViewHolder{
		TextView callerName;
		TextView date;
		ImageView headIcon;
		ImageView logInfo;
		int position;
		String number;
		int type;
		long cur;
		/**
		 * Looks up the row's views once per inflated callinfo layout and attaches the single info
		 * listener that later reads this holder's fields.
		 */
		public CallViewHolder(View view) {
			headIcon=(ImageView)view.findViewById(R.id.iv_historyicon);
			logInfo=(ImageView)view.findViewById(R.id.iv_loginfo);
			callerName = (TextView) view.findViewById(R.id.tv_calllog_name);
			date = (TextView) view.findViewById(R.id.tv_calllog_date);

			logInfo.setOnClickListener(infoListener);
		}
		/**
		 * click listener
		 */
		View.OnClickListener infoListener=new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(HistoryActivity.history!=null){
				HistoryActivity.history.showCallLog(position,cur,date.getText().toString().trim(),number,type);
				}
			}
		};
	}
	
	/**
	 * Maps 1, 2 and 3 to text labels; any other number is returned unchanged, and non-numeric
	 * input throws NumberFormatException.
	 */
	private String dealwithDirection(String direction){
		String value=direction;
		
		int direc=Integer.parseInt(value);
		if(1==direc){
			value="Incoming";
		}else if(2==direc){
			value="Outgoing";
		}else if(3==direc){
			value="Missed";
		}
		
		return value;
	}
}
