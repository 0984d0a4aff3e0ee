/*
 * Keeps a string array and a parallel array of ticks, and every change to either, or to the
 * placeholder, ends in refresh, which replaces the adapter's single entry with the ticked strings
 * joined by commas. Tapping the spinner opens a multi-choice dialog built on both arrays, with
 * this class as its listener, so each tick writes straight into the selection array.
 */
package pt.teldenex.Fastories.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A Spinner whose dialog picks several of its strings. It shows the picked ones, separated by
 * commas, or the placeholder text while none is picked.
 */
public class MultiSelectSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener {

	/**
	 * items and selection stay the same length, because setItems replaces both together; the loops
	 * below index both with one counter.
	 */
	private String[] items = new String[0];
	private boolean[] selection = new boolean[0];
	private String placeholder = "";
	private final ArrayAdapter<String> simpleAdapter;

	public MultiSelectSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		simpleAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
		super.setAdapter(simpleAdapter);
		refresh();
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		// which indexes items, because the dialog's rows were built from that same array.
		selection[which] = isChecked;
		refresh();
	}

	@Override
	public boolean performClick() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMultiChoiceItems(items, selection, this);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.show();
		return true;
	}

	public void setPlaceholderText(String text) {
		placeholder = text;
		refresh();
	}

	public void setItems(String[] items) {
		this.items = items;
		// New items clear every tick, so setSelection has to come after setItems.
		selection = new boolean[items.length];
		refresh();
	}

	public void setSelection(String[] selected) {
		// Strings that are not in items are ignored: with items {"a","b","c"} and selected
		// {"c","x"}, the ticks become {false,false,true}.
		List<String> wanted = Arrays.asList(selected);
		for (int i = 0; i < items.length; i++)
			selection[i] = wanted.contains(items[i]);
		refresh();
	}

	public List<String> getSelectedStrings() {
		List<String> selected = new ArrayList<String>();
		for (int i = 0; i < items.length; i++) {
			if (selection[i])
				selected.add(items[i]);
		}
		return selected;
	}

	private void refresh() {
		String text = TextUtils.join(", ", getSelectedStrings());
		// The adapter holds exactly one entry, the text the closed spinner shows.
		simpleAdapter.clear();
		simpleAdapter.add(text.length() > 0 ? text : placeholder);
	}
}
