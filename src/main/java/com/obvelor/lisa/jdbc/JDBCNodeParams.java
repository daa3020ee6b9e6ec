package com.obvelor.lisa.jdbc;

import com.obvelor.util.CloneImplemented;

import java.io.Serializable;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

/**
 * The list of parameters of a JDBC node, backed by a Vector
 */

public class JDBCNodeParams implements CloneImplemented, Serializable, Iterable<JDBCNodeParam> {
	/**
	 * Holds the parameters in row order. Every method below delegates to this Vector.
	 */
	private Vector<JDBCNodeParam> list = new Vector<JDBCNodeParam>();
	
    /**
     * Returns a shallow copy of the backing Vector, not a JDBCNodeParams, so callers must treat
     * the result as a Vector.
     */
    public Object clone() throws CloneNotSupportedException {
		return list.clone();
	}
	/**
	 * @param index
	 * @param element
	 * @see java.util.Vector#add(int, java.lang.Object)
	 */
	public void add(int index, JDBCNodeParam element) {
		// Shifts later elements up by one. Throws if index is below 0 or above size().
		list.add(index, element);
	}
	/**
	 * @param e
	 * @return
	 * @see java.util.Vector#add(java.lang.Object)
	 */
	public boolean add(JDBCNodeParam e) {
		return list.add(e);
	}
	/**
	 * @param c
	 * @return
	 * @see java.util.Vector#addAll(java.util.Collection)
	 */
	public boolean addAll(Collection<? extends JDBCNodeParam> c) {
		return list.addAll(c);
	}
	/**
	 * @param index
	 * @param c
	 * @return
	 * @see java.util.Vector#addAll(int, java.util.Collection)
	 */
	public boolean addAll(int index, Collection<? extends JDBCNodeParam> c) {
		return list.addAll(index, c);
	}
	/**
	 * @param obj
	 * @see java.util.Vector#addElement(java.lang.Object)
	 */
	public void addElement(JDBCNodeParam obj) {
		list.addElement(obj);
	}
	/**
	 * @return
	 * @see java.util.Vector#capacity()
	 */
	public int capacity() {
		return list.capacity();
	}
	/**
	 * 
	 * @see java.util.Vector#clear()
	 */
	public void clear() {
		list.clear();
	}
	/**
	 * @param o
	 * @return
	 * @see java.util.Vector#contains(java.lang.Object)
	 */
	public boolean contains(Object o) {
		return list.contains(o);
	}
	/**
	 * @param c
	 * @return
	 * @see java.util.Vector#containsAll(java.util.Collection)
	 */
	public boolean containsAll(Collection<?> c) {
		return list.containsAll(c);
	}
	/**
	 * @param anArray
	 * @see java.util.Vector#copyInto(java.lang.Object[])
	 */
	public void copyInto(Object[] anArray) {
		// Throws if anArray is shorter than size().
		list.copyInto(anArray);
	}
	/**
	 * @param index
	 * @return
	 * @see java.util.Vector#elementAt(int)
	 */
	public JDBCNodeParam elementAt(int index) {
		// Throws ArrayIndexOutOfBoundsException when index is not below size().
		return list.elementAt(index);
	}
	/**
	 * @return
	 * @see java.util.Vector#elements()
	 */
	public Enumeration<JDBCNodeParam> elements() {
		return list.elements();
	}
	/**
	 * @param minCapacity
	 * @see java.util.Vector#ensureCapacity(int)
	 */
	public void ensureCapacity(int minCapacity) {
		list.ensureCapacity(minCapacity);
	}
	/**
	 * @param o
	 * @return
	 * @see java.util.Vector#equals(java.lang.Object)
	 */

	public boolean equals(Object o) {
		if (this == o) return true;
		// Instances are equal only when they are the same class and their lists match element by
		// element. This agrees with hashCode, which also uses only the list.
		if ((o == null) || (getClass() != o.getClass())) return false;
	
		final JDBCNodeParams that = (JDBCNodeParams) o;
	
		if (list != null ? !list.equals(that.list) : that.list != null) return false;
	
		return true;
	}
	/**
	 * @return
	 * @see java.util.Vector#firstElement()
	 */
	public JDBCNodeParam firstElement() {
		// Throws NoSuchElementException when the list is empty.
		return list.firstElement();
	}
	/**
	 * @param index
	 * @return
	 * @see java.util.Vector#get(int)
	 */
	public JDBCNodeParam get(int index) {
		return list.get(index);
	}
	/**
	 * @return
	 * @see java.util.Vector#hashCode()
	 */

