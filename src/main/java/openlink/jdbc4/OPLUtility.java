/*
 * Static helpers shared by the driver classes turn a JDBC url plus Properties into the upper-case
 * key set a connection is opened with. They also wrap the Api cursor calls used to prepare and
 * execute statements, map type codes between JDBC and ODBC, and parse dates, flags and numbers.
 * Driver parameters pass through getIntegerInfo, setIntegerInfo and their string twins as a
 * two-element Object array, a Short tag followed by the value, and those wrappers turn
 * DRVException into SQLException. Check4AgentEvent reads agent error codes or message text for
 * failover results, notifies listeners and returns the error code the caller should act on.
 */
package openlink.jdbc4;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import openlink.sql.AppEvent;
import openlink.sql.AppEventListener;

/*
This class holds a number of general purpose static functions.
*/
public class OPLUtility
{
    /**
     * Prefixes checked by acceptsURL and urlToInfo; matching is case-sensitive.
     */
    public static final String openlinkPrefix = "jdbc:openlink://";
    public static final String ODBCPrefix = "jdbc:odbc:";
    /**
     * Error codes used by Check4AgentEvent; 170 and 171 may come straight from the agent or be
     * inferred from message text.
     */
    private static final int ER_SUCCESS          =  0;
    private static final int ER_GENERAL_ERROR    =  15;
    private static final int ER_FAILOVER_SUCCESS = 170;
    private static final int ER_FAILOVER_ABORTED = 171;
    /**
     * Substrings searched for in error messages by IdentifyEventByMsg.
     */
    private static final String EV_SUCCESS = "Failover completed.";
    private static final String EV_ABORTED = "Failover aborted.";

    // Driver parameters of a connection handle; as in CApi, 0x1000000 marks a string, 0x2000000 an integer
    protected static final int DP_AUTOCOMMIT    = 0x32020001;
    protected static final int DP_ISOLATION     = 0x32020002;
    protected static final int DP_READONLY      = 0x32020003;
    protected static final int DP_CATALOG       = 0x31020004;
    protected static final int DP_DEFERLONG     = 0x32020005;
    protected static final int DP_CAPABILITIES  = 0x32020006; // bit 1: the agent has execute2
    protected static final int DP_DBMSNAME      = 0x31020007;
    protected static final int DP_DBMSVERSION   = 0x31020008;
    protected static final int DP_UNICODE       = 0x32020009;


    /**
     * Scans messages in order and returns on the first one holding either text; within one message
     * the completed text is checked first, and no match gives ER_SUCCESS.
     */
    protected static int IdentifyEventByMsg(ErrInfo errinfo_){
        for (int i_ = 0; i_ < errinfo_.messages.length; i_++) {
            if (errinfo_.messages[i_].indexOf(EV_SUCCESS)!=-1) {
                return ER_FAILOVER_SUCCESS;
            }
            if (errinfo_.messages[i_].indexOf(EV_ABORTED)!=-1) {
                return ER_FAILOVER_ABORTED;
            }
        }
        return ER_SUCCESS;
    }

    /**
     * Returns the error code to act on. A code that is already 170 or 171 is used as is, while any
     * other code with error info is replaced by what the message text shows. Example: errcode_ 0
     * with a message containing "Failover completed." yields event 16 and returns 15, while
     * errcode_ 170 yields event 16 and returns 0. An aborted failover always returns 15, and codes
     * with no failover meaning return unchanged and notify nobody.
     */
    protected static int Check4AgentEvent(
        int                     errcode_,
        ErrInfo                 errinfo_,
        Connection              conn_   ,
        Vector                  eventListeners_)
    {
        boolean b_event = false;
        int event_code_ = errcode_;
        if (errcode_ != ER_FAILOVER_SUCCESS &&
            errcode_ != ER_FAILOVER_ABORTED &&
            errinfo_ != null) {
            b_event = true;
            event_code_ = IdentifyEventByMsg(errinfo_);
        }
        int         ev_id_   = 0;
        switch (event_code_) {
            case ER_FAILOVER_SUCCESS:
                ev_id_ = 16; // failover completed event
                errcode_ = b_event ? ER_GENERAL_ERROR : ER_SUCCESS;
                break;
            case ER_FAILOVER_ABORTED:
                ev_id_ = 17; // failover aborted event
                errcode_ = ER_GENERAL_ERROR;
                break;
            default:
                break;
        }
        switch (ev_id_) {
            case 16:
            case 17:
                if(eventListeners_.size()>0) {
                    AppEvent             app_event_ = new AppEvent(conn_, ev_id_);
                    Vector               listeners_ = null;
                    AppEventListener     listener   = null;
                    Enumeration          e          = null;
                    // Listeners are copied under the vector's lock and called outside it, so a
                    // listener may add or remove listeners without disturbing this loop; each
                    // listener gets the same AppEvent.
                    synchronized (eventListeners_) {
                        listeners_ = (Vector)eventListeners_.clone();
                    }
                    for (e = listeners_.elements(); e.hasMoreElements();) {
                        listener = (AppEventListener)e.nextElement();
                        listener.appEventHappened(app_event_);
                    }
                    listeners_.clear();
                }
            break;
        }
        return errcode_;
    }


