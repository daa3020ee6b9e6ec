package com.obvelor.lisa.remoteproxy.example.rmi;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.remoteproxy.rmi.LISARemoteObjectManagerRMIServer;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Provides an example of how to start a LISA remote object manager (server side).
 */
public class ExampleServer {
  /**
   * Logging.
   */
  private static final Logger logger = Logger.getLogger(ExampleServer.class);

  /**
   * Newline string.
   */
  private static final String NEWLINE = System.getProperty("line.separator");

  /**
   * Accepts at most one argument, either a help flag or the registry port. The port defaults to
   * 1099.
   */
  public static void main(String[] args)
      throws Exception {
    // Configure logging from the properties file.
    PropertyConfigurator.configure("log4j.properties");

    // Default port.
    int port = 1099;

    // Check if asking for help or port specified
    if (args.length == 1) {
      // Flags are lower-cased before comparing, so -H and --HELP also print usage.
      if ("-h".equals(args[0].toLowerCase()) || "--help".equals(args[0].toLowerCase())
          || "--h".equals(args[0].toLowerCase())) {
        printUsage();
        System.exit(0);
      } else {
        // A non-numeric argument throws NumberFormatException out of main.
        port = Integer.parseInt(args[0]);
      }
    }

    // Check right number of parameters
    if (args.length > 1) {
      printUsage();
      System.exit(1);
    }

    logger.info("Attempting to start example LISA remote object RMI server on port " + port + "...");

    LISARemoteObjectManagerRMIServer remoteObjectManagerServer = new LISARemoteObjectManagerRMIServer();
    // Creates a registry inside this VM; this fails if the port is already in use.
    Registry registry = LocateRegistry.createRegistry(port);
    // This name and the default port match DEFAULT_RMI_URL, so clients using that URL find this
    // server.
    registry.bind("LISARemoteObjectManager", remoteObjectManagerServer);

    logger.info("LISA remote object RMI server successfully started.");
  }

  /**
   * Prints usage to the console.
   */
  private static void printUsage() {
    StringBuffer buf = new StringBuffer();
    buf.append(
        ModuleCore.resources.get("autogen.remoteproxy.example.rmi.ExampleServer.str.3")).append(
        NEWLINE);
    buf.append("\t").append(
        ModuleCore.resources.get("autogen.remoteproxy.example.rmi.ExampleServer.str.4")).append(
        NEWLINE);
    System.out.println(buf.toString());
  }
}
