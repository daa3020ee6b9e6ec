package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.Serializable;
import java.math.BigInteger;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * DataSet providing a counter
 */
@com.obvelor.lisa.annotations.DataSet(nameKey = "com.obvelor.lisa.test.CounterDataSet.name", descriptionKey = "com.obvelor.lisa.test.CounterDataSet.description", moduleKey = "com.obvelor.lisa.core.ModuleCore", category = "knowndatasets", controller = "com.obvelor.lisa.editor.CounterDataSetController", editor = "com.obvelor.lisa.editor.DefaultDataSetEditor")
public class CounterDataSet extends DataSetImpl {

	private static final long serialVersionUID = -2012177620979863175L;

	private static final Logger logger = Logger.getLogger(CounterDataSet.class);

	/** The property key name */
	@NonNls
	public static final String PROPKEY = "propKey";

	/** From number */
	@NonNls
	public static final String COUNTFROM = "countFrom";

	/** To number */
	@NonNls
	public static final String COUNTTO = "countTo";

	/** Increment value */
	@NonNls
	public static final String COUNTINC = "countIncrement";

	private BigInteger next = BigInteger.ONE;
	private String from = "1";
	private String to = "10";
	private String inc = "1";
	private String key;

	private static final BigInteger ZERO = BigInteger.ZERO;

	private BigInteger startingPoint = BigInteger.ONE;

	/**
	 * Default ctor
	 * 
	 * @throws RemoteException
	 */
	public CounterDataSet() throws RemoteException {
	}

	/**
	 * overridden
	 *
	 * @return the type name
	 */
	@Override
	public String getTypeName() {
		return ModuleLegacy.resources.get("test.countds.typeNameMsg");
	}

	/**
	 * @param key
	 *            new value
	 */
	public synchronized void setKey(String key) {
		this.key = key;
	}

	/**
	 * @param from
	 *            new value
	 */
	public synchronized void setCountFrom(String from) {
		this.from = from;
	}

	/**
	 * @param to
	 *            new value
	 */
	public synchronized void setCountTo(String to) {
		this.to = to;
	}

	/**
	 * @param i
	 *            the value
	 */
	public synchronized void setCountIncrement(String i) {
		inc = i;
	}

	/**
	 * override
	 * 
	 * @return list
	 * @throws RemoteException
	 */
	@Override
	public synchronized ParameterList getParameters() throws RemoteException {
		ParameterList ret = super.getParameters();

		ret.addParameter(new Parameter(ModuleLegacy.resources.get("test.countds.propparam"), PROPKEY, key == null ? ""
				: key, String.class));

		ret.addParameter(
				new Parameter(ModuleLegacy.resources.get("test.countds.fromparam"), COUNTFROM, from, String.class));

		ret.addParameter(new Parameter(ModuleLegacy.resources.get("test.countds.toparam"), COUNTTO, to, String.class));

		ret.addParameter(new Parameter(ModuleLegacy.resources.get("test.countds.incparam"), COUNTINC, inc, String.class));

		return ret;
	}

	/**
	 * Called when a test runner needs to get fresh data.
	 * 
	 * @param testState
	 *            map containing test prop state
	 * @return Property map, or null to signal test end.
	 */
	@Override
	public synchronized Map<String, ?> getRecord(Map<Serializable, Serializable> testState)
			throws RemoteException, TestRunException {
		// normal DS returns next record
		if (isRandom()) {
			return getRandomRecord(testState);
		} else {
			return getNextRecord(testState);
		}
	}

	/**
	 * Called when a test runner needs to get fresh data.
	 * 
	 * @param testState
	 *            map containing test prop state
	 * @return Property map, or null to signal test end.
	 */
	@Override
	protected Map<String, ?> getNextRecord(Map<Serializable, Serializable> testState)
			throws TestRunException, RemoteException {
		try {
			// validate the data first
			checkValid(testState);
		} catch (TestDefException tde) {
			logger.warn("Counter data set '" + name + "' is invalid.");
			throw new TestRunException(ModuleCore.resources.get("autogen.test.CounterDataSet.str.3"), tde);
		}

		BigInteger toValue = StrUtil.safeBigIntValue(TestExec.parseInState(this.to, testState, true), BigInteger.ZERO);
		BigInteger fromValue = StrUtil.safeBigIntValue(TestExec.parseInState(this.from, testState, true),
				BigInteger.ZERO);
		BigInteger incValue = StrUtil.safeBigIntValue(TestExec.parseInState(this.inc, testState, true),
				BigInteger.ZERO);

		boolean atendz = false;
		// With a negative increment the counter runs downward, so it ends once next has dropped
		// below the "to" value; otherwise it ends once next has risen past it. The bound is
		// inclusive: from 1 to 10 by 3 yields 1, 4, 7, 10.
		if (incValue.compareTo(ZERO) == -1) {
			if (next.compareTo(toValue) == -1) {
				atendz = true;
			}
		} else {
			if (next.compareTo(toValue) == 1) {
				atendz = true;
			}
		}

		// A zero increment, including text that fails to parse and falls back to 0, always counts
		// as the end, so the counter cannot return the same value forever.
		if (incValue.compareTo(ZERO) == 0) {
			atendz = true;
		}

		// When an at-end action is configured, null tells the caller the data is exhausted.
		// Without one, the counter wraps back to "from" and keeps cycling.
		if (atendz) {
			if (getAtend() != null) {
				return null;
			} else {
				next = fromValue;
			}
		}

		// The value handed out is the one held before the increment, so the first record after
		// initialize or reset is the starting point itself.
		BigInteger thisone = next;
		next = next.add(incValue);

		Map<String, Object> ret = new HashMap<>();
		// The map holds one entry under the configured property key. checkValid has already
		// rejected an empty key before this point.
		ret.put(key, String.valueOf(thisone));

		return ret;
	}

