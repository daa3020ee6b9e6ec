/*
 * Declares an empty public class with no fields or methods.
 */
package com.obvelor.lisa.editor;

public class ResultViewer {
}
