/*
 * Registers itself with DriverManager when the class loads, then answers DriverManager's calls.
 * connect checks the URL with OPLUtility.acceptsURL, merges the URL and caller properties through
 * OPLUtility.urlToInfo, and opens an OPLConnection to the host and port found there.
 * getPropertyInfo lists the connection properties a tool can prompt for, and chooses that set by
 * URL prefix. Error messages and property descriptions come from OPLMessage by number or key.
 */
package openlink.jdbc4;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The driver class
 * 
 **/
public class Driver implements java.sql.Driver
{
   /**
    * Reported by getMajorVersion and getMinorVersion; in this class versionString is printed only
    * by main.
    */
   static final int	 majorVersion = 4;
   static final int 	 minorVersion = 49;
   static final String 	 versionString = "04.49 (Release 7.0)";
   static final String 	 driverName = "openlink.jdbc4.Driver";

   /**
    * Defaults offered by getPropertyInfo: defaultFetchBufferSize for FBS and defTimeout for
    * TIMEOUT.
    */
   static final int 	defaultFetchBufferSize = 100;
   static final int 	defaultCursorFetchBufferSize = 10;
   static final int 	jdbcVersion = 200;
   static final int 	defaultDelayFetchSize = 100;
   static final int 	defTimeout = 60;
   static final boolean defTcpNodelay = true;
   static final int 	defRSbufsize = 0;

   /**
    * Runs once when the class loads, so loading the class (for example with Class.forName) is
    * enough to make the driver visible to DriverManager. A failure to register is only printed,
    * which leaves the class loaded but unregistered.
    */
   static
   {
      // register this driver with the java.sql.DriverManager
      try
      {
	 DriverManager.registerDriver (new Driver ());
      }
      catch (Exception ee)
      {
	 ee.printStackTrace ();
      }
   }

   /**
    * Public no-argument constructor, as DriverManager and ServiceLoader need in order to create
    * the driver.
    */
   public Driver ()
   {
   }

   /**
    * Returns null instead of throwing for a URL this driver does not accept, as the
    * java.sql.Driver contract asks, so DriverManager can try the next driver.
    */
   public Connection connect (String url, Properties info)
      throws SQLException
   {
      if (OPLUtility.acceptsURL (url)) {
	 String host;
	 int port;

	 // Create a Properties object from the url and info properties
	 try {
	    Properties nprop = OPLUtility.urlToInfo (url, info);
	    try {
	       // A missing _PORT also lands in the catch, because Integer.parseInt(null) throws
	       // NumberFormatException. So both an absent _PORT and one such as "abc" give port 5000.
	       port = Integer.parseInt (nprop.getProperty ("_PORT"));
	    }
	    catch (NumberFormatException e) {
	       port = 5000;
	    }
	    host = nprop.getProperty ("_HOST");
	    return new OPLConnection (host, port, nprop, url);
	 }
	 catch (Exception ee) {
	    throw OPLMessage.makeException (50, ee);
	 }
      }
      return null;
   }


   public boolean acceptsURL (String url) throws SQLException
   {
      return OPLUtility.acceptsURL (url);
   }


