package com.obvelor.lisa.workstation;

import static org.junit.Assert.assertEquals;

import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;

import java.io.PrintWriter;
import java.io.StringWriter;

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
        fc.writeXML(new PrintWriter(filter, true));

        String tst = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<TestCase name=\"xpath\" version=\"5\">\n"
                + "<Node name=\"order\" type=\"com.obvelor.lisa.test.TestNodeLogger\" next=\"pay\">\n"
                + "<log><![CDATA[<order xmlns=\"urn:shop\"><item price=\"3\"/><item price=\"7.50\"/></order>]]></log>\n"
                + filter + "</Node>\n"
                + "<Node name=\"pay\" type=\"com.obvelor.lisa.test.TestNodeLogger\" next=\"end\"><log>pay {{price}}</log></Node>\n"
                + "<Node name=\"end\" type=\"com.obvelor.lisa.test.NormalEnd\"/>\n</TestCase>\n";
        TestCase tc = TestCase.loadTestCase(TestCase.openTestCaseDocFromStringBuffer(tst, "xpath.tst"), null);
        tc.prepare();
        TestExec ts = new TestExec(tc, "RUN", null, 1, 0);
        tc.executeTest(ts);

        // {{price}} in the next step expands to the value the filter stored.
        assertEquals("pay 7.50", ts.getNodeResponse("pay"));
    }
}
