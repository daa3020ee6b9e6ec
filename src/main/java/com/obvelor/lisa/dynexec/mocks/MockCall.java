package com.obvelor.lisa.dynexec.mocks;

// TODO: MockCall is not implemented yet
public class MockCall
{
}
