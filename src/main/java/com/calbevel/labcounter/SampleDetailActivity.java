/*
 * Shows a read-only summary of one sample, which the caller hands over through setSampleData
 * before launch. The summary has the experiment and sample names, the record date, the notes, and
 * one row per counter with its count and share of the total. From here the user can edit the
 * notes, which are saved at once, or go back to the journal with RESULT_OK. The user can also load
 * the sample into the main counter screen, which copies it into LabCounterActivity and returns
 * RESULT_SAMPLE_LOADED.
 */
package com.calbevel.labcounter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

public class SampleDetailActivity extends Activity {

	/**
	 * Static so the caller can set it before the activity exists. It is null after a process
	 * restart, which onCreate checks.
	 */
	private static SampleData _sampleData;
	private LayoutInflater _inflater;
	
	public static final int RESULT_SAMPLE_LOADED = 1;
	
	private AlertDialog.Builder _loadSampleDialogBuilder = null;
	private AlertDialog _loadSampleDialog = null;

	private AlertDialog.Builder _annotationDialogBuilder = null;
	private AlertDialog _annotationDialog = null;
	private Button _annotationButton = null;
	private TextView _annotationHeader;
	private EditText _annotationEditText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (_sampleData == null) { // the process was restarted: the journal chooses the sample again
			finish();
			return;
		}
		setContentView(R.layout.sample_detail);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		_inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ExperimentData exp = _sampleData.getExperimentData();
		TextView expName = findViewById(R.id.title_experiment);
		TextView sampleName = findViewById(R.id.title_sample);
		TextView sampleRecordDate = findViewById(R.id.date_sample);
		
		setAnnotation();
		
		expName.setText(exp.getName());
		sampleName.setText(_sampleData.getName());
		sampleRecordDate.setText(_sampleData.formatRecordDateForHumans());
		
		LinearLayout counterDetailList = findViewById(R.id.counter_detail_list);
		int totalCount = 0;
		
		for (CounterData c : _sampleData.getCounterDataIterator()) {
			totalCount += c.getCount();
		}
		
		// With no counts the divisor becomes 1, so every row shows 0% instead of the NaN that 0.0
		// / 0 gives. With counts 3 and 1 the total stays 4 and the rows read 75% and 25%.
		if (totalCount <= 0) {
			totalCount = 1;
		}
		
		for (CounterData c : _sampleData.getCounterDataIterator()) {
			LinearLayout counterDetailView = (LinearLayout) _inflater.inflate(R.layout.sample_detail_counter_detail_entry, null);
			Button counterColor = counterDetailView.findViewById(R.id.counter_color);
			TextView counterDetail = counterDetailView.findViewById(R.id.counter_detail);
			// The row swatch takes the background resource that CounterAdapter picks for this
			// counter's color.
			counterColor.setBackgroundResource(CounterAdapter.getIncrementButtonColor(c.getColor()));
			
			counterDetail.setText(c.getCount() + " (" + CounterAdapter.decimalFormat.format(100.0 * c.getCount() / totalCount) + "%) " + c.getName());
			counterDetailList.addView(counterDetailView);
		}
		
		_loadSampleDialogBuilder = new AlertDialog.Builder(this);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		_loadSampleDialogBuilder.setView(layout);
		
		TextView loadSampleHeading = new TextView(this);
		loadSampleHeading.setText("Load Sample");
		layout.addView(loadSampleHeading);
		
		TextView warningText = new TextView(this);
		warningText.setText("Loading this sample to resume working with it will discard your current sample.");			
		layout.addView(warningText);
		
		// Load sits on the negative button and Cancel on the positive one. Load hands this sample
		// to LabCounterActivity through its static field and closes with RESULT_SAMPLE_LOADED so
		// the caller can react.
		_loadSampleDialogBuilder.setNegativeButton("Load", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	LabCounterActivity._sampleData = _sampleData;
		    	setResult(RESULT_SAMPLE_LOADED);
		    	finish();
		    }
		});
		
		_loadSampleDialogBuilder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    }
		});
		_loadSampleDialog = _loadSampleDialogBuilder.create();

		Button loadSample = findViewById(R.id.load_sample);
		loadSample.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Only shows the confirmation built above; nothing is loaded until its Load button
				// is pressed.
				_loadSampleDialog.show();
				LabCounterActivity.playSound(R.raw.alert);
			}
		});
		Button journal = findViewById(R.id.journal_button);
		journal.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_OK);
		    	finish();
			}
		});
		
		initializeAnnotationButton();
	}
	
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	public void onStop() {
	  super.onStop();
	  EasyTracker.getInstance().activityStop(this);
	}
	
	public static void setSampleData(SampleData sampleData) {
		_sampleData = sampleData;
	}
	
	/**
	 * Empty notes hide both the label and the text with INVISIBLE, which keeps their space in the
	 * layout; otherwise the text is shown. This runs at creation and again after each save.
	 */
	private void setAnnotation() {
		TextView annotationHeader = findViewById(R.id.title_notes_label);
		TextView annotationView = findViewById(R.id.title_notes);
		String annotation = _sampleData.getAnnotation();

		if (annotation.length() == 0) {
			annotationHeader.setVisibility(View.INVISIBLE);
			annotationView.setVisibility(View.INVISIBLE);
		} else {
			annotationHeader.setVisibility(View.VISIBLE);
			annotationView.setVisibility(View.VISIBLE);
			annotationView.setText(annotation);
		}
	}

	private void initializeAnnotationButton() {
		_annotationDialogBuilder = new AlertDialog.Builder(this);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		_annotationDialogBuilder.setView(layout);
		
		_annotationHeader = new TextView(this);
		_annotationEditText = new EditText(this);
		
		_annotationHeader.setText("Notes(140 characters max)");
		_annotationEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		_annotationEditText.setTextSize(10);
		_annotationEditText.setLines(4);
		
		layout.addView(_annotationHeader);
		layout.addView(_annotationEditText);
		
		// After storing and persisting the text, the notes on this screen are refreshed so the
		// display matches what was saved without recreating the activity.
		_annotationDialogBuilder.setNegativeButton("Save", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	_sampleData.setAnnotation(_annotationEditText.getText().toString());
				Persistence.save(_sampleData);				
				setAnnotation();
		    }
		});
		
		_annotationDialogBuilder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    }
		});
		_annotationDialog = _annotationDialogBuilder.create();

		_annotationButton = findViewById(R.id.annotation_button);
		_annotationButton.setTag(this);
		
		_annotationButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The editor is refilled from the sample on every open, so text left over after a
				// Cancel is dropped.
				_annotationEditText.setText(_sampleData.getAnnotation());
				_annotationDialog.show();
			}
		});
	}
}
