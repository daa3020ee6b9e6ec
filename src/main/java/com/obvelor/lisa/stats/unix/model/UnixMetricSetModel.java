package com.obvelor.lisa.stats.unix.model;

public class UnixMetricSetModel {
}
