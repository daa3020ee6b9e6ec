/*
 * Stand-in for the third-party Amoebacode FTP client, which no package registry serves. A small
 * replacement written from this project's callers that hands the work on to Apache Commons Net.
 */
package com.amoebacode.ftp;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

public class FTPClient {
    private static final Log log = LogFactory.getLog(FTPClient.class);

    private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();
    private boolean passive;

    /**
     * @param debug when true, the FTP commands and replies are written to the debug log
     */
    public FTPClient(boolean debug) {
        if (debug && log.isDebugEnabled()) {
            ftp.addProtocolCommandListener(new PrintCommandListener(new java.io.PrintWriter(new java.io.Writer() {
                private final StringBuilder line = new StringBuilder();

                public void write(char[] buf, int off, int len) {
                    line.append(buf, off, len);
                }

                public void flush() {
                    if (line.length() > 0) {
                        log.debug(line.toString().trim());
                        line.setLength(0);
                    }
                }

                public void close() {
                    flush();
                }
            }, true), true));
        }
    }

    /** True for passive mode, false for active. */
    public void setMode(boolean passive) {
        this.passive = passive;
    }

    public void openConnection(String host, int port) throws IOException {
        ftp.connect(host, port);
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            String reply = ftp.getReplyString();
            ftp.disconnect();
            throw new IOException(reply);
        }
        if (passive) {
            ftp.enterLocalPassiveMode();
        } else {
            ftp.enterLocalActiveMode();
        }
    }

    public void login(String username, String password) throws IOException {
        if (!ftp.login(username, password)) {
            throw new IOException(ftp.getReplyString());
        }
    }

    public void loginAnonymous() throws IOException {
        login("anonymous", "anonymous@");
    }

    /** Copies a remote file to a local one, as ASCII text when ascii is true, else binary. */
    public void downloadFile(String remotePath, String localPath, boolean ascii) throws IOException {
        ftp.setFileType(ascii ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE);
        try (OutputStream out = new FileOutputStream(localPath)) {
            if (!ftp.retrieveFile(remotePath, out)) {
                throw new IOException(ftp.getReplyString());
            }
        }
    }

    /** Copies a local file to a remote one, as ASCII text when ascii is true, else binary. */
    public void uploadFile(String remotePath, String localPath, boolean ascii) throws IOException {
        ftp.setFileType(ascii ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE);
        try (InputStream in = new FileInputStream(localPath)) {
            if (!ftp.storeFile(remotePath, in)) {
                throw new IOException(ftp.getReplyString());
            }
        }
    }

    public void closeConnection() throws IOException {
        if (ftp.isConnected()) {
            try {
                ftp.logout();
            } finally {
                ftp.disconnect();
            }
        }
    }
}