	// returns cursor id
	// if cursorID is non-zero, the cursor attributes are set before preparing
	protected static int dbsv_preparej(Api api, 
        int svc, 
        String sql,
        int rows, 
        int cursorID) 
        throws IOException,DRVException, SQLException
    {
		// The cursor is opened first, and each later failure ends it again while ignoring errors
		// from that cleanup, so a failed call leaves no open cursor behind.
		int cursor = api.dbsv_cursor(svc);

		// Rows is applied only together with a non-zero cursorID; with cursorID 0 neither
		// attribute is set.
		if (cursorID != 0)
        {
		    try{
		   		setIntegerInfo(api, cursor, 0x32030006, cursorID);
	        } catch (SQLException sqlex_) {
	            try {
			        api.dbsv_endcursor(cursor);
	            } catch (Exception ex_){}
                // Error code 75 is rethrown as a DRVException carrying 75; any other SQL error
                // propagates as is.
                if (sqlex_.getErrorCode() == 75) {
    			    throw new DRVException(75);
                } else {
                    throw sqlex_;
                }
	        }

        	try{
		        setIntegerInfo(api, cursor, 0x32030007, rows);
	        } catch (SQLException sqlex_) {
	            try {
			        api.dbsv_endcursor(cursor);
	            } catch (Exception ex_){}
                if (sqlex_.getErrorCode() == 75) {
    			    throw new DRVException(75);
                } else {
                    throw sqlex_;
                }
	        }	
		}

		// With a null sql only an open, configured cursor is returned for a later prepare; a
		// rejected prepare ends the cursor.
		if (sql != null)
		    try {
		        api.dbsv_prepare(cursor, sql);
		    } catch (DRVException drvex_) {
		        try {
		            api.dbsv_endcursor(cursor);
		        } catch (Exception ex_){}
		        throw drvex_;
		    }

		return cursor;
	}

	/**
	 * A DRVException from the execute steps is not thrown but stored in sts, and column and
	 * parameter descriptions plus the affected row count are still read, so callers must check
	 * sts. IOException and SQLException still propagate.
	 */
	protected static Executejres dbsv_executej(Api api, 
        OPLConnection opl_conn_, 
        int cursor, 
        String sql,
        Dataset paramdata,
        Bindesc[]bindrec, 
        int rows, 
        int scrollable)
        throws IOException,DRVException,SQLException
    {
		Executejres 	r1;
		int r = 0;

		if (scrollable != 0)
        {
		    try {
		    	setIntegerInfo(api, cursor, 0x32030009, rows);
            } catch(SQLException sqlex) {
                // When setting the row-set size fails with error 75, the value the cursor holds is
                // read back, so rowSetSize reports what is in effect; other errors abort.
                if (sqlex.getErrorCode() == 75)
				    rows = getIntegerInfo(api, cursor, 0x32030009);
                else
                    throw sqlex;
            }

		}

		try {
            // With execute2 the whole request goes in one call. Otherwise prepare, parameters and
            // bind run as separate steps, each skipped when its input is null or empty, so a null
            // sql executes whatever the cursor already has prepared.
            if (opl_conn_.cn_hasExecute2) {
                api.dbsv_execute2(cursor, sql, paramdata, bindrec);
            } else {
		        if (sql != null)
			        api.dbsv_prepare(cursor, sql);
		        if (paramdata != null)
			        api.dbsv_parameters(cursor, paramdata);
		        if (bindrec != null && bindrec.length > 0)
			        api.dbsv_bind(cursor, bindrec);
		        api.dbsv_execute(cursor);
            }
		} catch (DRVException de) {
        	r=de.errcode;
        }

		r1 = new Executejres();
		r1.sts        = r; 
		r1.colDesc    = api.dbsv_describecolumns(cursor);
		r1.parDesc    = api.dbsv_describeparams(cursor);
		r1.rowsProcessed = getIntegerInfo(api, cursor, 0x32010000); // affected rows
        // A negative count is reported as 0.
        if (r1.rowsProcessed < 0)
            r1.rowsProcessed = 0;
		r1.rowSetSize = rows;

		return r1;
	} 

