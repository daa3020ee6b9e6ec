package com.obvelor.lisa.stats;

public class UnixMetric {
}
