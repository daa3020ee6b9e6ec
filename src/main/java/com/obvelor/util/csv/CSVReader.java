package com.obvelor.util.csv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads delimited text one record at a time. A field may be quoted with double quotes; a quoted
 * field may hold the delimiter, line breaks and doubled quotes ("").
 */
public class CSVReader {

    private final BufferedReader in;
    private final String delim;

    /**
     * @param delim the text between fields; "," when empty
     */
    public CSVReader(Reader in, String delim) {
        // readLine needs a BufferedReader, so the reader is wrapped only when it isn't one
        // already.
        this.in = in instanceof BufferedReader ? (BufferedReader) in : new BufferedReader(in);
        // The delimiter may be longer than one character, e.g. "||".
        this.delim = (delim == null || delim.length() == 0) ? "," : delim;
    }

    /**
     * @return the fields of the next record, or null at the end of the input
     */
    public String[] getLine() throws IOException {
        String line = in.readLine();
        if (line == null) {
            return null;
        }
        List<String> fields = new ArrayList<String>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        boolean inQuotes = false;
        int i = 0;
        while (true) {
            // When the line ends inside quotes, the field goes on with the next line and keeps the
            // line break as "\n". At the end of input the open field ends as it is.
            if (i >= line.length()) {
                if (inQuotes) {
                    String next = in.readLine();
                    if (next == null) {
                        break;
                    }
                    field.append('\n');
                    line = next;
                    i = 0;
                    continue;
                }
                break;
            }
            char c = line.charAt(i);
            if (inQuotes) {
                if (c == '"') {
                    // Inside quotes, a doubled quote stands for one literal quote.
                    if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
                        field.append('"');
                        i += 2;
                        continue;
                    }
                    // The closing quote ends quoting. Any text after it, up to the delimiter, is
                    // appended to the field.
                    inQuotes = false;
                } else {
                    field.append(c);
                }
                i++;
            } else if (line.startsWith(delim, i)) {
                fields.add(quoted ? field.toString() : field.toString());
                field.setLength(0);
                quoted = false;
                i += delim.length();
            } else if (c == '"' && field.toString().trim().length() == 0 && !quoted) {
                field.setLength(0);
                inQuotes = true;
                quoted = true;
                i++;
            } else {
                field.append(c);
                i++;
            }
        }
        // The last field is always added: an empty line gives one empty field, and "a," gives "a"
        // and "".
        fields.add(field.toString());
        return fields.toArray(new String[fields.size()]);
    }

    public void close() throws IOException {
        in.close();
    }
}
