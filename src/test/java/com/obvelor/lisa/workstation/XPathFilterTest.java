/*
 * Runs tests built from XML strings and checks what steps store or return. An XPath filter
 * produced by FilterController is written out as XML, spliced into a logger step and run, and the
 * next step reads the stored property. A copybook filter turns a logged payload into XML through a
 * copybook written to a temporary file. A copybook mapping turns raw bytes into XML and back.
 */
package com.obvelor.lisa.workstation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.copybook.MappingHelper;
import com.obvelor.util.copybook.PayloadProcessor;
import com.obvelor.util.copybook.beans.mapping.PayloadMapping;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The XPath filter the response view generates (FilterController.generateFilterXMLXPath, as
 * ViewXMLResults calls it), written into a test the way the editor saves it, then run: the value
 * the XPath selects in the step's XML response is in the property when the next step reads it.
 */
public class XPathFilterTest {

    @Test
    public void generatedXPathFilterStoresTheResponseValueForTheNextStep() throws Exception {
        // the path the filter dialog proposes for the second item's price in a default namespace
        FilterController fc = FilterController.generateFilterXMLXPath("price",
                "/*[local-name()='order']/*[local-name()='item'][2]/@price");
        StringWriter filter = new StringWriter();
        // The PrintWriter flushes on println, so by the time toString is called on the
        // StringWriter it should hold the written filter.
        fc.writeXML(new PrintWriter(filter, true));

        // The filter XML is spliced inside the order node after its log element, so the filter
        // works on that step's logged order.
        String tst = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<TestCase name=\"xpath\" version=\"5\">\n"
                + "<Node name=\"order\" type=\"com.obvelor.lisa.test.TestNodeLogger\" next=\"pay\">\n"
                + "<log><![CDATA[<order xmlns=\"urn:shop\"><item price=\"3\"/><item price=\"7.50\"/></order>]]></log>\n"
                + filter + "</Node>\n"
                + "<Node name=\"pay\" type=\"com.obvelor.lisa.test.TestNodeLogger\" next=\"end\"><log>pay {{price}}</log></Node>\n"
                + "<Node name=\"end\" type=\"com.obvelor.lisa.test.NormalEnd\"/>\n</TestCase>\n";
        // {{price}} in the pay step is replaced by the stored text, giving "pay 7.50"; the value
        // stays "7.50" as text, not the number 7.5.
        assertEquals("pay 7.50", run(tst).getNodeResponse("pay"));
    }

    private static TestExec run(String tst) throws Exception {
        // The test is loaded from the string and must be prepared before it runs; the TestExec is
        // returned so each step's response can be read by name.
        TestCase tc = TestCase.loadTestCase(TestCase.openTestCaseDocFromStringBuffer(tst, "filter.tst"), null);
        tc.prepare();
        TestExec ts = new TestExec(tc, "RUN", null, 1, 0);
        tc.executeTest(ts);
        return ts;
    }

    private static String copybookFile(String copybook) throws Exception {
        // The copybook goes to a temporary file because the filter takes a file path; deleteOnExit
        // removes it when the JVM ends.
        File f = File.createTempFile("layout", ".cpy");
        f.deleteOnExit();
        Files.write(f.toPath(), copybook.getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    /** @return the response of a step that logs the payload and has a copybook filter */
    private static String copybookFilterResponse(String copybook, String payload) throws Exception {
        // The filter's valueToFilterKey is empty, and the copybook is parsed between columns 6 and
        // 72 of each line.
        String tst = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<TestCase name=\"copybook\" version=\"5\">\n"
                + "<Node name=\"rec\" type=\"com.obvelor.lisa.test.TestNodeLogger\" next=\"end\">\n<log>" + payload + "</log>\n"
                + "<Filter type=\"com.obvelor.lisa.test.FilterCopybook\"><valueToFilterKey></valueToFilterKey>"
                + "<copybookDefinitionFile>" + copybookFile(copybook) + "</copybookDefinitionFile><encoding>UTF-8</encoding>"
                + "<copybookParserColumnStart>6</copybookParserColumnStart><copybookParserColumnEnd>72</copybookParserColumnEnd>"
                + "</Filter>\n</Node>\n<Node name=\"end\" type=\"com.obvelor.lisa.test.NormalEnd\"/>\n</TestCase>\n";
        // String.valueOf turns a missing response into the text "null", so a failing assertion
        // still prints something.
        return String.valueOf(run(tst).getNodeResponse("rec"));
    }

    @Test
    public void copybookFilterKeepsADataNameStartingWithCompAndATextWithACarriageReturn() throws Exception {
        // COMPANY-NAME begins with COMP and must still be read as a data name. With PIC X(4)
        // twice, the 8 characters split as A, carriage return, C, M for COMPANY-NAME and ROME for
        // CITY.
        String xml = copybookFilterResponse("       01  CUSTOMER.\n"
                + "           05  COMPANY-NAME  PIC X(4).\n"
                + "           05  CITY          PIC X(4).\n", "A&#13;CMROME");
        assertTrue(xml, xml.contains("<COMPANY-NAME>A"));
        assertTrue(xml, xml.contains("<CITY>ROME</CITY>"));
    }

    @Test
    public void copybookFilterReadsTheEntriesAfterAContinuedLiteral() throws Exception {
        // The literal continues on a line with '-' in the seventh character. GREETING is PIC
        // X(11), so HELLO WORLD fills it and the following ROME must land in CITY.
        String xml = copybookFilterResponse("       01  GREETING-REC.\n"
                + "           05  GREETING      PIC X(11) VALUE 'HELLO WOR\n"
                + "      -    'LD'.\n"
                + "           05  CITY          PIC X(4).\n", "HELLO WORLDROME");
        assertTrue(xml, xml.contains("<CITY>ROME</CITY>"));
    }

    @Test
    public void copybookXmlOfLowValuePaddingReadsBack() throws Exception {
        PayloadProcessor pp = PayloadProcessor.getInstance();
        pp.setEncoding("UTF-8");
        PayloadMapping m = MappingHelper.getSingleCopybookMapping(copybookFile("       01  REC.\n"
                + "           05  NAME          PIC X(4).\n"
                + "           05  CITY          PIC X(4).\n"));
        // NAME PIC X(4) takes "AB" plus two zero bytes and CITY takes ROME; the round trip is
        // expected to give "AB  ROME".
        String xml = pp.rawPayloadToXML("AB\0\0ROME".getBytes(StandardCharsets.UTF_8), m);
        // XML holds no low value, not even as a reference: the name comes back padded with blanks
        assertEquals("AB  ROME", new String(pp.XMLToRawPayload(xml, m), StandardCharsets.UTF_8));
    }
}
