/*
 * Declares an empty class that has no fields or methods.
 */
package com.obvelor.lisa.editor;

public class FilterEditorBase {

}
