/*
 * Ties one ExperimentData record to a Sample and to the R.id.title_experiment label in the given
 * activity. The constructor takes the passed sample data or, when it is null, asks
 * Sample.getCurrentSample for one. Either way it writes that sample's data back into the
 * experiment data and sets the label up disabled and truncated. update and setNameFromLabel copy
 * the label's full text into the data, while setEdit switches the label and the sample between
 * viewing and editing together. The static factories load the data through Persistence and always
 * build with null sample data.
 */
package com.calbevel.labcounter;

import android.app.Activity;
import android.text.InputType;
import android.text.TextUtils;

public class Experiment {
	
	private Activity _activity;
	private ExperimentData _experimentData;
	private Sample _sample;
	private boolean _edit;
	private LabCounterEditText _experimentLabel = null;
	
	public Experiment() {}
	
	public Experiment(Activity activity, ExperimentData experimentData, SampleData sampleData) {
		_activity = activity;
		_experimentData = experimentData;
		if (sampleData != null) {
			_sample = new Sample(this, sampleData);
		}
		else {
			// With no sample data given, the current sample is looked up with this experiment as
			// its owner.
			_sample = fetchSample();
		}
		// Runs for both branches, so the experiment data always points at the data of the sample
		// this object actually uses.
		_experimentData.setSampleData(_sample.getSampleData());
		_experimentLabel = _activity.findViewById(R.id.title_experiment);
		_experimentLabel.setTextLimit(20);
		_experimentLabel.setText(_experimentData.getName());
		// The label starts read-only and becomes editable only through setEdit(true).
		_experimentLabel.setEnabled(false);
		_experimentLabel.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		_experimentLabel.setEllipsize(TextUtils.TruncateAt.START);
	}
	
	public void update() {
		// getActualText gives the full name, not the shortened text the label displays.
		_experimentData.setName(_experimentLabel.getActualText());
		_sample.update();
	}
	
	public void setNameFromLabel() {
		_experimentData.setName(_experimentLabel.getActualText());
	}
	
	public void setName(String name) {
		_experimentLabel.setText(name);
		_experimentData.setName(name);
	}
	
	public ExperimentData getExperimentData() {
		return _experimentData;
	}
	
	public SampleData getSampleData() {
		return _sample.getSampleData();
	}

	private Sample fetchSample() {
		return Sample.getCurrentSample(this);
	}

	public Activity getActivity() {
		return _activity;
	}
	
	public void setActivity(Activity activity) {
		_activity = activity;
		// Only the field is replaced: the label found in the old activity is kept, and update
		// pushes its current text and the sample's state into the data.
		update();
	}

	public Sample getSample() {
		return _sample;
	}
	
	public void setSample(Sample sample) {
		_sample = sample;
	}

	public static Experiment getMostRecentExperiment(Activity activity) {
		ExperimentData experimentData = Persistence.fetchMostRecentExperimentData();
		// Passing null sample data makes the constructor fetch the current sample.
		return new Experiment(activity, experimentData, null);
	}
	
	public static Experiment getExperimentByName(Activity activity, String name) {
		ExperimentData experimentData = Persistence.fetchExperimentDataByName(name);
		return new Experiment(activity, experimentData, null);
	}
	
	public int findSampleIdByName(String name) {		
		return Persistence.fetchSampleIdBySampleNameAndExperimentId(this.getExperimentData(), name);
	}

	public void save() {
		_experimentData.save();		
	}

	public boolean getEdit() {
		return _edit;
	}
	
	public void setEdit(boolean edit) {
		_edit = edit;
		// The label and the sample change edit mode together, so the name and the sample fields
		// are never in different modes.
		_experimentLabel.setEnabled(_edit);
		_sample.setEdit(_edit);
	}

	public void notifyDataSetChanged() {
		_sample.notifyDataSetChanged();
	}
}
