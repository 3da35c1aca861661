/*
 * Single-method callback interface; implementers receive the int id passed to onCategorySelected.
 */
package com.pelnotra.prodownload.widgets;

public interface CompatActionBarNavListener {
	void onCategorySelected(int id);
}
