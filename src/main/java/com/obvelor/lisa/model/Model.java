package com.obvelor.lisa.model;

import java.io.Serializable;

/**
 * Base class for model building objects.
 */
public class Model implements Serializable {
}
