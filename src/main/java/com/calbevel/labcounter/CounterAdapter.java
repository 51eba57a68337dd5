/*
 * Binds a sample's list of CounterData to counter widgets, each with an increment and a decrement
 * button tagged with its CounterData. Taps reach the private update either from the per-button
 * touch listener on ACTION_UP or from the public update, which hit-tests screen coordinates for a
 * pointer going down; both change the count, play a themed sound and refresh the widget. In edit
 * mode the enabled increment button removes the counter from both the adapter and the sample
 * instead. A long press on decrement opens a reset dialog and sets a flag so its touch-up does not
 * also decrement.
 */
package com.calbevel.labcounter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class CounterAdapter extends ArrayAdapter<CounterData> {
	/**
	 * Toggled by setEdit; when true, the increment button acts as a remove button and the texts
	 * become editable.
	 */
	private boolean _edit;
	/**
	 * The increment button is disabled once a count reaches this value.
	 */
	private static final int maxCount = 9999;
	/**
	 * Formats with at most two fraction digits and drops trailing zeros.
	 */
	public static DecimalFormat decimalFormat = new DecimalFormat("#.##");
	/**
	 * Indexed by counter color, so colors must stay within 0 to 11.
	 */
	private static final int _incrementerColors[] = { R.drawable.counter_00, R.drawable.counter_01,
			R.drawable.counter_02, R.drawable.counter_03, R.drawable.counter_04, R.drawable.counter_05,
			R.drawable.counter_06, R.drawable.counter_07, R.drawable.counter_08, R.drawable.counter_09,
			R.drawable.counter_10, R.drawable.counter_11 };
	private static final int _decrementerColors[] = { R.drawable.counter_minus_00,
			R.drawable.counter_minus_01, R.drawable.counter_minus_02, R.drawable.counter_minus_03,
			R.drawable.counter_minus_04, R.drawable.counter_minus_05, R.drawable.counter_minus_06,
			R.drawable.counter_minus_07, R.drawable.counter_minus_08, R.drawable.counter_minus_09,
			R.drawable.counter_minus_10, R.drawable.counter_minus_11 };
	/**
	 * Indexed by theme; themes 0 and 1 share the same ding.
	 */
	private static final int _dings[] = { R.raw.ding_0, R.raw.ding_0, R.raw.ding_1, R.raw.ding_2 };
	/**
	 * Indexed [theme][color]: four themes, each cycling three sounds across the twelve colors.
	 */
	private static final int _incrementerSounds[][] = {
			{ R.raw.science_increment1, R.raw.science_increment2, R.raw.science_increment3,
				R.raw.science_increment1, R.raw.science_increment2, R.raw.science_increment3,
				R.raw.science_increment1, R.raw.science_increment2, R.raw.science_increment3,
				R.raw.science_increment1, R.raw.science_increment2, R.raw.science_increment3 },
			{ R.raw.increment_0 , R.raw.increment_1, R.raw.increment_2,
				R.raw.increment_0 , R.raw.increment_1, R.raw.increment_2,
				R.raw.increment_0 , R.raw.increment_1, R.raw.increment_2,
				R.raw.increment_0 , R.raw.increment_1, R.raw.increment_2 },
			{ R.raw.wood_increment1, R.raw.wood_increment2, R.raw.wood_increment3,
				R.raw.wood_increment1, R.raw.wood_increment2, R.raw.wood_increment3,
				R.raw.wood_increment1, R.raw.wood_increment2, R.raw.wood_increment3,
				R.raw.wood_increment1, R.raw.wood_increment2, R.raw.wood_increment3 },
			{ R.raw.animal_increment1, R.raw.animal_increment2, R.raw.animal_increment3,
				R.raw.animal_increment1, R.raw.animal_increment2, R.raw.animal_increment3,
				R.raw.animal_increment1, R.raw.animal_increment2, R.raw.animal_increment3,
				R.raw.animal_increment1, R.raw.animal_increment2, R.raw.animal_increment3 }
		};
	private static final int _decrementerSounds[][] = {
			{ R.raw.science_decrement1 , R.raw.science_decrement2, R.raw.science_decrement3,
				R.raw.science_decrement1 , R.raw.science_decrement2, R.raw.science_decrement3,
				R.raw.science_decrement1 , R.raw.science_decrement2, R.raw.science_decrement3,
				R.raw.science_decrement1, R.raw.science_decrement2, R.raw.science_decrement3},
			{ R.raw.decrement_0, R.raw.decrement_1, R.raw.decrement_2,
				R.raw.decrement_0, R.raw.decrement_1, R.raw.decrement_2,
				R.raw.decrement_0, R.raw.decrement_1, R.raw.decrement_2,
				R.raw.decrement_0, R.raw.decrement_1, R.raw.decrement_2},
			{ R.raw.wood_decrement1, R.raw.wood_decrement2, R.raw.wood_decrement3,
				R.raw.wood_decrement1, R.raw.wood_decrement2, R.raw.wood_decrement3,
				R.raw.wood_decrement1, R.raw.wood_decrement2, R.raw.wood_decrement3,
				R.raw.wood_decrement1, R.raw.wood_decrement2, R.raw.wood_decrement3},
			{ R.raw.animal_decrement1, R.raw.animal_decrement2, R.raw.animal_decrement3,
				R.raw.animal_decrement1, R.raw.animal_decrement2, R.raw.animal_decrement3,
				R.raw.animal_decrement1, R.raw.animal_decrement2, R.raw.animal_decrement3,
				R.raw.animal_decrement1, R.raw.animal_decrement2, R.raw.animal_decrement3 }
	};
	/**
	 * Every color maps to the same drawable, keeping the same indexing as the normal color arrays
	 * in edit mode.
	 */
	private static final int _removeIncrementerColors[] = { R.drawable.remove_counter, R.drawable.remove_counter,
			R.drawable.remove_counter, R.drawable.remove_counter, R.drawable.remove_counter, R.drawable.remove_counter,
			R.drawable.remove_counter, R.drawable.remove_counter, R.drawable.remove_counter, R.drawable.remove_counter,
			R.drawable.remove_counter, R.drawable.remove_counter };
	private static final int _removeDecrementerColors[] = { R.drawable.remove_counter_minus,
			R.drawable.remove_counter_minus, R.drawable.remove_counter_minus, R.drawable.remove_counter_minus,
			R.drawable.remove_counter_minus, R.drawable.remove_counter_minus, R.drawable.remove_counter_minus,
			R.drawable.remove_counter_minus, R.drawable.remove_counter_minus, R.drawable.remove_counter_minus,
			R.drawable.remove_counter_minus, R.drawable.remove_counter_minus };
	private View.OnClickListener _decrementButtonOnClickListener;
	private View.OnLongClickListener _decrementButtonOnLongClickListener;
	private Sample _sample;
	private ScrollingGridView _gridView;
	private boolean _decrementLongClicked = false; // Set after a long click so the following touch up is not treated as a normal click.
	public static boolean isKindleFire() { return Build.MODEL.toLowerCase().contains("kindle fire"); }
	/**
	 * Created lazily and appended on each press; the public update removes entries by pointer
	 * index on release.
	 */
	private ArrayList<Button> _pointerButtons;

	/**
	 * The sample supplies the inflater and receives removals; the grid supplies the widget height
	 * and the screen offset used in hit-testing.
	 */
	public CounterAdapter(Context context, Sample sample, List<CounterData> counterDataList, ScrollingGridView gridView) {
		super( context, R.layout.counter, counterDataList);
		_sample = sample;
		_gridView = gridView;
		initializeListeners();
	}
	private class IncrementOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			CounterData counterData = (CounterData) v.getTag();
			Log.d("CounterAdapter", counterData.getName() + ": IncrementClick!");

			counterData.adjustCount(1);
			// A ding replaces the normal sound whenever the new count is a multiple of ten, e.g. 9
			// to 10.
			LabCounterActivity.playSound(counterData.getCount() % 10 == 0 ? _dings[LabCounterActivity._theme] :
				_incrementerSounds[LabCounterActivity._theme][counterData.getColor()]);
			updateUIElements((View) v.getParent().getParent(), counterData);
		}
	}
	private class IncrementOnLongClickListener implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			CounterData counterData = (CounterData) v.getTag();
			Log.d("CounterAdapter", counterData.getName() + ": IncrementLongClick!");

			counterData.adjustCount(1);
			LabCounterActivity.playSound(counterData.getCount() % 10 == 0 ? _dings[LabCounterActivity._theme] :
				_incrementerSounds[LabCounterActivity._theme][counterData.getColor()]);
			updateUIElements((View) v.getParent().getParent(), counterData);

			// Returning false leaves the long click unconsumed.
			return false;
		}
	}
	/**
	 * Tracks presses on ACTION_DOWN and applies the count change on ACTION_UP rather than through
	 * a click listener.
	 */
	private class CounterOnTouchListener implements View.OnTouchListener {
		public boolean onTouch(View v, MotionEvent event) {
			final CounterData counterData = (CounterData) v.getTag();
			int action = event.getAction();
			ScrollingGridView.dumpEvent(counterData.getName(), event);

			switch (action) {
				case MotionEvent.ACTION_DOWN:
					if (_pointerButtons == null) _pointerButtons = new ArrayList<Button> (1);
					_pointerButtons.add((Button) v);
				break;

				case MotionEvent.ACTION_POINTER_DOWN:
				break;

				case MotionEvent.ACTION_MOVE:
				break;

				case MotionEvent.ACTION_UP:
					if (v.isEnabled() && !_decrementLongClicked) { // Need to ignore normal clicks on the decrementer that have been long clicked.
						update((Button) v, null);
					}
					else
						_decrementLongClicked = false;
				break;

				case MotionEvent.ACTION_POINTER_UP:
				break;

				case MotionEvent.ACTION_CANCEL:
				break;
			}

			// Returning false leaves the event unconsumed, so the view's own pressed-state and
			// long-click handling still run.
			return false;
		}
	}
	/**
	 * Handles one pointer for a whole widget: on down it finds the button under the point, records
	 * and presses it, and applies update if it is enabled. On up it unpresses and forgets the
	 * button stored at pointerIndex. Returns true only when a down landed on a button.
	 */
	public boolean update(View counterWidget, float xFromMotionEvent, float yFromMotionEvent, boolean down, int pointerIndex) {
		boolean hasButton = false;

		if (down) {
			if (counterWidget != null) {
				// xFromMotionEvent, yFromMotionEvent are relative to the screen (x,y) (grid or main screen)
				Button currentlyClickedButton = getButtonClicked(counterWidget, xFromMotionEvent, yFromMotionEvent);

				if (currentlyClickedButton != null) {
					hasButton = true;
					if (_pointerButtons == null) _pointerButtons = new ArrayList<Button> (1);
					_pointerButtons.add(currentlyClickedButton);
					currentlyClickedButton.setPressed(down);
					if (currentlyClickedButton.isEnabled())
						update(currentlyClickedButton, counterWidget);
				}
			}
		}
		else {
			// Any exception, such as no list yet or no entry at that index, is swallowed and
			// leaves the release doing nothing.
			try {
				Button previouslyClickedButton = _pointerButtons.get(pointerIndex);
				if (previouslyClickedButton != null) {
					previouslyClickedButton.setPressed(false);
					// Removing by index shifts later entries down by one.
					_pointerButtons.remove(pointerIndex);
				}
			} catch (Exception e) { }
		}

		return hasButton;
	}
	/**
	 * Checks the increment button first, then the decrement button, and returns the first hit or
	 * null.
	 */
	private Button getButtonClicked(View counterWidget, float xFromMotionEvent, float yFromMotionEvent) {
		// Find whether the increment or decrement button lies under the given point
		int ids[] = {R.id.increment_counter_button, R.id.decrement_counter_button};
		Button button = null;
		int location[] = new int[2], locationGrid[] = new int[2];

		_gridView.getLocationOnScreen(locationGrid);
		float yFromMotionEventGrid = yFromMotionEvent + locationGrid[1]; // The event's y is relative to the grid, while button locations are relative to the screen.
																						// x position = 0 relative to the main screen & grid

		for (int i = 0; i < ids.length; i++) {
			View v = counterWidget.findViewById(ids[i]);
			v.getLocationOnScreen(location);
			int screenX = location[0], screenY = location[1];
			// The bounds are strict, so a point exactly on a button's edge counts as a miss.
			boolean buttonClicked = (screenX < xFromMotionEvent) && (xFromMotionEvent < (screenX + v.getWidth())) &&
					(screenY < yFromMotionEventGrid) && (yFromMotionEventGrid < (screenY + v.getHeight()));

			if (buttonClicked) {
				button = (Button) v;
				break;
			}
		}

		return button;
	}
	/**
	 * Applies one tap. Outside edit mode, increment adds one with a ding on multiples of ten;
	 * decrement subtracts one only while the count is positive, so nothing plays at zero. In edit
	 * mode any tap removes the counter.
	 */
	private void update(Button button, View counterWidget) {
		CounterData counterData = (CounterData) button.getTag();

		if (!_edit) {
			if (button.getId() == R.id.increment_counter_button) {
				counterData.adjustCount(1);
				LabCounterActivity.playSound(counterData.getCount() % 10 == 0 ? _dings[LabCounterActivity._theme] :
					_incrementerSounds[LabCounterActivity._theme][counterData.getColor()]);
			} else if (counterData.getCount() > 0) {
				counterData.adjustCount(-1);
				LabCounterActivity.playSound(_decrementerSounds[LabCounterActivity._theme][counterData.getColor()]);
			}
		}
		else {
			remove(counterData);
		}

		// The touch-listener path passes null, so the widget is taken as the button's grandparent
		// in the counter layout.
		updateUIElements((counterWidget == null ? (View) button.getParent().getParent() : counterWidget), counterData);
	}
	private void initializeListeners() {
		// Decrement listeners
		_decrementButtonOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CounterData counterData = (CounterData) v.getTag();
				LabCounterActivity.playSound(_decrementerSounds[LabCounterActivity._theme][counterData.getColor()]);
				counterData.adjustCount(-1);
				notifyDataSetChanged();
			}
		};
        _decrementButtonOnLongClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Set first so the touch-up that ends this press skips the decrement in
				// CounterOnTouchListener.
				_decrementLongClicked = true;
				LabCounterActivity.playSound(R.raw.alert);
				CounterData counterData = (CounterData) v.getTag();
				
				AlertDialog resetDialog = getResetDialog(counterData);
				resetDialog.show();
				// Returning true consumes the long press.
				return true;
			}
		};
	}
	/**
	 * color must be within 0 to 11.
	 */
	public static int getIncrementButtonColor(int color) { return _incrementerColors[color]; }
	/**
	 * Removes from the adapter's list and from the sample, so the two stay in step.
	 */
	public void remove(CounterData counterData) {
		super.remove(counterData);
		_sample.removeCounter(counterData);
	}
	private AlertDialog getResetDialog(final CounterData counterData) {
		Context context = getContext();
		AlertDialog.Builder resetDialogBuilder = new AlertDialog.Builder(context);

	    LinearLayout dialogLayout = new LinearLayout(context);
	    dialogLayout.setOrientation(LinearLayout.VERTICAL);
	    resetDialogBuilder.setView(dialogLayout);
	    TextView resetTitle = new TextView(context);
	    resetTitle.setText("Reset Counter");
	    dialogLayout.addView(resetTitle);
	    TextView resetMessage = new TextView(context);
	    resetMessage.setText("Are you sure you want to reset this counter?");
	    dialogLayout.addView(resetMessage);
		// The confirming "Yes" sits in the negative slot. It resets only a positive count, so an
		// already-zero counter is not flagged as changed or restamped.
		resetDialogBuilder.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
			  if (counterData.getCount() > 0) {
				  counterData.setCount(0);
				  notifyDataSetChanged();
			  }
		  }
		});
		resetDialogBuilder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {}
		});
		return resetDialogBuilder.create();
	}
	/**
	 * Inflates only when there is no view to reuse, but always rebinds, because a reused view may
	 * still show another counter.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final CounterData counterData = getItem(position);

		if (convertView == null)
			convertView = initializeUIElements(counterData, parent);

		updateUIElements(convertView, counterData);
		return convertView;
	}
	public void setEdit(boolean edit) { _edit = edit; }
	public void enableCounters(View counter, boolean enable) {
		View incButton = counter.findViewById(R.id.increment_counter_button);
		View decButton = counter.findViewById(R.id.decrement_counter_button);
		incButton.setEnabled(enable);
		decButton.setEnabled(enable);

		// Clears any pressed look left from an earlier touch when the buttons become usable again.
		if (enable) {
			incButton.setPressed(false);
			decButton.setPressed(false);
		}
	}
	public ViewGroup initializeUIElements(CounterData counterData, ViewGroup parent) {
		// Inflated without a parent, then given a ten-character category limit, touch listeners on
		// both buttons, and the reset long-press on decrement only.
		ViewGroup counterWidget = (ViewGroup) _sample.getInflater().inflate(R.layout.counter, null);

		LabCounterEditText categoryText = counterWidget.findViewById(R.id.category);
		categoryText.setTextLimit(10);
		categoryText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		Button decrementButton = counterWidget.findViewById(R.id.decrement_counter_button);
		decrementButton.setOnTouchListener(new CounterOnTouchListener());
		decrementButton.setOnLongClickListener(_decrementButtonOnLongClickListener);
		decrementButton.setTag(counterData);

		final Button incrementButton = counterWidget.findViewById(R.id.increment_counter_button);
		incrementButton.setTag(counterData);
		incrementButton.setClickable(true);
		incrementButton.setOnTouchListener(new CounterOnTouchListener());
		// On most devices each widget is at least as tall as the grid; the device-model check and
		// emulator builds get a framed background instead.
		if (!isKindleFire() && !Build.MODEL.contains("sdk")) {
			counterWidget.setMinimumHeight(_gridView.getHeight());
		}
		else {
			counterWidget.setBackgroundResource(R.drawable.counter_frame_kindle);
		}
		return counterWidget;
	}
	private void updateUIElements(View counterWidget, CounterData counterData) {
		TextView countText = counterWidget.findViewById(R.id.count);

		Button incrementButton = counterWidget.findViewById(R.id.increment_counter_button);
		Button decrementButton = counterWidget.findViewById(R.id.decrement_counter_button);
		LabCounterEditText categoryText = counterWidget.findViewById(R.id.category);
		categoryText.setText(counterData.getName());
		incrementButton.setText(counterData.getLetter());
		// Retagged on every bind, because a reused widget may have belonged to a different
		// counter.
		incrementButton.setTag(counterData);
		decrementButton.setTag(counterData);

		countText.setText("" + counterData.getCount());

		if (_edit) {
			incrementButton.setBackgroundResource(_removeIncrementerColors[counterData.getColor()]);
			// In edit mode only the increment button stays enabled, so it is the single way to
			// trigger removal.
			decrementButton.setEnabled(false);
			incrementButton.setEnabled(true);
			decrementButton.setBackgroundResource(_removeDecrementerColors[counterData.getColor()]);
		}
		else {
			incrementButton.setBackgroundResource(_incrementerColors[counterData.getColor()]);
			incrementButton.setEnabled(counterData.getCount() < maxCount);
			decrementButton.setBackgroundResource(_decrementerColors[counterData.getColor()]);
			// Copies the category text back into the data; setName flags a change only when the
			// text differs.
			counterData.setName(categoryText.getActualText());
			decrementButton.setBackgroundResource(_decrementerColors[counterData.getColor()]);
			decrementButton.setEnabled(true);
			// A long press to reset is offered only while there is something to reset.
			decrementButton.setLongClickable(counterData.getCount() > 0);
		}

		// The count and category texts are editable only in edit mode.
		countText.setEnabled(_edit);
		categoryText.setEnabled(_edit);
	}
}
