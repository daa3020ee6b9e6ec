package com.obvelor.lisa.junit;

public class ResultPrinter {
}
