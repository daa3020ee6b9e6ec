/*
 * Registry of Operation classes built on the shared type-model registry base. This class supplies
 * the Operation-specific pieces (info objects, class-info bean type, entry construction and list
 * insertion) and exposes listing, lookup and XML read/write by delegating to the base. Reading
 * from a test node or a Vse carrier goes through readCustom with an anonymous CustomReader. Its
 * acceptClass admits only entry classes implementing PortableOperation, and its read asks the
 * model to load itself and returns true on success.
 */
package com.obvelor.lisa.asset;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.operation.OperationClassEntry;
import com.obvelor.lisa.asset.operation.OperationClassEntryFilter;
import com.obvelor.lisa.asset.operation.OperationClassRegistry;
import com.obvelor.lisa.asset.operation.OperationInfo;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.asset.operation.OperationClassInfo;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.GraphUtils;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

class OperationClassRegistryImpl
		extends
		AbstractTypeModelClassRegistry<Operation<?>, OperationInfo, OperationClassInfo, OperationClassEntry>
		implements OperationClassRegistry {
	
	private static final Log logger = LogFactory.getLog(OperationClassRegistryImpl.class);

	@NonNls
	private static final String TYPE_MODEL_NAME = "Operation";

	public OperationClassRegistryImpl() {
		super(TYPE_MODEL_NAME);
		initialize();
	}


	@Override
	protected OperationInfo createInfo() {
		return new OperationInfo();
	}

	@Override
	protected OperationInfo getInfo(Operation<?> pTypeModel) {
		// Builds a fresh OperationInfo from the model's type on every call; nothing is cached.
		return new OperationInfo(pTypeModel.getType());
	}

	@Override
	protected void setInfo(Operation<?> pTypeModel, OperationInfo pInfo) {
	}

	@Override
	protected Class<? extends OperationClassInfo> getClassInfoClass() {
		return OperationClassInfo.class;
	}

	@Override
	protected OperationClassEntry toEntry(OperationClassInfo pClassInfo)
			throws LisaException {
		return new OperationClassEntry(pClassInfo);
	}

	@Override
	protected void addTypeModelToList(OperationClassEntry pEntry,
			List<OperationClassEntry> pAll) {
		
		// Insertion goes through GraphUtils.addBeforeAfter rather than a plain add, so the entry's
		// position in pAll is decided there, not by arrival order.
		GraphUtils.addBeforeAfter(pAll, pEntry);
	}

	// Public

	@Override
	public List<OperationClassEntry> listOperations(AssetContext pContext, OperationClassEntryFilter pFilter) {
		
		// A LinkedList suits the iterator removals below, which are constant-time on it.
		List<OperationClassEntry> list = new LinkedList<OperationClassEntry>();
		// Entries are gathered per type in the filter's order; a type listed twice contributes its
		// entries twice, since nothing removes duplicates.
		for (String type : pFilter.getTypes()) {
			list.addAll(super.getNonInternalRegistryEntriesForType(type));
		}
		// Second pass drops every gathered entry that pFilter.accept rejects, so the result holds
		// only accepted non-internal entries of the requested types; an empty type list gives an
		// empty list.
		Iterator<OperationClassEntry> iter = list.iterator();
		while (iter.hasNext()) {
			OperationClassEntry entry = iter.next();
			if (!pFilter.accept(entry)) {
				iter.remove();
			}
		}
		return list;
	}

	@Override
	public OperationClassEntry getEntryForOperation(Operation<?> pOperation) {
		return super.getEntryForTypeModel(pOperation);
	}

	@Override
	public Operation<?> readOperationFromXml(AssetContext pContext, Element pResEle) throws SAXException, ClassNotFoundException {
		return super.readFromXml(pContext, pResEle);
	}

	/**
	 * The cast to Operation<? extends C> is unchecked; the caller chooses C and nothing here
	 * checks the operation against it.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <C> Operation<? extends C> readOperationFromXml(
			AssetContext pContext, Element pResEle, String pConfigProp) {
		return (Operation<? extends C>) super.readFromXml(pContext, pResEle, pConfigProp);
	}

	@Override
	public void writeOperationToXml(AssetContext pContext, PrintWriter pPS, Operation<?> pOperation) {
		super.writeToXml(pContext, pPS, pOperation);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <C> PortableOperation<? extends C> readOperationFromNode(
			AssetContext pContext, final TestNode pNode,
			final TestExec pTestExec, String pType) {
		
		// acceptClass limits candidates to entry classes implementing PortableOperation, which is
		// what the PortableOperation cast inside read relies on.
		CustomReader<Operation<?>, OperationClassEntry> reader = new CustomReader<Operation<?>, OperationClassEntry>() {

			@Override
			public boolean acceptClass(AssetContext pContext, String pType,
					OperationClassEntry pClassEntry) {
				return PortableOperation.class.isAssignableFrom(pClassEntry.getTypeModelClass());
			}

			@Override
			public boolean read(AssetContext pContext, String pType,
					Operation<?> pModel) {
				// Returns true only when the model loaded itself from the node; false marks this
				// candidate as not fitting the node.
				if (((PortableOperation<?>)pModel).readFromTestNode(pContext, pNode, pTestExec)) {
					if (logger.isDebugEnabled()) {
						logger.debug("Read operation for " + pType + ": " + pModel.getClass().getName() + " from test node");
					}
					return true;
				}
				return false;
			}
		};
		
		// Unchecked cast of readCustom's result, consistent with the PortableOperation restriction
		// in acceptClass.
		return (PortableOperation<? extends C>) readCustom(pContext, pType, reader);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <C> PortableOperation<? extends C> readOperationFromVseCarrier(
			AssetContext pContext, final IBodyCarrier pCarrier,
			final TestExec pTestExec, String pType) {
		
		// Same pattern as readOperationFromNode, except each accepted model reads itself from the
		// Vse carrier instead of a test node.
		CustomReader<Operation<?>, OperationClassEntry> reader = new CustomReader<Operation<?>, OperationClassEntry>() {

			@Override
			public boolean acceptClass(AssetContext pContext, String pType,
					OperationClassEntry pClassEntry) {
				return PortableOperation.class.isAssignableFrom(pClassEntry.getTypeModelClass());
			}

			@Override
			public boolean read(AssetContext pContext, String pType,
					Operation<?> pModel) {
				if (((PortableOperation<?>)pModel).readFromVseCarrier(pContext, pCarrier, pTestExec)) {
					if (logger.isDebugEnabled()) {
						logger.debug("Read operation for " + pType + ": " + pModel.getClass().getName() + " from Vse Carrier");
					}
					return true;
				}
				return false;
			}
		};
		
		return (PortableOperation<? extends C>) readCustom(pContext, pType, reader);
	}


}
