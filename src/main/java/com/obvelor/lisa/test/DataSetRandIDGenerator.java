/*
 * Generates a fresh random ID each time a record is requested, stored in a map under the data
 * set's own name. The format comes from returnType: Alphanumeric takes the tail of a random GUID's
 * string form behind the prefix, Hyphenated returns a plain random UUID, and any other type uses
 * decimal digits built from the GUID's two 64-bit halves. Type, prefix and length are filled by
 * one of the two initialize methods, and both call checkValid so that a length of zero or below is
 * rejected. All state-touching methods are synchronized on the instance.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.GUID;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Very simple class that simply generates random ID in different formats.
 *
 */
@com.obvelor.lisa.annotations.DataSet(nameKey = "com.obvelor.lisa.test.DataSetRandIDGenerator.name",
		descriptionKey = "com.obvelor.lisa.test.DataSetRandIDGenerator.description",
		moduleKey = "com.obvelor.lisa.core.ModuleCore",
		category = "knowndatasets",
		controller = "com.obvelor.lisa.editor.RandomDataSetController", 
		editor = "com.obvelor.lisa.editor.DefaultDataSetEditor")
public class DataSetRandIDGenerator extends DataSetImpl {

	@NonNls public static final String copyrightNotice = "Copyright 2013 Sample Vendor Ltd.  All rights reserved";

	private static final long serialVersionUID = 7526472295622776147L;
	private static final Logger logger = Logger.getLogger(DataSetRandIDGenerator.class);

	/**
	 * These three keys name both the child elements read by initialize(Element) and the parameters
	 * read by initialize(ParameterList) and published by getParameters.
	 */
	@NonNls public static final String TYPE = "type";
	@NonNls public static final String PREFIX = "prefix";
	@NonNls public static final String LENGTH = "length";

	@NonNls public static final String TYPE_NAME = ModuleLegacy.resources.get("test.dsrandguid.typeNameMsg");

	/**
	 * The prefix and length are held as set; property references in them are resolved against the
	 * test case properties only when read through getPrefix and getLength.
	 */
	private String prefix;
	private DataType returnType;
	private int idLength;

	public DataSetRandIDGenerator() throws RemoteException {
	}

	// ------------------------------------------------------------------------
	// -- DataSet Interface
	// ------------------------------------------------------------------------

	public String getTypeName() {
		return TYPE_NAME;
	}

	public synchronized ParameterList getParameters() throws RemoteException {
		ParameterList p = super.getParameters();
		// Unset fields are shown with their defaults: type Alphanumeric, length "10" while
		// idLength is still 0, and an empty prefix.
		p.addParameter(new Parameter(ModuleLegacy.resources.get("test.dsguid.typedesc"), TYPE,
				returnType == null ? DataType.Alphanumeric.name() : returnType.name(), DataType.class));
		p.addParameter(new Parameter(ModuleCore.resources.get("autogen.test.DataSetRandIDGenerator.str.1"), LENGTH,
				idLength == 0 ? "10" : String.valueOf(idLength), Integer.class));
		p.addParameter(new Parameter(ModuleLegacy.resources.get("test.dsguid.prefixdesc"), PREFIX,
				prefix == null ? "" : prefix, String.class));
		return p;
	}

	/**
	 * Returns the prefix
	 * 
	 * @return the prefix
	 */
	public synchronized String getPrefix() {
		// With no test case properties available, the raw prefix is returned, so any property
		// reference in it stays unresolved.
		if ((prefix == null) || (getTestCaseProps() == null)) {
			return prefix;
		}
		return TestExec.parseInState(prefix, getTestCaseProps());
	}

	/**
	 * @param prefix
	 *            the prefix to set
	 */
	public synchronized void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * Returns the length as String.
	 * 
	 * @return - id length (raw string)
	 */
	public synchronized String getLength() {
		if (getTestCaseProps() == null) {
			return String.valueOf(idLength);
		}
		return TestExec.parseInState(String.valueOf(idLength), getTestCaseProps());
	}

	/**
	 * @param length
	 *            - id length (parsed)
	 */
	public synchronized void setLength(String length) {
		try {
			// Null or non-numeric input makes parseInt throw and falls back to 10, so "abc" gives
			// 10. A value such as "-5" parses as -5 and is then rejected by checkValid.
			this.idLength = Integer.parseInt(length);
		} catch (NumberFormatException e) {
			this.idLength = 10;
		}
	}

	public synchronized String getReturnType() {
		return returnType.toString();
	}

	public synchronized void setReturnType(String type) {
		try {
			// 'Numeric' is accepted as a name for Number
			if ("Numeric".equals(type)) {
				setReturnType(DataType.Number);
			} else if (type == null) {
				setReturnType(DataType.Alphanumeric);
			} else {
				// valueOf accepts only an exact constant name; any other string throws
				// IllegalArgumentException, which the catch below turns into Alphanumeric.
				setReturnType(DataType.valueOf(type));
			}
		} catch (IllegalArgumentException iae) {
			logger.warn("unknown DataType (\"" + type + "\")");
			setReturnType(DataType.Alphanumeric);
		}
	}

