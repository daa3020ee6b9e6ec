/*
 * Identifies where a coordinator lives, together with a staging id, and converts that to and from
 * a compact string. The place can be LOCAL with no names, CS with one name, or VSE with two.
 * toString builds the string lazily: the place name, staging id and names are joined with the
 * unit-separator character, Base64-encoded, then URL-encoded. The String constructor reverses
 * those steps. equals and hashCode rely entirely on that string, so two locators are equal exactly
 * when their encoded forms match.
 */
package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.Base64;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.StringTokenizer;

public final class CoordinatorLocator implements Serializable {
    @NonNls
    private static final String MARKER = "\u001F";

    private Place place;
    private String stagingId;
    private String[] names;

    private String encoded;

    public static CoordinatorLocator createLocalLocator(String stagingId) {
        return new CoordinatorLocator(Place.LOCAL, stagingId);
    }

    public static CoordinatorLocator createCSLocator(String csName, String stagingId) {
        return new CoordinatorLocator(Place.CS, stagingId, csName);
    }

    public static CoordinatorLocator createVSELocator(String vseName, String vsName, String stagingId) {
        return new CoordinatorLocator(Place.VSE, stagingId, vseName, vsName);
    }

    private CoordinatorLocator(Place place, String stagingId, String... names) {
        this.place = place;
        this.stagingId = stagingId;
        // Empty varargs are stored as null, matching the decoding constructor, so getNames returns
        // null rather than an empty array.
        this.names = (names == null || names.length == 0) ? null : names;
    }

    public CoordinatorLocator(String encoded) {
        // The given text is cached as-is, so toString returns it unchanged instead of re-encoding
        // it.
        this.encoded = encoded;
        try {
            encoded = URLDecoder.decode(encoded, "ASCII");
        } catch (UnsupportedEncodingException uee) {
        }
        // Both this decoding and getBytes in toString use the platform default charset.
        String text = new String(Base64.decode(encoded));
        // Consecutive markers count as one delimiter, so an empty staging id or name does not
        // survive a round trip.
        StringTokenizer tokenizer = new StringTokenizer(text, MARKER);
        place = Place.valueOf(tokenizer.nextToken());
        stagingId = tokenizer.nextToken();
        names = null;
        // Tokens left after the place and staging id are names. For example, "VSE␟s1␟e␟v" yields
        // names {e, v}.
        int count = tokenizer.countTokens();
        if (count > 0) {
            names = new String[count];
            for (int loop = 0; loop < count; loop++) {
                names[loop] = tokenizer.nextToken();
            }
        }
    }

    public Place getPlace() {
        return place;
    }

    public String getStagingId() {
        return stagingId;
    }

    public String[] getNames() {
        return names;
    }

    @Override
    public String toString() {
        // The encoded form is computed only once. Later changes are not possible anyway, because
        // no setters exist.
        if (encoded == null) {
            StringBuilder buffer = new StringBuilder();
            buffer.append(place.name()).append(MARKER).append(stagingId);
            if (names != null) {
                for (String name : names) {
                    buffer.append(MARKER).append(name);
                }
            }
            encoded = Base64.encodeBytes(buffer.toString().getBytes());
            try {
                encoded = URLEncoder.encode(encoded, "ASCII");
            } catch (UnsupportedEncodingException uee) {
            }
        }
        return encoded;
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof CoordinatorLocator ? toString().equals(object.toString()) : false;
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    public static enum Place {
        LOCAL, CS, VSE
    }
}
