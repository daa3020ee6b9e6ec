package com.obvelor.lisa.vse;

import java.util.List;

/**
 * Implementations report problems as messages in the returned list rather than by throwing.
 */
public interface TargetValidation
{
	/**
	 * Validates the configuration being returned by the target and returns any messages.
	 * 
	 * @return List<VSRecordingValidationMessage>
	 */
	public List<VSRecordingValidationMessage> validateTarget();

}
