/*
 * Toggles the checkbox that belongs to a JList's selected row when the user clicks the list or
 * presses the space key. The list and the checkbox vector are held through soft references, so
 * toggling quietly stops if either has been reclaimed. Index i in the vector must be the checkbox
 * for row i of the list.
 */
package com.obvelor.lisa.editor;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JList;

/*****************************************************************************
 * Listens for clicks and the space key on a JList row and toggles the checkbox
 * that belongs to the selected row
 ****************************************************************************/
class CheckBoxSelectionListener implements MouseListener, KeyListener {

	//
	// Instance vars
	//

	private Reference rlist, rcboxes;

	//
	// Constructor
	//

	public CheckBoxSelectionListener(JList l, Vector boxes) {
		// Soft references keep the listener from holding the list and boxes in memory on its own.
		rlist = new SoftReference(l);
		rcboxes = new SoftReference(boxes);
	}

	/**
	 * Swaps in a new vector. Its order must match the list rows.
	 */
	public void setCheckBoxesVector(Vector all) {
		rcboxes = new SoftReference(all);
	}

	//
	// API
	//

	public void mouseClicked(MouseEvent e) {
		doSelect();
	}

	public void doSelect() {
		JList list = (JList) rlist.get();
		Vector cboxes = (Vector) rcboxes.get();
		if (list == null || cboxes == null)
			return;
		// With no selection the index is -1, and nothing is toggled.
		int idx = list.getSelectedIndex();
		if (idx < 0)
			return;
		// An index past the end of the vector throws, so the vector needs at least as many boxes
		// as the list has rows.
		JCheckBox cb = (JCheckBox) cboxes.elementAt(idx);
		cb.setSelected(!cb.isSelected());
		// Repaint so the row redraws with the new checkbox state.
		list.repaint();
	}

	public void keyPressed(KeyEvent e) {
		// Uses the character on key press, so only the space key toggles the box.
		if (e.getKeyChar() == ' ') {
			doSelect();
		}
	}

	// stubs
	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}

	public void keyReleased(KeyEvent e) {
	}

}
