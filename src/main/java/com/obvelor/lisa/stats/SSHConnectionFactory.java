package com.obvelor.lisa.stats;

import com.obvelor.lisa.core.ModuleLegacy;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.InteractiveCallback;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool.PoolableObjectFactory;

/**
 * Wrapper for the Commons Pool Apache Library's "PoolableObjectFactory"
 * interface, allowing the pool to grow/shrink on demand without care from the
 * rest of the application.
 */
public class SSHConnectionFactory 
										implements PoolableObjectFactory, 
											       InteractiveCallback {

        private static Log log = LogFactory.getLog(SSHConnectionFactory.class);

        private String hostname, username, password;

        /**
         * Constructor which will accept the necessary information to
         * create authenticated Connection objects.
         * @param hostname
         * @param username
         * @param password
         */
        public SSHConnectionFactory(String hostname, String username, String password) {

                this.hostname = hostname;
                this.username = username;
                this.password = password;

        }

        /**
         * This method will do the actual work around creating the Connection object
         * @return the SSH Connection Object which has already connected and authenticated
         * @throws IOException if connecting or authenticating fails
         */
        private Connection createNewConnection() throws IOException {

                if (log.isDebugEnabled()) log.debug("Creating new() Connection for " + username + "@" + hostname);
                
                // Make a connection to the server we're interested 
                Connection conn = new Connection (hostname);

                // Now we connect
                conn.connect ();

                try {

                // Only password authentication is tried. On failure, the methods the server still
                // accepts are listed in the exception so the user can see which method to
                // configure instead.
                if (false == checkAuth (conn)) {
                        String[] remainingAuths = conn.getRemainingAuthMethods(username);
                        StringBuffer sbAuths = new StringBuffer();

                        // Each method name is followed by two spaces, so the list ends with
                        // trailing blanks. An empty array gives an empty list.
                        for(int i = 0; i < remainingAuths.length; i++) {
                                sbAuths.append(remainingAuths[i] + "  ");
                        }

                        throw new IOException(ModuleLegacy.resources.get("autogen.stats.SSHConnectionFactory.str.0",
                                              new String[]{username, sbAuths.toString()}));

                }
                } catch (IOException e) {
                        conn.close();
                        throw e;
                }

                return conn;

        }

        /**
         * Authenticates the newly created Connection with the configured password.
         * @param conn - the most recently created Connection that need to complete auth
         * @return true if the connection authenticates successfully, false otherwise
         * @throws IOException
         */
        private boolean checkAuth(Connection conn) throws IOException {

                // Returns false when the server rejects the credentials. IOException is thrown
                // only for transport failures, and it propagates out of makeObject.
                return conn.authenticateWithPassword(username, password);

        }

        /**
         * Keyboard-interactive callback: answers password prompts with the
         * configured password and logs the exchange with the replies masked.
         */
        public String[] replyToChallenge(String name, 
                                         String instruction, 
                                         int numPrompts,
                                         String[] prompt, 
                                         boolean[] echo)
                                         throws Exception {

                if (log.isDebugEnabled()) log.debug("replyToChallenge: start");

                // A mask of the same length as the password, so debug logs show the reply length
                // without the secret.
                StringBuffer asteriskPW = new StringBuffer();
                for(int j = 0; j < password.length(); j++) {
                        asteriskPW.append("*");
                }

                // One reply per prompt, in prompt order. Any prompt that is not a password request
                // gets an empty string rather than null.
                String[] reply = new String[numPrompts];

                for(int i = 0; i < numPrompts; i++) {

                        if (log.isDebugEnabled()) log.debug("replyToChallenge: prompt[" + i + "]=" + prompt[i]);

                        // Prompts are lowercased and trimmed before the substring match, so the
                        // resource text must be lowercase to ever match.
                        String sPrompt = prompt[i].toLowerCase().trim();

                        // if the prompt is requesting the password, then hand it over
                        if (sPrompt.contains ( ModuleLegacy.resources.get("autogen.stats.UnixMetricCollector.str.7", new String[0]) )) {
                                if (log.isDebugEnabled()) log.debug("This prompt matches the password request: " + sPrompt);
                                reply[i] = new String(password);
                                if (log.isDebugEnabled()) log.debug("We put the following in the password field: " + asteriskPW.toString() + " len= " + password.length());
                        } else {
                                reply[i] = new String("");
                        }

                }

                if (log.isDebugEnabled()) log.debug("replyToChallenge: instruction = " + instruction);
                if (log.isDebugEnabled()) log.debug("replyToChallenge: numPrompts = " + numPrompts);

                // These debug loops walk prompt and echo by their own lengths, not by numPrompts,
                // so arrays of different sizes do not overrun here.
                for(int i = 0; i < prompt.length; i++) {
                        if (log.isDebugEnabled()) log.debug("replyToChallenge: prompt[" + i + "] = " + prompt[i]);
                }

                for(int i = 0; i < reply.length; i++) {

                        StringBuffer asteriskReply = new StringBuffer("");
                        for(int j = 0; j < reply[i].length(); j++) {
                                asteriskReply.append("*");
                        }

                        if (log.isDebugEnabled()) log.debug("replyToChallenge: reply[" + i + "] = " + asteriskReply.toString() + " len=" + reply[i].length());
                }

                for (int i = 0; i < echo.length; i++) {
                        if (log.isDebugEnabled()) log.debug("replyToChallenge: echo[" + i + "] = " + echo[i]);
                }

                return reply;

        }

        /**
         * No per-borrow setup is needed, because an SSH connection keeps its state between uses.
         */
        public void activateObject(Object obj) throws Exception {


        }

        public void destroyObject(Object obj) throws Exception {

                Connection conn = (Connection)obj;
                // The pool calls this on eviction or on failed validation, and closing releases
                // the underlying socket.
                conn.close();

        }

        public Object makeObject() throws Exception {

                // Returns an already connected and authenticated connection, or throws, so the
                // pool never holds a half-open one.
                Connection conn = createNewConnection();

                return conn;

        }

        public void passivateObject(Object obj) throws Exception {

        }

        public boolean validateObject(Object obj) {
                Connection conn = (Connection)obj;

                // Validation is a live round trip, so a dead server shows up as false and the pool
                // discards the object.
                return testConnection(conn);

        }

        /**
         * Static so callers outside the pool can check a connection too. It never throws, and a
         * null connection or a failed ping both yield false.
         */
        public static boolean testConnection(Connection conn) {

                try {

                        if (null == conn) {
                                log.warn ( "The connection object could not be tested because it was null" );
                                return false;
                        }

                        conn.ping();
                        return true;

                } catch(IOException ioe) {

                        log.warn( "We failed to validate the SSH Connection!");

                }

                return false;

        }

}
