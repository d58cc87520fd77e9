/*
 * Wraps a cursor adapter so that a header row comes before the first row of each letter section,
 * with sections taken from an AlphabetIndexer on cursor column 1. buildSections records, for each
 * section present, its header's list position and how many headers come before it; getItem,
 * getView and getItemViewType use these maps to convert between list positions and cursor rows. It
 * also serves as the list's SectionIndexer, and notifyDataSetChanged rebuilds the maps before
 * notifying.
 */
package com.velvano.android.activities.onetoone;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.velvano.android.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class SeparatedContactsAdapter extends SimpleCursorAdapter implements
		SectionIndexer {

	/**
	 * Maps a used section to the number of headers that come before it, which is its index among
	 * the used sections.
	 */
	private HashMap<Integer, Integer> sectionToOffset;
	/**
	 * After buildSections, maps each used section to its header's list position; as a TreeMap it
	 * iterates sections in ascending order.
	 */
	private TreeMap<Integer, Integer> sectionToPosition;
	private AlphabetIndexer indexer;
	private int[] usedSectionNumbers;
	private LayoutInflater mInflater;

	private static final int TYPE_NORMAL = 0;
	private static final int TYPE_HEADER = 1;
	private static final int TYPE_COUNT = 2;

	public SeparatedContactsAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);
		this.mInflater = LayoutInflater.from(context);
		buildSections(c);
	}

	/**
	 * Builds the section maps for the given cursor.
	 */
	private void buildSections(Cursor c) {
		if (indexer == null)
			indexer = new AlphabetIndexer(c, 1, "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		else
			indexer.setCursor(c);
		sectionToPosition = new TreeMap<Integer, Integer>();
		sectionToOffset = new HashMap<Integer, Integer>();

		// map each used section to its first cursor row, then shift that row
		// by the number of header rows placed before it
		for (int i = super.getCount() - 1; i >= 0; i--) {
			// Going from the last row up leaves each section mapped to its smallest row. Example:
			// rows 0-2 under A and 3-4 under C give A to 0 and C to 3, then after the shift A to 0
			// and C to 4.
			sectionToPosition.put(indexer.getSectionForPosition(i), i);
		}

		usedSectionNumbers = new int[sectionToPosition.keySet().size()];
		int i = 0;
		for (Integer sec : sectionToPosition.keySet()) {
			sectionToOffset.put(sec, i);
			usedSectionNumbers[i++] = sec;
		}

		for (Integer sec : sectionToPosition.keySet()) {
			int pos = sectionToPosition.get(sec);
			pos += sectionToOffset.get(sec);
			// Replacing the value of an existing key is not a structural change, so this is
			// allowed while iterating keySet.
			sectionToPosition.put(sec, pos);
		}
	}

	@Override
	public void notifyDataSetChanged() {
		buildSections(getCursor());
		super.notifyDataSetChanged();
	}

	public int getCount() {
		// Adds one row per used section, while an empty cursor still yields zero rows.
		return super.getCount()==0?0:super.getCount() + usedSectionNumbers.length;
	}

	public Object getItem(int position) {
		// Example: position 5 in section C, with offset 1, gives cursor row 5 - 1 - 1 = 3,
		// removing the earlier headers and C's own header.
		if (getItemViewType(position) == TYPE_NORMAL)
			return super.getItem(position
					- sectionToOffset.get(getSectionForPosition(position)) - 1);
		else
			return null;
	}

	@Override
	public int getPositionForSection(int section) {
		int pos = 0;
		if (!sectionToOffset.containsKey(section)) {
			// fall back to the first used section after the requested one
			int i = 0;
			int max = usedSectionNumbers.length;
			// Moves to the first used section at or after the one requested, or to the end of the
			// list when none follows.
			while (i < max && section > usedSectionNumbers[i]) {
				i++;
			}
			if (i == max) {
				pos = getCount();
			} else {
				pos = indexer.getPositionForSection(usedSectionNumbers[i]);
				pos += sectionToOffset.get(usedSectionNumbers[i]);
			}
		} else {
			pos = indexer.getPositionForSection(section);
			pos += sectionToOffset.get(section);
		}
		return pos;
	}

	@Override
	public int getSectionForPosition(int position) {
		int i = 0;
		int max = usedSectionNumbers.length;
		
		// Counts the used sections whose header is at or before position; the last one counted
		// holds it. Example: position 4 passes A at 0 and C at 4, so it belongs to C.
		while (i < max && position >= sectionToPosition.get(usedSectionNumbers[i])) {
			i++;
		}
		return usedSectionNumbers[i-1];
	}

	@Override
	public Object[] getSections() {
		return indexer.getSections();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != TYPE_HEADER;
	}

	@Override
	public int getItemViewType(int position) {
		// A row is a header exactly when it is its own section's header position.
		return position == getPositionForSection(getSectionForPosition(position)) ? TYPE_HEADER
				: TYPE_NORMAL;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = this.getItemViewType(position);
		View v;
		if (type == TYPE_HEADER) {
			if (convertView == null){
				v = this.mInflater.inflate(R.layout.contacts_row_header, parent, false);
			}else{
				v = convertView;
			}
			TextView header = (TextView) v.findViewById(R.id.contacts_header_text);
			header.setText((String) getSections()[getSectionForPosition(position)]);
		} else {
			// The cursor row is computed as in getItem before delegating to the cursor adapter.
			v = super.getView(position - sectionToOffset.get(getSectionForPosition(position)) - 1, convertView, parent);
		}
		return v;
	}

}
