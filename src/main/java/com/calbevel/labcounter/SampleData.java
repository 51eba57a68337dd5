/*
 * Holds one sample's counters, kept three ways: a list that reMapCounters rebuilds in position
 * order, a map by color, and a sorted map by position that drives iteration, counting and lookup.
 * Counters come in through addCounter. They leave through removeCounter, which puts them in a
 * delete queue for the caller to process and renumbers the ones left. Any change marks both the
 * sample and its experiment as changed, so the experiment must be set before a change is recorded.
 */
package com.calbevel.labcounter;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

public class SampleData extends CommonData implements Serializable {

	private static final long serialVersionUID = 4009194633374248159L;

	private ArrayList<CounterData> _counters;
	private HashMap<Integer, CounterData> _counterDataByColor;
	private SortedMap<Integer, CounterData> _counterDataByPosition;
	private ArrayList<CounterData> _queueForDeleteCounters;
	private ExperimentData _experimentData;
	private String _annotation;

	
	public SampleData(int id, ExperimentData experimentData, String sampleName, Double recordDate, String annotation) {
		_defaultName = "New Sample";
		_experimentData = experimentData;
		_counters = new ArrayList<CounterData>();
		_counterDataByColor = new HashMap<Integer, CounterData>();
		_counterDataByPosition = new TreeMap<Integer, CounterData>();
		_queueForDeleteCounters = new ArrayList<CounterData>();
		
		setAnnotation(annotation);
		setName(sampleName);
		setRecordDate(recordDate);
		setId(id);
	}

	/**
	 * Copies name and count back from each grid child into the counter at the same list index.
	 * Children that are not laid out return null and are skipped, and a count field that is not a
	 * whole number makes parseInt throw NumberFormatException.
	 */
	public void update(android.widget.GridView gridView) {
		for (int i = 0; i < _counters.size(); i++) {
			View view = gridView.getChildAt(i);
			if (view != null) {
				LabCounterEditText categoryText = view
						.findViewById(R.id.category);
				final EditText countText = view
						.findViewById(R.id.count);
				CounterData counterData = _counters.get(i);
				counterData.setName(categoryText.getActualText());
				counterData.setCount(Integer.parseInt(countText.getText().toString()));
			}
		}

	}

	public Collection<CounterData> getCounterDataIterator() {
		return _counterDataByPosition.values();
	}

	public int numCounters() {
		return _counterDataByPosition.size();
	}

	public int getExperimentId() {
		return _experimentData.getId();
	}
	
	public ExperimentData getExperimentData() {
		return _experimentData;
	}
	
	public void setExperimentData(ExperimentData experimentData) {
		_experimentData = experimentData;
	}
	
	public void setAnnotation(String annotation) {
		_annotation = annotation;
		
		// Null becomes the empty string, so getAnnotation never returns null and callers can test
		// length() directly.
		if (_annotation == null) {
			_annotation = "";
		}
	}
	
	public String getAnnotation() {
		return _annotation;
	}
	
	public void setIsChanged() {
		super.setIsChanged();
		_experimentData.setIsChanged();
	}
	
	public void queueForDelete(CounterData deleteMe) {
		_queueForDeleteCounters.add(deleteMe);
	}
	
	public ArrayList<CounterData> getQueueForDelete() {
		return _queueForDeleteCounters;
	}
	
	public void addCounter(CounterData counter) {
		addCounter(counter, true);
	}
	
	/**
	 * A counter whose position or color is already taken replaces the earlier entry in that map.
	 */
	public void addCounter(CounterData counter, boolean setChanged) {
		_counterDataByPosition.put(counter.getPosition(), counter);
		mapCounter(counter);
		if (setChanged)
			setIsChanged();
	}

	public String toString() {
		String ret = _name;
		for (Iterator<CounterData> it = _counterDataByPosition.values().iterator(); it
				.hasNext();) {
			CounterData c = it.next();
			ret += "\n" + c.toString();
		}
		return ret;
	}
	
	private void mapCounter(CounterData counter) {
		_counters.add(counter);
		_counterDataByColor.put(counter.getColor(), counter);
	}
	
	/**
	 * Renumbers counters to consecutive positions in their current order, so positions 0, 1 and 3
	 * become 0, 1 and 2. The list and color map are rebuilt to match.
	 */
	public void reMapCounters() {
		_counters.clear();
		_counterDataByColor.clear();
		int p = 0;
		
		for (CounterData c : _counterDataByPosition.values()) {
			c.setPosition(p);
			p++;
			mapCounter(c);
		}
		
		// The position map is rebuilt rather than edited in place, because every key may have
		// changed above.
		_counterDataByPosition.clear();
		
		for (CounterData c : _counters) {
	
			_counterDataByPosition.put(c.getPosition(), c);
		}
	}

	/**
	 * The counter is taken out under its old position before renumbering. Afterwards it is in no
	 * map, only in the delete queue.
	 */
	public void removeCounter(CounterData counter) {
		_counterDataByPosition.remove(counter.getPosition());
		queueForDelete(counter);
		reMapCounters();
		setIsChanged();
	}
	
	public boolean hasColor(int color) {
		return _counterDataByColor.containsKey(color);
	}

	public boolean hasPosition(int position) {
		return _counterDataByPosition.containsKey(position);
	}
	
	public SortedMap<Integer, CounterData> getCounterDataByPosition() {
		return _counterDataByPosition;
	}
	
	public CounterData getCounterDataByPosition(int i) {
		return _counterDataByPosition.get(i);
	}
}
