package app.game2;

import java.util.Vector;

/**
 * Growable list that keeps its elements as text. Numbers are stored in decimal and parsed back
 * when read as ints, so one list can hold both.
 */
public final class IntList {
    private Vector items = new Vector();

    public IntList() {
    }

    /**
     * Takes the values of a packed string such as "+1+1+5", each one starting with '+'.
     */
    public IntList(String packed) {
        int start = packed.indexOf('+');
        while (start >= 0) {
            int end = packed.indexOf('+', start + 1);
            String value = end < 0 ? packed.substring(start + 1) : packed.substring(start + 1, end);
            if (value.length() > 0) {
                items.addElement(value);
            }
            start = end;
        }
    }

    public void add(int value) {
        items.addElement(String.valueOf(value));
    }

    public void add(String text) {
        items.addElement(text);
    }

    public int size() {
        return items.size();
    }

    public int get(int index) {
        return Integer.parseInt((String) items.elementAt(index));
    }

    public String getAt(int index) {
        return (String) items.elementAt(index);
    }

    /**
     * Same argument order as Vector.setElementAt: the value first, then the index.
     */
    public void set(int value, int index) {
        items.setElementAt(String.valueOf(value), index);
    }

    public void set(String text, int index) {
        items.setElementAt(text, index);
    }

    public void remove(int index) {
        items.removeElementAt(index);
    }

    /**
     * Removes the first element that holds this text, if any.
     */
    public void remove(String text) {
        items.removeElement(text);
    }

    public void clear() {
        items.removeAllElements();
    }

    /**
     * True when the list holds this text.
     */
    public boolean matches(String text) {
        return items.contains(text);
    }
}
