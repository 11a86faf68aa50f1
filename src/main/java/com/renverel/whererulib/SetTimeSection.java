/*
 * Lets the user pick a start date and time and a span on a seek bar, shows the resulting end time,
 * and opens a path-history map for the tracker serial passed in. Every change of date, time or
 * seek position recomputes the end label through setEndTimerView(). On OK, viewHistroy() rebuilds
 * the start and end, rejects a future start, clamps the end to now and checks the span. It then
 * launches either a map class looked up by name or MapPath, passing the times as UTC strings and
 * as display strings.
 */
package com.renverel.whererulib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.umeng.analytics.MobclickAgent;

public class SetTimeSection extends Activity implements SeekBar.OnSeekBarChangeListener{

	private DatePicker mStartDate = null;
	private TimePicker mStartTime = null;
	private Button mOkButton = null;
	private Button mCancelButton = null;
	private String trackerSerial = "";
	private CheckBox mCheckBoxIncludeBS = null;
	private boolean isIncludeBasestationPath = false;
	/**
	 * Eight hours in milliseconds (3,600,000 × 8 = 28,800,000). The seek bar picks a percentage of
	 * this; for example, progress 50 gives 14,400,000 ms, which is four hours.
	 */
	private static final long MaxInterval = 3600000*8;
	SeekBar mSeekBar = null;
	TextView mTextViewEndTime = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.settimesection);

		mStartDate = (DatePicker) this.findViewById(R.id.settimesection_date_start);
		mStartDate.setOnDateChangedListener(new DatePicker.OnDateChangedListener(){
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				long intervalMillis = MaxInterval * mSeekBar.getProgress() / 100;
				setEndTimerView(intervalMillis);
			}
		});
		mStartTime = (TimePicker)this.findViewById(R.id.settimesection_time_start);
		mStartTime.setIs24HourView(true);

		mTextViewEndTime = (TextView)this.findViewById(R.id.settimesection_textview_endtime);
		// The pickers and end label are looked up before setProgress(13), because setting the
		// progress calls onProgressChanged, which reads them. 13 percent of eight hours is
		// 3,744,000 ms, about 62 minutes.
		mSeekBar = (SeekBar) findViewById(R.id.settimesection_time_seek);
		mSeekBar.setOnSeekBarChangeListener(this);
		mSeekBar.setProgress(13);

		mOkButton = (Button) this.findViewById(R.id.settimesection_button_ok);
		mOkButton.setOnClickListener(listener);
		mCancelButton = (Button) this.findViewById(R.id.settimesection_button_cancel);
		mCancelButton.setOnClickListener(listener);

		trackerSerial = this.getIntent().getExtras().getString("com.renverel.whererulib.trackerserial");
		setFirstStartTimerView();
		// The listener is attached after setFirstStartTimerView() sets the initial time, so that
		// setup does not trigger it; onResume() computes the first end label instead.
		mStartTime.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				long intervalMillis = MaxInterval * mSeekBar.getProgress() / 100;
				setEndTimerView(intervalMillis);
			}
		});

		mCheckBoxIncludeBS = (CheckBox)this.findViewById(R.id.settimesection_include_basestation);
		mCheckBoxIncludeBS.setChecked(false);
		mCheckBoxIncludeBS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only recorded here; it reaches the map as the includeBasestation extra.
				isIncludeBasestationPath = isChecked;
			}
		});

		WhereRUApplication.getApplication().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		WhereRUApplication.getApplication().removeActivity(this);
	}

	private void setFirstStartTimerView()
	{
		Time t = new Time();
		t.setToNow();
		long s = t.toMillis(false);

		t.set(s);

		mStartDate.updateDate(t.year, t.month, t.monthDay);
		// The start defaults to one hour before now, keeping the minute. For example, at 14:30 the
		// start is 13:30 and the default 62-minute span ends at about 14:32, which OK clamps to
		// now. At hour 0 the hour is kept unchanged.
		if(t.hour != 0) 
		{
			mStartTime.setCurrentHour(t.hour-1);
		}
		else
		{
			mStartTime.setCurrentHour(t.hour);
		}
		mStartTime.setCurrentMinute(t.minute);
	}

	private void setEndTimerView(long interval)
	{
		int year = mStartDate.getYear();
		int month = mStartDate.getMonth();
		int day = mStartDate.getDayOfMonth();
		int hour = mStartTime.getCurrentHour();
		int min = mStartTime.getCurrentMinute();

		Time tm = new Time();
		// Seconds are zeroed and the month is zero-based, as DatePicker returns it. The year goes
		// to Util offset by 1900, as in every view string here. For example, a start of 10:15 with
		// 14,400,000 ms gives 14:15.
		tm.set(0, min, hour, day, month, year);
		long s = tm.toMillis(false);
		s += interval;

		tm.set(s);
		String tmformat = Util.DateTimeToStringForView(tm.year - 1900, tm.month, tm.monthDay, tm.hour, tm.minute, 0);
		mTextViewEndTime.setText(tmformat);
	}

	private void viewHistroy()
	{
		int startYear = mStartDate.getYear();
		int startMonth = mStartDate.getMonth();
		int startDay = mStartDate.getDayOfMonth();
		int startHour = mStartTime.getCurrentHour();
		int startMin = mStartTime.getCurrentMinute();
		Time startTime = new Time();
		startTime.set(0, startMin, startHour, startDay, startMonth, startYear);
		// start and end are the UTC strings for the request, while startView and endView are the
		// local display strings; both end strings are rebuilt if the end is clamped.
		String start = Util.timeToUtcTime(startTime);
		String startView = Util.DateTimeToStringForView(startYear-1900, startMonth, startDay, startHour, startMin, 0);

		Time endTime = new Time();
		long intervalMillis = MaxInterval * mSeekBar.getProgress() / 100;
		endTime.set(startTime.toMillis(false) + intervalMillis);
		String end = Util.timeToUtcTime(endTime);
		String endView = Util.DateTimeToStringForView(endTime.year -  1900, endTime.month, endTime.monthDay, endTime.hour, endTime.minute, 0);

		//check if start time > current time
		Time now = new Time();
		now.setToNow();
		if(now.toMillis(false) < startTime.toMillis(false))
		{
			Util.showErrorAlert(SetTimeSection.this,getString(R.string.promt),getString(R.string.startTimeIsFuture));
			return;
		}

		//endTime > current time: clamp end time to now
		if(now.toMillis(false) < endTime.toMillis(false))
		{
			endTime.set(now.toMillis(false));
			end = Util.timeToUtcTime(endTime);
			endView = Util.DateTimeToStringForView(endTime.year-1900, endTime.month, endTime.monthDay, endTime.hour, endTime.minute, 0);
		}

		//check start time must small than end time
		if(startTime.toMillis(false) >= endTime.toMillis(false))
		{
			//error, start time >= end time
			Util.showErrorAlert(SetTimeSection.this,getString(R.string.promt),getString(R.string.startTimeIsEqualToEndTime));
			return;
		}

		//check the time section must small than 8 hour
		if((endTime.toMillis(false) - startTime.toMillis(false)) > MaxInterval)
		{
			//error, the time section > 8 hour
			Util.showErrorAlert(SetTimeSection.this,getString(R.string.promt),getString(R.string.timeSectionInvalid));
			return;
		}

		// jump to histroy view
		Intent intent = null;
		// Map type 2 uses the class registered under "GMapPath" in Util.activities and reads its
		// static MAP_PAGETYPE_HISTROY field by reflection. If that read throws one of the caught
		// exceptions, the exception is printed and the intent is sent without a pageType extra.
		if ( WhereRUApplication.getApplication().getMapType() == 2 )
		{
			Log.d("GoogleWhereAU", "GMapPath.class is " + (Util.activities.get("GMapPath") == null ? "NULL" : "loaded") );
			Log.d("GoogleWhereAU", "GMapLocation.class is " + (Util.activities.get("GMapLocation") == null ? "NULL" : "loaded") );
			Log.d("GoogleWhereAU", "GMapFence.class is " + (Util.activities.get("GMapFence") == null ? "NULL" : "loaded") );

			intent = new Intent(SetTimeSection.this, Util.activities.get("GMapPath") );
			try {
				intent.putExtra("com.renverel.whererulib.pageType", Util.activities.get("GMapPath").getField("MAP_PAGETYPE_HISTROY").getInt(null));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
		}
		else
		{
			intent= new Intent(SetTimeSection.this, MapPath.class);
			intent.putExtra("com.renverel.whererulib.pageType", MapPath.MAP_PAGETYPE_HISTROY);
		}
		
		intent.putExtra("com.renverel.whererulib.trackerserial", trackerSerial);
		intent.putExtra("com.renverel.whererulib.startTime", start);
		intent.putExtra("com.renverel.whererulib.startTimeView", startView);
		intent.putExtra("com.renverel.whererulib.endTime", end);
		intent.putExtra("com.renverel.whererulib.endTimeView", endView);
		intent.putExtra("com.renverel.whererulib.includeBasestation",
				isIncludeBasestationPath);
		startActivity(intent);
		
		// Finishing after the launch means that pressing back from the map does not return to this
		// picker.
		SetTimeSection.this.finish();
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			if ( v.getId() == R.id.settimesection_button_ok ) {
				mStartDate.clearFocus();
				mStartTime.clearFocus();
				viewHistroy();
			} else if ( v.getId() == R.id.settimesection_button_cancel ) {
				SetTimeSection.this.finish();
			}
			return;
		}
	};

	@Override
	protected void onResume() {
		super.onResume();

		long intervalMillis = MaxInterval * mSeekBar.getProgress() / 100;
		setEndTimerView(intervalMillis);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Called both for user drags and for setProgress, so the end label stays in step with the
		// seek bar either way.
		long intervalMillis = MaxInterval * progress / 100;
		setEndTimerView(intervalMillis);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Takes focus off the pickers when the seek bar is touched, as the OK button does before
		// it reads them.
		mStartDate.clearFocus();
		mStartTime.clearFocus();
		Log.d("onStartTrackingTouch","start");
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		Log.d("onStopTrackingTouch","stop");
	}
}
