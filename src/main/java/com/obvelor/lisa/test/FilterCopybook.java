/*
 * Turns copybook-formatted binary data into XML during the post-filter step, using a copybook
 * definition file, a character encoding and a parser column range. initialize reads these four
 * values from the filter XML and checks them with checkParams, and getParameters exposes the same
 * fields as editable parameters. At run time, subPostFilter checks the values again after
 * expanding state references, then gets the bytes to filter. It converts them through the
 * PayloadProcessor and the CachingCopybookParser config while holding a class-wide lock. The XML
 * replaces the last response, and is stored under the value-to-filter property, only when it
 * converts back to identical bytes.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.copybook.CachingCopybookParser;
import com.obvelor.util.copybook.MappingHelper;
import com.obvelor.util.copybook.PayloadProcessor;
import com.obvelor.util.copybook.beans.mapping.PayloadMapping;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Set;
import java.util.SortedMap;

import org.w3c.dom.Element;

/**
 * This filter parses copybook binary data into XML, using the configured
 * copybook definition file.
 */
@Filter(
        nameKey = "com.obvelor.lisa.test.FilterCopybook.name",
        descriptionKey = "com.obvelor.lisa.test.FilterCopybook.description",
        moduleKey = "com.obvelor.lisa.core.ModuleCore",
        category = "copybook",
        controller = "com.obvelor.lisa.editor.FilterController",
        editor = "com.obvelor.lisa.editor.DefaultFilterEditor")
public class FilterCopybook extends FilterBaseImpl {

    /**
     * Parameter names serve both as the attribute or child names read in initialize and as the
     * keys in getParameters.
     */
    @NonNls
    public static final String COPYBOOK_DEFINITION_FILE_PARAM = "copybookDefinitionFile";
    public static final String COPYBOOK_DEFINITION_FILE_PARAM_DESC = ModuleCore.resources.get("CopybookFilter.USER_COPYBOOK_DEFINITION_FILE");

    @NonNls
    public static final String ENCODING_PARAM = "encoding";
    public static final String ENCODING_PARAM_DESC = ModuleCore.resources.get("CopybookFilter.USER_ENCODING");

    @NonNls
    public static final String COPYBOOK_PARSER_COLUMN_START_PARAM = "copybookParserColumnStart";
    public static final String COPYBOOK_PARSER_COLUMN_START_PARAM_DESC = ModuleCore.resources.get("CopybookFilter.USER_COPYBOOK_PARSER_COLUMN_START");

    @NonNls
    public static final String COPYBOOK_PARSER_COLUMN_END_PARAM = "copybookParserColumnEnd";
    public static final String COPYBOOK_PARSER_COLUMN_END_PARAM_DESC = ModuleCore.resources.get("CopybookFilter.USER_COPYBOOK_PARSER_COLUMN_END");

    /**
     * Returned by getTypeName, which never throws here, so the base class's generateName and
     * filter-executed event both use this text.
     */
    private final static String TYPENAME = ModuleCore.resources.get("CopybookFilter.USER_COPYBOOK_FILTER");

    private String copybookDefinitionFile = "";
    /**
     * The default encoding, used to turn non-byte values into bytes and passed to the payload
     * processor.
     */
    private String encoding = "UTF-8";
    /**
     * Holds every charset name available at construction; getParameters offers these as the
     * choices for the encoding parameter.
     */
    private String[] encodings;
    private String copybookParserColumnStart;
    private String copybookParserColumnEnd;

    private PayloadProcessor payloadProcessor;

    /**
     * Charset.availableCharsets returns a sorted map, so the names come out in sorted order. The
     * default column range of 6 to 72 passes checkParams, because 0 <= 6 and 6 < 72.
     */
    public FilterCopybook() {
        SortedMap<String, Charset> charsetSortedMap = Charset.availableCharsets();
        Set<String> setString = charsetSortedMap.keySet();
        this.encodings = setString.toArray(new String[setString.size()]);
        this.copybookParserColumnStart = "6";
        this.copybookParserColumnEnd = "72";
        this.payloadProcessor = PayloadProcessor.getInstance();
    }

