/*
 * Registry of Payload classes built on the shared type-model registry base, adding
 * payload-specific reading on top of the plain XML delegation. Every per-type entry list gets a
 * RefPayload entry when its first entry arrives. Reads from test nodes, Vse carriers and plain
 * objects all go through readCustom with an anonymous CustomReader: acceptClass narrows the
 * candidate entries (portable classes, VSE selection usages, or AUTODETECT), and read asks the
 * model to load itself. Object reads can fall back to entries registered under Object, and
 * createPayload instantiates the last entry of a type's list.
 */
package com.obvelor.lisa.asset;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.PayloadClassEntry;
import com.obvelor.lisa.asset.payload.PayloadClassRegistry;
import com.obvelor.lisa.asset.payload.PayloadInfo;
import com.obvelor.lisa.asset.payload.PortablePayload;
import com.obvelor.lisa.asset.payload.RefPayload;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.asset.payload.PayloadClassInfo;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.GraphUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

class PayloadClassRegistryImpl
		extends
		AbstractTypeModelClassRegistry<Payload<?>, PayloadInfo, PayloadClassInfo, PayloadClassEntry>
		implements PayloadClassRegistry {
	
	private static final Log logger = LogFactory.getLog(PayloadClassRegistryImpl.class);

	@NonNls
	private static final String TYPE_MODEL_NAME = "Payload";
	
	/**
	 * Built once for the whole class from RefPayload's class info; addTypeModelToList wraps it per
	 * type.
	 */
	private static final PayloadClassEntry refEntry;
	
	static {
		try {
			refEntry = new PayloadClassEntry(new PayloadClassInfo(RefPayload.class));
		} catch (LisaException e) {
			// A LisaException while building the entry is rethrown unchecked, so the failure
			// surfaces during static initialization and the class cannot be used.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public PayloadClassRegistryImpl() {
		super(TYPE_MODEL_NAME);
		initialize();
	}


	@Override
	protected PayloadInfo createInfo() {
		return new PayloadInfo();
	}

	@Override
	protected PayloadInfo getInfo(Payload<?> pTypeModel) {
		return new PayloadInfo(pTypeModel.getType());
	}

	@Override
	protected void setInfo(Payload<?> pTypeModel, PayloadInfo pInfo) {
	}

	@Override
	protected Class<? extends PayloadClassInfo> getClassInfoClass() {
		return PayloadClassInfo.class;
	}

	@Override
	protected PayloadClassEntry toEntry(PayloadClassInfo pClassInfo)
			throws LisaException {
		return new PayloadClassEntry(pClassInfo);
	}

	@Override
	protected void addTypeModelToList(PayloadClassEntry pEntry,
			List<PayloadClassEntry> pAll) {
		// The RefPayload entry is put in only when the list is still empty, so each type's list
		// gains exactly one, tagged with that first entry's type.
		if (pAll.isEmpty()) {
			pAll.add(new RefPayload.RefPayloadClassEntry(refEntry, pEntry.getType()));
		}
		GraphUtils.addBeforeAfter(pAll, pEntry);
	}

	// Public

	@Override
	public List<PayloadClassEntry> getRegisteredEntriesForType(String pType) {
		return super.getNonInternalRegistryEntriesForType(pType);
	}

	@Override
	public PayloadClassEntry getRegisteredEntryForPayload(Payload<?> pPayload) {
		return getEntryForTypeModel(pPayload);
	}

	@Override
	public Payload<?> readPayloadFromXml(AssetContext pContext, Element pResEle) throws SAXException, ClassNotFoundException {
		return super.readFromXml(pContext, pResEle);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <C> Payload<? extends C> readPayloadFromXml(AssetContext pContext, Element pResEle, String pConfigProp) {
		// Unchecked cast: the caller's C is not verified against the payload that was read.
		return (Payload<? extends C>) super.readFromXml(pContext, pResEle, pConfigProp);
	}

	@Override
	public void writePayloadToXml(AssetContext pContext, PrintWriter pPS, Payload<?> pPayload) {
		super.writeToXml(pContext, pPS, pPayload);
	}

	@Override
	public void writeFullPayloadToXml(AssetContext pContext, PrintWriter pPS,
			Payload<?> pPayload) {
		super.writeFullToXml(pContext, pPS, pPayload);
	}

	@Override
	public <C> PortablePayload<? extends C> readPayloadFromNode(AssetContext pContext, final TestNode pNode,
			final TestExec pTestExec, String pType) {
		
		CustomReader<Payload<?>, PayloadClassEntry> reader = new CustomReader<Payload<?>, PayloadClassEntry>() {

			@Override
			public boolean acceptClass(AssetContext pContext, String pType, PayloadClassEntry pClassEntry) {
				return PortablePayload.class.isAssignableFrom(pClassEntry.getTypeModelClass());
			}

			@Override
			public boolean read(AssetContext pContext, String pType, Payload<?> pModel) {
				if (((PortablePayload<?>)pModel).readFromTestNode(pContext, pNode, pTestExec)) {
					if (logger.isDebugEnabled()) {
						logger.debug("Read payload for " + pType + ": " + pModel.getClass().getName() + " from test node");
					}
					return true;
				}
				return false;
			}
		};
		
		return (PortablePayload<? extends C>)readCustom(pContext, pType, reader);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <C> PortablePayload<? extends C> readPayloadFromVseCarrier(AssetContext pContext, final IBodyCarrier pCarrier,
			final TestExec pTestExec, String pType) {

		CustomReader<Payload<?>, PayloadClassEntry> reader = new CustomReader<Payload<?>, PayloadClassEntry>() {

			@Override
			public boolean acceptClass(AssetContext pContext, String pType, PayloadClassEntry pClassEntry) {
				// Accepts a class only if it is a PortablePayload and is marked for SELECT_TOP or
				// SELECT_VSI usage; other portable payloads are skipped for Vse carriers.
				return PortablePayload.class.isAssignableFrom(pClassEntry.getTypeModelClass()) && 
						(pClassEntry.getUsages().contains(PayloadClassUsage.SELECT_TOP) || 
								pClassEntry.getUsages().contains(PayloadClassUsage.SELECT_VSI));
			}

			@Override
			public boolean read(AssetContext pContext, String pType, Payload<?> pModel) {
				if (((PortablePayload<?>)pModel).readFromVseCarrier(pContext, pCarrier, pTestExec)) {
					if (logger.isDebugEnabled()) {
						logger.debug("Read payload for " + pType + ": " + pModel.getClass().getName() + " from Vse Carrier");
					}
					return true;
				}
				return false;
			}
		};
		
		return (PortablePayload<? extends C>)readCustom(pContext, pType, reader);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <C> Payload<? extends C> readPayloadFromObject(AssetContext pContext, C pObject, String pType) {
		
		// A null object yields null before any reader is built.
		if (pObject == null) {
			return null;
		}
		// Looks up by type name only, with no class and no superclass walk.
		return (Payload<? extends C>) readPayloadForObject(pContext, pObject, pType, null, false);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Payload<?> readPayloadFromObject(AssetContext pContext, Object pObject) {
		
		if (pObject == null) {
			return null;
		}
		// An object that is already a Payload is returned as is, without consulting the registry.
		if (pObject instanceof Payload) {
			return (Payload<?>) pObject;
		}
		// With no type name, the search is keyed by the object's runtime class and walks its
		// superclasses.
		return readPayloadForObject(pContext, pObject, null, pObject.getClass(), true);
	}

	private Payload<?> readPayloadForObject(AssetContext pContext, final Object pObject, String pType, Class<?> pTypeClass, boolean pWalkSuperclasses) {
		
		CustomReader<Payload<?>, PayloadClassEntry> reader = new CustomReader<Payload<?>, PayloadClassEntry>() {

			@Override
			public boolean acceptClass(AssetContext pContext, String pType, PayloadClassEntry pClassEntry) {
				// Only entries flagged AUTODETECT are tried when reading from an arbitrary object.
				return pClassEntry.getUsages().contains(PayloadClassUsage.AUTODETECT);
			}

			@Override
			public boolean read(AssetContext pContext, String pType, Payload<?> pModel) {
				if (pObject == null) {
						
					if (logger.isDebugEnabled()) {
						logger.debug("Created payload for " + pType + ": " + pModel.getClass().getName());
					}
					return true;
				}
				// readFromObject returning null counts as success here; any non-null result means
				// this payload class could not take the object.
				if (pModel.readFromObject(pContext, pObject) == null) {
					if (logger.isDebugEnabled()) {
						logger.debug("Read payload for " + pType + ": " + pModel.getClass().getName());
					}
					return true;
				}
				return false;
			}
		};
		
		// When superclass walking is off, this single attempt is the answer, found or not.
		Payload<?> model = readCustom(pContext, pType, pTypeClass, reader, pWalkSuperclasses);
		if (!pWalkSuperclasses || model != null) {
			return model;
		}
		// Fallback for a walked search that found nothing: retry with entries registered under
		// Object.class. For example, an object whose class chain has no matching AUTODETECT entry
		// gets a second chance there.
		if (pTypeClass != null && pWalkSuperclasses) {
			return readCustom(pContext, null, Object.class, reader, pWalkSuperclasses);
		}
		return null;
	}

	@Override
	public List<PayloadClassEntry> getAllPayloadClassesForObject(
			AssetContext pContext, final Object pObject) {
		
		if (pObject == null) {
			return Collections.emptyList();
		}
		// Collects every entry whose model accepts the object; the reader below fills it as
		// readCustom visits candidates.
		final List<PayloadClassEntry> entryList = new ArrayList<PayloadClassEntry>();
		
		CustomReader<Payload<?>, PayloadClassEntry> reader = new CustomReader<Payload<?>, PayloadClassEntry>() {

			@Override
			public boolean acceptClass(AssetContext pContext, String pType, PayloadClassEntry pClassEntry) {
				return true;
			}

			@Override
			public boolean read(AssetContext pContext, String pType, Payload<?> pModel) {
				// A null from readFromObject marks a match, recorded via the model's payload info;
				// read still returns false so that no single model is reported as the read result.
				if (pModel.readFromObject(pContext, pObject) == null) {
					entryList.add(AssetUtils.getPayloadInfo(pModel).getEntry());
					return false;
				}
				return false;
			}
		};
		
		// Searches from the object's runtime class with superclass walking; the return value is
		// ignored because results arrive through entryList.
		readCustom(pContext, null, pObject.getClass(), reader, true);
		return entryList;
	}

	@Override
	public Payload<?> createPayload(AssetContext pContext, String pType) throws LisaException {
		
		// A missing or empty list returns null rather than throwing.
		List<PayloadClassEntry> list = getAllRegistryEntriesForType(pType);
		if (list != null && !list.isEmpty()) {
			// The last entry in the type's list is instantiated; with the RefPayload entry in the
			// list, that is not necessarily the first one registered.
			return list.get(list.size() - 1).newInstance();
		}
		return null;
	}

}
