package com.obvelor.lisa.report.ext;

public class Sample {
}