    @Override
    public String getTypeName() {
        return TYPENAME;
    }

    @Override
    public ParameterList getParameters() {
        final ParameterList pl = new ParameterList();
        pl.addParameter(new Parameter(COPYBOOK_DEFINITION_FILE_PARAM_DESC, COPYBOOK_DEFINITION_FILE_PARAM, this.copybookDefinitionFile, InputStream.class));
        // The encoding parameter is given the charset name array from the constructor.
        pl.addParameter(new Parameter(ENCODING_PARAM_DESC, ENCODING_PARAM, this.encoding, encodings));
        pl.addParameter(new Parameter(COPYBOOK_PARSER_COLUMN_START_PARAM_DESC, COPYBOOK_PARSER_COLUMN_START_PARAM, this.copybookParserColumnStart, String.class));
        pl.addParameter(new Parameter(COPYBOOK_PARSER_COLUMN_END_PARAM_DESC, COPYBOOK_PARSER_COLUMN_END_PARAM, this.copybookParserColumnEnd, String.class));
        return pl;
    }

    /**
     * Returns false without reading or changing ts.
     */
    @Override
    public boolean subPreFilter(TestExec ts) throws TestRunException {
        // Is not working as PreFilter
        return false;
    }

    @Override
    public boolean subPostFilter(TestExec ts) throws TestRunException {

        // Passing ts lets checkParams expand state references in the file and column values; the
        // encoding is checked as written.
        if (!checkParams(this.copybookDefinitionFile, this.encoding, this.copybookParserColumnStart, this.copybookParserColumnEnd, ts)) {
            throw new TestRunException(ModuleCore.resources.get("CopybookFilter.ERROR_INVALID_PARAMETER"), null);
        }

        // The base class returns the property named by valueToFilterPropKey when that key is set,
        // and otherwise the last response.
        final Object object = this.getValueToFilter(ts);

        if (object == null) {
            return false;
        }

        byte[] copybookPayloadBytes;

        // A byte[] is used as is and a Byte[] is unboxed element by element. Any other value goes
        // through toString and is encoded with the configured encoding; for example, "ABC" in
        // UTF-8 gives 3 bytes.
        if (object instanceof byte[]) {
            copybookPayloadBytes = (byte[]) object;
        } else if (object instanceof Byte[]) {
            Byte[] bbytes = (Byte[]) object;
            copybookPayloadBytes = new byte[bbytes.length];
            for (int i = 0; i < bbytes.length; i++) {
                copybookPayloadBytes[i] = bbytes[i].byteValue();
            }
        } else {
            String copybookStr = object.toString();
            copybookPayloadBytes = copybookStr.getBytes(Charset.forName(this.encoding));
        }

        // An empty payload leaves ts untouched and returns false.
        if (copybookPayloadBytes == null || copybookPayloadBytes.length == 0) {
            return false;
        }

        String payloadXml = new String();

        try {
            // The column range is set on the shared CachingCopybookParser config and the encoding
            // on a shared processor instance. Setup and conversion run under one class-wide lock
            // so concurrent filters with other settings do not see each other's values.
            PayloadMapping payloadMapping;
            byte[] copybookPayloadBytesFromResultXml;
            synchronized (FilterCopybook.class) {
                setupPayloadProcessor();
                payloadMapping = MappingHelper.getSingleCopybookMapping(ts.parseInState(this.copybookDefinitionFile));
                payloadXml = payloadProcessor.rawPayloadToXML(copybookPayloadBytes, payloadMapping);

                // Only accept the XML if it converts back to the same bytes
                copybookPayloadBytesFromResultXml = payloadProcessor.XMLToRawPayload(payloadXml, payloadMapping);
            }
            // When the bytes differ, the conversion did not keep the data, and the method returns
            // without changing the response or state.
            if (!Arrays.equals(copybookPayloadBytesFromResultXml, copybookPayloadBytes)) {
                return false;
            }
        } catch (Exception e) {
            // A failure in the mapping lookup or either conversion becomes a TestRunException,
            // whose text ends with the cause's message.
            throw new TestRunException(ModuleCore.resources.get("CopybookFilter.ERROR_FAILED_TO_PARSE_COPYBOOK_DATA") + e.getMessage(), e);
        }

        // The method returns false on every path, whether or not the XML was stored.
        ts.setLastResponse(payloadXml);
        ts.setStateObject(this.getValueToFilterPropKey(), payloadXml);

        return false;
    }

