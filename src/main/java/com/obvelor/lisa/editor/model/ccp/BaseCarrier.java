package com.obvelor.lisa.editor.model.ccp;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.util.XMLUtils;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * An instance of this class is the object put on the system clipboard.  Each subclass handles a
 * different type of LISA object.
 * 
 * @see DataFlavors
 */
@SuppressWarnings({"CloneableImplementsClone", "CloneableClassWithoutClone", "CloneableClassInSecureContext"})
public class BaseCarrier implements Transferable, Serializable {
    /**
     * The data flavor inside this transferable instance.
     * @serial
     */
	private DataFlavors flavor;
    /**
     * The XML representation of the object.
     * @serial
     */
	private String xml;

    /**
     * Translation tool for the various likely types of object sent to the clipboard.
     *
     * @param o object to convert
     * @return an XML document representing the object passed in.
     */
	protected static String toXML(Object o) {
		// A null object is rejected up front, so a carrier never holds empty XML.
		if (o == null) {
			throw new NullPointerException(ModuleCore.resources.get("autogen.editor.model.ccp.BaseCarrier.str.0")); //$NON-NLS-1$
		}

		StringWriter sw = new StringWriter();
		PrintWriter out = new PrintWriter(sw);
		// Only controllers and configurations can be serialized; any other type fails at
		// construction time rather than at paste time.
		if (o instanceof Controller) {
			((Controller) o).writeXML(out);
		} else if (o instanceof Configuration) {
			((Configuration) o).writeXML(out);
		} else {
			throw new UnsupportedOperationException(ModuleCore.resources.get("autogen.editor.model.ccp.BaseCarrier.str.1", o.getClass())); //$NON-NLS-1$
		}
		// Closing flushes the print writer, so the string writer holds the whole document before
		// it is read.
		out.close();
		return sw.toString();
	}

    /**
     * Build the base DOM {@link Element} from the XML document passed in.
     * @param xml the XML document
     * @return the root element.
     * @throws org.xml.sax.SAXException if XML parsing fails
     * @throws java.io.IOException if we can't read the {@link String} we are supposed to process.
     */
    protected static Element getXMLDOM(String xml) throws SAXException, IOException {
        // The XML is reparsed on every call, so each caller gets its own DOM and edits to it never
        // change the stored text.
        return XMLUtils.newXMLDocument(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    /**
	 * Constructor.
     *
     * @param flavor object flavor
     * @param object object to store
	 */
	@NonNls
    protected BaseCarrier(DataFlavors flavor, Object object) {
		// Flavor is checked before serialization so that a missing flavor fails even when the
		// object would serialize fine.
		if (flavor == null) {
			throw new NullPointerException("Need a data flavor."); //$NON-NLS-1$
		}
		this.flavor = flavor;
        // The object is captured as text now; later changes to the source object do not reach the
        // clipboard copy.
        xml = toXML(object);
	}

    /**
     * Part of the {@link Transferable} contract used by the {@link java.awt.datatransfer.Clipboard}.
     * @return our DataFlavor in an array
     */
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { flavor.getFlavor() };
	}

    /**
     * Determine if we are a data flavor that is equal to the one passed in.
     * @param flavor a data flavor
     * @return true if this instance is valid for the flavor specified
     */
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		// Exact flavor equality is required; a carrier answers to its own flavor only.
		return this.flavor.getFlavor().equals(flavor);
	}

    /**
     * @param flavor the requested data flavor
     * @return this carrier
     * @throws UnsupportedFlavorException if the flavor is incorrect
     */
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (isDataFlavorSupported(flavor)) {
			// The carrier itself is the transfer data; callers cast it back to the subclass and
			// ask it to rebuild the object.
			return this;
		}
		throw new UnsupportedFlavorException(flavor);
	}

    /**
     * Get our XML document
     * @return our XML document
     */
    protected String getXML() {
        return xml;
    }

    /**
     * Get the XML document's root element
     * @return root element
     * @throws org.xml.sax.SAXException if XML parse fails
     * @throws java.io.IOException if we cannot read the string
     */
    protected Element getXMLDOM() throws SAXException, IOException {
        return getXMLDOM(getXML());
    }
}
