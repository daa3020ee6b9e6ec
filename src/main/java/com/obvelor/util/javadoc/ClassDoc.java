/*
 * Reads a class's javadoc from its source file, found through a static source path and cached per
 * file. initialize sets the path and empties the cache. getSource walks to the top-level class,
 * tries each path entry as a directory or a zip or jar, and caches the text or null. The
 * constructor takes the comment directly before the class declaration, and Doc.parse splits it
 * into a description and @param, @return and @throws tags, which getShortDoc and
 * getFullJavaDocHTML render.
 */
package com.obvelor.util.javadoc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The javadoc of a class, read from its source. The sources are looked for on the source path set
 * with {@link #initialize(String[])}: directories and zip or jar files of sources.
 */
public class ClassDoc {

    private static final Log log = LogFactory.getLog(ClassDoc.class);

    /**
     * Replaced as a whole by initialize, never modified in place, so getSource can iterate it
     * without holding the lock.
     */
    private static volatile List<String> sourcePath = Collections.emptyList();
    /**
     * Maps a file name such as "com/x/Outer.java" to its text, guarded by its own monitor; a null
     * value records that no path entry had the file, so that miss is not searched again until
     * initialize clears the map.
     */
    private static final Map<String, String> sources = new HashMap<String, String>();

    /**
     * Lazy match up to the first period followed by whitespace or the end, so "Uses v1.2 now.
     * More." gives "Uses v1.2 now.".
     */
    private static final Pattern FIRST_SENTENCE = Pattern.compile("^(.*?\\.)(\\s|$)", Pattern.DOTALL);

    private final Class<?> cls;
    private final Doc doc;

    /**
     * A parsed javadoc comment: the description and the block tags.
     */
    static final class Doc {
        String text = "";
        final Map<String, String> params = new LinkedHashMap<String, String>();
        String returns;
        final List<String[]> throwsDocs = new ArrayList<String[]>();

        static Doc parse(String comment) {
            Doc d = new Doc();
            // A null comment gives an empty description and no tags.
            if (comment == null) {
                return d;
            }
            StringBuilder body = new StringBuilder();
            for (String line : comment.split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("*")) {
                    line = line.substring(1).trim();
                }
                body.append(line).append('\n');
            }
            // The leading newline lets a tag on the first line split off as well, leaving an empty
            // description; "Reads.\n@param in the stream" gives the text "Reads." and params
            // {in=the stream}.
            String[] parts = ("\n" + body).split("\n(?=@)");
            d.text = parts[0].trim();
            for (int i = 1; i < parts.length; i++) {
                String tag = parts[i].trim();
                // At most three words, so the rest of a tag, line breaks included, stays in the
                // last one; a repeated @param name overwrites the earlier entry, nameless @param
                // or @throws tags and all other tags are dropped.
                String[] words = tag.split("\\s+", 3);
                if (words[0].equals("@param") && words.length > 1) {
                    d.params.put(words[1], words.length > 2 ? words[2].trim() : "");
                } else if (words[0].equals("@return")) {
                    // Cut from the whole tag, so a bare @return gives an empty string rather than
                    // null.
                    d.returns = tag.substring("@return".length()).trim();
                } else if ((words[0].equals("@throws") || words[0].equals("@exception")) && words.length > 1) {
                    d.throwsDocs.add(new String[] { words[1], words.length > 2 ? words[2].trim() : "" });
                }
            }
            return d;
        }
    }

    public ClassDoc(Class<?> cls) {
        this.cls = JavaDocUtils.translateGeneratedProxy(cls);
        String src = getSource(this.cls);
        String comment = null;
        if (src != null) {
            // The comment body cannot run past its own closing marker, and only annotations and
            // modifiers may stand between it and the class keyword and exact simple name, so a
            // comment separated from the declaration by other code is not taken; a nested class is
            // searched for inside its top-level file.
            Matcher m = Pattern.compile("/\\*\\*((?:(?!\\*/).)*)\\*/\\s*(?:@[\\w.]+(?:\\([^)]*\\))?\\s*)*"
                    + "(?:(?:public|protected|private|abstract|static|final|strictfp)\\s+)*"
                    + "(?:class|interface|enum|@interface)\\s+" + Pattern.quote(this.cls.getSimpleName()) + "\\b",
                    Pattern.DOTALL).matcher(src);
            if (m.find()) {
                comment = m.group(1);
            }
        }
        this.doc = Doc.parse(comment);
    }

    /**
     * Sets the source path: directories and zip or jar files holding the sources, by package.
     */
    public static void initialize(String[] srcpath) {
        List<String> path = new ArrayList<String>();
        if (srcpath != null) {
            for (String p : srcpath) {
                if (p != null && p.trim().length() > 0) {
                    path.add(p.trim());
                }
            }
        }
        // Emptied together with the path change, because cached entries, misses included, belong
        // to the old path.
        synchronized (sources) {
            sources.clear();
            sourcePath = path;
        }
    }

    /**
     * @return the source of the top level class holding the class, or null when it is not on the
     *         source path
     */
    static String getSource(Class<?> cls) {
        // Nested classes live in their top-level class's file, so Outer$Inner is looked up as
        // Outer.java.
        while (cls.getEnclosingClass() != null) {
            cls = cls.getEnclosingClass();
        }
        // Slash-separated, so the same name serves as a path under a directory and as a zip entry
        // name.
        String name = cls.getName().replace('.', '/') + ".java";
        synchronized (sources) {
            // containsKey rather than a null check, so a cached miss returns null without
            // searching again.
            if (sources.containsKey(name)) {
                return sources.get(name);
            }
        }
        String src = null;
        // Entries are tried in order and the first that yields the file wins; an entry that is
        // neither directory nor file is skipped, and a read error is logged at debug level before
        // the next entry is tried.
        for (String p : sourcePath) {
            try {
                File f = new File(p);
                if (f.isDirectory()) {
                    File s = new File(f, name);
                    if (s.isFile()) {
                        src = new String(Files.readAllBytes(s.toPath()), StandardCharsets.UTF_8);
                    }
                } else if (f.isFile()) {
                    try (ZipFile zip = new ZipFile(f)) {
                        ZipEntry e = zip.getEntry(name);
                        if (e != null) {
                            try (InputStream in = zip.getInputStream(e)) {
                                ByteArrayOutputStream out = new ByteArrayOutputStream();
                                byte[] buf = new byte[8192];
                                int n;
                                while ((n = in.read(buf)) > 0) {
                                    out.write(buf, 0, n);
                                }
                                src = new String(out.toByteArray(), StandardCharsets.UTF_8);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                log.debug("Can't read the source of " + cls.getName() + " from " + p, e);
            }
            if (src != null) {
                break;
            }
        }
        // The read happens outside the lock; a miss is cached as null too.
        synchronized (sources) {
            sources.put(name, src);
        }
        return src;
    }

    /** @return the class name without its package */
    public String getShortName() {
        // Only the package is stripped, so a nested class gives "Outer$Inner".
        String name = cls.getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /** @return the first sentence of the class comment, as plain text; empty when there is none */
    public String getShortDoc() {
        // Markup is removed and whitespace folded before the first sentence is cut; text with no
        // sentence-ending period comes back whole.
        String text = doc.text.replaceAll("<[^>]*>", "").replaceAll("\\s+", " ").trim();
        Matcher m = FIRST_SENTENCE.matcher(text);
        return m.find() ? m.group(1) : text;
    }

    /** @return the class comment as an HTML page */
    public String getFullJavaDocHTML() {
        StringBuilder sb = new StringBuilder("<html><body>");
        sb.append("<h2>").append(escape(JavaDocUtils.getNiceClassName(cls))).append("</h2>");
        // Interfaces and Object have no superclass, so the line is left out for them.
        if (cls.getSuperclass() != null) {
            sb.append("<p>extends ").append(escape(cls.getSuperclass().getName())).append("</p>");
        }
        if (doc.text.length() > 0) {
            // The description goes in unescaped so its own HTML markup is kept.
            sb.append("<p>").append(doc.text).append("</p>");
        }
        return sb.append("</body></html>").toString();
    }

    static String escape(String s) {
        // & is replaced first so the ampersands of entities added afterwards are not escaped
        // again; "a<b&c" gives "a&lt;b&amp;c".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
