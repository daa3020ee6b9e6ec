/*
 * Turns a regular expression into random strings that it matches. The constructor first validates
 * the expression with Pattern. It then parses it once, by recursive descent, into a tree of Node
 * closures, with the pos field as the shared cursor: alternation, then sequence, then quantified
 * atom. Each generate call walks that tree and appends characters to one builder, so repeated
 * calls give independent results. Parsing is forgiving: anchors, word boundaries and lookarounds
 * add nothing to the output.
 */
package com.obvelor.util.text;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * Generates a random string that matches a regular expression, for test data.
 * <p>
 * Supported: literals and escapes, '.', character classes (ranges, negation, \d \w \s and their
 * negations), groups with alternation, and the quantifiers * + ? {n} {n,} {n,m}. Anchors are
 * ignored. Open-ended repeats produce at most {@link #MAX_REPEAT} extra items.
 */
public class StringGenerator {

    /** The most repeats added for '*', '+' and "{n,}". */
    public static final int MAX_REPEAT = 8;

    /**
     * One generator for all instances, so output is not reproducible from run to run.
     */
    private static final Random RANDOM = new Random();

    /** The characters chosen from for '.' and negated classes. */
    private static final String PRINTABLE;

    static {
        StringBuilder sb = new StringBuilder();
        // Builds the 95 characters from space (0x20) through '~' (0x7e); 0x7f is excluded.
        for (char c = 0x20; c < 0x7f; c++) {
            sb.append(c);
        }
        PRINTABLE = sb.toString();
    }

    /**
     * A parsed piece of the expression; generate appends one random match of that piece to sb.
     */
    private interface Node {
        void generate(StringBuilder sb, Random r);
    }

    private final String expression;
    private final Node root;
    /**
     * The parse cursor. It is only moved during construction and is unused once root is built.
     */
    private int pos;

    /**
     * @throws java.util.regex.PatternSyntaxException if the expression is not a valid regular
     * expression
     */
    public StringGenerator(String expression) {
        // A null expression is treated as "", which parses to an empty sequence, so generate
        // returns "".
        this.expression = expression == null ? "" : expression;
        // Throws for an invalid expression before parsing begins. The parser below relies on this,
        // for example for balanced parentheses and well-formed {n,m}.
        Pattern.compile(this.expression);
        pos = 0;
        root = parseAlternation();
    }

    /**
     * @return a new random string matching the expression
     */
    public String generate() {
        StringBuilder sb = new StringBuilder();
        // Every call rebuilds the string from the tree; the tree itself is never changed.
        root.generate(sb, RANDOM);
        return sb.toString();
    }

    // ------------------------------------------------------------------ parsing

    private boolean more() {
        return pos < expression.length();
    }

    private char peek() {
        return expression.charAt(pos);
    }

    /**
     * For "cat|dog" this collects two sequences and picks one uniformly at each generate call.
     */
    private Node parseAlternation() {
        final List<Node> options = new ArrayList<Node>();
        options.add(parseSequence());
        while (more() && peek() == '|') {
            pos++;
            options.add(parseSequence());
        }
        // With no '|' the sequence is returned as is, avoiding a wrapper node.
        if (options.size() == 1) {
            return options.get(0);
        }
        return new Node() {
            public void generate(StringBuilder sb, Random r) {
                options.get(r.nextInt(options.size())).generate(sb, r);
            }
        };
    }

    private Node parseSequence() {
        final List<Node> items = new ArrayList<Node>();
        // Stops at '|' and ')' without consuming them, so the enclosing alternation or group can
        // handle them.
        while (more() && peek() != '|' && peek() != ')') {
            Node atom = parseAtom();
            // A null atom, such as an anchor or lookaround, is dropped, so it contributes nothing.
            if (atom != null) {
                items.add(parseQuantifier(atom));
            }
        }
        return new Node() {
            public void generate(StringBuilder sb, Random r) {
                for (Node n : items) {
                    n.generate(sb, r);
                }
            }
        };
    }

    private Node parseQuantifier(final Node atom) {
        if (!more()) {
            return atom;
        }
        int min;
        int max;
        char c = peek();
        if (c == '*') {
            min = 0;
            max = MAX_REPEAT;
            pos++;
        } else if (c == '+') {
            min = 1;
            max = 1 + MAX_REPEAT;
            pos++;
        } else if (c == '?') {
            min = 0;
            max = 1;
            pos++;
        } else if (c == '{' && expression.indexOf('}', pos) > pos) {
            int end = expression.indexOf('}', pos);
            String spec = expression.substring(pos + 1, end);
            // For a body that is not digits, such as "{x}", the atom is returned unquantified and
            // the '{' is not consumed.
            if (!spec.matches("\\d+(,\\d*)?")) {
                return atom;
            }
            pos = end + 1;
            int comma = spec.indexOf(',');
            if (comma < 0) {
                min = Integer.parseInt(spec);
                max = min;
            } else {
                min = Integer.parseInt(spec.substring(0, comma));
                String hi = spec.substring(comma + 1);
                // "{2,}" gives min 2 and max 10, the same cap that '*' and '+' get.
                max = hi.length() == 0 ? min + MAX_REPEAT : Integer.parseInt(hi);
            }
        } else {
            return atom;
        }
        // lazy and possessive markers change matching, not what matches
        if (more() && (peek() == '?' || peek() == '+')) {
            pos++;
        }
        final int lo = min;
        final int hi = max;
        return new Node() {
            public void generate(StringBuilder sb, Random r) {
                // For "a{2,4}": lo 2, hi 4, so n = 2 + nextInt(3), which is 2, 3 or 4 copies. For
                // "{3}", lo equals hi and no random number is drawn.
                int n = lo + (hi > lo ? r.nextInt(hi - lo + 1) : 0);
                for (int i = 0; i < n; i++) {
                    atom.generate(sb, r);
                }
            }
        };
    }

    private Node parseAtom() {
        char c = peek();
        // The first character is consumed before the switch, so each case sees pos just past it.
        pos++;
        switch (c) {
            case '(':
                if (more() && peek() == '?') {
                    // (?:...), (?=...), (?!...), (?<name>...): the group body is what is generated
                    pos++;
                    // A named group "(?<name>" skips to just after '>'; a '<' followed by '=' or
                    // '!' is a lookbehind and goes to the branch below.
                    if (more() && peek() == '<' && pos + 1 < expression.length()
                            && expression.charAt(pos + 1) != '=' && expression.charAt(pos + 1) != '!') {
                        pos = expression.indexOf('>', pos) + 1;
                    } else if (more()) {
                        char kind = peek();
                        pos++;
                        // For a lookbehind, this skips the '=' or '!' that follows the '<'.
                        if (kind == '<') {
                            pos++;
                        }
                        // Lookaheads and lookbehinds are parsed only to move pos past their body
                        // and ')'; they generate nothing. A "(?:" falls through to the group
                        // below.
                        if (kind == '=' || kind == '!' || kind == '<') {
                            parseAlternation();
                            if (more()) {
                                pos++;
                            }
                            return null;
                        }
                    }
                }
                Node group = parseAlternation();
                // The closing ')' is consumed here, because parseSequence stopped in front of it.
                if (more() && peek() == ')') {
                    pos++;
                }
                return group;
            case '[':
                return chooser(parseClass());
            case '.':
                return chooser(PRINTABLE);
            // Anchors match a position, not a character, so they add nothing.
            case '^':
            case '$':
                return null;
            case '\\':
                return parseEscape();
            default:
                return literal(String.valueOf(c));
        }
    }

    private Node parseEscape() {
        if (!more()) {
            // A trailing lone backslash becomes a literal backslash.
            return literal("\\");
        }
        char c = peek();
        pos++;
        // Class escapes such as \d are tried first; the switch below sees only other letters.
        String set = classEscape(c);
        if (set != null) {
            return chooser(set);
        }
        switch (c) {
            // Boundary and anchor escapes match no character, so they give no node.
            case 'b':
            case 'B':
            case 'A':
            case 'z':
            case 'Z':
            case 'G':
                return null;
            case 'Q': {
                // \Q...\E quotes the text literally. Without a \E, the rest of the expression is
                // the literal and pos moves to the end.
                int end = expression.indexOf("\\E", pos);
                String quoted = end < 0 ? expression.substring(pos) : expression.substring(pos, end);
                pos = end < 0 ? expression.length() : end + 2;
                return literal(quoted);
            }
            default:
                // Any other escaped character, such as \. or \(, stands for itself unless
                // escapedChar maps it.
                return literal(String.valueOf(escapedChar(c)));
        }
    }

    /**
     * @return the characters of a class escape such as \d, or null when c is not one
     */
    private static String classEscape(char c) {
        // Returns a fixed set of characters for each class escape; generation picks uniformly from
        // it.
        switch (c) {
            case 'd':
                return "0123456789";
            case 'D':
                return "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
            case 'w':
                return "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_";
            case 'W':
                return " -.,;:!";
            case 's':
                return " ";
            case 'S':
                return "abcdefghijklmnopqrstuvwxyz";
            default:
                return null;
        }
    }

    /**
     * Reads a character escape after the backslash (already consumed c).
     */
    private char escapedChar(char c) {
        switch (c) {
            case 't':
                return '\t';
            case 'n':
                return '\n';
            case 'r':
                return '\r';
            case 'f':
                return '\f';
            case 'e':
                return '\u001b';
            // Reads at most two hex digits after \x, for example \x41 gives 0x41. pos is moved
            // past them.
            case 'x': {
                int len = 2;
                String hex = expression.substring(pos, Math.min(pos + len, expression.length()));
                pos += hex.length();
                return (char) Integer.parseInt(hex, 16);
            }
            case 'u': {
                String hex = expression.substring(pos, Math.min(pos + 4, expression.length()));
                pos += hex.length();
                return (char) Integer.parseInt(hex, 16);
            }
            default:
                return c;
        }
    }

    /**
     * Reads a character class after its '['.
     *
     * @return the characters it allows
     */
    private String parseClass() {
        boolean negate = false;
        if (more() && peek() == '^') {
            negate = true;
            pos++;
        }
        StringBuilder set = new StringBuilder();
        // first lets a ']' right after '[' or '[^' count as a literal member instead of closing
        // the class.
        boolean first = true;
        while (more() && (peek() != ']' || first)) {
            first = false;
            char c = peek();
            pos++;
            if (c == '[') {
                // A nested class is appended to the set, so "[a[bc]]" allows a, b and c.
                set.append(parseClass());
                continue;
            }
            if (c == '&' && more() && peek() == '&') {
                // intersections are not generated precisely; the union is used
                pos++;
                continue;
            }
            // Inside a class, \d and similar add their whole set; other escapes become one
            // character that may then start a range.
            if (c == '\\' && more()) {
                char e = peek();
                pos++;
                String esc = classEscape(e);
                if (esc != null) {
                    set.append(esc);
                    continue;
                }
                c = escapedChar(e);
            }
            // A '-' starts a range only if a character other than ']' follows, so "[a-]" holds 'a'
            // and '-' as literals.
            if (more() && peek() == '-' && pos + 1 < expression.length() && expression.charAt(pos + 1) != ']') {
                pos++;
                char hi = peek();
                pos++;
                if (hi == '\\' && more()) {
                    char e = peek();
                    pos++;
                    hi = escapedChar(e);
                }
                // "[a-e]" appends a through e. The break at MAX_VALUE stops the char from wrapping
                // to 0, which would never end the loop.
                for (char x = c; x <= hi; x++) {
                    set.append(x);
                    if (x == Character.MAX_VALUE) {
                        break;
                    }
                }
            } else {
                set.append(c);
            }
        }
        if (more()) {
            // pos is only moved if characters remain, since an unclosed class ends at the end of
            // the expression.
            pos++; // the closing ']'
        }
        if (!negate) {
            return set.toString();
        }
        // A negation is taken as its complement within PRINTABLE. For example, "[^0-9]" allows the
        // 85 printable characters that are not digits.
        StringBuilder allowed = new StringBuilder();
        for (int i = 0; i < PRINTABLE.length(); i++) {
            if (set.indexOf(String.valueOf(PRINTABLE.charAt(i))) < 0) {
                allowed.append(PRINTABLE.charAt(i));
            }
        }
        return allowed.toString();
    }

    private static Node literal(final String s) {
        return new Node() {
            public void generate(StringBuilder sb, Random r) {
                sb.append(s);
            }
        };
    }

    /**
     * Picks one character uniformly. An empty set appends nothing, so the piece adds zero
     * characters.
     */
    private static Node chooser(final String chars) {
        return new Node() {
            public void generate(StringBuilder sb, Random r) {
                if (chars.length() > 0) {
                    sb.append(chars.charAt(r.nextInt(chars.length())));
                }
            }
        };
    }
}
