package com.obvelor.lisaint;

/**
 * A component recorded at a collection point (for example "ws-in", a web service entry) rather
 * than inside the application code; its type names the point.
 */
public class LisaCollector extends CompInfo {

    private static final long serialVersionUID = 1L;

    /**
     * Adds no state of its own; the LisaCollector alias sets it apart from a CompInfo in the XML.
     */
    public LisaCollector() {
    }
}
