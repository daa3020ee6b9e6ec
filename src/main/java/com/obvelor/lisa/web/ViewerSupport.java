package com.obvelor.lisa.web;

/**
 * Marker for viewers that report their selections through ViewerSelectInfo.
 */
public interface ViewerSupport
{

}
