/*
 * One counter within a sample: a count, a color that also picks its letter, and a grid position,
 * linked to its SampleData. A negative color or position is replaced by the first value the sample
 * does not already use. Every change marks both the counter and its sample as changed.
 */
package com.calbevel.labcounter;

import java.io.Serializable;

public class CounterData extends CommonData implements Serializable {
	private static final long serialVersionUID = -1599973935915222132L;
	private SampleData _sampleData;
	private int _count;
	private int _color;
	private int _position;

	public CounterData(int id, SampleData sampleData, String category, int color, int count, int position) {
		_sampleData = sampleData;
		_count = count;
		// Color must be set before the default name, since getLetter reads it: color 2 gives
		// "Category C".
		setColor(color);
		setPosition(position);
		_defaultName = "Category " + getLetter();
		// A null category falls back to that default name.
		setName(category);
		setId(id);
	}
	public int getExperimentId() { return getExperimentData().getId(); }
	public int getSampleId() { return _sampleData.getId(); }
	public ExperimentData getExperimentData() { return _sampleData.getExperimentData(); }
	public SampleData getSampleData() { return _sampleData; }
	public String getLetter() { return _letters[_color]; }
	public int getColor() { return _color; }
	public void setColor(int color) {
		_color = color;
		if (_color < 0) _color = getNextAvailableColor();
	}
	public int getPosition() { return _position; }
	public void setPosition(int position) {
		_position = position;
		if (_position < 0) _position = getNextAvailablePosition();
	}
	public void adjustCount(int offset) { setCount(_count + offset); }
	public int getNextAvailableColor() {
		int c = 0;
		// If every index is taken, the loop finds nothing and the result stays 0.
		for (int i = 0; i < Sample.MAX_COUNTERS; i++) {
			boolean hasColor = _sampleData.hasColor(i);
			if (!hasColor) {
				c = i;
				break;
			}
		}
		return c;
	}
	public int getNextAvailablePosition() {
		int p = 0;
		for (int i = 0; i < Sample.MAX_COUNTERS; i++) {
			boolean hasPosition = _sampleData.hasPosition(i);
			if (!hasPosition) {
				p = i;
				break;
			}
		}
		return p;
	}
	public int getCount() { return _count; }
	public void setCount(int count) {
		_count = count;
		// Negative results clamp to zero, so adjustCount(-1) at zero still leaves 0 but flags a
		// change.
		if (_count < 0) _count = 0;
		setIsChanged();
	}
	@Override
	public void setIsChanged() {
		super.setIsChanged();
		// Restamps this counter, then propagates the change flag to the owning sample.
		_sampleData.setIsChanged();
	}
	public String toString() {
		String s = "CounterData:\n" + 
			"    id: " + _id + "\n" + 
			"    name: " + _name + "\n" + 
			"    color: " + _color + "\n" + 
			"    count: " + _count + "\n" + 
			"    position: " + _position + "\n    ";
		
		return s;
	}
}
