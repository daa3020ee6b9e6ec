package com.obvelor.lisa.resultset.html;

/**
 * The query specification holder.
 */
class SpecQHolder {

    /**
     * The type: 1 reads an attribute, anything else reads the text.
     */
    int type = 2;

    /**
     * Specifies the tag for the specification.
     */
    String tagSpec;

    /**
     * Specifies the attribute name for the specification.
     */
    String attrName;

    /**
     * Default constructor.
     */
    SpecQHolder() {
    }

    /**
     * Constructor that parses a def of the form type.attrName.tagSpec
     *
     * @param def The definition.
     */
    SpecQHolder(final String def) {
        String tmp = null;
        String next = null;

        // Expects "type.attrName.tagSpec", for example "1.href.TD[0].A[0]" gives type 1, attribute
        // href, tag spec "TD[0].A[0]"; fewer than two dots makes substring throw.
        int loc = def.indexOf('.');
        tmp = def.substring(0, loc);
        next = def.substring(loc + 1);

        // A non-numeric type throws NumberFormatException, which the post filter wraps as a run
        // exception.
        type = Integer.parseInt(tmp);

        loc = next.indexOf("."); // NOI18N
        tmp = next.substring(0, loc);
        attrName = tmp;

        tagSpec = next.substring(loc + 1);
    }

    /** {@inheritDoc} */
    public String toString() {
        StringBuffer sb = new StringBuffer(33);
        sb.append(type);
        sb.append("."); // NOI18N
        sb.append(attrName);
        sb.append("."); // NOI18N
        sb.append(tagSpec);

        return sb.toString();
    }
}
