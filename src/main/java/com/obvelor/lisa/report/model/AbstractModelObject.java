package com.obvelor.lisa.report.model;

public class AbstractModelObject {
}
