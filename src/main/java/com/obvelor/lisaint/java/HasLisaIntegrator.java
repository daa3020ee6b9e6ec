package com.obvelor.lisaint.java;

public interface HasLisaIntegrator {
}
