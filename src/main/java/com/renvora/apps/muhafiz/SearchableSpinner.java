/*
 * Replaces the spinner's own popup with a search dialog. A tap copies the adapter's items as
 * strings into a filterable list and shows them under a text field. The tapped match is mapped
 * back to its position in the unfiltered copy, and that position is selected. The title and button
 * text are read from the fields on each tap, so setTitle and setPositiveButton must be called
 * before the user opens the spinner.
 */
package com.renvora.apps.muhafiz;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SpinnerAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import java.util.ArrayList;

/**
 * A spinner whose tap opens a dialog with a search field over its entries; picking an entry
 * selects it in the spinner.
 */
public class SearchableSpinner extends AppCompatSpinner {

	private String title;
	private String positiveButtonText;

	public SearchableSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setPositiveButton(String positiveButtonText) {
		this.positiveButtonText = positiveButtonText;
	}

	@Override
	public boolean performClick() {
		// Items are read through toString each time the spinner opens, so changes to the adapter
		// appear on the next tap.
		SpinnerAdapter spinnerAdapter = getAdapter();
		final ArrayList<String> entries = new ArrayList<>();
		for (int i = 0; i < spinnerAdapter.getCount(); i++) {
			entries.add(spinnerAdapter.getItem(i).toString());
		}
		// The list adapter gets its own copy, because filtering an ArrayAdapter replaces the list
		// it shows, while entries must keep every item for the index lookup.
		final ArrayAdapter<String> searchAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, new ArrayList<>(entries));

		EditText searchEDT = new EditText(getContext());
		ListView listView = new ListView(getContext());
		listView.setAdapter(searchAdapter);
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(searchEDT);
		layout.addView(listView);

		// A null listener still gives the button the dialog's default behaviour of dismissing.
		final AlertDialog dialog = new AlertDialog.Builder(getContext())
				.setTitle(title)
				.setView(layout)
				.setPositiveButton(positiveButtonText, null)
				.create();

		searchEDT.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				searchAdapter.getFilter().filter(s);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The filtered position is converted by its text. For example, with items A, B, C
				// and the filter "C", position 0 holds "C", which is index 2 in entries. Where
				// texts repeat, the first one wins.
				setSelection(entries.indexOf(searchAdapter.getItem(position)));
				dialog.dismiss();
			}
		});

		dialog.show();
		return true;
	}
}