	/**
	 * Malformed text throws NumberFormatException, which is left to the caller; parseDouble
	 * behaves the same way.
	 */
	protected static float parseFloat(String sval){
    return Float.valueOf(sval).floatValue();
	}

	protected static double parseDouble(String sval) {
    return Double.valueOf(sval).doubleValue();
	}

    // not all types can be correctly converted to ODBC
    // add mapping or overrides as necessary below
    // or implement version specific methods
    protected static int jdbcTypeToOdbc(OPLConnection opl_conn_, int jdbctype)
    {
	    // Most java.sql.Types codes pass through unchanged, e.g. Types.INTEGER 4 stays 4. The date
	    // and time codes 91, 92 and 93 become 9, 10 and 11, and CLOB and SQLXML become -10 only
	    // when the connection has Unicode, otherwise -1.
	    switch (jdbctype)
        {
            case Types.LONGNVARCHAR:
                return -10; // SQL_WLONGVARCHAR
		    case Types.NCHAR:
                return -8;  // SQL_WCHAR
            case Types.NVARCHAR:
                return -9;
            case Types.BOOLEAN:
                return -7;  // SQL_BIT
		    case Types.DATE:
			    return 9;
		    case Types.TIME:
			    return 10;
		    case Types.TIMESTAMP:
			    return 11;
            case Types.BLOB:
                return -4;  // SQL_LONGVARBINARY
		    case Types.CLOB:
		    case Types.SQLXML:
			    return opl_conn_.cn_hasUnicode ? -10 : -1;
		    case Types.NCLOB:
                return -10;
		    default:
			    return 	jdbctype;
	    }
    }

    // not all types can be correctly converted from ODBC
    // add mapping or overrides as necessary below
    // or implement version specific methods
    protected static int OdbcTypeToJdbc(int odbctype)
    {
	    // Only 9, 10 and 11 are mapped back to Types.DATE, TIME and TIMESTAMP; every other code,
	    // including the -7 to -10 codes produced by jdbcTypeToOdbc, returns unchanged.
	    switch (odbctype)
        {
		    case 9:
			    return Types.DATE;
		    case 10:
			    return Types.TIME;
		    case 11:
			    return Types.TIMESTAMP;
		    default:
			    return odbctype;
	    }
    }

	// not all types should be accepted for both directions
	// add mapping or overrides as necessary below
	// or implement version specific methods
	protected static int cType2SQLCType(int ctype)
    {
		// Several C type codes collapse onto one SQL code, e.g. 5 and 8 both give 4 and 24 through
		// 27 give -8, so the mapping cannot be reversed; an unlisted code gives 99.
		switch (ctype)
        {
		case 1:
		case 15:
		case 17:
		case 18:
		case 19:
		case 20:
            return 1;
		case 2:
            return -7;
		case 3:
		case 6:
            return -6;
		case 4:
		case 7:
            return 5;
		case 5:
		case 8:
            return 4;
		case 9:
            return 7;
		case 10:
            return 8;
		case 11:
            return 9;
		case 12:
            return 10;
		case 13:
            return 11;
		case 14:
		case 16:
		case 21:
		case 22:
		case 23:
            return -2;
		case 24:
		case 25:
		case 26:
		case 27:
            return -8;
		default:
            return 99;	
        }
    }

	// w/ this function, if api suddenly goes null somehow, 
    // instead of crashing, we get nice weirdness :)
    protected static int getIntegerInfo(Api api, int cursor, int attrid)
        throws SQLException
    {
		Object[] param;

		// With no Api the call returns 0 instead of failing, so callers receive 0 as if it were a
		// real value.
		if(api == null) 
            return 0;

		try {
			// The driver returns a pair holding a Short tag, 2 for an integer, and the value. A
			// DRVException becomes a SQLException with the cursor's details, and any other failure
			// is wrapped.
			param = api.dbsv_getdrvparameter(cursor, attrid);
	    } catch(DRVException e){
            throw OPLMessage.makeException(api, cursor, 0, e); 
	    } catch(Exception e){
            throw OPLMessage.makeException(e);
	    }

		// A parameter not tagged as an integer raises error 9 before the cast below is reached.
		if (((Short)param[0]).intValue() != 2)
		{
            throw OPLMessage.makeException(9);
        }

		return ((Integer)param[1]).intValue();
	}

