/*
 * Experiment record extending CommonData's shared fields with one current sample, linked back to
 * this experiment, and a separate list of samples.
 */
package com.calbevel.labcounter;

import java.io.Serializable;
import java.util.ArrayList;

public class ExperimentData extends CommonData implements Serializable {
	
	private static final long serialVersionUID = 8556533762850454446L;
	
	private SampleData _sampleData;
	
	private ArrayList<SampleData> _sampleDataSet;
	
	public ExperimentData() {
		_defaultName = "New Experiment";
	}
	
	public ExperimentData(int id, String name) {
		// Default name is set first, then the given name and id; the record date starts null.
		this();
		setName(name);
		setRecordDate(null);
		setId(id);
	}
	
	public ExperimentData(int id, Double recordDate, String name) {
		this(id, name);
		setRecordDate(recordDate);
	}

	public SampleData getSampleData() {
		return _sampleData;
	}

	public void setSampleData(SampleData sampleData) {
		_sampleData = sampleData;
		// Back-link makes the sample point to this experiment; a null argument throws here.
		sampleData.setExperimentData(this);
	}

	public ArrayList<SampleData> getSampleDataSet() {
		return _sampleDataSet;
	}

	public void setSampleDataSet(ArrayList<SampleData> sampleDataSet) {
		_sampleDataSet = sampleDataSet;
	}
}