    @Override
    public void initialize(Element e) throws TestDefException {
        setThreadSafe(true);

        // Each value comes from an attribute or child element of the filter XML. checkParams gets
        // a null TestExec here, so the values are checked exactly as written.
        this.copybookDefinitionFile = XMLUtils.getAttributeOrChildText(e, COPYBOOK_DEFINITION_FILE_PARAM);
        this.encoding = XMLUtils.getAttributeOrChildText(e, ENCODING_PARAM);
        this.copybookParserColumnStart = XMLUtils.getAttributeOrChildText(e, COPYBOOK_PARSER_COLUMN_START_PARAM);
        this.copybookParserColumnEnd = XMLUtils.getAttributeOrChildText(e, COPYBOOK_PARSER_COLUMN_END_PARAM);

        if (!checkParams(this.copybookDefinitionFile, this.encoding, this.copybookParserColumnStart, this.copybookParserColumnEnd, null)) {
            throw new TestDefException(ModuleCore.resources.get("CopybookFilter.ERROR_INVALID_PARAMETER"), null);
        }
    }

    private void setupPayloadProcessor() {
        payloadProcessor.setEncoding(this.encoding);
        // The cache TTL is set again on every call, along with the encoding.
        payloadProcessor.setCopybookDefCacheTTL(86400);
        // The column values go into the static config from CachingCopybookParser.getConfig, which
        // is why the caller holds the class lock.
        CachingCopybookParser.getConfig().setCb2XmlColumnStartValue(this.copybookParserColumnStart);
        CachingCopybookParser.getConfig().setCb2XmlColumnEndValue(this.copybookParserColumnEnd);
    }

    /**
     * Returns true only when all four values are non-empty, both columns parse as ints, the start
     * is at least 0 and the end is greater than the start. For example, start "6" and end "72"
     * pass, start "72" and end "6" fail, and end "0" fails.
     */
    private boolean checkParams(String copybookDefinitionFile, String encoding, String copybookParserColumnStart, String copybookParserColumnEnd, TestExec ts) {
        int nCopybookParserColumnStart = -1;
        int nCopybookParserColumnEnd = -1;

        if (ts != null) {
            copybookDefinitionFile = ts.parseInState(copybookDefinitionFile);
            copybookParserColumnStart = ts.parseInState(copybookParserColumnStart);
            copybookParserColumnEnd = ts.parseInState(copybookParserColumnEnd);
        }

        if (StrUtil.isEmpty(copybookDefinitionFile) ||
                StrUtil.isEmpty(encoding) ||
                StrUtil.isEmpty(copybookParserColumnStart) ||
                StrUtil.isEmpty(copybookParserColumnEnd)) {
            return false;
        }

        try {
            nCopybookParserColumnStart = Integer.parseInt(copybookParserColumnStart);
            nCopybookParserColumnEnd = Integer.parseInt(copybookParserColumnEnd);
        } catch (NumberFormatException ne) {
            return false;
        }

        if (nCopybookParserColumnStart < 0 ||
                nCopybookParserColumnEnd <= 0 ||
                nCopybookParserColumnStart >= nCopybookParserColumnEnd) {
            return false;
        }

        return true;
    }
}
