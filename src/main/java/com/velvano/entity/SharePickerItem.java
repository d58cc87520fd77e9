package com.velvano.entity;

/**
 * A row of the share picker: a label and an icon.
 */
public class SharePickerItem {
	private String label;
	private int iconResId;

	public SharePickerItem(String label, int iconResId) {
		this.label = label;
		this.iconResId = iconResId;
	}

	public String getLabel() {
		return label;
	}

	public int getIconResId() {
		return iconResId;
	}

	/**
	 * The label, which an ArrayAdapter shows.
	 */
	@Override
	public String toString() {
		return label;
	}
}