	// w/ this function, if api suddenly goes null somehow, 
    // instead of crashing, we get nice weirdness :)
    protected static String getStringInfo(Api api, int cursor, int attrid)
        throws SQLException
    {
        Object[] param;

        // Mirrors getIntegerInfo with tag 1 for strings: no Api gives null, and a wrong tag raises
        // error 10.
        if(api == null) 
            return null;

        try {
            param = api.dbsv_getdrvparameter(cursor, attrid);
        } catch(DRVException e){
            throw OPLMessage.makeException(api, cursor, 0, e); 
        } catch(Exception e){
            throw OPLMessage.makeException(e);
        }

        if (((Short)param[0]).intValue() != 1)
        {
            throw OPLMessage.makeException(10);
        }

        return (String)param[1];
    }


	protected static void setIntegerInfo(Api api, int cursor, int attrid, int ivalue)
        throws SQLException
    {
		// The pair carries the same Short tag 2 that getIntegerInfo checks for. It is built even
		// when api is null, in which case nothing is sent and no error is raised.
		Object param[] = new Object[2];
        param[0] = new Short((short)2);
        param[1] = new Integer(ivalue);	

		if(api == null) return;

		try
        {
			api.dbsv_setdrvparameter(cursor, attrid, param);
	    } catch(DRVException e) {
            throw OPLMessage.makeException(api, cursor, 0, e); 
	    } catch(Exception e) {
            throw OPLMessage.makeException(e);
	    }
	}

	protected static void setStringInfo(Api api, int cursor, int attrid, String sdata)
        throws SQLException
    {
		// Tag 1 marks a string, matching getStringInfo; sdata goes into the pair unchanged.
		Object param[] = new Object[2];
        param[0] = new Short((short)1);
        param[1] = sdata;	

		if(api == null) return;

		try
        {
			api.dbsv_setdrvparameter(cursor, attrid, param);
	    } catch(DRVException e) {
			throw OPLMessage.makeException(api, cursor, 0, e); 
	    } catch(Exception e) {
            throw OPLMessage.makeException(e);
	    }
	}

