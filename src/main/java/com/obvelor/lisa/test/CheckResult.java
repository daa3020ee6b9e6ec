package com.obvelor.lisa.test;

/**
    An assertion used for conditional branching in a test.
*/
public abstract class CheckResult extends Assertion {
}
