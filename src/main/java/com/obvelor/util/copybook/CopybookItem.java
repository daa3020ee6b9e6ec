package com.obvelor.util.copybook;

import java.util.ArrayList;
import java.util.List;

/**
 * One data description entry of a copybook: a group (with children) or an elementary item (with a
 * picture).
 */
final class CopybookItem {

    enum Usage { DISPLAY, BINARY, PACKED, FLOAT, DOUBLE }

    final int level;
    final String name;
    final List<CopybookItem> children = new ArrayList<CopybookItem>();

    String picture;
    Usage usage = Usage.DISPLAY;
    int occurs = 1;
    String dependingOn;
    String redefines;
    boolean signLeading;
    boolean signSeparate;

    // worked out from the picture
    boolean numeric;
    boolean signed;
    int digits;
    int scale;
    int displayLength;

    CopybookItem(int level, String name) {
        this.level = level;
        this.name = name;
    }

    /**
     * An item without a picture is a group, except FLOAT and DOUBLE items, which take no picture
     * but are elementary.
     */
    boolean isGroup() {
        return picture == null && usage != Usage.FLOAT && usage != Usage.DOUBLE;
    }

    /** Works out type, digits, scale and display length from the picture. */
    void analysePicture() {
        if (picture == null) {
            return;
        }
        // Repeat counts are expanded first so each character can be counted. "S9(3)V99" becomes
        // "S999V99", giving 5 digits, scale 2 and a display length of 5.
        String pic = expand(picture.toUpperCase());
        // Any character other than S, 9, V and P makes the item text.
        numeric = pic.matches("[S9VP]+");
        signed = pic.indexOf('S') >= 0;
        boolean afterV = false;
        for (char c : pic.toCharArray()) {
            switch (c) {
                // S, V and P take no display position. A separate sign is added below.
                case 'S':
                    break;
                case 'V':
                    afterV = true;
                    break;
                case 'P':
                    break;
                case '9':
                    digits++;
                    if (afterV) scale++;
                    displayLength++;
                    break;
                default:
                    displayLength++;
            }
        }
        if (numeric && signed && signSeparate) {
            displayLength++;
        }
    }

    /** "X(3)9(2)" gives "XXX99" */
    private static String expand(String pic) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pic.length(); i++) {
            char c = pic.charAt(i);
            if (c == '(') {
                int close = pic.indexOf(')', i);
                int n = Integer.parseInt(pic.substring(i + 1, close).trim());
                // The count repeats the character written just before the parenthesis.
                char rep = sb.charAt(sb.length() - 1);
                for (int k = 1; k < n; k++) {
                    sb.append(rep);
                }
                // The loop's increment then steps past the ')'.
                i = close;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** @return the bytes one occurrence takes */
    int length() {
        if (isGroup()) {
            int len = 0;
            for (CopybookItem c : children) {
                // A redefining child reuses the bytes of the item it redefines, so it adds
                // nothing.
                if (c.redefines == null) {
                    len += c.length() * c.occurs;
                }
            }
            return len;
        }
        switch (usage) {
            case FLOAT:
                return 4;
            case DOUBLE:
                return 8;
            case PACKED:
                // Two digits go in each byte, with the last half byte for the sign. 5 digits take
                // 3 bytes, and so do 4, with a leading zero digit.
                return digits / 2 + 1;
            case BINARY:
                // Up to 4 digits take 2 bytes, up to 9 take 4, and more take 8.
                return digits <= 4 ? 2 : digits <= 9 ? 4 : 8;
            default:
                return displayLength;
        }
    }
}
