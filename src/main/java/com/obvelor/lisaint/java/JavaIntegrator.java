package com.obvelor.lisaint.java;

public class JavaIntegrator {
}