	// Converts url and info to full list of parameters, 
    // including those contained in the url
	protected static Properties urlToInfo(String url, Properties info)
    {
		// props collects every setting. option_props gets only the caller's properties and, for
		// openlink urls, the url options, without host, port or the defaults added here, so it can
		// become the OPTIONS string when DRIVER is given.
		Properties props = new Properties();
		Properties option_props = new Properties();
        // separator between the url entries
		char token;
        // active quote character, 0 if none
		char quote;
		String value = null;
		String name = null;
		String connstring;
        StringBuffer buffer = new StringBuffer();
		Enumeration names;
		boolean open_drv;


	    // map 'user' and 'password' to UID and PWD
		value = info.getProperty("user");
		// The caller's Properties is changed here: user and password are removed and stored as UID
		// and PWD. A value found only under username is copied to UID, while username itself stays
		// and is copied on as USERNAME.
		if (value == null) value = info.getProperty("username");
		if (value != null)
        {
			info.remove("user");
			info.put("UID", value);
		}
		value = info.getProperty("password");
		if (value != null)
        {
			info.remove("password");
			info.put("PWD", value);
	    }

		names = info.propertyNames();
		while (names.hasMoreElements())
        {
			name = (String)names.nextElement();
			value = info.getProperty(name);
			// Keys are upper-cased so later lookups such as _PORT or DSN match however the caller
			// spelled them. Values keep their case, and a url entry with the same name overrides
			// them.
			props.put(name.toUpperCase(), value);
			option_props.put(name.toUpperCase(), value);
	    }

		if (props.getProperty("_HOST") == null)
            props.put("_HOST", "localhost");

	    if (url.startsWith(openlinkPrefix))
        {
		    open_drv = true;
		    props.put("_PROTOCOL", "openlink");
		    if (props.getProperty("_PORT") == null)
                props.put("_PORT", "5000");
	    }
        else
        {
            open_drv = false;
	    }

	    if (open_drv)
        {
		    connstring = url.substring(openlinkPrefix.length());
		    token = '/';
	    }
        else
        {
		    // add the host name
		    props.put("_HOST", "ODBC");
		    // Non-openlink urls are cut after the ODBC prefix length, and their _HOST is forced to
		    // ODBC over any caller value.
		    connstring = url.substring(ODBCPrefix.length());
		    token = ';';
	    }

	    // a closing separator makes the last entry go through the same host or database handling
	    connstring = connstring + token;

	    quote = 0;
	    name = null;
	    // the first entry is host[:port] for openlink urls and the database for odbc urls
	    boolean host = true;

		for (int i = 0; i < connstring.length(); i++)
        {
	  	    char c = connstring.charAt(i);

			switch (c)
            {
				// Quote and brace characters are not copied into the buffer, so {a;b} or 'a;b' is
				// stored as a;b. One kind of quote inside another is dropped too, but it does not
				// end the quoting.
				case '"':
				case '\'':
					if (quote == c)
						quote = 0;
					else if (quote == 0)
						quote = c;
					break;
				case '{':
					if (quote == 0) quote = c;
					break;
				case '}':
					if (quote == '{') quote = 0;
					break;
				// An unquoted '=' ends the name, and a second one in the same entry starts the
				// name again, so A=B=C stores B with value C.
				case '=':
					if (quote == 0)
					{ 
						name = buffer.toString().trim();
						buffer.setLength(0);
					}
					else
						buffer.append(c);
					break;	
				default:
					if (c == token && quote == 0)
					{
						value = buffer.toString().trim();
						// An entry without '=' has its whole text as the name and an empty value,
						// which is how the host or database entry arrives.
						if (name == null)
						{
							name = value;
							value = "";
						}
						// Empty entries, such as those from a doubled separator, are skipped and
						// do not use up the host slot.
						if (name != null && name.length() > 0)
						{
							if (host)
							{
								host = false;
								if (open_drv)
								{
									// Only the first two ':'-separated parts are used; a host
									// without a port keeps the default 5000 or the caller's _PORT.
									StringTokenizer t_ = new StringTokenizer(name, ":");
									if (t_.hasMoreTokens())
									{
										props.put("_HOST", t_.nextToken());
										if (t_.hasMoreTokens())
											props.put("_PORT", t_.nextToken());
									}
								}
								else
								{
									props.put("DATABASE", name);
								}
							}
							else
							{
								props.put(name.toUpperCase(), value);
								if (open_drv)
									option_props.put(name.toUpperCase(), value);
							}
						}
						name = null;
						buffer.setLength(0);
					}
					else
						buffer.append(c);
					break;
			}
	  }


		// Only an entry that an unclosed quote kept open is left here; it is stored as a
		// name/value pair.
		value = buffer.toString().trim();
		if (name == null)
        {
            name = value; 
            value = "";
        }
		if (name != null && name.length() > 0)
        {
            props.put(name.toUpperCase(), value);
            if (open_drv)
                option_props.put(name.toUpperCase(), value);
        }

        if (open_drv)
        {
	        String svt = props.getProperty("SERVERTYPE");
	        // SERVERTYPE wins over SVT; when the type comes from SERVERTYPE, no SVT key is added
	        // below.
	        if (svt == null)
                svt = props.getProperty("SVT");

	        String dsn = props.getProperty("DSN");
	        String db = props.getProperty("DATABASE");
	        String agent = props.getProperty("JDBCAGENT");
	        String drv = props.getProperty("DRIVER");
	        // With DRIVER set, every caller and url option is flattened into NAME=value; pairs in
	        // no set order and stored as OPTIONS. DATABASE and any earlier OPTIONS are dropped,
	        // and SVT becomes ODBC.
	        if(drv != null)
            {
		        StringBuffer sb = new StringBuffer();
		        names = option_props.propertyNames();
		        while (names.hasMoreElements())
                {
			        name = (String)names.nextElement();
			        sb.append(name);
			        sb.append('=');
			        sb.append(option_props.getProperty(name));
			        sb.append(';');
		        }

			    props.remove("DATABASE");
			    props.remove("OPTIONS");

			    // add the dsntype;
			    props.put("SVT", "ODBC");
		        // add the options with preformated string
			    props.put("OPTIONS", sb.toString());
	        } 
            else
            {
                // A DSN with no server type implies ODBC, or UDBC when JDBCAGENT is JUDBC in any
                // case. For those two types the DSN also serves as DATABASE unless one was given.
                if (svt == null && dsn != null) 
                {
	                if(agent != null && agent.equalsIgnoreCase("JUDBC"))
                    {
		                svt = "UDBC";
	    	        } 
                    else svt = "ODBC";
		            props.put("SVT", svt);
	            }
                if (db == null && dsn != null && svt != null
                    && (svt.equalsIgnoreCase("ODBC") || svt.equalsIgnoreCase("UDBC")))
                {
				    props.put("DATABASE", dsn);
	            }
	        }
        }
		
		return props;
	}

