package com.obvelor.util;

import java.util.LinkedList;

/**
 * Character level difference of two texts, as a list of equal, deleted and inserted runs.
 * <p>
 * The common prefix and suffix are kept as they are; the middle is compared with a longest
 * common subsequence. When the middle is too large for that, it is reported as one deletion
 * followed by one insertion.
 */
public class DiffMatchPatch {

    /** Above this many cells (length times length) the middle is not compared in detail. */
    private static final long MAX_TABLE_CELLS = 4000000L;

    public static enum Operation {
        DELETE, INSERT, EQUAL
    }

    /**
     * One run of the difference.
     */
    public static class Diff {
        public Operation operation;
        public String text;

        public Diff(Operation operation, String text) {
            this.operation = operation;
            this.text = text;
        }

        @Override
        public String toString() {
            return "Diff(" + operation + ",\"" + text + "\")";
        }
    }

    /**
     * @return the runs that turn text1 into text2, in order; adjacent runs of the same kind are
     * joined
     */
    public LinkedList<Diff> diff_main(String text1, String text2) {
        LinkedList<Diff> diffs = new LinkedList<Diff>();
        // A null text is treated as empty.
        if (text1 == null) {
            text1 = "";
        }
        if (text2 == null) {
            text2 = "";
        }
        int prefix = 0;
        int max = Math.min(text1.length(), text2.length());
        while (prefix < max && text1.charAt(prefix) == text2.charAt(prefix)) {
            prefix++;
        }
        int suffix = 0;
        // The suffix is bounded by what the prefix left, so the two never overlap. For "aa"
        // against "aaa", the prefix is 2 and the suffix 0, leaving "" against "a": one insertion.
        while (suffix < max - prefix
                && text1.charAt(text1.length() - 1 - suffix) == text2.charAt(text2.length() - 1 - suffix)) {
            suffix++;
        }
        add(diffs, Operation.EQUAL, text1.substring(0, prefix));
        String a = text1.substring(prefix, text1.length() - suffix);
        String b = text2.substring(prefix, text2.length() - suffix);
        // The product is taken as a long so it cannot overflow int. The limit allows about 2000 by
        // 2000 characters, an int table of roughly 16 MB.
        if ((long) a.length() * (long) b.length() > MAX_TABLE_CELLS) {
            add(diffs, Operation.DELETE, a);
            add(diffs, Operation.INSERT, b);
        } else {
            diffMiddle(diffs, a, b);
        }
        add(diffs, Operation.EQUAL, text1.substring(text1.length() - suffix));
        return diffs;
    }

    private void diffMiddle(LinkedList<Diff> diffs, String a, String b) {
        int n = a.length();
        int m = b.length();
        // lcs[i][j]: length of the longest common subsequence of a[i..] and b[j..]
        int[][] lcs = new int[n + 1][m + 1];
        for (int i = n - 1; i >= 0; i--) {
            for (int j = m - 1; j >= 0; j--) {
                // Equal characters extend the subsequence. Otherwise the longer of skipping a
                // character from a or from b is kept.
                lcs[i][j] = a.charAt(i) == b.charAt(j) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
            }
        }
        int i = 0;
        int j = 0;
        while (i < n && j < m) {
            if (a.charAt(i) == b.charAt(j)) {
                add(diffs, Operation.EQUAL, String.valueOf(a.charAt(i)));
                i++;
                j++;
            } else if (lcs[i + 1][j] >= lcs[i][j + 1]) {
                add(diffs, Operation.DELETE, String.valueOf(a.charAt(i)));
                i++;
            } else {
                add(diffs, Operation.INSERT, String.valueOf(b.charAt(j)));
                j++;
            }
        }
        // Whatever is left once one side runs out. At most one of the two is non-empty.
        add(diffs, Operation.DELETE, a.substring(i));
        add(diffs, Operation.INSERT, b.substring(j));
    }

    private static void add(LinkedList<Diff> diffs, Operation op, String text) {
        // Empty runs are never added, so empty texts give an empty list.
        if (text.length() == 0) {
            return;
        }
        if (!diffs.isEmpty() && diffs.getLast().operation == op) {
            // Appends to the last run, so the per-character output of diffMiddle comes out as
            // whole runs.
            diffs.getLast().text += text;
        } else {
            diffs.add(new Diff(op, text));
        }
    }
}