	/**
	 * called to init
	 * 
	 * @param pl
	 *            parameters
	 * @param ts
	 *            the test script
	 * @throws TestDefException
	 *             if things go bad
	 */
	@Override
	public synchronized void initialize(ParameterList pl, TestExec ts) throws TestDefException {
		try {
			key = pl.getParameterValue(PROPKEY);
			from = ts.parseInState(pl.getParameterValue(COUNTFROM));
			to = ts.parseInState(pl.getParameterValue(COUNTTO));
			inc = ts.parseInState(pl.getParameterValue(COUNTINC));

			// The starting value is parsed from "from" once, at initialize time. A value that does
			// not parse becomes 0, and reset always returns here rather than re-reading "from".
			next = StrUtil.safeBigIntValue(TestExec.parseInState(from, tcProps), ZERO);
			startingPoint = next;

			checkValid(ts.getAllState());

		} catch (Exception ex) {
			throw new TestDefException(ModuleCore.resources.get("autogen.test.CounterDataSet.str.4"), ex);
		}
	}

	/**
	 * called to init
	 * 
	 * @param me
	 *            xml top level elem
	 * @param tcProps
	 *            test script props
	 * @throws TestDefException
	 *             if things go bad
	 */
	@Override
	public synchronized void initialize(Element me, Map tcProps) throws TestDefException {
		try {
			key = XMLUtils.getChildText(XMLUtils.findChildElement(me, PROPKEY));
			from = XMLUtils.getChildText(XMLUtils.findChildElement(me, COUNTFROM));
			to = XMLUtils.getChildText(XMLUtils.findChildElement(me, COUNTTO));
			inc = XMLUtils.getChildText(XMLUtils.findChildElement(me, COUNTINC));

			// The starting value is parsed from "from" once, at initialize time. A value that does
			// not parse becomes 0, and reset always returns here rather than re-reading "from".
			next = StrUtil.safeBigIntValue(TestExec.parseInState(from, tcProps), ZERO);
			startingPoint = next;

			checkValid(tcProps);
		} catch (Exception ex) {
			// The name and both message halves are combined so that whatever failure occurred in
			// reading the element is reported for this data set.
			throw new TestDefException(name,
					ModuleLegacy.resources.get("test.countds.badread1") + name + ModuleLegacy.resources.get("test.countds.badread2"),
					ex);
		}
	}

	/**
	 * overridden
	 *
	 * @throws RemoteException
	 *             if this synchronized reset gets odd
	 */
	@Override
	public synchronized void reset() throws RemoteException {
		next = startingPoint;
	}

