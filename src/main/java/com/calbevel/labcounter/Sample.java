/*
 * Binds one sample's stored data to the activity's views: the title label, the counter grid and
 * the annotation button with its notes dialog. The constructor loads counters from persistence
 * when the sample holds none, then builds the views: adapter and label first, then the stored
 * counters are fed into the adapter, then the dialog is set up. Changes flow back through update,
 * which copies the label text and grid state into the sample data, and save, which hands
 * persistence to the data object. Edit mode is switched in one place and pushed to both the label
 * and the adapter.
 */
package com.calbevel.labcounter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class Sample {
    private Experiment _experiment = null;
    public Experiment getExperiment() { return _experiment; }
    /**
     * The cap is checked only in addNewCounter; initializeCounters adds every stored counter
     * without checking it.
     */
    public static final int MAX_COUNTERS = 12;

    private boolean _edit = false;

    private SampleData _sampleData = null;
    public SampleData getSampleData() { return _sampleData; }

    private LayoutInflater _inflater = null;

    private static final int sampleLabelTextLimit = 15;
    private CounterAdapter _counterAdapter = null;
    private LabCounterEditText _sampleLabel = null;

    private AlertDialog.Builder _annotationDialogBuilder = null;
    private AlertDialog _annotationDialog = null;
    private Button _annotationButton = null;
    EditText _annotationEditText;
    TextView _annotationHeader;

    public Sample() {}

    public Sample (Experiment experiment, SampleData sampleData) {
        _experiment = experiment;
        _sampleData = sampleData;

        // Counters are fetched only when the sample holds none, so data that already has counters
        // is not reloaded.
        if (_sampleData.numCounters() == 0) {
            Persistence.fetchCounterDataSet(_sampleData);
        }
        // initialize reads both fields set above, so they must be assigned first.
        initialize();
    }

    public void update () {
        // The label text is written into the sample name before the grid state is handed to the
        // data, so both reach the data in one call.
        setNameFromLabel();
        GridView counterGridView = _experiment.getActivity().findViewById(R.id.counter_grid);
        _sampleData.update(counterGridView);
    }

    public void invalidate () {
        notifyDataSetChanged();
    }

    private void setNameFromLabel() {
        _sampleData.setName(_sampleLabel.getActualText());
    }

    /**
     * Sets the label and the data together so they agree before the next update.
     */
    public void setName(String name) {
        _sampleLabel.setText(name);
        _sampleData.setName(name);
    }

    public int numCounters () {
        return _sampleData.numCounters();
    }
    public CounterAdapter getCounterAdapter() { return _counterAdapter; }

    /**
     * The adapter keeps its own list, so a new counter is added to both the sample data and the
     * adapter. Once 12 counters exist the call does nothing.
     */
    public void addNewCounter() {
        if (numCounters() < MAX_COUNTERS) {
            CounterData counterData = new CounterData(-1, _sampleData, null, -1, 0, -1);
            _sampleData.addCounter(counterData);
            addCounter(counterData);
            notifyDataSetChanged();
        }
    }

    public void addCounter(CounterData counterData) {
        _counterAdapter.add(counterData);
    }
    public void removeCounter(CounterData counterData) { _sampleData.removeCounter(counterData); }

    public void resetCounters () {
        SampleData sampleData = getSampleData();
        // Each count becomes 0 and the adapter is notified once per counter; with no counters
        // nothing is redrawn.
        for (CounterData countData : sampleData.getCounterDataIterator()) {
            countData.setCount(0);
            notifyDataSetChanged();
        }
    }

    public void notifyDataSetChanged () {
        _counterAdapter.notifyDataSetChanged();
    }

    public void save() {
        _sampleData.save();
    }

    /**
     * The order matters: initializeUIElements creates the adapter that initializeCounters fills
     * through addCounter.
     */
    private void initialize () {
        initializeUIElements();
        initializeCounters();
        initializeAnnotationButton();
    }

    private void initializeUIElements() {
        _inflater = _experiment.getActivity().getLayoutInflater();

        ScrollingGridView counterGridView = _experiment.getActivity().findViewById(R.id.counter_grid);
        // The adapter starts with an empty list and is filled later by initializeCounters.
        _counterAdapter = new CounterAdapter(_experiment.getActivity(), this, new ArrayList<CounterData>(), counterGridView);
        _counterAdapter.setEdit (false);
        counterGridView.setAdapter(_counterAdapter);
        counterGridView.scrollTo(0,0);

        _sampleLabel = _experiment.getActivity().findViewById(R.id.title_sample);
        // The label starts disabled to match edit mode being false; setEdit enables it.
        _sampleLabel.setEnabled(false);
        _sampleLabel.setTextLimit(sampleLabelTextLimit);
        _sampleLabel.setText(_sampleData.getName());
        _sampleLabel.setSingleLine();
        _sampleLabel.setEllipsize(TextUtils.TruncateAt.END);
        _sampleLabel.setHorizontallyScrolling(true);
        _sampleLabel.setMaxLines(1);
        _sampleLabel.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }

    /**
     * With resetCounters true, each count is zeroed before the counter is added to the adapter.
     */
    public void initializeCounters(boolean resetCounters) {
        for (CounterData counterData : _sampleData.getCounterDataIterator()) {
            if (resetCounters) {
                counterData.setCount(0);
            }
            addCounter(counterData);
        }
    }
    public void initializeCounters() {
        initializeCounters(false);
    }

    private void initializeAnnotationButton () {
        _annotationDialogBuilder = new AlertDialog.Builder(_experiment.getActivity());
        LinearLayout dialogLayout = new LinearLayout(_experiment.getActivity());
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        _annotationDialogBuilder.setView(dialogLayout);

        _annotationHeader = new TextView(_experiment.getActivity());
        _annotationEditText = new EditText(_experiment.getActivity());
        _annotationEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        _annotationHeader.setText ("Notes(140 characters max)");

        _annotationEditText.setTextSize(10);
        _annotationEditText.setLines(4);

        dialogLayout.addView(_annotationHeader);
        dialogLayout.addView(_annotationEditText);

        // Save is wired to the negative button and Cancel to the positive one. Save copies the
        // edit text into the sample's annotation.
        _annotationDialogBuilder.setNegativeButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                _sampleData.setAnnotation(_annotationEditText.getText().toString());
            }
        });

        // Cancel only dismisses the dialog without saving
        _annotationDialogBuilder.setPositiveButton("Cancel", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int whichButton){}
        });

        // The dialog is built once and reused, sharing the same edit text on every opening.
        _annotationDialog = _annotationDialogBuilder.create();

        _annotationButton = _experiment.getActivity().findViewById(R.id.annotation_button);
        // Tags the button with this Sample so code holding only the view can reach it.
        _annotationButton.setTag(this);

        _annotationButton.setOnClickListener (
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // The edit text is refilled from the stored annotation on each opening, so
                        // text left from a cancelled session is dropped.
                        _annotationEditText.setText(_sampleData.getAnnotation());
                        _annotationDialog.show();
                    }
                });
    }

    public static Sample getCurrentSample(Experiment experiment) {
        // The constructor may then fetch the counters for this data if it arrives without any.
        SampleData sampleData = Persistence.fetchMostRecentSampleDataForExperiment(experiment.getExperimentData());
        return new Sample (experiment, sampleData);
    }

    public LayoutInflater getInflater() { return _inflater; }
    public boolean getEdit() { return _edit; }
    /**
     * Stores the flag, applies it to the label and adapter, then redraws the grid so the counters
     * show the new mode.
     */
    public void setEdit(boolean edit) {
        _edit = edit;
        _sampleLabel.setEnabled(_edit);
        _counterAdapter.setEdit(_edit);
        notifyDataSetChanged();
    }
}