	// dates/times;
	protected static java.sql.Date getDate(String s)
    {
		Date date = null;
		// The JDBC escape form yyyy-mm-dd is tried first, then the default locale's medium date
		// style; text that neither accepts gives null rather than an exception.
		if (s == null) return null;

		try {
			date = Date.valueOf(s);
	    } catch (Exception e) {}
		if (date == null)
        {
			try {
				java.util.Date d = DateFormat.getDateInstance().parse(s);
				date = new Date(d.getTime());
		    } catch (Exception et) {}
		}
		return date;
	}


	protected static java.sql.Timestamp getTimestamp(String s)
    {
		Timestamp date = null;
		if (s == null) return null;

		// Only the JDBC escape form yyyy-mm-dd hh:mm:ss with optional fraction is accepted;
		// anything else gives null.
		try {
			date = Timestamp.valueOf(s);
	    } catch (Exception e) {}

		return date;
	}

	protected static Time getTime(String s)
    {
		Time date = null;
		if (s == null) return null;

		// Only hh:mm:ss is accepted; anything else gives null.
		try {
			date = Time.valueOf(s);
	    } catch (Exception e) {}

		return date;
	}

	/**
	 * Uses the same test as getDate's first step, so text that getDate parses only through the
	 * locale format still returns false here; null also returns false.
	 */
	protected static boolean isDate(String s)
    {
		try {
			Date.valueOf(s);
	    } catch (Exception e) { return false; }
		return true;
	}

	protected static boolean isTime(String s)
    {
		try {
			Time.valueOf(s);
	    } catch (Exception e) { return false; }
		return true;
	}

	protected static boolean isTimestamp(String s)
    {
		try {
			Timestamp.valueOf(s);
	    } catch (Exception e) { return false; }
		return true;
	}

	protected static <T> T unwrap(Object o, Class<T> iface) throws SQLException
    {
		// Null or an object of another type raises error 40 naming unwrap().
		if (iface.isInstance(o))
			return iface.cast(o);
		throw OPLMessage.makeFExceptionV(40, "'unwrap()'");
	}

	// a couple of helper functions
	protected static boolean acceptsURL(String url) throws SQLException
    {

		if (url.startsWith(openlinkPrefix) ||
			url.startsWith(ODBCPrefix))
			return true;

		return false;
	}

	protected static boolean convString2Boolean(String s_)
    {
    if ((s_ !=null)&&(s_.length() > 0))
    {
        // Only the first character counts: Yes, y and 1 give true, while true, T, an empty string
        // or null give false.
        char ch = s_.charAt(0);
        return (ch == 'Y' || ch == 'y' || ch == '1');
    }
    return false;
	}

	protected static int getIntAttr(Properties p, String sattr, int iattr)
    {
		int retValue = iattr;
		String sValue = p.getProperty(sattr);

    try {
			// A missing, empty or non-numeric value, including one with spaces such as " 5", keeps
			// the default iattr.
			if(sValue != null && sValue.length() > 0)
				retValue = Integer.parseInt(sValue);
		} catch (NumberFormatException e) {
        retValue =  iattr;
		}		

		return retValue;
	}

	protected static boolean getBoolAttr(Properties p, String sattr, boolean iattr)
    {
		boolean retValue = iattr;
		String sValue = p.getProperty(sattr);

		// Uses the same first-character rule as convString2Boolean, so any non-empty value
		// overrides the default: no gives false even when iattr is true.
		if(sValue != null && sValue.length() > 0)
    {
			char ch = sValue.charAt(0);
			retValue = (ch == 'Y' || ch == 'y' || ch == '1');
		}

		return retValue;
	}

} // class