	/**
	 * Check if this counter is correctly specified
	 * 
	 * @param testState
	 *            map containing test prop state
	 * @throws TestDefException
	 */
	private synchronized void checkValid(Map<?, ?> testState) throws TestDefException {
		if (StrUtil.isEmpty(key)) {
			logger.warn("Counter data set '" + name + "' Property Key value isn't specified.");
			throw new TestDefException(name, ModuleCore.resources.get("autogen.test.CounterDataSet.str.5"), null);
		}

		if (StrUtil.isEmpty(from)) {
			logger.warn("Counter data set '" + name + "' From value isn't specified.");
			throw new TestDefException(name, ModuleCore.resources.get("autogen.test.CounterDataSet.str.6"), null);
		}

		if (StrUtil.isEmpty(to)) {
			logger.warn("Counter data set '" + name + "' To value isn't specified.");
			throw new TestDefException(name, ModuleCore.resources.get("autogen.test.CounterDataSet.str.7"), null);
		}

		if (StrUtil.isEmpty(inc)) {
			logger.warn("Counter data set '" + name + "' Increment value isn't specified.");
			throw new TestDefException(name, ModuleCore.resources.get("autogen.test.CounterDataSet.str.8"), null);
		}

		// The parsing pass may leave state references unresolved. Checks that need actual numbers
		// run only once nothing unresolved remains.
		String incValue = TestExec.parseInState(inc, testState, true);
		// an increment that still holds state is not checked for 0
		if (!TestExec.hasState(incValue)) {
			// This uses an int parse, while the counter itself uses BigInteger. An increment that
			// does not fit in an int, or does not parse, is rejected here as if it were zero.
			if (StrUtil.safeIntValue(incValue, 0) == 0) {
				logger.warn("Counter data set '" + name + "' increment is 0.");
				throw new TestDefException(ModuleLegacy.resources.get("test.countds.nozeroinc"), null);
			}
		}

		String s = TestExec.parseInState(to, testState, true);
		String sf = TestExec.parseInState(from, testState, true);

		if (!(TestExec.hasState(s) || TestExec.hasState(sf) || TestExec.hasState(incValue))) {
			BigInteger toValue = StrUtil.safeBigIntValue(s, ZERO);
			BigInteger fromValue = StrUtil.safeBigIntValue(sf, ZERO);
			BigInteger incVal = StrUtil.safeBigIntValue(incValue, ZERO);

			// The direction checks only catch a sign mismatch. When from equals to, either sign
			// passes and the counter yields one value.
			if (toValue.compareTo(fromValue) == 1 && incVal.compareTo(ZERO) == -1) {
				// counter increasing but negative increment
				logger.warn("Counter data set '" + name
						+ "' increment is negative for an increasing counter, increment=" + incVal);

				throw new TestDefException(ModuleCore.resources.get("autogen.test.CounterDataSet.str.9"), null);
			}

			if (toValue.compareTo(fromValue) == -1 && incVal.compareTo(ZERO) == 1) {
				// counter decreasing but positive increment
				logger.warn("Counter data set '" + name + "' increment is positive for a decreasing counter, increment="
						+ incVal);

				throw new TestDefException(ModuleCore.resources.get("autogen.test.CounterDataSet.str.10"), null);
			}
		}

		// Values that still hold state references skip the range checks and are only logged, so
		// they are validated later, at record time.
		if (TestExec.hasState(s) || TestExec.hasState(sf) || TestExec.hasState(incValue)) {
			logger.warn("Counter data set '" + name + "' :" + ModuleLegacy.resources.get("editor.dataset.badprops1") + " "
					+ ModuleLegacy.resources.get("editor.dataset.badprops2"));
		}
	}

	/**
	 * Inspect the chosen dataset and validates paramers.
	 *
	 * @param testState
	 *            map containing test prop state
	 * @throws TestRunException
	 *             if the parameters are invalid
	 */
	@Override
	public synchronized void validateData(Map<Serializable, Serializable> testState)
			throws RemoteException, TestRunException {
		try {
			checkValid(testState);
		} catch (TestDefException tde) {
			logger.warn("Counter data set '" + name + "' is invalid.");
			throw new TestRunException(ModuleCore.resources.get("autogen.test.CounterDataSet.str.3"), tde);
		}
	}

	/**
	 * Picks a random value of the counter.
	 * 
	 * @param testState
	 *            test script prop values
	 * @throws TestRunException
	 *             if the counter is invalid
	 */
	@Override
	public synchronized Map<String, ?> getRandomRecord(Map<Serializable, Serializable> testState)
			throws RemoteException, TestRunException {
		try {
			checkValid(testState);
		} catch (TestDefException tde) {
			logger.warn("Counter data set '" + name + "' is invalid.");
			throw new TestRunException(ModuleCore.resources.get("autogen.test.CounterDataSet.str.3"), tde);
		}

		BigInteger toValue = StrUtil.safeBigIntValue(TestExec.parseInState(this.to, testState, true), BigInteger.ZERO);
		BigInteger fromValue = StrUtil.safeBigIntValue(TestExec.parseInState(this.from, testState, true),
				BigInteger.ZERO);
		BigInteger incValue = StrUtil.safeBigIntValue(TestExec.parseInState(this.inc, testState, true),
				BigInteger.ZERO);

		// upper limit on the number of records
		int maxItems = getDSMaxItems();
		// A maximum below 1 would make entries 0 and the pick loop below would never end, so it is
		// raised to 1.
		if (maxItems < 1) {
			logger.warn(String.format(ModuleCore.resources.get("autogen.test.CounterDataSet.str.11"), Integer.valueOf(maxItems)));
			maxItems = 1;
		}

		// What is the highest number of records we have?
		BigInteger entries = (toValue.subtract(fromValue).divide(incValue)).add(BigInteger.ONE)
				.min(BigInteger.valueOf(maxItems));

		// Pick a random record between 0 and numberOfRecords
		BigInteger randomEntry;
		// Rejection sampling draws bitLength random bits until the result is below entries, which
		// keeps the pick uniform. With entries = 4, 3 bits give 0..7 and 4..7 are redrawn.
		do {
			randomEntry = new BigInteger(entries.bitLength(), ran);
		} while (randomEntry.compareTo(entries) >= 0);

		// Generate the value of this record
		BigInteger result = fromValue.add(incValue.multiply(randomEntry));

		Map<String, Object> map = new HashMap<>();
		// put the value in the binding
		map.put(key, result.toString());
		return map;
	}
}
