/*
 * Base for the persisted records: it holds an id, a name, a change flag and a record timestamp
 * packed into a Double as yyyyMMdd.hhmmss. Any change routed through setIsChanged restamps the
 * timestamp with the current time and raises the flag. insert and save also restamp, clear the
 * flag and pass the object to the Persistence overload matching its runtime subtype. The two
 * format methods unpack the Double either into a digit string for storage or into a readable date
 * and time; the calendar and formatters are static and shared by every instance.
 */
package com.calbevel.labcounter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public abstract class CommonData {
	protected int _id;
	protected String _name;
	protected Double _recordDate;
	protected boolean _isChanged = false;
	/**
	 * Subclasses replace this before calling setName, because setName falls back to it whenever
	 * the name ends up null.
	 */
	protected String _defaultName = "Set the default name in your sub-class";
	/**
	 * Twenty-six entries indexed by a subclass value; CounterData indexes it by color.
	 */
	protected static final String[] _letters = {
		"A", "B", "C", "D",
		"E", "F", "G", "H",
		"I", "J", "K", "L",
		"M", "N", "O", "P",
		"Q", "R", "S",
		"T", "U", "V", "W",
		"X", "Y", "Z"};

	// Date - the Double has format yyyyMMdd.hhmmss
	// For display purposes - dd MMM, yyyy at hh:mm a
	private static final String _dateFormatStringForHumansD = "dd MMM, yyyy";
	private static final String _dateFormatStringForHumansT = "hh:mm a";
	private static final SimpleDateFormat _dateFormatForHumansD = new SimpleDateFormat(_dateFormatStringForHumansD);
	private static final SimpleDateFormat _dateFormatForHumansT = new SimpleDateFormat(_dateFormatStringForHumansT);
	/**
	 * Shared by all instances and reset to the current time on each setRecordDate(null).
	 */
	private static Calendar _calendar = Calendar.getInstance();
	public CommonData() { }
	public void setId(int id) { _id = id; }
	public int getId() { return _id; }
	public String getName() { return _name; }
	/**
	 * The first assignment does not flag a change, but a later different value does. A null name
	 * is replaced by _defaultName and flagged, so renaming an existing name to null flags twice
	 * and ends on the default.
	 */
	public void setName(String name) {
		if (_name == null)
		{	_name = name; }
		else if (!_name.equals(name))
		{	_name = name;
			setIsChanged();
		}
		if (_name == null)
		{	_name = _defaultName;
			setIsChanged();
		}
	}
	public Double getRecordDate() { return _recordDate; }
	public void setRecordDate(Double recordDate) { // Create the date unless given a specific one.
		_recordDate = recordDate;
		// A null argument means stamp with the current time.
		if (_recordDate == null) {
			Date date = new Date();
		    _calendar.setTime(date);
		    int y = _calendar.get(Calendar.YEAR);
		    // Calendar months are zero-based, so one is added to get 1 to 12.
		    int M = _calendar.get(Calendar.MONTH) + 1;
		    int d = _calendar.get(Calendar.DAY_OF_MONTH);
		    int h = _calendar.get(Calendar.HOUR_OF_DAY);
		    int m = _calendar.get(Calendar.MINUTE);
		    int s = _calendar.get(Calendar.SECOND);

		    // The time becomes the fraction: 13:05:09 gives (130000 + 500 + 9) / 1000000 =
		    // 0.130509, added to the yyyyMMdd integer part.
		    _recordDate = (y * 10000.0) + (M * 100.0) + d + ((h * 10000.0) + (m * 100.0) + s) / 1000000.0;
		}
	}
	public String formatRecordDateForPersistence() { return formatRecordDateForWhat("persistence"); }
	public String formatRecordDateForHumans() { return formatRecordDateForWhat("humans"); }
	public String formatRecordDateForWhat(String what) { // Change the double number back into a date string
		Double recordDateAsDouble = _recordDate;
		int ymd = recordDateAsDouble.intValue();
		int y = (int) (ymd / 10000.0);
		int M = (int) ((ymd - y * 10000.0) / 100.0);
		int d = (int) (ymd - y * 10000.0 - M * 100.0);

		// Rounding is needed because the fraction is not exact in binary: 0.130509 times 1000000
		// can come out just below 130509, and truncating it would lose a second.
		int hms = (int) Math.round((recordDateAsDouble - ymd) * 1000000.0);
		int h = (int) (hms / 10000.0);
		int m = (int) ((hms - h * 10000.0) / 100.0);
		int s = (int) (hms - h * 10000.0 - m * 100.0);

		String recordDate;
		// The persistence form pads each field to two digits, so h=13, m=5, s=9 gives the time
		// part "130509".
		if (what.equalsIgnoreCase("persistence")) {
			recordDate = "" + y + (M < 10 ? "0" : "") + M + (d < 10 ? "0" : "") + d + "." +
					(h < 10 ? "0" : "") + h + (m < 10 ? "0" : "") + m + (s < 10 ? "0" : "") + s;
		}
		else {
			// This Date constructor takes years since 1900 and a zero-based month, hence the two
			// offsets.
			Date date = new Date(y - 1900, M - 1, d, h, m, s);
			recordDate = _dateFormatForHumansD.format(date) + " at " + _dateFormatForHumansT.format(date);
		}

		return recordDate;
	}
	public void setIsChanged() {
		setRecordDate(null);
		_isChanged = true;
	}
	public void clearIsChanged() { _isChanged = false; }
	public boolean getIsChanged() { return _isChanged; }
	/**
	 * Returns -1 after printing an error when the runtime type is none of the three record types.
	 */
	public int getMaxId() { // Get the latest Id values
		int id = -1;
		if (this instanceof ExperimentData)
			id = Persistence.getMaxId((ExperimentData)this);
		else if (this instanceof SampleData)
			id = Persistence.getMaxId((SampleData)this);
		else if (this instanceof CounterData)
			id = Persistence.getMaxId((CounterData)this);
		else System.out.println("ERROR: I can only get ids for ExperimentData, SampleData, or CounterData.");

		return id;
	}
	/**
	 * Stamping and clearing the flag happen before the hand-off, so the stored record carries the
	 * new timestamp and the object reads as unchanged afterwards.
	 */
	public void insert() { // Create new data - insert
		setRecordDate(null);
		clearIsChanged();

		if (this instanceof ExperimentData)
			Persistence.insert((ExperimentData)this);
		else if (this instanceof SampleData)
			Persistence.insert((SampleData)this);
		else if (this instanceof CounterData)
			Persistence.insert((CounterData)this);
		else System.out.println("ERROR: I can only create new records for ExperimentData, SampleData, or CounterData.");
	}
	/**
	 * Same sequence as insert, but routed to Persistence.save.
	 */
	public void save() {
		setRecordDate(null);
		clearIsChanged();

		if (this instanceof ExperimentData)
			Persistence.save((ExperimentData)this);
		else if (this instanceof SampleData)
			Persistence.save((SampleData)this);
		else if (this instanceof CounterData)
			Persistence.save((CounterData)this);
		else System.out.println("ERROR: I can only create new records for ExperimentData, SampleData, or CounterData.");
	}
}
