package openlink.jdbc4;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

public class OPLClientConn {
   private static Hashtable <Object, Object> conns =
	 new Hashtable <> ();
   private static Hashtable <Object, Object> loadedLibs =
         new Hashtable <> ();

   protected static int hmap;
   protected OPLBroker broker;
   protected boolean isBridge;
   protected Api agent;
   private int refcount;
   protected int hConn;

   protected static Hashtable domain_list= new Hashtable(50);

   static
   {
	domain_list.put("ODBC",       "odbc");
	domain_list.put("UDBC",       "udbc");
	domain_list.put("ORACLE7",    "ora7");
	domain_list.put("ORACLE8",    "ora8");
	domain_list.put("INGRES6",    "ing6");
	domain_list.put("OPENINGRES1","oig1");
	domain_list.put("INGRESII",   "oig2");
	domain_list.put("PROGRESS8",  "pro8");
	domain_list.put("SYBASE11",   "syb11");
	domain_list.put("SYBASE10",   "syb10");
	domain_list.put("SYBASE4",    "syb4");
	domain_list.put("SQLSERVER6", "sql6");
	domain_list.put("SQLSERVER7", "sql7");
	domain_list.put("SQLSERVER2000", "sql2k");
	domain_list.put("INFORMIX5",  "inf5");
	domain_list.put("INFORMIX7",  "inf7");
	domain_list.put("INFORMIX2000", "inf2k");
	domain_list.put("INFORMIX10", "inf10");
	domain_list.put("INFORMIX11", "inf11");
	domain_list.put("DB2",        "db2");
   }

   public static OPLClientConn connectAgent (
      String 		domain,
      int 		port,
      Properties 	info,
      String 		host,
      boolean 		encryption
   )
      throws IOException
   {
      String encryptionString = encryption ? "W\u007f\u0001\u0001" : "";

      String userId = info.getProperty ("UID", "");
      String password = info.getProperty ("PWD", "");
      String serverType = info.getProperty ("SVT", "");
      String dbname = info.getProperty ("DATABASE", "");
      String options = info.getProperty ("OPTIONS", "");
      boolean readonly = OPLUtility.getBoolAttr  (info, "READONLY", false);
      String application = info.getProperty ("APPLICATION", "opljdbc4_1");

      String dom = domain.toUpperCase ();

      String dv = (String)domain_list.get(dom);

      if (dv != null)
      {
         String dll = info.getProperty("DRIVER");

	 if (dll == null)
         {
	    if (dom.equals("ODBC") || dom.equals("UDBC"))
               dll = "oplj" + dv + "4_1";
            else
               dll = "oplj4_1" + dv;
         }

	 synchronized (loadedLibs)
         {
            if (loadedLibs.get(dll) == null)
            {
               System.loadLibrary (dll);
               loadedLibs.put (dll, "");
            }
         }

	 OPLClientConn oplConn = new OPLClientConn ();
	 CApi capi = new CApi(info.getProperty("CHARSET"));
	
	 oplConn.agent = capi;
	 oplConn.isBridge = true;
	 try
         {
	    oplConn.hConn = capi.dbsv_connect (serverType, userId, password, dbname, host,
		  Integer.toString (port), true, options);
	 }
	 catch (DRVException drve)
         {
	    throw new IOException (drve.getMessage ());
	 }

	 conns.put (oplConn.agent, oplConn);
	 return oplConn;
      }

      OPLClientConn oplConn = new OPLClientConn ();

      oplConn.broker = new OPLBroker (domain, port, host, info);
      oplConn.isBridge = false;

      boolean useSSL = OPLUtility.getBoolAttr (info, "USESSL", false);

      OPLBroker broker = oplConn.broker;

      try {
	 if (serverType.length () > 0)
         {
	    if (useSSL)
	       broker.SetupSSL ();

            broker.Map (serverType, dbname, options, encryptionString, userId, password, readonly, application);

	    RPCApi rpcapi = new RPCApi (domain, broker.port, host, info);

	    if (useSSL)
	       rpcapi.SetupSSL ();
	    oplConn.agent = rpcapi;
	 }
	 else
	    throw new IOException (OPLMessage.getMessage (56));
      }
      catch (IOException e) {
	 broker.Close ();
	 throw e;
      }
      hmap = broker.hmap;
      oplConn.hConn = broker.hdbc;
      conns.put (oplConn.agent, oplConn);
      return oplConn;
   }


   public static void disconnectAgent (Api agent, int map)
   {
      OPLClientConn conn = null;
      if (conns != null) conn = (OPLClientConn)conns.get (agent);
      if (conn != null)
      {
         if (!conn.isBridge)
         {
   	    if (conn.broker != null)
   	       {
   		  conn.broker.hmap = map;

   		  try {
   		     conn.broker.Unmap ();
   		  } catch (IOException e) {}
   		  ((OPLRPCClient)conn.agent).Close ();
   		  conn.broker.Close ();
   	       }
         }
         else
         {
   	try
   	{
   	    ((CApi)conn.agent).dbsv_endconnect(conn.hConn);
   	}
   	catch(Exception e) {}
         }

	  conns.remove (agent);
      }
   }
}
