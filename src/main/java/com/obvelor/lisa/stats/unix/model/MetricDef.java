/*
 * Holds the settings of one named metric: a gauge flag, start and end offsets, decimal places, a
 * description, and tokenizer settings (flag, delimiter, index). It is filled either from explicit
 * values or from a DOM element, where each setting is looked up by tag through
 * getAttributeOrChildText and numeric settings fall back to 0. MetricCollectorSet builds one of
 * these per Metric child and keys it by getName(), so the name is what identifies it there.
 */
package com.obvelor.lisa.stats.unix.model;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import org.w3c.dom.Element;

public class MetricDef {

    private boolean gauge;
    private String name;
    private int startOffset;
    private int endOffset;
    private int decimalPlaces;
    private String description;
    private boolean useTokenizer;
    private String tokenDelimeter;
    private int tokenIndex;

    /**
     * Public because MetricCollectorSet uses it to find the Metric children it turns into
     * MetricDef objects.
     */
    public static final String PARENT_TAG = "Metric";
    private static final String NAME_TAG = "name";
    private static final String START_TAG = "start";
    private static final String END_TAG = "end";
    private static final String GAUGE_TAG = "gauge";
    private static final String DECIMALS_TAG = "decimalPlaces";
    private static final String TOKENIZE_TAG = "useTokenizer";
    private static final String TOKENIZER_DELIMETER_TAG = "tokenDelimeter";
    /**
     * Unlike the other tag names, the token index tag comes from the module's resource bundle at
     * class load.
     */
    private static final String TOKEN_INDEX = ModuleLegacy.resources.get("autogen.stats.unix.model.MetricDef.str.0");


    public MetricDef() {
    }

    public MetricDef(boolean gauge, String name, int startOffset, int endOffset, int decimalPlaces, String description, boolean useTokenizer, String tokenDelimeter, int tokenIdx) {
        this.gauge = gauge;
        this.name = name;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.decimalPlaces = decimalPlaces;
        this.description = description;
        this.useTokenizer = useTokenizer;
        this.tokenDelimeter = tokenDelimeter;
        this.tokenIndex = tokenIdx;
    }

    public MetricDef(Element emd) {
        // name has no fallback, so whatever the lookup returns, null included, becomes this
        // metric's key in MetricCollectorSet.
        name = XMLUtils.getAttributeOrChildText(emd, NAME_TAG);
        // gauge is read as a boolean with false as the fallback, while useTokenizer below is read
        // as a number.
        gauge = StrUtil.safeBooleanValue(XMLUtils.getAttributeOrChildText(emd, GAUGE_TAG), false);
        startOffset = StrUtil.safeIntValue(XMLUtils.getAttributeOrChildText(emd, START_TAG),0);
        endOffset = StrUtil.safeIntValue(XMLUtils.getAttributeOrChildText(emd, END_TAG),0);
        decimalPlaces = StrUtil.safeIntValue(XMLUtils.getAttributeOrChildText(emd, DECIMALS_TAG),0);
        // The description is the element's own child text, taken without a tag name rather than
        // from a named setting like the rest.
        description = XMLUtils.getChildText(emd);
        // The flag is true only when the parsed value is exactly 1; any other number, or the
        // fallback 0, leaves tokenization off.
        useTokenizer = (StrUtil.safeIntValue(XMLUtils.getAttributeOrChildText(emd, TOKENIZE_TAG),0) == 1) ?true : false;
        // An empty string is passed as the fallback for the delimiter.
        tokenDelimeter = StrUtil.safeString(XMLUtils.getAttributeOrChildText(emd, TOKENIZER_DELIMETER_TAG), "");
        tokenIndex = StrUtil.safeIntValue(XMLUtils.getAttributeOrChildText(emd, TOKEN_INDEX),0);
    }

    public boolean isGauge() {
        return gauge;
    }

    public void setGauge(boolean gauge) {
        this.gauge = gauge;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public void setEndOffset(int endOffset) {
        this.endOffset = endOffset;
    }

    public int getDecimalPlaces() {
        return decimalPlaces;
    }

    public void setDecimalPlaces(int decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String toString() {
        return StrUtil.safeString(name);
    }

    public String getTokenDelimeter() {
        return tokenDelimeter;
    }

    public void setTokenDelimeter(String tokenDelimeter) {
        this.tokenDelimeter = tokenDelimeter;
    }

    public int getTokenIndex() {
        return tokenIndex;
    }

    public void setTokenIndex(int tokenIndex) {
        this.tokenIndex = tokenIndex;
    }

    public boolean isUseTokenizer() {
        return useTokenizer;
    }

    public void setUseTokenizer(boolean useTokenizer) {
        this.useTokenizer = useTokenizer;
    }

}
