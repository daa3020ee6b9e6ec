package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.test.TestEvent;
import com.obvelor.util.StrUtil;

import java.lang.ref.SoftReference;

/**
 * Extends TestEvent with support for compression of the log messages.
 */
public class CompressedTestEvent extends TestEvent {

	private static final long serialVersionUID = 1L;

	private byte[] compressedLongMsg = null;
	private transient SoftReference<String> stringRef = new SoftReference<String>(
			null);

	/**
	 * Convenience constructor for CompressedTestEvent.
	 * <p>
	 * 
	 * @param testName
	 *            - The name of the test.
	 * @param testRunName
	 *            - The name of the test run.
	 * @param simName
	 *            - The name of the simulator.
	 * @param inst
	 *            - The test instance.
	 * @param robot
	 *            - The robot identifier.
	 * @param eventId
	 *            - The id of the event that occurred.
	 * @param shortDesc
	 *            - The first line of the log message.
	 * @param longDesc
	 *            - The full log message.
	 * @param stepName
	 *            - The step name.
	 * @param stepUid
	 *            - The unique identifier for the step.
	 */
	public CompressedTestEvent(String testName, String testRunName,
			String simName, int inst, int robot, int eventId, String shortDesc,
			String longDesc, String stepName, String stepUid) {
		// Identifying strings are interned so many events share one copy; the long message is
		// passed as null and set compressed below.
		super(testName == null ? null : testName.intern(),
				testRunName == null ? null : testRunName.intern(),
				simName == null ? null : (simName == null ? null : simName
						.intern()), inst, robot, eventId,
				shortDesc == null ? null : shortDesc.intern(), null,
				stepName == null ? null : stepName.intern(),
				stepUid == null ? null : stepUid.intern());
		setLongDesc(longDesc);
	}

	/**
	 * Takes a TestEvent and creates a CompressedTestEvent
	 * 
	 * @param te
	 *            The test event to compress.
	 */
	public CompressedTestEvent(TestEvent te) {
		this(te.getTestName(), te.getTestRun(), te.getSimulator(),
				te.getInstance(), te.getRobot(), te.getEventId(),
				te.getShortDesc(), te.getLongDesc(), te.getStepName(),
				te.getStepUid());
	}

	@Override
	public synchronized void setLongDesc(String longDesc) {
		// Only the compressed bytes are kept firmly; the plain text is held softly and can be
		// freed under memory pressure.
		compressedLongMsg = StrUtil.compressZlib(longDesc);
		// Clears the superclass copy so the uncompressed text is not retained twice.
		super.setLongDesc(null);
		stringRef = new SoftReference<String>(longDesc);
	}

	@Override
	public synchronized String getLongDesc() {
		super.setLongDesc(null);
		// stringRef is transient and is null after deserialization, so this check is needed before
		// reading it.
		if (stringRef != null) {
			String maybe = stringRef.get();
			if (maybe != null)
				return maybe;
		}
		// Once the soft reference is cleared, the text is rebuilt from the compressed bytes and
		// cached softly again.
		final String newSoftlyReferenced = StrUtil
				.decompressZlib(compressedLongMsg);
		stringRef = new SoftReference<String>(newSoftlyReferenced);
		return newSoftlyReferenced;
	}
}
