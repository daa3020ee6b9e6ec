/*
 * Lookup and factory contract for registered payload classes. It finds entries by type, by
 * category and type, or as a nested tree of maps, and maps a payload back to its entry. It also
 * reads and writes payloads as XML, reads them from test nodes, VSE carriers and plain objects,
 * and creates a payload from a type name.
 */
package com.obvelor.lisa.asset.payload;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public interface PayloadClassRegistry
{
//methods

	List<PayloadClassEntry> getRegisteredEntriesForType (String payloadType);
	Set<PayloadClassEntry> getRegisteredEntriesForCategoryAndType (String category,String payloadType);
	Map<String,Map<String,Set<PayloadClassEntry>>> getRegisteredTree ();

	PayloadClassEntry getRegisteredEntryForPayload (Payload<?> pay);

	Payload<?> readPayloadFromXml (AssetContext context,Element e) 	throws SAXException, ClassNotFoundException;
	<C> Payload<? extends C> readPayloadFromXml (AssetContext context,Element pe,String type);
	void writePayloadToXml (AssetContext context,PrintWriter ps,Payload<?> pay);
	void writeFullPayloadToXml (AssetContext context,PrintWriter ps,Payload<?> pay);

	<C> PortablePayload<? extends C> readPayloadFromNode (AssetContext context,TestNode node,TestExec exec,String type);
	<C> PortablePayload<? extends C> readPayloadFromVseCarrier (AssetContext context,IBodyCarrier portal,TestExec exec,String type);

	<C> Payload<? extends C> readPayloadFromObject (AssetContext context, C payObj, String type);
	/**
	 * Untyped variant of the lookup above; it takes any object and no requested type.
	 */
	Payload<?> readPayloadFromObject (AssetContext context, Object payObj);

	List<PayloadClassEntry> getAllPayloadClassesForObject (AssetContext context, Object payObj);

	Payload<?> createPayload (AssetContext context,String type) throws LisaException;
}
