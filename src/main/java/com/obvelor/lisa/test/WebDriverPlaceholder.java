package com.obvelor.lisa.test;

/**
 * Stands for the web driver in a script's variables until a mobile step has started the real one,
 * so that scripts of a test with mobile steps find the _webDriver variable defined. It drives
 * nothing; its text says so.
 */
public class WebDriverPlaceholder {

    @Override
    public String toString() {
        // A script that prints _webDriver before a mobile step shows this text instead of a
        // driver.
        return "WebDriver not started yet";
    }
}
