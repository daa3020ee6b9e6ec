package com.obvelor.util.swing.layouts;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * A layout manager that places each component by the statements of its constraint, e.g.
 * <pre>
 *   name = 'nameL'; w = max(w, ifL.w); h = max(h, name.h)
 *   name = 'name'; x = nameL.rx + 4; h = nameL.h; place: rx = parent.rx
 *   name = 'okc'; size: y = notes.by + 4; place: y = parent.by - h; rx = parent.rx
 * </pre>
 * <ul>
 * <li>A component has the properties x, y, w, h, rx (right edge, x + w) and by (bottom edge,
 * y + h). It starts at the parent's top left corner with its preferred size. Setting rx or by
 * changes the width or height; x and y keep the size.</li>
 * <li>Statements are <code>prop = expr</code>, <code>prop += expr</code> or
 * <code>prop -= expr</code>, separated by semicolons. <code>name = 'n'</code> names the
 * component so others can refer to it (a name given to <code>add(String, Component)</code>
 * does the same).</li>
 * <li>Statements after <code>size:</code> apply only while the preferred size of the parent is
 * computed; statements after <code>place:</code> only when the components are placed in the
 * parent's actual size. The statements before either apply to both.</li>
 * <li>Expressions use numbers, + - * /, parentheses, a bare property of the component itself,
 * <code>other.prop</code>, <code>parent.prop</code>, <code>max(...)</code>, <code>min(...)</code>
 * and <code>max('regex', 'prop')</code> over every component whose name matches.
 * <code>a | b</code> gives b when a refers to a component that is missing or hidden.</li>
 * </ul>
 * A layout made with a name reads the constraints of the components added by name from the
 * resource <code>prefix/name.layout</code>, a properties file mapping component names to
 * constraints. A component with no constraint goes below the one before it, as wide as the parent.
 */
public class ExpressionLayout implements LayoutManager2 {

    private static final String X = "x", Y = "y", W = "w", H = "h", RX = "rx", BY = "by";

    private static final int GAP = 4;

    private static String resourcePrefix = "";

    /** The constraints read from the layout resource, by component name. */
    private final Properties named = new Properties();

    private final List<Component> order = new ArrayList<Component>();

    private final Map<Component, Spec> specs = new HashMap<Component, Spec>();

    public ExpressionLayout() {
    }

