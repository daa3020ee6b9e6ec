package com.obvelor.util.helpers;

/**
 * A chain of converters that turn objects into text: each converter handles the objects it knows
 * and passes the others on to its successor.
 */
public abstract class ToStringConverter {

    /**
     * A null successor ends the chain.
     */
    private final ToStringConverter successor;

    /**
     * @param successor the converter asked when this one does not handle an object; may be null
     */
    public ToStringConverter(ToStringConverter successor) {
        this.successor = successor;
    }

    /**
     * @return whether this converter writes the object
     */
    protected abstract boolean isHandler(Object obj);

    /**
     * Appends the text of an object this converter handles.
     *
     * @return sb
     */
    protected abstract StringBuilder toStringBuilder(Object obj, StringBuilder sb);

    /**
     * @return the object's text, from the first converter of the chain that handles it; "" when
     * none does
     */
    public String toString(Object obj) {
        return append(obj, new StringBuilder()).toString();
    }

    /**
     * This converter is asked first, then each successor in turn. The first that handles the
     * object writes into the shared builder.
     */
    private StringBuilder append(Object obj, StringBuilder sb) {
        if (isHandler(obj)) {
            return toStringBuilder(obj, sb);
        }
        if (successor != null) {
            return successor.append(obj, sb);
        }
        // When no converter handles the object, nothing is appended and toString gives "".
        return sb;
    }
}