	public synchronized void setReturnType(DataType t) {
		this.returnType = t;
	}

	public synchronized Map<String, ?> getRecord(Map<Serializable, Serializable> testState)
			throws RemoteException, TestRunException {
		// Chooses between the random and the sequential path of the base class.
		if (isRandom()) {
			return getRandomRecord(testState);
		} else {
			return getNextRecord(testState);
		}
	}

	/**
	 * @see com.obvelor.lisa.test.DataSetImpl#getNextRecord(java.util.Map)
	 */
	protected Map<String, ?> getNextRecord(Map<Serializable, Serializable> testState)
			throws TestRunException, RemoteException {
		try {
			// The length is checked again on each record, so a bad length set after initialization
			// fails the run here as a TestRunException.
			checkValid();
		} catch (TestDefException e) {
			logger.warn("Random data set '" + name + "' is invalid.");
			throw new TestRunException(ModuleCore.resources.get("autogen.test.CounterDataSet.str.3"), e);
		} 
		HashMap<String, String> h = new HashMap<String, String>();
		GUID guidObj = new GUID(GUID.Type.RANDOM);
		String code = guidObj.toString();
		// Each 64-bit half gives at most 19 decimal digits, so numCode has up to 38 digits before
		// it is cut to the last idLength digits.
		String numCode = String.valueOf(Math.abs(guidObj.getLeastSignificantBits())) + String.valueOf(Math.abs(guidObj.getMostSignificantBits())); 
		
		if (returnType == DataType.Alphanumeric) {
			// The ID keeps its last idLength characters, so with idLength 10 a longer GUID string
			// is cut to its final 10 characters. A length at or above the string length leaves it
			// whole.
			if ((idLength > 0) && (idLength < code.length())) {
				code = code.substring(code.length() - idLength);
			}
			h.put(getName(), StrUtil.safeString(getPrefix()) + code);
		} else if (returnType == DataType.Hyphenated) {
			// The Hyphenated branch ignores both the prefix and idLength.
			h.put(getName(), UUID.randomUUID().toString());
		} else {			
			// For numeric IDs the prefix is prepended only when it is non-empty. The digit cut to
			// idLength is the same in both branches.
			if (!StrUtil.isEmpty(getPrefix())) {
				if ((idLength > 0) && (idLength < numCode.length())) {
					numCode = numCode.substring(numCode.length() - idLength);
				}
				h.put(getName(), getPrefix() + numCode);
			} else {
				if ((idLength > 0) && (idLength < numCode.length())) {
					numCode = numCode.substring(numCode.length() - idLength);
				}
				h.put(getName(), numCode);
			}
		}
		return h;
	}

	public synchronized void initialize(Element dataset, Map<String, ?> tcProps) throws TestDefException {
		// The type is set first, so a missing type element falls back to Alphanumeric, and a
		// missing length element falls back to 10.
		setReturnType(XMLUtils.getChildText(XMLUtils.findChildElement(dataset, TYPE)));
		setPrefix(XMLUtils.getChildText(XMLUtils.findChildElement(dataset, PREFIX)));
		setLength(XMLUtils.getChildText(XMLUtils.findChildElement(dataset, LENGTH)));
		// checkValid throws TestDefException when the length is zero or below, ending
		// initialization.
		checkValid();
		if (getReturnType() == null) {
			throw new TestDefException(name, ModuleLegacy.resources.get("test.dsrandguid.needstuff"), null);
		}
	}

	public synchronized void initialize(ParameterList pl, final TestExec ts) throws TestDefException {
		// Unlike the XML path, each parameter is run through the test's state first, so property
		// references are resolved before parsing.
		setReturnType(ts.parseInState(pl.getParameterValue(TYPE)));
		setPrefix(ts.parseInState(pl.getParameterValue(PREFIX)));
		setLength(ts.parseInState(pl.getParameterValue(LENGTH)));
		checkValid();
		if (getReturnType() == null) {
			throw new TestDefException(name, ModuleLegacy.resources.get("test.dsrandguid.needstuff"), null);
		}
	}

	private void checkValid() throws TestDefException {
		if (idLength <= 0) {
            logger.warn("Random data set '" + name + "' length is negative, length=" + idLength);
            throw new TestDefException(ModuleCore.resources.get("autogen.test.DataSetRandIDGenerator.str.3"), null);
        }
	}

	public synchronized void validateData(Map<Serializable, Serializable> testState) throws RemoteException, TestRunException {
		try {
			// The definition-time check is rethrown as a run-time error for callers that validate
			// at run time.
			checkValid();
		} catch (TestDefException e) {
            logger.warn("Random data set '" + name + "' is invalid.");
            throw new TestRunException(ModuleCore.resources.get("autogen.test.CounterDataSet.str.3"), e);
        }
	}

}
