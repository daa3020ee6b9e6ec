package com.obvelor.lisaint.java;

/**
 * Implemented by objects of the system under test that report their work to the test: the
 * JavaFilter calls getLisaIntegrator() on a returned object and reads the Integrator XML it gives.
 */
public interface HasLisaIntegrator {

    /**
     * @return the Integrator XML, as made by JavaIntegrator.toXML()
     */
    String getLisaIntegrator();
}
