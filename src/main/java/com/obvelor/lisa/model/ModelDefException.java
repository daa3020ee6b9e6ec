/*
 * An empty class with no fields or methods in the model package.
 */
package com.obvelor.lisa.model;

public class ModelDefException {
}
