/*
 * Wraps a list so it serves both as a java.util.List and as a JList model. Each mutating call goes
 * to the wrapped list first, then fires the matching ListDataEvent to every registered listener;
 * reads pass straight through. Changes made to the wrapped list directly bypass this wrapper and
 * fire no events.
 */
package com.obvelor.util.swing;

import java.util.AbstractList;
import java.util.List;

import javax.swing.ListModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A list that is also the model of a JList: changes made through the List methods (including
 * Collections.sort and swap) are shown by the lists using it.
 *
 * @param <T> the type of the elements
 */
public class ListListModel<T> extends AbstractList<T> implements ListModel<T> {

    private final List<T> list;
    private final EventListenerList listeners = new EventListenerList();

    /**
     * @param list the list that holds the elements
     */
    public ListListModel(List<T> list) {
        this.list = list;
    }

    public T get(int index) {
        return list.get(index);
    }

    public int size() {
        return list.size();
    }

    public T set(int index, T element) {
        T old = list.set(index, element);
        // Reports only the one index; sort and swap work through set, so each element they move
        // sends its own event.
        fire(ListDataEvent.CONTENTS_CHANGED, index, index);
        return old;
    }

    public void add(int index, T element) {
        list.add(index, element);
        fire(ListDataEvent.INTERVAL_ADDED, index, index);
    }

    public T remove(int index) {
        T old = list.remove(index);
        fire(ListDataEvent.INTERVAL_REMOVED, index, index);
        return old;
    }

    public void clear() {
        int n = list.size();
        // The size is taken before clearing so the removed interval 0..n-1 can be reported; an
        // empty list fires nothing.
        list.clear();
        if (n > 0)
            fire(ListDataEvent.INTERVAL_REMOVED, 0, n - 1);
    }

    public int getSize() {
        return list.size();
    }

    public T getElementAt(int index) {
        return list.get(index);
    }

    public void addListDataListener(ListDataListener l) {
        listeners.add(ListDataListener.class, l);
    }

    public void removeListDataListener(ListDataListener l) {
        listeners.remove(ListDataListener.class, l);
    }

    private void fire(int type, int from, int to) {
        ListDataEvent e = new ListDataEvent(this, type, from, to);
        for (ListDataListener l : listeners.getListeners(ListDataListener.class)) {
            // The event type picks the listener method; any type other than added or removed is
            // delivered as contentsChanged.
            if (type == ListDataEvent.INTERVAL_ADDED)
                l.intervalAdded(e);
            else if (type == ListDataEvent.INTERVAL_REMOVED)
                l.intervalRemoved(e);
            else
                l.contentsChanged(e);
        }
    }
}