   /**
    * Both url and info must be non-null, since startsWith and getProperty are called on them. Each
    * value shown is the caller's setting, or a default where one is given; SVT, DSN and others
    * without a default may carry null.
    */
   public DriverPropertyInfo[] getPropertyInfo (
	 String 		url,
	 Properties 		info)
      throws SQLException
   {
      Vector <DriverPropertyInfo> props = new Vector <> ();
      DriverPropertyInfo dpi;
      boolean internet = false;
      boolean odbcUrl = false;
      String host = "";

      // Internet URLs are tested first, so a URL that matches both prefixes counts as internet.
      internet = url.startsWith (OPLUtility.openlinkPrefix);
      if (!internet)
	 odbcUrl = url.startsWith (OPLUtility.ODBCPrefix);

      if (internet)
      {
	 // Extract the host
	 String connstring = url.substring (OPLUtility.openlinkPrefix.length ());
	 // The host is the text after the prefix up to the first '/', then up to the first ':'.
	 // StringTokenizer skips empty tokens, so a remainder of '//db1:5000/x' gives 'db1'.
	 StringTokenizer urls = new StringTokenizer (connstring, "/");
	 if (urls.hasMoreTokens ())
	 {
	    urls = new StringTokenizer (urls.nextToken (), ":");
	    if (urls.hasMoreTokens ())
		host = urls.nextToken ();
	 }
      }

      // host is set only for internet URLs, and those take the internet branch below, so odbcUrl
      // set here is never read.
      if (host.equalsIgnoreCase ("ODBC") || host.equalsIgnoreCase ("UDBC"))
	 odbcUrl = true;

      // Internet URLs get the broker fields; _HOST (default localhost), _PORT (default 5000, the
      // same as connect) and SVT are flagged required.
      if (internet)
      {
	 dpi = new DriverPropertyInfo ("_HOST",
				       info.getProperty ("_HOST", "localhost"));
	 dpi.required = true;
	 dpi.description = OPLMessage.getResourceString ("url.prop.host");
	 props.add (dpi);

	 dpi = new DriverPropertyInfo ("_PORT",
				       info.getProperty ("_PORT", "5000"));
	 dpi.required = true;
	 dpi.description = OPLMessage.getResourceString ("url.prop.port");
	 props.add (dpi);

	 dpi = new
	    DriverPropertyInfo ("SVT",
				info.getProperty ("SVT"));
	 dpi.required = true;
	 dpi.description = OPLMessage.getResourceString ("url.prop.svt");
	 props.add (dpi);

	 dpi = new
	    DriverPropertyInfo ("DSN",
				info.getProperty ("DSN"));
	 dpi.required = false;
	 dpi.description = OPLMessage.getResourceString ("url.prop.dsn");
	 props.add (dpi);

	 dpi = new
	    DriverPropertyInfo ("DATABASE",
				info.getProperty ("DATABASE"));
	 dpi.required = false;
	 dpi.description = OPLMessage.getResourceString ("url.prop.database");
	 props.add (dpi);
      }
      else
      {
	 // An ODBC URL needs only DSN, which becomes required here.
	 if (odbcUrl)
	 {
	    dpi = new
	       DriverPropertyInfo ("DSN",
				   info.getProperty ("DSN"));
	    dpi.required = true;
	    dpi.description = OPLMessage.getResourceString ("url.prop.dsn");
	    props.add (dpi);
	 }
	 else
	 {
	    // Any other URL returns here with an empty array, because nothing has been added to props
	    // yet.
	    DriverPropertyInfo[] result =
	       new DriverPropertyInfo[props.size ()];
	    props.copyInto (result);
	    return result;
	 }
      }

      // The properties from here on are shared by internet and ODBC URLs, and every one of them is
      // optional.
      dpi = new
	 DriverPropertyInfo ("UID",
			     info.getProperty ("UID"));
      dpi.required = false;
      dpi.description = OPLMessage.getResourceString ("url.prop.uid");
      props.add (dpi);

      dpi = new
	 DriverPropertyInfo ("PWD",
			     info.getProperty ("PWD"));
      dpi.required = false;
      dpi.description = OPLMessage.getResourceString ("url.prop.pwd");
      props.add (dpi);

      dpi = new
	 DriverPropertyInfo ("READONLY",
			     info.getProperty ("READONLY", "N"));
      dpi.required = false;
      dpi.description = OPLMessage.getResourceString ("url.prop.readonly");
      // choices lets a tool offer READONLY as a Y/N pick; no other property here sets choices.
      dpi.choices = new String[] {"Y", "N"};
      props.add (dpi);

      // FBS defaults to defaultFetchBufferSize as text, "100".
      dpi = new
	 DriverPropertyInfo ("FBS",
			     info.getProperty ("FBS",
					       Integer.toString (
						  defaultFetchBufferSize)));
      dpi.required = false;
      dpi.description = OPLMessage.getResourceString ("url.prop.fbs");
      props.add (dpi);

      dpi = new
	 DriverPropertyInfo ("OPTIONS",
			     info.getProperty ("OPTIONS"));
      dpi.required = false;
      dpi.description = OPLMessage.getResourceString ("url.prop.options");
      props.add (dpi);

      dpi = new
	 DriverPropertyInfo ("CHARSET",
			     info.getProperty ("CHARSET"));
      dpi.required = false;
      dpi.description = OPLMessage.getResourceString ("url.prop.charset");
      props.add (dpi);

      dpi = new
	 DriverPropertyInfo ("UNICODE",
			     info.getProperty ("UNICODE", "N"));
      dpi.required = false;
      dpi.description = OPLMessage.getResourceString ("url.prop.unicode");
      props.add (dpi);

      dpi = new
         DriverPropertyInfo ("DLF",
                   	     info.getProperty ("DLF", "N"));
      dpi.required = false;
      dpi.description = OPLMessage.getResourceString ("url.prop.dlf");
      props.add (dpi);

      dpi = new
	 DriverPropertyInfo ("MASE",
			     info.getProperty ("MASE", "N"));
      dpi.required = false;
      dpi.description = OPLMessage.getResourceString ("url.prop.mase");
      props.add (dpi);

      dpi = new
	 DriverPropertyInfo ("APPLICATION",
			     info.getProperty ("APPLICATION"));
      dpi.required = false;
      dpi.description = OPLMessage.getResourceString ("url.prop.application");
      props.add (dpi);

      dpi = new
	 DriverPropertyInfo ("ENCRYPTED",
			     info.getProperty ("ENCRYPTED", "N"));
      dpi.required = false;
      dpi.description = OPLMessage.getResourceString ("url.prop.encrypted");
      props.add (dpi);

      dpi = new
	 DriverPropertyInfo ("USESSL",
			     info.getProperty ("USESSL", "N"));
      dpi.required = false;
      dpi.description = OPLMessage.getResourceString ("url.prop.usessl");
      props.add (dpi);

      // TIMEOUT defaults to defTimeout as text, "60".
      dpi = new
	 DriverPropertyInfo ("TIMEOUT",
			     info.getProperty ("TIMEOUT", Integer.toString (defTimeout)));
      dpi.required = false;
      dpi.description = OPLMessage.getResourceString ("url.prop.timeout");
      props.add (dpi);

      // copyInto fills an array sized to the collected count and keeps insertion order.
      DriverPropertyInfo[] result = new DriverPropertyInfo[props.size ()];
      props.copyInto (result);
      return result;
   }


   public int getMajorVersion ()
   {
      // DriverManager.println writes only when a log writer has been set.
      DriverManager.println ("Driver.getMajorVersion() returns " + majorVersion);
      return majorVersion;
   }

   public int getMinorVersion ()
   {
      return minorVersion;
   }

   public boolean jdbcCompliant ()
   {
      return true;
   }

   /**
    * Always throws, through message 40 naming the method.
    */
   public java.util.logging.Logger getParentLogger()
	   throws java.sql.SQLFeatureNotSupportedException {
      throw OPLMessage.makeFExceptionV (40, "'getParentLogger()'");
   }
   
   /**
    * Prints the driver version when the class is run directly.
    */
   public static void main (String argv[])
   {
      System.out.println ("OpenLink Generic Driver for JDBC(TM) 4.1 Version " +
	    versionString);
   }
}
