/*
 * A wizard page that lets the user choose network-provided time or a manual date, time and time
 * zone, and writes each choice to the system. The layout decides the mode: with inline pickers
 * (dual_mode) the values are read when Next is pressed; otherwise tapping the date or time title
 * opens a dialog whose result is applied at once through onDateSet or onTimeSet. The auto-time
 * control writes the auto_time setting and shows or hides the manual controls through disable. The
 * time zone spinner is rebuilt in onResume from the timezones XML, each selection is applied
 * through AlarmManager, and navigation goes to the host through ICallButton.
 */
package com.cytavex.android.wizard;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceGroup;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ListPopupWindow;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.IOException;
import java.text.Collator;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.prefs.Preferences;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The fragment is its own click, spinner and picker-dialog listener; the dialog fragments reach it
 * through getTargetFragment.
 */
public class DateTime extends Fragment implements OnClickListener,
		AdapterView.OnItemSelectedListener, OnTimeSetListener,
		OnDateSetListener {
	private static final String KEY_AUTO_TIME_ZONE = "auto_zone";
	private static final String KEY_AUTO_TIME = "auto_time";
	 private static final String KEY_DATE_FORMAT = "date_format";
	private static final String KEY_DISPLAYNAME = "name";
	private static final String KEY_GMT = "gmt";
	private static final String KEY_ID = "id";
	private static final String KEY_OFFSET = "offset";
	/**
	 * One hour in milliseconds (3,600,000), used to turn zone offsets into whole hours.
	 */
	private static final int HOURS_1 = 60 * 60000;
	private static final String XMLTAG_TIMEZONE = "timezone";
	/**
	 * Position of the current zone in the sorted adapter array, written by constructAdapter and
	 * applied in onResume.
	 */
	private int mSelectedTZIndex = 0;
	private InputMethodManager mInputMethodManager;
	private CompoundButton mAutoDateTimeButton;
	private CheckBox mCheck;
	private TextView mDateTimeMode;
	private TextView mTimeZoneValue;
	private SimpleAdapter mTimeZoneAdapter;
	private ListPopupWindow mTimeZonePopup;
	private TimeZone mSelectedTimeZone;
	private DatePicker mDatePicker;
	private TimePicker mTimePicker;
	private Button bNext;
	private Button bPrev;
	private BroadcastReceiver mIntentReceiver;
	private Spinner my_sp;
	private static String TAG = "DateTime";
	private Button bChange;
	private TextView dateString;
	private TextView timeString;
	/**
	 * Set when the inflated layout holds an inline DatePicker; it chooses between inline pickers
	 * and tappable titles that open dialogs.
	 */
	private boolean dual_mode = false;
	CalendarView calendar;

	Button cancel;
	Button set;
	DatePicker dp;
	TimePicker tp;
	Time time;
	Preferences preferences;
	PreferenceGroup pref;
	/**
	 * Host activity, cast in onAttach; receives goPrev and goNext.
	 */
	ICallButton mCallback;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			mCallback = (ICallButton) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ "must implement ICallButton");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Calendar c1 = Calendar.getInstance();
		Calendar c2 = Calendar.getInstance();
		// Calendar months are zero-based, so 9 is the tenth month; the hour and minute stay those
		// of now, so the check below compares against the current time of day on that date.
		c1.set(2013, 9, 1);
		// move a clock that lies before the minimum date forward to it
		if (c2.before(c1)) {
			setDate(2013, 9, 1);
		}

		View v = inflater.inflate(R.layout.date_time, container, false);
		mDatePicker = (DatePicker) v.findViewById(R.id.date_picker);
		// dual_mode depends only on whether this layout variant contains the date picker.
		if (mDatePicker != null) {
			dual_mode = true;
		}
		my_sp = (Spinner) v.findViewById(R.id.sp_time_zone);
		// Read once here to set the initial state of whichever control variant the layout has.
		final boolean autoDateTimeEnabled = isAutoDateTimeEnabled();
		Typeface tp = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Roboto-Light.ttf");
		mAutoDateTimeButton = (CompoundButton) v
				.findViewById(R.id.date_time_auto_button);
		// A layout has either a CompoundButton or a CheckBox with a separate label; the else
		// branch wires the checkbox variant.
		if (mAutoDateTimeButton != null) {
			mAutoDateTimeButton.setTypeface(tp);
			mAutoDateTimeButton.setChecked(autoDateTimeEnabled);
			mAutoDateTimeButton
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							boolean autoEnabled = isChecked;
							if (buttonView == mAutoDateTimeButton) {
								// Below API 17 auto_time lives in Settings.System; from API 17 it
								// lives in Settings.Global, so the write follows the running
								// platform.
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
									Settings.System.putInt(
											getActivity().getContentResolver(),
											KEY_AUTO_TIME, isChecked ? 1 : 0);
								} else {
									Settings.Global.putInt(
											getActivity().getContentResolver(),
											KEY_AUTO_TIME, isChecked ? 1 : 0);
								}
								// Passing !autoEnabled means turning auto on hides the pickers and
								// prints the current date and time under the titles, while turning
								// it off shows them again.
								if (dual_mode) {
									disable(mTimePicker, !autoEnabled);
									disable(mDatePicker, !autoEnabled);
								} else {
									dateString.setEnabled(!autoEnabled);
									timeString.setEnabled(!autoEnabled);
								}
							}
							// mInputMethodManager is assigned later in onCreateView, but this
							// listener only runs after that, so it is set by then.
							if (autoEnabled) {
								View focused = getActivity()
										.getCurrentFocus();
								if (focused != null) {
									mInputMethodManager
											.hideSoftInputFromWindow(
													focused.getWindowToken(), 0);
									focused.clearFocus();
								}
							}
						}
					});
		} else {
			mCheck = (CheckBox) v.findViewById(R.id.checkBox);
			if (mCheck != null) {
				TextView tv = (TextView) v.findViewById(R.id.checkText);
				tv.setTypeface(tp);
				// Tapping the label flips the box, which then fires the checkbox listener below.
				tv.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						mCheck.setChecked(!mCheck.isChecked());

					}

				});
				mCheck.setChecked(autoDateTimeEnabled);
				// Same steps as the switch listener, without checking which button fired.
				mCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						boolean autoEnabled = isChecked;
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
							Settings.System.putInt(
									getActivity().getContentResolver(),
									KEY_AUTO_TIME, isChecked ? 1 : 0);
						} else {
							Settings.Global.putInt(
									getActivity().getContentResolver(),
									KEY_AUTO_TIME, isChecked ? 1 : 0);
						}
						if (dual_mode) {
							disable(mTimePicker, !autoEnabled);
							disable(mDatePicker, !autoEnabled);
						} else {
							dateString.setEnabled(!autoEnabled);
							timeString.setEnabled(!autoEnabled);
						}

						if (autoEnabled) {
							View focused = getActivity()
									.getCurrentFocus();
							if (focused != null) {
								mInputMethodManager
										.hideSoftInputFromWindow(
												focused.getWindowToken(), 0);
								focused.clearFocus();
							}
						}
					}
				});
			}
		}

		// The pickers accept input only in manual mode; the calendar view is turned off so only
		// the picker fields show.
		if (dual_mode) {
			dateString =  (TextView) v.findViewById(R.id.date_picker_title);
			timeString =  (TextView) v.findViewById(R.id.time_picker_title);
			mTimePicker = (TimePicker) v.findViewById(R.id.time_picker);
			mTimePicker.setEnabled(!autoDateTimeEnabled);
			mDatePicker = (DatePicker) v.findViewById(R.id.date_picker);
			mDatePicker.setEnabled(!autoDateTimeEnabled);
			mDatePicker.setCalendarViewShown(false);
		} else {
			// Single mode: each title gets the current date or time appended on a second line.
			Calendar cal = Calendar.getInstance();
			dateString =  (TextView) v.findViewById(R.id.date_picker_title);
			DateFormat fmt = android.text.format.DateFormat
					.getDateFormat(getActivity());
			dateString.setText(dateString.getText() + "\n"
					+ fmt.format(cal.getTime()));
			dateString.setOnClickListener( new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The setting is read again at tap time, so a change made after the page was
					// created is honoured.
					if (!isAutoDateTimeEnabled()) {
						 DialogFragment newFragment = new DatePickerFragment();
						    // The target fragment lets the dialog cast getTargetFragment to
						    // DateTime and deliver the chosen value to onDateSet.
						    newFragment.setTargetFragment(DateTime.this, 0);
						    newFragment.show(getFragmentManager(), "datePicker");
					}
				}
			});
			timeString =  (TextView) v.findViewById(R.id.time_picker_title);
			timeString.setText(timeString.getText() + "\n"
					+ android.text.format.DateFormat.getTimeFormat(
							getActivity()).format(cal.getTime()));
			timeString.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (!isAutoDateTimeEnabled()) {
						 DialogFragment newFragment = new TimePickerFragment();
						    newFragment.setTargetFragment(DateTime.this, 0);
						    newFragment.show(getFragmentManager(), "timePicker");
					}
				}
			});
		}
		// Applies the initial visibility or enabled state that matches the stored setting.
		if (dual_mode) {
			disable(mTimePicker, !autoDateTimeEnabled);
			disable(mDatePicker, !autoDateTimeEnabled);
		} else {
			dateString.setEnabled(!autoDateTimeEnabled);
			timeString.setEnabled(!autoDateTimeEnabled);
		}
		// Only the auto-time listeners use this, to hide the keyboard.
		mInputMethodManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		((Button) v.findViewById(R.id.next)).setOnClickListener(this);
		// The previous button may be absent from a layout, hence the null check.
		Button skipButton =  (Button) v.findViewById(R.id.previous);
		if (skipButton != null)
			skipButton.setOnClickListener(this);
		mDateTimeMode = (TextView) v.findViewById(R.id.date_time_mode);
		mTimeZoneValue = (TextView) v.findViewById(R.id.time_zone_value);
		bNext = (Button) v.findViewById(R.id.next);
		bPrev = (Button) v.findViewById(R.id.previous);
		bNext.setOnClickListener(this);
		bPrev.setOnClickListener(this);
		return v;
	}



