package com.obvelor.lisa.swing.common;

import com.obvelor.lisa.annotations.NonNls;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;

import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleIcon;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;

/**
 * Utilities meant only for swing clients.
 */
public class Utils {

    /**
     * Void, Number and String are not wrappers of primitives, but membership in this list is what
     * makes isComplexType treat them as simple.
     */
    private static final List PRIMITIVE_WRAPPER_CLASSES = Arrays.asList(new Class[] {
        java.lang.Void.class,
        java.lang.Boolean.class,
        java.lang.Byte.class,
        java.lang.Character.class,
        java.lang.Double.class,
        java.lang.Float.class,
        java.lang.Integer.class,
        java.lang.Long.class,
        java.lang.Number.class,
        java.lang.Short.class,
        java.lang.String.class
    });
    
    /**
     * Compare 2 strings for equality. Handle null String cases.
     *
     * @param str1 string one
     * @param str2 string two
     *
     * @return true if both strings are equal or both are null, false if they are different or only one is null
     *
     */
    public static boolean equals(String str1, String str2) {
        if (str1 == null && str2 == null) {
            return true;
        }

        if (str1 == null) {
            return false;
        }

        if (str2 == null) {
            return false;
        }

        return str1.equals(str2);
    }

    /**
     * Compare 2 strings for equality. Handle null String cases.
     * Empty string and null string should be treated as equals in this
     * method.
     * <br> examples:
     * <li> null - null -> true
     * <li> null - "" -> true
     * <li> "" - null -> true
     *
     * @param str1 string one
     * @param str2 string two
     *
     * @return true if both strings are equal or one is null and the other is blank(empty string)
     *
     */
    public static boolean equalsIgnoreEmptyString(String str1, String str2) {
        if (str1 == null) {
            // Null and "" are treated as equal; any other non-null value differs from null.
            return (str2 == null || "".equals(str2) ? true : false);
        }

        if (str2 == null) {
            return ("".equals(str1) ? true : false);
        }

        // Both are non-null here, so ordinary case-sensitive equality applies and "" equals only
        // "".
        return str1.equals(str2);
    }

    /**
     * Method that appends the elements of a String array to a string. Using
     * toString on a array will return the id of the array object not the object
     * values.
     *
     * @param array an array of strings
     * @param separator string to separator the values
     *
     * @return a string consisting of the values in the string array
     *
     */
    public static String toString(String[] array, String separator) {
        // An empty array yields "" while a null array yields null; a null element is appended as
        // the text "null".
        if (array == null) {
            return null;
        }
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < array.length; i++) {
            buf.append(array[i]);

            if ((i + 1) < array.length) {
                buf.append(separator);
            }
        }

