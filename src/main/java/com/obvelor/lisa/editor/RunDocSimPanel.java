/*
 * An empty class with no fields or methods.
 */
package com.obvelor.lisa.editor;

public class RunDocSimPanel
{
}
