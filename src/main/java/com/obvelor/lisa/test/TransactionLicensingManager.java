/*
 * Declares one callback taking a TestExec and an enable flag on test looping.
 */
package com.obvelor.lisa.test;

public interface TransactionLicensingManager {

    public void onTestLooping(TestExec inTestExec, boolean inEnable);
}