	public int hashCode() {
		return list.hashCode();
	}
	/**
	 * @param o
	 * @param index
	 * @return
	 * @see java.util.Vector#indexOf(java.lang.Object, int)
	 */
	public int indexOf(Object o, int index) {
		// Searches from index onward and returns -1 when o is not found.
		return list.indexOf(o, index);
	}
	/**
	 * @param o
	 * @return
	 * @see java.util.Vector#indexOf(java.lang.Object)
	 */
	public int indexOf(Object o) {
		return list.indexOf(o);
	}
	/**
	 * @param obj
	 * @param index
	 * @see java.util.Vector#insertElementAt(java.lang.Object, int)
	 */
	public void insertElementAt(JDBCNodeParam obj, int index) {
		list.insertElementAt(obj, index);
	}
	/**
	 * @return
	 * @see java.util.Vector#isEmpty()
	 */
	public boolean isEmpty() {
		return list.isEmpty();
	}
	/**
	 * @return
	 * @see java.util.Vector#lastElement()
	 */
	public JDBCNodeParam lastElement() {
		// Throws NoSuchElementException when the list is empty.
		return list.lastElement();
	}
	/**
	 * @param o
	 * @param index
	 * @return
	 * @see java.util.Vector#lastIndexOf(java.lang.Object, int)
	 */
	public int lastIndexOf(Object o, int index) {
		return list.lastIndexOf(o, index);
	}
	/**
	 * @param o
	 * @return
	 * @see java.util.Vector#lastIndexOf(java.lang.Object)
	 */
	public int lastIndexOf(Object o) {
		return list.lastIndexOf(o);
	}
	/**
	 * @return
	 * @see java.util.Vector#listIterator()
	 */
	public ListIterator<JDBCNodeParam> listIterator() {
		return list.listIterator();
	}
	/**
	 * @param index
	 * @return
	 * @see java.util.Vector#listIterator(int)
	 */
	public ListIterator<JDBCNodeParam> listIterator(int index) {
		return list.listIterator(index);
	}
	/**
	 * @return
	 * @see java.util.Vector#listIterator()
	 */
	public Iterator<JDBCNodeParam> iterator() {
		// Vector's iterator is fail-fast. Changing the list other than through this iterator while
		// iterating throws ConcurrentModificationException.
		return list.listIterator();
	}
	/**
	 * @param index
	 * @return
	 * @see java.util.Vector#remove(int)
	 */
	public JDBCNodeParam remove(int index) {
		return list.remove(index);
	}
	/**
	 * @param o
	 * @return
	 * @see java.util.Vector#remove(java.lang.Object)
	 */
	public boolean remove(Object o) {
		// Removes only the first equal element.
		return list.remove(o);
	}
	/**
	 * @param c
	 * @return
	 * @see java.util.Vector#removeAll(java.util.Collection)
	 */
	public boolean removeAll(Collection<?> c) {
		return list.removeAll(c);
	}
	/**
	 * 
	 * @see java.util.Vector#removeAllElements()
	 */
	public void removeAllElements() {
		list.removeAllElements();
	}
	/**
	 * @param obj
	 * @return
	 * @see java.util.Vector#removeElement(java.lang.Object)
	 */
	public boolean removeElement(Object obj) {
		return list.removeElement(obj);
	}
	/**
	 * @param index
	 * @see java.util.Vector#removeElementAt(int)
	 */
	public void removeElementAt(int index) {
		list.removeElementAt(index);
	}
	/**
	 * @param c
	 * @return
	 * @see java.util.Vector#retainAll(java.util.Collection)
	 */
	public boolean retainAll(Collection<?> c) {
		return list.retainAll(c);
	}
	/**
	 * @param index
	 * @param element
	 * @return
	 * @see java.util.Vector#set(int, java.lang.Object)
	 */
	public JDBCNodeParam set(int index, JDBCNodeParam element) {
		return list.set(index, element);
	}
	/**
	 * @param obj
	 * @param index
	 * @see java.util.Vector#setElementAt(java.lang.Object, int)
	 */
	public void setElementAt(JDBCNodeParam obj, int index) {
		list.setElementAt(obj, index);
	}
	/**
	 * @param newSize
	 * @see java.util.Vector#setSize(int)
	 */
	public void setSize(int newSize) {
		// Growing pads the list with nulls, and code that reads each element, such as setData
		// calling toArray, would then throw NullPointerException.
		list.setSize(newSize);
	}
	/**
	 * @return
	 * @see java.util.Vector#size()
	 */
	public int size() {
		return list.size();
	}
	/**
	 * @param fromIndex
	 * @param toIndex
	 * @return
	 * @see java.util.Vector#subList(int, int)
	 */
	public List<JDBCNodeParam> subList(int fromIndex, int toIndex) {
		// The returned view shares storage with this list, so changes show through both ways.
		return list.subList(fromIndex, toIndex);
	}
	/**
	 * @return
	 * @see java.util.Vector#toArray()
	 */
	public Object[] toArray() {
		return list.toArray();
	}
	/**
	 * @param a
	 * @return
	 * @see java.util.Vector#toArray(T[])
	 */
	public <T> T[] toArray(T[] a) {
		return list.toArray(a);
	}
	/**
	 * @return
	 * @see java.util.Vector#toString()
	 */
	public String toString() {
		return list.toString();
	}
	/**
	 * 
	 * @see java.util.Vector#trimToSize()
	 */
	public void trimToSize() {
		list.trimToSize();
	}
}