    /**
     * A layout whose constraints come from the resource of the given name.
     */
    public ExpressionLayout(String layoutName) {
        String file = layoutName.endsWith(".layout") ? layoutName : layoutName + ".layout";
        String path = resourcePrefix.length() == 0 ? file : resourcePrefix + "/" + file;
        InputStream in = ExpressionLayout.class.getClassLoader().getResourceAsStream(path);
        if (in != null) {
            try {
                named.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read layout " + path, e);
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }

    /**
     * The resource folder the named layouts are read from.
     */
    public static void setResourcePrefix(String prefix) {
        resourcePrefix = prefix == null ? "" : prefix;
    }

    public void addLayoutComponent(String name, Component comp) {
        String constraint = named.getProperty(name);
        Spec spec = constraint != null ? parse(constraint) : new Spec();
        if (spec.name == null)
            spec.name = name;
        add(comp, spec);
    }

    /**
     * The constraint is either an expression or, as given by add(String, Component), the name of
     * the component (whose expression the layout resource holds).
     */
    public void addLayoutComponent(Component comp, Object constraints) {
        String s = constraints == null ? null : constraints.toString().trim();
        if (s != null && (named.containsKey(s) || s.indexOf('=') < 0 && s.indexOf(':') < 0 && s.length() > 0))
            addLayoutComponent(s, comp);
        else
            add(comp, s == null ? new Spec() : parse(s));
    }

    private void add(Component comp, Spec spec) {
        order.remove(comp);
        order.add(comp);
        specs.put(comp, spec);
    }

    public void removeLayoutComponent(Component comp) {
        order.remove(comp);
        specs.remove(comp);
    }

    public Dimension preferredLayoutSize(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets in = parent.getInsets();
            Eval ev = new Eval(parent, false, in.left, in.top, 0, 0);
            int right = in.left, bottom = in.top;
            for (Component c : visible(parent)) {
                right = Math.max(right, ev.get(c, RX));
                bottom = Math.max(bottom, ev.get(c, BY));
            }
            return new Dimension(right + in.right, bottom + in.bottom);
        }
    }

    public Dimension minimumLayoutSize(Container parent) {
        return preferredLayoutSize(parent);
    }

    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets in = parent.getInsets();
            Eval ev = new Eval(parent, true, in.left, in.top,
                    parent.getWidth() - in.left - in.right, parent.getHeight() - in.top - in.bottom);
            for (Component c : visible(parent)) {
                int x = ev.get(c, X), y = ev.get(c, Y);
                c.setBounds(x, y, Math.max(0, ev.get(c, W)), Math.max(0, ev.get(c, H)));
            }
        }
    }

    public float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    public void invalidateLayout(Container target) {
    }

    private List<Component> visible(Container parent) {
        List<Component> list = new ArrayList<Component>();
        for (Component c : order) {
            if (c.getParent() == parent && c.isVisible())
                list.add(c);
        }
        return list;
    }

    // ----------------------------------------------------------------- evaluation

    /** A reference to a component that is missing or hidden. */
    private static final class MissingException extends RuntimeException {
        MissingException(String what) {
            super(what, null, false, false);
        }
    }

    /** A reference back to a property still being computed. */
    private static final class CycleException extends RuntimeException {
        final Component target;

        CycleException(Component target) {
            super(null, null, false, false);
            this.target = target;
        }
    }

    /**
     * One computation of the layout. Each property is computed when first asked for and kept;
     * a statement that leads back to a property being computed is skipped (an argument of max or
     * min that does takes the component's preferred size), so "h = max(h, field.h)" on a label and
     * "h = label.h" on its field give both the larger height. A result built from a skipped
     * statement is kept only by the component the statement led back to.
     */
    private final class Eval {
        private final boolean place;
        private final int px, py, pw, ph;
        private final List<Component> comps;
        private final Map<String, Component> byName = new HashMap<String, Component>();
        private final Map<Component, int[]> done = new HashMap<Component, int[]>();
        private final Map<Component, int[]> working = new HashMap<Component, int[]>();
        /** The components that skipped statements led back to, in the order skipped. */
        private final List<Component> skipped = new ArrayList<Component>();

        Eval(Container parent, boolean place, int px, int py, int pw, int ph) {
            this.place = place;
            this.px = px;
            this.py = py;
            this.pw = pw;
            this.ph = ph;
            this.comps = visible(parent);
            for (Component c : comps) {
                Spec s = specs.get(c);
                if (s.name != null)
                    byName.put(s.name, c);
            }
        }

        int get(Component c, String prop) {
            return prop(bounds(c), prop);
        }

        /** x, y, w, h of the component. */
        int[] bounds(Component c) {
            int[] b = done.get(c);
            if (b != null)
                return b;
            if (working.containsKey(c))
                throw new CycleException(c);
            Dimension pref = c.getPreferredSize();
            int[] cur = new int[] { px, py, pref.width, pref.height };
            working.put(c, cur);
            int mark = skipped.size();
            try {
                Spec spec = specs.get(c);
                boolean provisional = false;
                if (spec.isEmpty()) {
                    defaultPlace(c, cur);
                }
                for (Stmt st : spec.statements) {
                    if (st.phase == Stmt.SIZE && place || st.phase == Stmt.PLACE && !place)
                        continue;
                    try {
                        int v = st.expr.eval(this, cur);
                        if (st.op == '+')
                            v = prop(cur, st.prop) + v;
                        else if (st.op == '-')
                            v = prop(cur, st.prop) - v;
                        set(cur, st.prop, v);
                    } catch (CycleException e) {
                        skipped.add(e.target);
                    } catch (MissingException e) {
                        // a statement naming a missing or hidden component is left out
                    }
                }
                for (Component t : skipped.subList(mark, skipped.size()))
                    provisional |= t != c && working.containsKey(t);
                if (!provisional)
                    done.put(c, cur);
                return cur;
            } finally {
                working.remove(c);
            }
        }

        /** Below the component before it, as wide as the parent. */
        private void defaultPlace(Component c, int[] cur) {
            int i = comps.indexOf(c);
            if (i > 0)
                cur[1] = prop(bounds(comps.get(i - 1)), BY) + GAP;
            if (place)
                cur[2] = pw;
        }

        int ref(String name, String prop, int[] self, boolean inMax) {
            if ("parent".equals(name))
                return prop(new int[] { px, py, pw, ph }, prop);
            Component c = byName.get(name);
            if (c == null)
                throw new MissingException(name);
            if (inMax && working.containsKey(c) && working.get(c) != self)
                return prop(preferred(c), prop);
            return prop(working.get(c) == self ? self : bounds(c), prop);
        }

        int max(String regex, String prop, boolean max) {
            Pattern p = Pattern.compile(regex);
            Integer r = null;
            for (Map.Entry<String, Component> e : byName.entrySet()) {
                if (!p.matcher(e.getKey()).matches())
                    continue;
                int v;
                try {
                    v = prop(bounds(e.getValue()), prop);
                } catch (CycleException ex) {
                    v = prop(preferred(e.getValue()), prop);
                }
                r = r == null ? v : (max ? Math.max(r, v) : Math.min(r, v));
            }
            if (r == null)
                throw new MissingException(regex);
            return r;
        }

        private int[] preferred(Component c) {
            Dimension d = c.getPreferredSize();
            return new int[] { px, py, d.width, d.height };
        }
    }

    private static int prop(int[] b, String prop) {
        if (X.equals(prop))
            return b[0];
        if (Y.equals(prop))
            return b[1];
        if (W.equals(prop))
            return b[2];
        if (H.equals(prop))
            return b[3];
        if (RX.equals(prop))
            return b[0] + b[2];
        if (BY.equals(prop))
            return b[1] + b[3];
        throw new IllegalArgumentException("Unknown layout property " + prop);
    }

    private static void set(int[] b, String prop, int v) {
        if (X.equals(prop))
            b[0] = v;
        else if (Y.equals(prop))
            b[1] = v;
        else if (W.equals(prop))
            b[2] = v;
        else if (H.equals(prop))
            b[3] = v;
        else if (RX.equals(prop))
            b[2] = v - b[0];
        else if (BY.equals(prop))
            b[3] = v - b[1];
        else
            throw new IllegalArgumentException("Unknown layout property " + prop);
    }

    // ----------------------------------------------------------------- parsing

    private static final class Spec {
        String name;
        final List<Stmt> statements = new ArrayList<Stmt>();

        boolean isEmpty() {
            return statements.isEmpty();
        }
    }

    private static final class Stmt {
        static final int BOTH = 0, SIZE = 1, PLACE = 2;
        int phase;
        String prop;
        char op;
        Expr expr;
    }

    private interface Expr {
        int eval(Eval ev, int[] self);
    }

    private static Spec parse(String text) {
        Parser p = new Parser(text);
        Spec spec = new Spec();
        int phase = Stmt.BOTH;
        while (true) {
            String t = p.peek();
            if (t == null)
                break;
            if (t.equals(";")) {
                p.next();
                continue;
            }
            String id = p.expectIdent();
            if (p.peekIs(":")) {
                p.next();
                if ("size".equals(id))
                    phase = Stmt.SIZE;
                else if ("place".equals(id))
                    phase = Stmt.PLACE;
                else
                    throw new IllegalArgumentException("Unknown section " + id + " in layout constraint: " + text);
                continue;
            }
            String op = p.next();
            if ("name".equals(id) && "=".equals(op)) {
                spec.name = p.expectString();
                continue;
            }
            Stmt st = new Stmt();
            st.phase = phase;
            st.prop = id;
            prop(new int[4], id);
            if ("=".equals(op))
                st.op = '=';
            else if ("+=".equals(op))
                st.op = '+';
            else if ("-=".equals(op))
                st.op = '-';
            else
                throw new IllegalArgumentException("Expected = after " + id + " in layout constraint: " + text);
            st.expr = p.expression();
            spec.statements.add(st);
        }
        return spec;
    }

    private static final class Parser {
        private final String text;
        private final List<String> tokens = new ArrayList<String>();
        private int pos;
        private boolean inMax;

        Parser(String text) {
            this.text = text;
            int i = 0, n = text.length();
            while (i < n) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    int e = text.indexOf('\'', i + 1);
                    if (e < 0)
                        throw new IllegalArgumentException("Unclosed quote in layout constraint: " + text);
                    tokens.add(text.substring(i, e + 1));
                    i = e + 1;
                } else if (Character.isLetterOrDigit(c) || c == '_' || c == '.') {
                    int s = i;
                    while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_' || text.charAt(i) == '.'))
                        i++;
                    tokens.add(text.substring(s, i));
                } else if ((c == '+' || c == '-') && i + 1 < n && text.charAt(i + 1) == '=') {
                    tokens.add(text.substring(i, i + 2));
                    i += 2;
                } else {
                    tokens.add(String.valueOf(c));
                    i++;
                }
            }
        }

        String peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        boolean peekIs(String s) {
            return s.equals(peek());
        }

        String next() {
            if (pos >= tokens.size())
                throw new IllegalArgumentException("Unexpected end of layout constraint: " + text);
            return tokens.get(pos++);
        }

        String expectIdent() {
            String t = next();
            if (!Character.isLetter(t.charAt(0)) && t.charAt(0) != '_')
                throw new IllegalArgumentException("Unexpected '" + t + "' in layout constraint: " + text);
            return t;
        }

        String expectString() {
            String t = next();
            if (t.charAt(0) != '\'')
                throw new IllegalArgumentException("Expected a quoted name in layout constraint: " + text);
            return t.substring(1, t.length() - 1);
        }

        /** expression := sum ('|' sum)* */
        Expr expression() {
            Expr e = sum();
            while (peekIs("|")) {
                next();
                final Expr first = e, second = sum();
                e = new Expr() {
                    public int eval(Eval ev, int[] self) {
                        try {
                            return first.eval(ev, self);
                        } catch (MissingException ex) {
                            return second.eval(ev, self);
                        }
                    }
                };
            }
            return e;
        }

        Expr sum() {
            Expr e = product();
            while (peekIs("+") || peekIs("-")) {
                final boolean plus = next().equals("+");
                final Expr a = e, b = product();
                e = new Expr() {
                    public int eval(Eval ev, int[] self) {
                        int l = a.eval(ev, self);
                        return plus ? l + b.eval(ev, self) : l - b.eval(ev, self);
                    }
                };
            }
            return e;
        }

        Expr product() {
            Expr e = unary();
            while (peekIs("*") || peekIs("/")) {
                final boolean times = next().equals("*");
                final Expr a = e, b = unary();
                e = new Expr() {
                    public int eval(Eval ev, int[] self) {
                        int l = a.eval(ev, self);
                        int r = b.eval(ev, self);
                        return times ? l * r : (r == 0 ? 0 : l / r);
                    }
                };
            }
            return e;
        }

        Expr unary() {
            if (peekIs("-")) {
                next();
                final Expr e = unary();
                return new Expr() {
                    public int eval(Eval ev, int[] self) {
                        return -e.eval(ev, self);
                    }
                };
            }
            return primary();
        }

        Expr primary() {
            String t = next();
            if (t.equals("(")) {
                Expr e = expression();
                expect(")");
                return e;
            }
            if (Character.isDigit(t.charAt(0))) {
                final int v = Integer.parseInt(t);
                return new Expr() {
                    public int eval(Eval ev, int[] self) {
                        return v;
                    }
                };
            }
            if (t.equals("max") || t.equals("min")) {
                final boolean max = t.equals("max");
                expect("(");
                if (peek() != null && peek().startsWith("'")) {
                    final String regex = expectString();
                    expect(",");
                    final String prop = expectString();
                    expect(")");
                    return new Expr() {
                        public int eval(Eval ev, int[] self) {
                            return ev.max(regex, prop, max);
                        }
                    };
                }
                final List<Expr> args = new ArrayList<Expr>();
                boolean outer = inMax;
                inMax = true;
                args.add(expression());
                while (peekIs(",")) {
                    next();
                    args.add(expression());
                }
                inMax = outer;
                expect(")");
                return new Expr() {
                    public int eval(Eval ev, int[] self) {
                        int r = args.get(0).eval(ev, self);
                        for (int i = 1; i < args.size(); i++) {
                            int v = args.get(i).eval(ev, self);
                            r = max ? Math.max(r, v) : Math.min(r, v);
                        }
                        return r;
                    }
                };
            }
            int dot = t.lastIndexOf('.');
            if (dot < 0) {
                final String prop = t;
                prop(new int[4], prop);
                return new Expr() {
                    public int eval(Eval ev, int[] self) {
                        return prop(self, prop);
                    }
                };
            }
            final String name = t.substring(0, dot), prop = t.substring(dot + 1);
            final boolean orPreferred = inMax;
            prop(new int[4], prop);
            return new Expr() {
                public int eval(Eval ev, int[] self) {
                    return ev.ref(name, prop, self, orPreferred);
                }
            };
        }

        void expect(String s) {
            String t = next();
            if (!s.equals(t))
                throw new IllegalArgumentException("Expected '" + s + "' but found '" + t + "' in layout constraint: " + text);
        }
    }
}
