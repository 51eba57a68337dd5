/*
 * An EditText that shows its text cut to textLimit characters plus "..." while not being edited,
 * and keeps the full text in actualText. A touch on an enabled field starts editing and shows the
 * full text. Losing focus or a setEnabled call ends editing and re-applies the current text, which
 * saves the edits and shortens them again.
 */
package com.calbevel.labcounter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class LabCounterEditText extends EditText {
	
	private CharSequence actualText;
	private int textLimit = 20;
	private boolean editing = false;

	public LabCounterEditText(Context context) {
		super(context);
		setOnFocusChangeListener();
	}

	public LabCounterEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnFocusChangeListener();
	}
	
	public LabCounterEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnFocusChangeListener();
	}
	
	private void setOnFocusChangeListener() {
		
		this.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == false && editing) {
					editing = false;
					// Re-setting the edited text stores it as actualText and truncates it again,
					// now that editing is false.
					setText(getText().toString());
				}
			}
        });
	}

	public static String ellipsize(String string, int maxChars) {
		String result = string;
		if (string.length() > maxChars) {
			// Example: a 35-character string with maxChars 30 becomes its first 30 characters plus
			// "...", 33 in total.
			result = string.subSequence(0, maxChars) + "...";
		}
		return result;
	}

	@Override
	public void setText(CharSequence text, BufferType type) {		
	   // Recorded before truncation, so actualText always holds the full text passed in.
	   actualText = text;
	   // Example: with limit 20, a 25-character name shows 20 characters plus "..."; while
	   // editing, nothing is cut.
	   if (text != null && text.length() > textLimit && editing == false) {
		   text = text.subSequence(0, textLimit) + "...";
	   }	   
	   super.setText(text, type);
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (editing) {
			editing = false;
			// Disabling or enabling during an edit commits the edit first.
			setText(getText().toString());
		}
		super.setEnabled(enabled);
	}	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (this.isEnabled() && !editing) {
			editing = true;
			setText(actualText);
		}
		return super.onTouchEvent(event);
	}

	public String getActualText() {
		// While editing, the displayed text is the full text including unsaved keystrokes, so it
		// is returned instead of actualText.
		return (editing || actualText == null ? getText() : actualText).toString();
	}
	
	public void setTextLimit(int textLimit) {
		this.textLimit = textLimit;
	}
}
