/*
 * A LinearLayout that, from every constructor, inflates R.layout.jb into itself and fills the
 * Spinner with id R.id.hb with four fixed choices, "Auto", "1", "2" and "3", using the platform's
 * simple spinner item and dropdown layouts. All setup happens in initialize, so no further call is
 * needed after construction.
 */
package com.pelnotra.prodownload.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.pelnotra.prodownload.R;

public class MusicSearchView extends LinearLayout {

	public MusicSearchView(Context context) {
		super(context);
		initialize();
	}

	public MusicSearchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	public MusicSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}


	private void initialize() {
		Context context = getContext();
		inflate(getContext(), R.layout.jb, this);

		Spinner spinnerEngine = (Spinner) findViewById(R.id.hb);
		String[] enginesStr = {"Auto", "1", "2", "3"};
		ArrayAdapter<String> adapterEngines = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, enginesStr);
		adapterEngines.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerEngine.setAdapter(adapterEngines);
	}
}