/**
 * Reads auto_time from Settings.System only; a missing or unreadable value gives 0, which
 * updateDateTimeModeDisplay reports as manual.
 */
private int getAutoState() {
	ContentResolver cr = getActivity().getContentResolver();
	int auto_time = 0;
	try {
		auto_time = Settings.System.getInt(cr,KEY_AUTO_TIME);

	} catch (Exception e) {
		Log.d(TAG, "Not found settings");
	}

	return auto_time;
}

	/**
	 * With st true, the picker is shown and the titles are reset to their bare resource text. With
	 * st false, the picker is hidden and the current date and time are shown under the titles.
	 */
	private void disable(ViewGroup vg, boolean st) {
	if (st) {
		dateString.setText(R.string.date_picker_title);
		timeString.setText(R.string.time_picker_title);
		vg.setVisibility(View.VISIBLE);
		
	} else {
		vg.setVisibility(View.GONE);
		Calendar cal = Calendar.getInstance();
		DateFormat fmt = android.text.format.DateFormat
				.getDateFormat(getActivity());
		dateString.setText(getResources().getString(R.string.date_picker_title) + "\n"
				+ fmt.format(cal.getTime()));
		timeString.setText(getResources().getString(R.string.time_picker_title) + "\n"
				+ android.text.format.DateFormat.getTimeFormat(
						getActivity()).format(cal.getTime()));
	}
}
	private void updateTimeZoneDisplay() {
		StringBuilder sb = new StringBuilder();
		Calendar localCal = Calendar.getInstance();
		TimeZone tz = localCal.getTimeZone();
		Date date = new Date();
		boolean daylight = tz.inDaylightTime(date);
		sb.append(tz.getDisplayName(daylight, TimeZone.LONG)); // print name of
																// local time
																// zone
		long dt = Calendar.getInstance().getTimeInMillis();
		// The offset includes daylight saving at the current instant. Example: 19,800,000 ms gives
		// 5 hours and 330 minutes, 330 % 60 = 30, so the text ends "(GMT+5:30)"; a remainder under
		// 10 gets a leading 0.
		int offs = tz.getOffset(dt); // difference with GMT in milliseconds
		sb.append(" (GMT");
		if (offs > 0) {
			sb.append("+");
		} else {
			sb.append("-");
		}
		sb.append(Math.abs(offs / HOURS_1)); // get hours difference with
												// gmt0
		sb.append(":");
		int min = (offs / 60000); // get minutes
		min = min % 60;
		if (min < 10) {
			sb.append("0");
		}
		sb.append(min);
		sb.append(")");
		mTimeZoneValue.setText(sb.toString());
	}

	private void updateDateTimeModeDisplay() {
		// Only the value 1 selects the network text; any other value shows the manual text.
		if (getAutoState() == 1) {
			mDateTimeMode.setText(getResources().getString(
					R.string.date_time_set_to_network));
		} else {
			mDateTimeMode.setText(getResources().getString(
					R.string.date_time_set_to_manual));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.previous:
			mCallback.goPrev();
			break;
		case R.id.next:
			// Only manual mode writes the clock and zone; with auto time on, Next simply advances.
			if (!isAutoDateTimeEnabled()) {
			if (dual_mode) {
				// setTime runs before setDate: setDate starts from the clock as it then stands, so
				// the hour and minute already written are kept while the date changes.
				int hour = mTimePicker.getCurrentHour();
				int minutes = mTimePicker.getCurrentMinute();
				setTime(hour, minutes);
				int year = mDatePicker.getYear();
				int month = mDatePicker.getMonth();
				int day = mDatePicker.getDayOfMonth();
				setDate(year, month, day);
			}
				// In single mode the dialogs have already applied their values, so only the
				// broadcast and the zone remain to be done.
				timeUpdated();
					AlarmManager alarm = (AlarmManager) getActivity()
							.getSystemService(Context.ALARM_SERVICE);
					alarm.setTimeZone(((TimeZoneInfo) my_sp.getSelectedItem()).getZone().getID());

			}

			// Reached in both modes, so the page always advances after Next.
			mCallback.goNext(1);
			break;

		default:
			break;

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "result is " + resultCode);
		// Only a cancelled result keeps the user on this page; any other result code advances.
		if (resultCode == Activity.RESULT_CANCELED) {
			Log.d(TAG, "result is " + resultCode);
		} else {
			mCallback.goNext(1);
		}

	}

	/**
	 * Any value above 0 counts as on; a missing setting reads as off, unlike
	 * isAutoDateTimeEnabled.
	 */
	private boolean getAutoState(String name) {
		try {
			return Settings.System.getInt(getActivity().getContentResolver(),
					name) > 0;
		} catch (Settings.SettingNotFoundException snfe) {
			return false;
		}
	}

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
}

	private boolean isAutoDateTimeEnabled() {
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return Settings.System.getInt(getActivity().getContentResolver(),
					KEY_AUTO_TIME) > 0;
			} else {
				return Settings.Global.getInt(getActivity().getContentResolver(),
						KEY_AUTO_TIME) > 0;
			}
		} catch (Settings.SettingNotFoundException snfe) {
			// A missing setting counts as automatic, which keeps the manual controls disabled.
			return true;
		}
	}

	/**
	 * Keeps today's date and zeroes seconds and milliseconds: picking 14:30 sets the clock to
	 * 14:30:00.000 today.
	 */
	static void setTime(int hourOfDay, int minute) {

		Calendar c = Calendar.getInstance();

		c.set(Calendar.HOUR_OF_DAY, hourOfDay);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long when = c.getTimeInMillis();

		// The clock is written only when the seconds since the epoch fit in a signed 32-bit int;
		// otherwise the call changes nothing.
		if (when / 1000 < Integer.MAX_VALUE) {
			SystemClock.setCurrentTimeMillis(when);
		}

	}

	/**
	 * Keeps the current time of day; month is zero-based as DatePicker reports it, and Calendar
	 * combines the fields only in getTimeInMillis, so setting the month before the day does not
	 * roll over an in-between invalid date.
	 */
	static void setDate(int year, int month, int day) {
		Calendar c = Calendar.getInstance();

		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, month);
		c.set(Calendar.DAY_OF_MONTH, day);
		long when = c.getTimeInMillis();

		if (when / 1000 < Integer.MAX_VALUE) {
			SystemClock.setCurrentTimeMillis(when);
		}
	}
	/**
	 * Static so the fragment manager can recreate it; its target fragment, the page, is the date
	 * listener.
	 */
	public static class DatePickerFragment extends DialogFragment {
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        // Use the current date as the default date in the picker
	        final Calendar c = Calendar.getInstance();
	        int year =c.get(Calendar.YEAR);
	        int month = c.get(Calendar.MONTH);
	        int day = c.get(Calendar.DAY_OF_MONTH);

	        // Create a new instance of DatePickerDialog and return it
	        return new DatePickerDialog(getActivity(), (DateTime) getTargetFragment(), year, month, day);
	    }
	}
	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// The value is applied as soon as the dialog closes, then the titles are refreshed.
		setDate(year, month, day);
		updateTimeAndDateDisplay(getActivity());
	}
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		setTime(hourOfDay, minute);
		updateTimeAndDateDisplay(getActivity());
	}
	/**
	 * Static for the same reason as DatePickerFragment: its target fragment is the time listener.
	 */
	public static class TimePickerFragment extends DialogFragment {
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        // Use the current time as the default values for the picker
	        final Calendar c = Calendar.getInstance();
	        int hour = c.get(Calendar.HOUR_OF_DAY);
	        int minute = c.get(Calendar.MINUTE);

	        // Create a new instance of TimePickerDialog and return it
	        return new TimePickerDialog(getActivity(), (DateTime) getTargetFragment(), hour, minute,
	                android.text.format.DateFormat.is24HourFormat(getActivity()));
	    }
	}
	/**
	 * Broadcasts the change, reapplies the spinner's zone and rewrites both titles from the clock
	 * as it now stands.
	 */
	public void updateTimeAndDateDisplay(Context context) {
		timeUpdated();
		AlarmManager alarm = (AlarmManager) getActivity().getSystemService(
				Context.ALARM_SERVICE);
		alarm.setTimeZone(((TimeZoneInfo) my_sp.getSelectedItem()).getZone()
				.getID());
		DateFormat fmt = android.text.format.DateFormat
				.getDateFormat(getActivity());
		Calendar cal = Calendar.getInstance();
		dateString.setText(getResources().getString(R.string.date_picker_title)
				+ "\n" + fmt.format(cal.getTime()));
		timeString.setText(getResources().getString(R.string.time_picker_title)
				+ "\n"
				+ android.text.format.DateFormat.getTimeFormat(getActivity())
						.format(cal.getTime()));

	}

	private void timeUpdated() {
		// ACTION_TIME_CHANGED is sent so receivers showing the time can refresh after a manual
		// change.
		Intent timeChanged = new Intent(Intent.ACTION_TIME_CHANGED);
		getActivity().sendBroadcast(timeChanged);
	}

	@Override
	public void onResume() {

		// Every resume resets the selection to the current default zone; constructAdapter then
		// finds its index.
		TimeZone tz = TimeZone.getDefault();
		mSelectedTimeZone = tz;
		Log.d(TAG, "def timeZone is" + mSelectedTimeZone.getID());

		ArrayAdapter<TimeZoneInfo> adapter = constructAdapter(getActivity());
		my_sp.setAdapter(adapter);
		// The listener is attached before the selection is set, so a selection change reaches
		// onItemSelected.
		my_sp.setOnItemSelectedListener(this);
		my_sp.setSelection(mSelectedTZIndex);
		if (mAutoDateTimeButton != null)
			mAutoDateTimeButton.setText(R.string.mdate_time_auto);

		super.onResume();
	}

	private ArrayAdapter<TimeZoneInfo> constructAdapter(Context context) {
		return constructAdapter(context, R.layout.simple_duble_text,
				android.R.id.text1, android.R.id.text2);
	}

	/**
	 * Zones are sorted by current offset, and the index search runs after sorting so
	 * mSelectedTZIndex matches adapter positions. A current zone that the XML lacks is added, so
	 * selecting it keeps the system zone; with several matches the last one wins.
	 */
	private ArrayAdapter<TimeZoneInfo> constructAdapter(Context context,
			int layoutId, int fieldId, int field2) {
		ArrayList<TimeZoneInfo> TZ = getZones(context);
		boolean listed = false;
		for (TimeZoneInfo info : TZ) {
			// Zones are matched by ID, not by label, so two labels for one ID both count as
			// listed.
			listed |= mSelectedTimeZone.getID().equals(info.zone.getID());
		}
		if (!listed) {
			TZ.add(new TimeZoneInfo(mSelectedTimeZone.getDisplayName(), mSelectedTimeZone));
		}
		TimeZoneInfo[] tz = new TimeZoneInfo[TZ.size()];
		for (int i = 0; i < TZ.size(); i++) {
			tz[i] = TZ.get(i);
		}
		Arrays.sort(tz);
		/* find the position of the current timezone */
		for (int i = 0; i < tz.length; i++) {
			if (mSelectedTimeZone.getID().equals(tz[i].zone.getID())) {
				mSelectedTZIndex = i;
			}
		}
		return new ArrayAdapter<TimeZoneInfo>(context, layoutId, fieldId, tz);

	}

	/**
	 * Walks the timezones XML: after the root's start tag, each timezone element becomes one entry
	 * and every other element is skipped up to its end tag.
	 */
	private static ArrayList<TimeZoneInfo> getZones(Context context) {

		ArrayList<TimeZoneInfo> TZ = new ArrayList<TimeZoneInfo>();
		XmlResourceParser xrp = context.getResources().getXml(
				R.xml.timezones);
		try {
			String tagName;
			// skip to main tag
			while (xrp.next() != XmlResourceParser.START_TAG)
				;
			xrp.next();
			while (xrp.getEventType() != XmlResourceParser.END_TAG) {

				while (xrp.getEventType() != XmlResourceParser.START_TAG) {
					// skip non START_TAG
					if (xrp.getEventType() == XmlResourceParser.END_DOCUMENT) {
						// Hitting the end of the document while looking for the next element ends
						// the walk and returns what was read.
						return TZ;
					}
					xrp.next();
				}
				tagName = xrp.getName();

				if (tagName.equals(XMLTAG_TIMEZONE)) {
					// The first attribute is taken as the zone ID whatever its name; nextText
					// leaves the parser on the element's end tag, so the skip loop below stops at
					// once, and an unknown ID gives GMT from TimeZone.getTimeZone.
					String id = xrp.getAttributeValue(0);
					String displayName = xrp.nextText();

					TimeZone t = TimeZone.getTimeZone(id);
					TZ.add(new TimeZoneInfo(displayName, t));
				}
				// skip all stuff until END_TAG
				while (xrp.getEventType() != XmlResourceParser.END_TAG) {
					xrp.next(); // go to next tag
				}
				xrp.next(); // go to next tag

			}
		} catch (XmlPullParserException e) {
			// On a parse or read error the entries gathered so far are still returned, and the
			// finally block closes the parser either way.
			Log.e(TAG, "Ill-formatted timezones.xml file");
		} catch (IOException e) {
			Log.e(TAG, "Unable to read timezones.xml file");
		} finally {
			xrp.close();
		}
		return TZ;
	}

	/**
	 * Compares maps by the value under the sorting key; missing or non-Comparable values sort
	 * last, and two such values compare as equal.
	 */
	private static class MyComparator implements Comparator<HashMap<?, ?>> {
		private String mSortingKey;

		public MyComparator(String sortingKey) {
			mSortingKey = sortingKey;
		}

		public void setSortingKey(String sortingKey) {
			mSortingKey = sortingKey;
		}

		@SuppressWarnings("unchecked")
		public int compare(HashMap<?, ?> map1, HashMap<?, ?> map2) {
			Object value1 = map1.get(mSortingKey);
			Object value2 = map2.get(mSortingKey);

			/*
			 * Put non-comparable items at the end.
			 */
			if (!isComparable(value1)) {
				return isComparable(value2) ? 1 : 0;
			} else if (!isComparable(value2)) {
				return -1;
			}

			return ((Comparable<Object>) value1).compareTo(value2);
		}

		private boolean isComparable(Object value) {
			return (value != null) && (value instanceof Comparable<?>);
		}
	}

	/**
	 * Pairs an XML label with its TimeZone; toString is the text ArrayAdapter shows, so each
	 * spinner row has the label and an offset line.
	 */
	public static class TimeZoneInfo implements Comparable<TimeZoneInfo> {

		String label;
		TimeZone zone;
		final static Collator sCollator = Collator.getInstance();

		public TimeZoneInfo(String label, TimeZone zone) {
			this.label = label;
			this.zone = zone;
		}

		public String getLabel() {
			return label;
		}

		public TimeZone getZone() {
			return zone;
		}

		public String toString() {
			TimeZone tz = this.zone;
			long dt = Calendar.getInstance().getTimeInMillis();
			int offset = tz.getOffset(dt);
			// Example: an offset of -12,600,000 ms gives 3 hours and 210 minutes, 210 % 60 = 30,
			// so the second line reads "GMT -3:30".
			int p = Math.abs(offset);
			StringBuilder name = new StringBuilder();
			name.append("GMT ");

			if (offset < 0) {
				name.append('-');

			} else {
				name.append('+');
			}
			name.append(p / HOURS_1);
			name.append(':');

			int min = p / 60000;
			min %= 60;
			if (min < 10) {
				name.append('0');
			}
			name.append(min);
			return label + "\n" + name.toString();
		}

		@SuppressWarnings("unchecked")
		@Override
		public int compareTo(TimeZoneInfo another) {
			// Orders by offset at the current instant, so daylight saving counts; Arrays.sort is
			// stable, so zones with equal offsets keep their XML order.
			long dt = System.currentTimeMillis();
			int offset = this.zone.getOffset(dt);

			int offset_another = another.zone.getOffset(dt);

			/*
			 * Put non-comparable items at the end.
			 */
			if (!isComparable(offset)) {
				return isComparable(offset_another) ? 1 : 0;
			} else if (!isComparable(offset_another)) {
				return -1;
			}

			return ((Comparable<Integer>) (Integer) offset)
					.compareTo((Integer) offset_another);
		}

		private boolean isComparable(Object value) {
			return (value != null) && (value instanceof Comparable<?>);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Reads the selection from the spinner rather than the position and applies it system-wide
		// as soon as it changes.
		AlarmManager alarm = (AlarmManager) getActivity().getSystemService(
				Context.ALARM_SERVICE);
		alarm.setTimeZone(((TimeZoneInfo) my_sp.getSelectedItem()).getZone()
				.getID());

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	

}
