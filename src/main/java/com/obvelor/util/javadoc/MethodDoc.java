package com.obvelor.util.javadoc;

import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The signature and javadoc of a method or constructor. Parameter names and the comment are read
 * from the source of the class (see {@link ClassDoc#initialize(String[])}); without the source the
 * parameter names are those the class file holds.
 */
public class MethodDoc {

    private final Member member;
    private final String name;
    private final Class<?>[] paramTypes;
    private final Class<?> returnType;
    private final String[] paramNames;
    private final ClassDoc.Doc doc;

    public MethodDoc(Method m) {
        // Reflected names come from the class file. Without parameter names in it, they read arg0,
        // arg1 and so on.
        this(m, m.getName(), m.getParameterTypes(), m.getReturnType(), names(m.getParameters()));
    }

    public MethodDoc(Constructor<?> c) {
        // A constructor has no return type, and its name is the simple class name, as it is
        // written in the source.
        this(c, c.getDeclaringClass().getSimpleName(), c.getParameterTypes(), null, names(c.getParameters()));
    }

    private MethodDoc(Member member, String name, Class<?>[] paramTypes, Class<?> returnType, String[] reflectedNames) {
        this.member = member;
        this.name = name;
        this.paramTypes = paramTypes;
        this.returnType = returnType;
        // findInSource overwrites this array in place when it finds the declaration.
        this.paramNames = reflectedNames;
        String comment = null;
        String src = ClassDoc.getSource(member.getDeclaringClass());
        if (src != null) {
            comment = findInSource(src);
        }
        this.doc = ClassDoc.Doc.parse(comment);
    }

    private static String[] names(java.lang.reflect.Parameter[] params) {
        String[] n = new String[params.length];
        for (int i = 0; i < params.length; i++) {
            n[i] = params[i].getName();
        }
        return n;
    }

    /**
     * Finds the declaration by name and parameter types in the source; takes the parameter names
     * from it and returns the comment before it (null when there is none).
     */
    private String findInSource(String src) {
        // The pattern matches an optional doc comment, annotations, modifiers and a type, then the
        // name with its parameter list, an optional throws clause and "{".
        Pattern decl = Pattern.compile("(?:/\\*\\*((?:(?!\\*/).)*)\\*/\\s*)?"
                + "(?:@[\\w.]+(?:\\([^)]*\\))?\\s*)*[\\w\\s<>\\[\\],.?&]*?\\b"
                + Pattern.quote(name) + "\\s*\\(([^)]*)\\)\\s*(?:throws[\\w\\s,.]*)?\\{", Pattern.DOTALL);
        Matcher m = decl.matcher(src);
        // Overloads share the name, so the first declaration whose parameters match wins.
        while (m.find()) {
            List<String[]> params = splitParams(m.group(2));
            if (params.size() != paramTypes.length) {
                continue;
            }
            boolean same = true;
            for (int i = 0; i < params.size() && same; i++) {
                // Simple names are compared without generics, so "List<String>" matches
                // java.util.List. A last parameter written with "..." matches an array type.
                same = simpleName(params.get(i)[0]).equals(simpleName(JavaDocUtils.getNiceClassName(paramTypes[i])))
                        || (i == params.size() - 1 && paramTypes[i].isArray() && params.get(i)[0].endsWith("..."));
            }
            if (!same) {
                continue;
            }
            for (int i = 0; i < params.size(); i++) {
                // The names from the source replace the reflected ones.
                paramNames[i] = params.get(i)[1];
            }
            // This is null when no doc comment precedes the declaration.
            return m.group(1);
        }
        return null;
    }

    /** @return type and name of each parameter of a declaration's parameter list */
    private static List<String[]> splitParams(String list) {
        List<String[]> out = new ArrayList<String[]>();
        // depth counts angle brackets, so the comma in "Map<K, V>" does not split a parameter.
        int depth = 0;
        StringBuilder cur = new StringBuilder();
        // The added comma flushes the last parameter.
        for (char c : (list + ",").toCharArray()) {
            if (c == '<') depth++;
            if (c == '>') depth--;
            if (c == ',' && depth == 0) {
                // Annotations and "final" are removed before the type and the name are split.
                String p = cur.toString().replaceAll("@[\\w.]+(\\([^)]*\\))?", "").replaceAll("\\bfinal\\b", "").trim();
                cur.setLength(0);
                if (p.length() == 0) {
                    continue;
                }
                // The last whitespace splits the type from the name, e.g. "String... args" gives
                // "String..." and "args".
                int sp = Math.max(p.lastIndexOf(' '), p.lastIndexOf('\t'));
                if (sp < 0) {
                    continue;
                }
                String type = p.substring(0, sp).trim();
                String pname = p.substring(sp + 1).trim();
                // Brackets after the name move to the type: "int a[][]" gives type "int[][]" and
                // name "a".
                while (pname.endsWith("[]")) {
                    pname = pname.substring(0, pname.length() - 2);
                    type += "[]";
                }
                out.add(new String[] { type, pname });
            } else {
                cur.append(c);
            }
        }
        return out;
    }

    /** "java.util.List&lt;String&gt;[]" gives "List[]" */
    private static String simpleName(String type) {
        // The greedy "<.*>" removes everything from the first "<" to the last ">". "..." becomes
        // "[]", and "$" separates nested class names. For example, "Map.Entry<K, V>..." gives
        // "Entry[]".
        String t = type.replaceAll("<.*>", "").replace("...", "[]").replaceAll("\\s", "");
        int dims = t.indexOf('[');
        String base = dims < 0 ? t : t.substring(0, dims);
        String suffix = dims < 0 ? "" : t.substring(dims);
        base = base.substring(Math.max(base.lastIndexOf('.'), base.lastIndexOf('$')) + 1);
        return base + suffix;
    }

    /** @return the method name; the simple class name for a constructor */
    public String getName() {
        return name;
    }

    /** @return the type of the parameter, e.g. "java.lang.String[]" */
    public String getParamType(int i) {
        return JavaDocUtils.getNiceClassName(paramTypes[i]);
    }

    /** @return the name of the parameter */
    public String getParamName(int i) {
        return paramNames[i];
    }

    /** @return the comment on the parameter, or null */
    public String getParamDoc(int i) {
        // This is null when the parameter has no @param, or when the reflected names differ from
        // those in the comment.
        return doc.params.get(paramNames[i]);
    }

    /** @return the comment on the return value, or null */
    public String getReturnDoc() {
        return doc.returns;
    }

    /** @return e.g. "public java.lang.String format(java.lang.String pattern, int count)" */
    public String getFullSignature() {
        return getFullSignature(null);
    }

    /**
     * @param args when not null, the value of each parameter is shown after its name
     * @return the signature
     */
    public String getFullSignature(Object[] args) {
        StringBuilder sb = new StringBuilder();
        String mods = Modifier.toString(member.getModifiers());
        if (mods.length() > 0) {
            sb.append(mods).append(' ');
        }
        if (returnType != null) {
            sb.append(JavaDocUtils.makeEvenNicer(JavaDocUtils.getNiceClassName(returnType))).append(' ');
        }
        sb.append(name).append('(');
        for (int i = 0; i < paramTypes.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(JavaDocUtils.makeEvenNicer(getParamType(i))).append(' ').append(paramNames[i]);
            // When there are fewer values than parameters, the rest are shown without values. A
            // null value shows as "null".
            if (args != null && i < args.length) {
                sb.append(" = ").append(args[i]);
            }
        }
        return sb.append(')').toString();
    }

    /** @return the call with the values given, e.g. "format(x, 3)" */
    public String makeCallString(String[] values) {
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            // Values are inserted as given, with no quoting.
            sb.append(values[i]);
        }
        return sb.append(')').toString();
    }

    /** @return the signature and comment as an HTML page */
    public String getFullJavaDocHTML() {
        StringBuilder sb = new StringBuilder("<html><body>");
        // The signature is escaped because generic types hold "<" and ">". The comment text is
        // added as HTML.
        sb.append("<p><code>").append(ClassDoc.escape(getFullSignature())).append("</code></p>");
        if (doc.text.length() > 0) {
            sb.append("<p>").append(doc.text).append("</p>");
        }
        // The definition list is written only when the comment has at least one tag.
        if (!doc.params.isEmpty() || doc.returns != null || !doc.throwsDocs.isEmpty()) {
            sb.append("<dl>");
            if (!doc.params.isEmpty()) {
                sb.append("<dt><b>Parameters:</b></dt>");
                for (java.util.Map.Entry<String, String> e : doc.params.entrySet()) {
                    sb.append("<dd><code>").append(e.getKey()).append("</code> - ").append(e.getValue()).append("</dd>");
                }
            }
            if (doc.returns != null) {
                sb.append("<dt><b>Returns:</b></dt><dd>").append(doc.returns).append("</dd>");
            }
            if (!doc.throwsDocs.isEmpty()) {
                sb.append("<dt><b>Throws:</b></dt>");
                for (String[] t : doc.throwsDocs) {
                    sb.append("<dd><code>").append(t[0]).append("</code> - ").append(t[1]).append("</dd>");
                }
            }
            sb.append("</dl>");
        }
        return sb.append("</body></html>").toString();
    }
}