        return buf.toString();
    }

    /**
     * Create a String that is valid XML. Strip invalid characters out of
     * String.
     *
     * @param text original String
     *
     * @return String the text String with invalid XML characters repaced with ?
     *
     */
    public static String toSafeXMLString(String text) {
        if (text == null) {
            return null;
        }

        char[] chars = text.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            if (!isValidXMLChar(chars[i])) {
                chars[i] = '?';
            }
        }

        return new String(chars);
    }

    /**
     * Check to see if character is valid XML.
     *
     * @param ch character to check
     *
     * @return boolean true if character is valid XML, false otherwise
     *
     *
     **/
    private static boolean isValidXMLChar(char ch) {
        switch (ch) {
            case 0x9:  // tab
            case 0xA:  // new line
            case 0xD:  // carriage return
                return true;

            default:
                // Values of ch are at most 0xFFFF, so the range 0x10000 to 0x10ffff never matches;
                // each half of a surrogate pair falls between 0xd7ff and 0xe000 and is replaced
                // with '?'.
                return (ch >= 0x20 && ch <= 0xd7ff) ||
                       (ch >= 0xe000 && ch <= 0xfffd) ||
                       (ch >= 0x10000 && ch <= 0x10ffff);
        }
    }

    /**
     * Removes quotes from a String.
     *
     * @param s string with quotes
     *
     * @return string w/o quotes
     */
    public static String unquoteParameter(String s) {
        if (s == null) {
            return null;
        }

        if (isQuoted(s)) {
            return s.substring(1, s.length() - 1);
        } else {
            return s;
        }
    }

    /**
     * check if a string is quoted.
     *
     * @param str string to check
     *
     * @return true if string is quoted
     */
    private static boolean isQuoted(String str) {
        // The length must exceed 1 so that a lone quote is not taken as both the opening and
        // closing quote.
        return (str.length() > 1) && str.startsWith("\"") && str.endsWith("\"");
    }

    /**
     * Add quotes if needed.
     *
     * @param s string to add quotes to
     *
     * @return string with quotes
     */
    public static String quoteParameter(String s) {
        if ((s == null) || isQuoted(s)) {
            return s;
        }

        // Only a space triggers quoting; tabs and embedded quotes are left as they are.
        if (s.indexOf(" ") > -1) {
            return "\"" + s + "\"";
        }

        return s;
    }

    /**
     * Get icon description.
     * @return icon description
     */
    public static String getIconDescription(Component component) {
        if (component == null) {
            return null;
        }
        
        String iconDescription = null;
        AccessibleContext context = component.getAccessibleContext();
        if (context != null) {
            AccessibleIcon[] icons = context.getAccessibleIcon();
            if (icons != null && icons.length > 0) {
                iconDescription = icons[0].getAccessibleIconDescription();
                if (iconDescription != null) {
                    // Both separators are stripped so that either a "/" or a "\\" path reduces to
                    // the file name, for example "a/b\\c.png" becomes "c.png".
                    iconDescription = iconDescription.substring(iconDescription.lastIndexOf("/") + 1);
                    iconDescription = iconDescription.substring(iconDescription.lastIndexOf("\\") + 1);
                }
            }
        }
        
        return iconDescription;
    }
    
    /**
     * Center a window relative to another window.
     *
     * @param parent The centering window
     * @param child The window to center
     */
    public static void centerWindow(Window parent, Window child) {
        if (parent == null || child == null) {
            return;
        }
        Point p = parent.getLocation();
        Dimension parentSize = parent.getSize();
        Dimension childSize = child.getSize();
        // A child larger than the parent gives a negative offset, so it is placed up and to the
        // left of the parent's origin.
        int x = p.x + (parentSize.width - childSize.width) / 2;
        int y = p.y + (parentSize.height - childSize.height) / 2;
        child.setLocation(new Point(x, y));
    }

    /**
     * Register an Escape key stroke action on the specified dialog.
     *
     * @param dialog where to add the action
     * @param actionMapKey the map key referencing the action
     * @param action the action to be registered
     */
    public static void registerEscapeKeyAction(JDialog dialog, @NonNls Object actionMapKey, Action action) {
        // The cast only selects the RootPaneContainer overload; JDialog already implements that
        // interface.
        registerEscapeKeyAction( (RootPaneContainer) dialog, actionMapKey, action);
    }
    /**
     * Register an Escape key stroke action on the specified dialog.
     *
     * @param dialog where to add the action
     * @param actionMapKey the map key referencing the action
     * @param action the action to be registered
     */
    public static void registerEscapeKeyAction(RootPaneContainer dialog, @NonNls Object actionMapKey, Action action) {
        if (dialog == null) {
            return;
        }
        JRootPane rootPane = dialog.getRootPane();
        // This input map fires while focus is anywhere inside the root pane, not only on the pane
        // itself.
        InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), actionMapKey);
        ActionMap actionMap = rootPane.getActionMap();
        actionMap.put(actionMapKey, action);
    }

    /**
     * Register a Return/Enter key stroke action on the specified dialog.
     *
     * @param dialog where to add the action
     * @param actionMapKey the map key referencing the action
     * @param action the action to be registered
     */
    public static void registerReturnKeyAction(JDialog dialog, @NonNls Object actionMapKey, Action action) {
        if (dialog == null) {
            return;
        }
        JRootPane rootPane = dialog.getRootPane();
        InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), actionMapKey);
        ActionMap actionMap = rootPane.getActionMap();
        actionMap.put(actionMapKey, action);
    }

    /**
     * Get lowest component type in hierarchy.
     */
    public static Class getBaseType(Class realValueClass) {
        if (realValueClass == null) {
            return null;
        }
        Class baseType = realValueClass;
        
        // Peels every array dimension, so int[][] yields int.
        while (baseType.isArray()) {
            baseType = baseType.getComponentType();
        }
        return baseType;
    }
    
    /**
     * Check if the class is of complex type or not.
     */
    public static boolean isComplexType(Class clazz) {
        if (clazz == null) {
            return false;
        }

        // get last dimension if clazz is an array
        clazz = getBaseType(clazz);

        // The array dimensions were removed first, so int[] is treated as simple, just like int.
        if (clazz.isPrimitive()) {
            return false;
        }

        // not a primitive, but a listed wrapper class still counts as a simple type
        boolean simple = PRIMITIVE_WRAPPER_CLASSES.contains(clazz);        
        return !simple;
    }
    
    /**
     * Check if the class is a primitive or primitive wrapper type.
     */
    public static boolean isPrimitiveType(Class clazz) {
        if (clazz == null) {
            return false;
        }

        // The null check comes first because isComplexType returns false for null, and negating
        // that would report null as primitive.
        return !isComplexType(clazz);
    }
    
    /**
     * Private constructor, this is a utility class only
     */
    private Utils() {
        super();
    }
}
