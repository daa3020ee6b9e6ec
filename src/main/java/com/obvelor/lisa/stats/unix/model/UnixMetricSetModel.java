package com.obvelor.lisa.stats.unix.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The connection fields shared by a set of Unix metrics (host, user, password or private key
 * file) together with the metrics read over that connection. The password is held as given by
 * the dialog, which stores it encrypted.
 */
public class UnixMetricSetModel {

    private String host;
    private String uname;
    /**
     * Kept as given; toString leaves it out so logging the model does not print it.
     */
    private String password;
    private String privateKeyFile;
    /**
     * Starts as an empty list, but setMetrics stores whatever it is given, null included.
     */
    private List<UnixMetricModel> metrics = new ArrayList<UnixMetricModel>();

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPrivateKeyFile() {
        return privateKeyFile;
    }

    public void setPrivateKeyFile(String privateKeyFile) {
        this.privateKeyFile = privateKeyFile;
    }

    public List<UnixMetricModel> getMetrics() {
        // The list itself, not a copy, so changes the caller makes show in this model.
        return metrics;
    }

    public void setMetrics(List<UnixMetricModel> metrics) {
        this.metrics = metrics;
    }

    /**
     * The password is left out.
     */
    public String toString() {
        return "UnixMetricSetModel [host=" + host + ", uname=" + uname + ", privateKeyFile=" + privateKeyFile
               + ", metrics=" + metrics + "]";
    }
}
