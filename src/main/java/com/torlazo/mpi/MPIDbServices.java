/*
 * Reads and writes the payment gateway's relational tables for merchants, 3-D Secure directory and
 * merchant profiles, keystore entries, logged 3-D Secure messages, duplicate-number checks and
 * named counters. Every data method takes a connection from getConnection and returns it through
 * closeConnection in a finally block. So the connection settings, whether a DataSource, a lazily
 * built DbcPool or direct driver settings, must be in place before the first data call. Table
 * names come from mutable fields and are concatenated into the SQL text. Lookups copy rows into
 * Merchant, TDSProfile, MProfile, KsProfile or V3DSMessage objects, and writes bind those objects'
 * fields back in column order.
 */
package com.torlazo.mpi;

import com.torlazo.ipay.security.KsProfile;
import com.torlazo.ipay.web.MiscUtils;
import com.torlazo.mpi.visa3ds.PAReq;
import com.torlazo.mpi.visa3ds.PARes;
import com.torlazo.mpi.visa3ds.V3DSMessage;
import com.torlazo.mpi.visa3ds.VEReq;
import com.torlazo.mpi.visa3ds.VERes;
import com.torlazo.pay.Merchant;
import com.torlazo.util.DbcPool;
import com.torlazo.util.EasyDate;
import com.torlazo.util.Misc;
import com.torlazo.util.SqlHelper;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MPIDbServices {
	/**
	 * Time zone passed to EasyDate.TransactionDateTimeAt when stanInUse and ecunoInUse build the
	 * DATE_TIME cutoff; replacing it through setTz changes the cutoff string those queries compare
	 * against.
	 */
	TimeZone tz = TimeZone.getDefault();
	static Log log = LogFactory.getLog(MPIDbServices.class);

        /**
         * Built lazily by getConnection when usePool is true and no DataSource is set; destroy
         * closes it and sets it back to null, so a later getConnection with usePool true builds a
         * new one.
         */
        DbcPool       dbpool   = null;
        /**
         * When non-null, this DataSource takes precedence over every other connection setting in
         * both getConnection and closeConnection; no method shown here assigns it.
         */
        DataSource    ds;
        /**
         * Upper bound handed to the DbcPool constructor; it is read only when the pool is first
         * built, so changing it afterwards has no effect on an existing pool.
         */
        int           maxDbConnections = 5;
        /**
         * Passed to DbcPool.setTimeout when the pool is built; like maxDbConnections it is only
         * read at that moment.
         */
        long          queryTimeout = 15000;
	/**
	 * Chooses between one shared DbcPool (true) and a fresh SqlHelper.open connection per call
	 * (false) when no DataSource is set.
	 */
	boolean       usePool = false;

	static Object receiptNoSynObj = new Object();

	/**
	 * Driver class and connection string used both by the pool constructor and by SqlHelper.open;
	 * dbUser and dbPass are applied the same way.
	 */
	String sqlDriver  = null;
	String sqlConnectStr  = null;
	String dbUser;
	String dbPass;

	/**
	 * Table names are spliced directly into SQL text by every query here, so each must hold a
	 * plain table identifier; the setters below let a deployment point the same code at
	 * differently named tables.
	 */
	String transTab       = "trans_tab";
	String merchantCssTab = "merchant_css_tab";
	String merchantTab    = "merchant_tab";
	String binTab         = "bing_ranges_tab";
	String cfgTab         = "cfg_tab";
        String currecnyTab    = "currency_tab";
        String sessionTab     = "session_tab";
        String accessListTab  = "access_list";
        String threeDSMerTab  = "threedsmer_tab";
        String threeDSecTab   = "threedsec_tab";
        String threeDMapTab   = "threedmap_tab";
        String threeDKsTab    = "threedsks_tab";
        String threeDMsgsTab  = "threedmsgs_tab";
        String countriesTab   = "countries";
        String ipcountriesTab = "ipcountry";
        String idLoginInfoTab = "merchant_id_logins";

	public final String getCfgTab() {
		return cfgTab;
	}
	public final void setCfgTab( String cfgTab ) {
		this.cfgTab = cfgTab;
	}

	public final String getCurrecnyTab() {
		return currecnyTab;
	}
	public final void setCurrecnyTab( String currecnyTab ) {
		this.currecnyTab = currecnyTab;
	}

	public final String getMerchantTab() {
		return merchantTab;
	}
	public final void setMerchantTab( String merchantTab ) {
		this.merchantTab = merchantTab;
	}

	public final String getSessionTab() {
		return sessionTab;
	}
	public final void setSessionTab( String sessionTab ) {
		this.sessionTab = sessionTab;
	}

	public final String getTransTab() {
		return transTab;
	}
	public final void setTransTab( String transTab ) {
		this.transTab = transTab;
	}

	public final DbcPool getDbpool() {
		return dbpool;
	}
	public final void setDbpool( DbcPool dbpool ) {
		this.dbpool = dbpool;
	}

	public final Log getLog() {
		return log;
	}
	/**
	 * Assigns the static logger, so the change applies to every MPIDbServices instance, not only
	 * this one.
	 */
	public final void setLog( Log log ) {
		MPIDbServices.log = log;
	}

	public final String getSqlConnectStr() {
		return sqlConnectStr;
	}
	public final void setSqlConnectStr( String sqlConnectStr ) {
		this.sqlConnectStr = sqlConnectStr;
	}

	public final String getSqlDriver() {
		return sqlDriver;
	}
	public final void setSqlDriver( String sqlDriver ) {
		this.sqlDriver = sqlDriver;
	}

	public final TimeZone getTz() {
		return tz;
	}
	public final void setTz( TimeZone tz ) {
		this.tz = tz;
	}

	/**
	 * Picks a connection source in a fixed order: the DataSource if set, otherwise the pool
	 * (created here on first use when usePool is true), otherwise a new driver connection per
	 * call. Callers must hand the result back through closeConnection so the matching release path
	 * (close or pool free) is taken.
	 */
	public final Connection getConnection() throws Exception {
		Connection dbcon = null;
            if( this.ds != null ) {
                return this.ds.getConnection();
            }
	    // Locking on this instance keeps two threads from each building a pool on the first call;
	    // only one DbcPool is created per instance while usePool stays true.
	    synchronized( this ) {
	    if( usePool && dbpool == null ) {
	        dbpool = new DbcPool( sqlDriver, sqlConnectStr, 1, maxDbConnections );
	        dbpool.setUsername( this.dbUser );
	        dbpool.setPassword( this.dbPass );
	        dbpool.setWaitBusy( true );
	        dbpool.setTimeout( queryTimeout );
	        // The test query reads the trans-number sequence row, so the table named by cfgTab
	        // must exist before the pool is first used.
	        dbpool.setTestQuery( "select seqValue from " + this.cfgTab + " where seqId='truno'" );
	    }
	    }
	    // A pool may also be present because setDbpool assigned one, in which case it is used even
	    // when usePool is false.
	    if( dbpool != null ) {
		    if( log.isDebugEnabled() ) { log.debug( "connection from pool :" + dbpool ); }
  		    dbcon = dbpool.getConnection();
    	    } else {
		    if( log.isDebugEnabled() ) { log.debug( "opening new db connection" ); }
		    // Without pool or DataSource each call opens its own connection, which closeConnection
		    // later closes outright.
		    dbcon = SqlHelper.open( sqlDriver, sqlConnectStr, dbUser, dbPass );
	    }
	    return dbcon;
	}

	/**
	 * Releases a connection along the same path getConnection used: close for a DataSource
	 * connection, free back to the pool when a pool exists, plain close otherwise. Any exception
	 * raised while releasing is caught and dropped, so callers in finally blocks never see a
	 * release failure.
	 */
	public final void closeConnection( Connection dbcon ) {
	    try {
                // On the DataSource path there is no null check, so the connection passed in is
                // expected to be non-null there; the other paths skip a null connection.
                if( this.ds != null ) {
                    dbcon.close();
                } else
	        if( dbcon != null ) {
		    if( dbpool != null ) {
		        dbpool.free( dbcon );
		        if( log.isDebugEnabled() ) { log.debug( "connection freed back to pool :" + dbpool ); }
		    } else {
			    if( log.isDebugEnabled() ) { log.debug( "closing db connection" ); }
			    dbcon.close();
		    }
                }
	    } catch( Exception _ignore ) {
	    }
            dbcon = null;
	}

	/**
	 * Convenience wrapper that draws from the "truno" counter, the same row the pool test query
	 * reads.
	 */
	public final long loadNextUno() throws Exception {
	        return loadNextSeq( "truno" );
	}

        /**
         * Static lock shared by all instances in this class loader, so concurrent loadNextSeq
         * calls run one at a time within the JVM.
         */
        protected final static Object syno = new Object();
	/**
	 * Reads the counter row named seqName from cfgTab, returns its current value and writes value
	 * + 1 back, so each call within the lock yields the next number. Example: stored seqValue 41
	 * returns 41 and leaves 42. When no row exists the method returns 1 and inserts the row with
	 * 2, so the next call returns 2. The read and the write use the same connection but no
	 * explicit transaction is opened here.
	 */
	public final Long loadNextSeq( String seqName ) throws Exception {
	        synchronized( syno ) {
		ResultSet results = null;
		// The lookup uses a bound parameter, while the update and insert below quote seqName
		// through SqlHelper.ESCQUOT instead.
		String query = "select * from " + getCfgTab() + " where seqId=?";
		// Default returned when the counter row is missing; the insert branch then stores 2.
		Long seq = Long.valueOf( 1L );
		Connection ldbcon = null;
		PreparedStatement seqStmnt = null;
		try {
			ldbcon = getConnection();
			seqStmnt = ldbcon.prepareStatement( query );
			seqStmnt.setString( 1, seqName );
			if( log.isDebugEnabled() ) {
				log.debug( "query (loadNextSeq)=" + query + " seqName" + seqName );
			}
			results = seqStmnt.executeQuery();
			// Only the first matching row is read; any further rows with the same seqId are
			// ignored.
			if( results.next() ) {
				seq = results.getLong( "seqValue" );
				// The new value is computed in Java from the value just read, which is why the
				// whole read-then-write sequence must stay inside the syno lock.
				query = "update " + getCfgTab() + " set seqValue=" + ( seq.longValue() +1 ) + 
					" where seqId=" + SqlHelper.ESCQUOT( seqName );
				if( log.isDebugEnabled() ) {
					log.debug( "query (update seq=" + query );
				}
				SqlHelper.sqlUpdate( ldbcon, query );
			} else {
				query = "insert into " + getCfgTab() + " (seqId, seqValue) " +
					"values (" + SqlHelper.ESCQUOT( seqName ) + ", " + ( seq.longValue() + 1 ) + ")";
				if( log.isDebugEnabled() ) {
					log.debug( "query (insert seq)=" + query );
				}
				SqlHelper.sqlUpdate( ldbcon, query );
			}
		} catch( Exception ex1 ) {
			throw ex1;
		} finally {
			closeConnection( ldbcon );
			SqlHelper.closeStatement( seqStmnt );
		}
		// Auto-unboxed to long by loadNextUno; a Long is returned here so other callers can keep
		// the boxed form.
		return seq;
                }
        }

	/**
	 * Checks if par. STAN is already used in the last 24 hours
	 * @param mer
	 * @param stan
	 * @return true if stan is used in the last 24 hours
	 * @throws Exception
	 */
	final boolean stanInUse( Merchant mer, String stan ) throws Exception {
		// Package-private check used to reject a STAN that the merchant has already used within
		// the last day.
		boolean result = false;
		ResultSet rs = null;
		long beg = System.currentTimeMillis();
		// Cutoff is now minus 24 * 3600 * 1000 = 86,400,000 ms, i.e. 24 hours, formatted in time
		// zone tz; a row for the same MID and STAN with DATE_TIME after it counts as in use.
		String query = "select * from " + transTab + " " + 
			" where MID=" + SqlHelper.ESCQUOT( mer.id ) +
			" and DATE_TIME>" + SqlHelper.ESCQUOT( EasyDate.TransactionDateTimeAt( 
				System.currentTimeMillis() - ( 24 * 3600 * 1000 ), tz ) ) +
			" and STAN=" + SqlHelper.ESCQUOT( stan );
		log.debug( "query=" + query );
		Connection ldbcon = getConnection();
		try {
			rs  = SqlHelper.sqlQuery( ldbcon, query );
			if( rs.next() ) {
				result = true;
			}
		} catch( Exception ex1 ) {
			throw ex1;
		} finally {
			SqlHelper.closeResultSet( rs );
			this.closeConnection( ldbcon );
		}
		long end = System.currentTimeMillis();
		if( log.isDebugEnabled() ) {
			log.debug( "stanInUse check done in " + String.valueOf( end - beg ) + " ms" );
		}
		return result;
	}

	/**
	 * Same pattern as stanInUse but matches ECUNO over a ten-day window. Returns true as soon as
	 * one matching row is found and false when there is none; query and connection failures
	 * propagate to the caller.
	 */
	public final boolean ecunoInUse( Merchant mer, String ecuno ) throws Exception {
		boolean result = false;
		long beg = System.currentTimeMillis();
		// The window is 10 * 24 * 3600 * 1000 = 864,000,000 ms, ten days; the product is computed
		// in int arithmetic and still fits below Integer.MAX_VALUE (2,147,483,647).
		String query = "select * from " + transTab + " " + 
			" where MID=" + SqlHelper.ESCQUOT( mer.id ) +
			" and DATE_TIME>" + SqlHelper.ESCQUOT( EasyDate.TransactionDateTimeAt( 
				System.currentTimeMillis() - ( 10 * 24 * 3600 * 1000 ), tz ) ) +
			" and ECUNO=" + SqlHelper.ESCQUOT( ecuno );
		if( log.isDebugEnabled() ) {
			log.debug( "query=" + query );
		}
		ResultSet rs = null;
		Connection ldbcon = getConnection();
		try {
			rs  = SqlHelper.sqlQuery( ldbcon, query );
			if( rs.next() ) {
				result = true;
			}
		} catch( Exception ex1 ) {
			throw ex1;
		} finally {
			closeConnection( ldbcon );
			SqlHelper.closeResultSet( rs );
		}
		long end = System.currentTimeMillis();
		if( log.isDebugEnabled() ) {
			log.debug( "ecunoInUse check done in " + String.valueOf( end - beg ) + " ms" );
		}
		return result;
	}

	/**
	 * public object getter
	 */
	public Merchant getMerchant( String _id ) throws Exception {
		// Returns null when no merchant_tab row has this id; otherwise the filled object.
		Merchant mer = new Merchant();
		if( !this.initMerchant( _id, mer ) )
			return null;
		return mer;
	}
	public Merchant getMerchant( ResultSet results ) throws Exception {
		// Because initMerchant(Merchant, ResultSet) only ever returns true, this returns null only
		// if that method throws, in which case the exception propagates instead. The caller must
		// already have positioned the ResultSet on a row.
		Merchant mer = new Merchant();
		if( !this.initMerchant( mer, results ) )
			return null;
		return mer;
	}

	/**
	 * public method that fills data from db
	 */
	public boolean initMerchant( String _id, Merchant mertoinit ) throws Exception {
		// Looks the merchant up by id and fills mertoinit from the first matching row; returns
		// false and leaves mertoinit untouched when no row exists.
		ResultSet resultset = null;
		boolean result = false;
		String query = "select * from " + getMerchantTab() + " where id=" + SqlHelper.ESCQUOT( _id );
		Connection ldbcon = getConnection();
		try {
			resultset = SqlHelper.sqlQuery( ldbcon, query );
			// Only the first row is used; initMerchant(Merchant, ResultSet) does the column
			// mapping so both lookup paths fill the same fields.
			if( resultset.next() ) {
				result = initMerchant( mertoinit, resultset );
			}
		} catch( Exception ex1 ) {
			throw ex1;
		} finally {
			closeConnection( ldbcon );
			SqlHelper.closeResultSet( resultset );
		}
		return result;
	}


	/**
	 * Same mapping as initMerchant but keyed on SERVICEID; returns null when no row matches, and
	 * uses only the first row if several share a service id.
	 */
	public Merchant getMerchantByServiceId( String sid ) throws Exception {
		ResultSet resultset = null;
		Merchant mer = null;
		String query = "select * from " + this.getMerchantTab() + " where serviceid=" + SqlHelper.ESCQUOT( sid );
		Connection ldbcon = getConnection();
		try {
			resultset = SqlHelper.sqlQuery( ldbcon, query );
			if( resultset.next() ) {
                            mer = new Merchant();
			    initMerchant( mer, resultset );
			}
		} catch( Exception ex1 ) {
			throw ex1;
		} finally {
			closeConnection( ldbcon );
			SqlHelper.closeResultSet( resultset );
		}
		return mer;
	}


	/**
	 * Copies every merchant column from the current row into mer and returns true. It expects the
	 * ResultSet to be positioned on a row and all listed columns to be present; a missing column
	 * makes the driver throw. Several Y/N columns are turned into booleans case-insensitively, so
	 * "y" and "Y" are both true and anything else, including null, is false.
	 */
	public boolean initMerchant( Merchant mer, ResultSet results ) throws Exception {
		mer.id              = results.getString( "ID" );
                mer.serviceId       = results.getString( "SERVICEID" );
		mer.password        = results.getString( "PASSWORDHASH" );
		mer.passwordHistory = results.getString( "PASSWORDHISTORY" );
		mer.name            = results.getString( "NAME" );
		mer.legal_name      = results.getString( "LEGAL_NAME" );
		mer.business_id     = results.getString( "BUSINESS_ID" );

		// The PROC_ID_* and TERM_ID_CODE_* columns carry one value per card scheme, next to the
		// generic PROCESSING_ID and TERMINAL_ID_CODE values.
		mer.merchant_id      = results.getString( "PROCESSING_ID" );
		mer.merchant_id_mc   = results.getString( "PROC_ID_MC" );
		mer.merchant_id_visa = results.getString( "PROC_ID_VISA" );
		mer.merchant_id_diners = results.getString( "PROC_ID_DINERS" );
		mer.merchant_id_amex = results.getString( "PROC_ID_AMEX" );
		mer.merchant_id_jcb = results.getString( "PROC_ID_JCB" );

		mer.stype            = results.getInt( "STYPE" );

		mer.mcc              = results.getString( "MCC" );
		mer.address          = results.getString( "ADDRESS" );
		mer.street           = results.getString( "STREET" );
		mer.city             = results.getString( "CITY" );
		mer.zip              = results.getString( "ZIP" );
		mer.country          = results.getString( "COUNTRY" );
		mer.countryCd        = results.getString( "COUNTRYCD" );
		mer.phone            = results.getString( "PHONE" );
		mer.fax              = results.getString( "FAX" );
		mer.email            = results.getString( "EMAIL" );
		mer.url              = results.getString( "URL" );

		mer.acqid            = results.getString( "ACQ_INST" );

		mer.terminal_id      = results.getString( "TERMINAL_ID" );
		mer.terminal_id_code = results.getString( "TERMINAL_ID_CODE" );
		mer.terminal_id_code_mc   = results.getString( "TERM_ID_CODE_MC" );
		mer.terminal_id_code_visa = results.getString( "TERM_ID_CODE_VISA" );
		mer.terminal_id_code_diners = results.getString( "TERM_ID_CODE_DINERS" );
		mer.terminal_id_code_amex = results.getString( "TERM_ID_CODE_AMEX" );
		mer.terminal_id_code_jcb  = results.getString( "TERM_ID_CODE_JCB" );

		mer.terminal_no      = results.getInt( "TERMINAL_NO" );
		mer.currency_code    = results.getString( "CURRENCY" );
		mer.nam_loc          = results.getString( "NAM_LOC" );

		mer.receipt_no       = results.getInt( "RECEIPT_NO" );
		mer.stan             = results.getInt( "STAN" );
		mer.trans_file_id    = results.getInt( "TRANS_FILE_ID" );

		mer.acqid            = results.getString( "ACQ_INST" );
		mer.type             = results.getString( "TRTYPE" );
		mer.posdatacode      = results.getString( "POSDATACODE" );

		mer.pay_form         = results.getString( "PAY_FORM" );
		mer.rev_form         = results.getString( "REV_FORM" );
		mer.receipt_form     = results.getString( "RECEIPT_FORM" );
		mer.declined_form    = results.getString( "DECLINED_FORM" );
		mer.error_form       = results.getString( "ERROR_FORM" );

		mer.key_entry        = results.getInt( "KEY_ENTRY" );
		mer.deniedcount      = results.getInt( "DENIEDCOUNT" );
                mer.logincount       = results.getInt( "LOGINCOUNT" );
                mer.logincountspc    = results.getInt( "LOGINCOUNTSPC" );
                mer.allowloginswpsc  = results.getInt( "ALLOWLOGINSWPSC" );
		mer.lastaccess       = results.getTimestamp( "LASTACCESS" );
                mer.lastPassChange   = results.getTimestamp( "PASSCHANGEDATE" );
                mer.lastLock         = results.getTimestamp( "LASTLOCK" );

		mer.stype            = results.getInt( "STYPE" );
		mer.pubKey           = results.getString( "PUB_KEY" );
		mer.pubKeyFmt        = results.getInt( "PUB_KEY_FMT" );
		mer.pkpNdx           = results.getInt( "PKP_NDX" );
		mer.feedback_url     = results.getString( "FEEDBACK_URL" );

		mer.default_tr_send_stat = results.getInt( "DEFAULT_TR_SEND_STAT" );
		// COLLECTTIME is read with getTime, whereas insertMerchant and updateMerchant write it
		// with setTimestamp.
		mer.collecttime          = results.getTime( "COLLECTTIME" );
		mer.CARD_TR_COUNT_24H    = results.getInt( "CARD_TR_COUNT_24H" );
		mer.CARD_TR_AMOUNT_24H   = results.getInt( "CARD_TR_AMOUNT_24H" );
		mer.SCARD_TR_COUNT_24H   = results.getInt( "SCARD_TR_COUNT_24H" );
		mer.SCARD_TR_AMOUNT_24H  = results.getInt( "SCARD_TR_AMOUNT_24H" );
		mer.TR_COUNT_24H         = results.getInt( "TR_COUNT_24H" );
		mer.TR_AMOUNT_24H        = results.getInt( "TR_AMOUNT_24H" );
		mer.TR_IP_COUNT_24H      = results.getInt( "TR_IP_COUNT_24H" );
		mer.TR_IP_COUNT_1H      = results.getInt( "TR_IP_COUNT_1H" );
		// Both flags are stored as "Y"/"N" text; insertMerchant and updateMerchant write them back
		// in that form.
		mer.cvv2_required    = "Y".equalsIgnoreCase( results.getString( "CVV2_REQUIRED" ) );
		mer.change_password  = "Y".equalsIgnoreCase( results.getString( "CHANGE_PASSWORD" ) );
		mer.ecomBlocked      = results.getString( "ECOMBLOCKED" );
		mer.ecomBlockedByAdmin = results.getString( "ECOMBLOCKEDADM" );
		// Stored as text and written back as "Y" or "N" by the insert and update methods.
		mer.errorOnVeresU    = "y".equalsIgnoreCase( results.getString( "ERRORONVERESU" ) );
		mer.feedBackOptions  = results.getShort( "FEEDBACKOPTS" );
		// The timestamp is copied into a plain java.util.Date; a SQL NULL stays null.
		mer.ffOverrideUntil  = results.getTimestamp( "FFOVERRIDEUNTIL" ) != null ? 
		   new Date(results.getTimestamp( "FFOVERRIDEUNTIL" ).getTime()) : null;
		mer.blkCountries = results.getString( "BLKCOUNTRIES" );
		return true;
	}

	/**
	 * Inserts a full merchant row with 73 bound parameters and returns the driver's update count.
	 * The bind order below must match the column list above exactly; adding a column means adding
	 * it in both places at the same position. LASTACCESS, LASTLOCK, PASSCHANGEDATE and
	 * LOGIN-related timestamps other than the counters are not written here, so the database
	 * defaults apply to them.
	 */
	public int insertMerchant( Merchant mer ) throws Exception {
		String stmntstr = 
			"insert into " + merchantTab + "(" +
				"ID," +
                                " SERVICEID," +
				" PASSWORDHASH," +
				" PASSWORDHISTORY," +
				" STYPE," +
				" BUSINESS_ID," +
				" PROCESSING_ID," +
				" PROC_ID_MC," +
				" PROC_ID_VISA," +
				" PROC_ID_DINERS," +
				" PROC_ID_AMEX," +
				" NAME," +
				" LEGAL_NAME," +
				" ADDRESS," +
				" STREET," +
				" CITY," +
				" COUNTRY," +
				" PHONE," +
				" FAX," +
				" EMAIL," +
				" URL," +
				" ACQ_INST," +
				" TRTYPE," +
				" TERMINAL_ID," +
				" TERMINAL_ID_CODE," +
				" TERM_ID_CODE_MC," +
				" TERM_ID_CODE_VISA," +
				" TERM_ID_CODE_DINERS," +
				" TERM_ID_CODE_AMEX," +
				" TERMINAL_NO," +
				" POSDATACODE," +
				" CURRENCY," +
				" MCC," +
				" NAM_LOC," +
				" RECEIPT_NO," +
				" STAN," +
				" TRANS_FILE_ID," +
				" PAY_FORM," +
				" REV_FORM," +
				" RECEIPT_FORM," +
				" DECLINED_FORM," +
				" ERROR_FORM," +
				" KEY_ENTRY," +
				" DENIEDCOUNT," +
                                " LOGINCOUNT," +
                                " LOGINCOUNTSPC," +
                                " ALLOWLOGINSWPSC," +
				" PUB_KEY," +
				" PKP_NDX," +
				" FEEDBACK_URL," +
			    	" CARD_TR_COUNT_24H," +
			    	" CARD_TR_AMOUNT_24H," +
			    	" SCARD_TR_COUNT_24H," +
			    	" SCARD_TR_AMOUNT_24H," +
			    	" TR_COUNT_24H," +
			    	" TR_AMOUNT_24H," +
			    	" TR_IP_COUNT_24H," +
			    	" TR_IP_COUNT_1H," +
			    	" DEFAULT_TR_SEND_STAT," +
			    	" COLLECTTIME," +
				" CVV2_REQUIRED," +
				" PUB_KEY_FMT," +
				" PROC_ID_JCB," +
				" TERM_ID_CODE_JCB," +
				" ZIP," +
				" COUNTRYCD," +
				" CHANGE_PASSWORD," +
                                " ECOMBLOCKED," +
                                " ECOMBLOCKEDADM," +
				" ERRORONVERESU," +
				" FEEDBACKOPTS," +
				" FFOVERRIDEUNTIL," +
				" BLKCOUNTRIES" +
				")" +
				" values( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?," +
				" ?, ?, ?, ?, ?, ?, ?, ?, ?, ?," +
				" ?, ?, ?, ?, ?, ?, ?, ?, ?, ?," +
				" ?, ?, ?, ?, ?, ?, ?, ?, ?, ?," +
				" ?, ?, ?, ?, ?, ?, ?, ?, ?, ?," +
				" ?, ?, ?, ?, ?, ?, ?, ?, ?, ?," +
				" ?, ?, ?, ?, ?, ?, ?, ?, ?, ?," +
				" ?, ?, ?)";
		Connection ldbcon = getConnection();
		PreparedStatement pstmnt = null;
		int result = 0;
		try {
			pstmnt = ldbcon.prepareStatement( stmntstr );
			// Running parameter index; each setter consumes the next placeholder, which keeps the
			// order in step with the column list without hard-coded positions.
			int in = 1;
			pstmnt.setString( in++, mer.id );
                        // An empty or missing service id, as judged by Misc.isne, is stored as SQL
                        // NULL rather than as the string value.
                        pstmnt.setString( in++, Misc.isne( mer.serviceId ) ? null : mer.serviceId );
			pstmnt.setString( in++, mer.password );
			pstmnt.setString( in++, mer.passwordHistory );
			pstmnt.setInt( in++, mer.stype );
			pstmnt.setString( in++, mer.business_id );
			pstmnt.setString( in++, mer.merchant_id );
			pstmnt.setString( in++, mer.merchant_id_mc );
			pstmnt.setString( in++, mer.merchant_id_visa );
			pstmnt.setString( in++, mer.merchant_id_diners );
			pstmnt.setString( in++, mer.merchant_id_amex );
			pstmnt.setString( in++, mer.name );
			pstmnt.setString( in++, mer.legal_name );
			pstmnt.setString( in++, mer.address );
			pstmnt.setString( in++, mer.street );
			pstmnt.setString( in++, mer.city );
			pstmnt.setString( in++, mer.country );
			pstmnt.setString( in++, mer.phone );
			pstmnt.setString( in++, mer.fax );
			pstmnt.setString( in++, mer.email );
			pstmnt.setString( in++, mer.url );
			pstmnt.setString( in++, mer.acqid );
			pstmnt.setString( in++, mer.type );
			pstmnt.setString( in++, mer.terminal_id );
			pstmnt.setString( in++, mer.terminal_id_code );
			pstmnt.setString( in++, mer.terminal_id_code_mc );
			pstmnt.setString( in++, mer.terminal_id_code_visa );
			pstmnt.setString( in++, mer.terminal_id_code_diners );
			pstmnt.setString( in++, mer.terminal_id_code_amex );
			pstmnt.setInt( in++, mer.terminal_no );
			pstmnt.setString( in++, mer.posdatacode );
			// CURRENCY is bound as an Integer parsed from the merchant's string code, e.g. "042"
			// becomes 42; a non-numeric code makes Integer.valueOf throw NumberFormatException
			// before the insert runs, and an empty one, per Misc.isne, binds NULL.
			pstmnt.setObject( in++, Misc.isne( mer.currency_code ) ? null : Integer.valueOf( mer.currency_code ) );
			pstmnt.setString( in++, mer.mcc );
			pstmnt.setString( in++, mer.nam_loc );
			pstmnt.setInt( in++, mer.receipt_no );
			pstmnt.setInt( in++, mer.stan );
			pstmnt.setInt( in++, mer.trans_file_id );
			pstmnt.setString( in++, mer.pay_form );
			pstmnt.setString( in++, mer.rev_form );
			pstmnt.setString( in++, mer.receipt_form );
			pstmnt.setString( in++, mer.declined_form );
			pstmnt.setString( in++, mer.error_form );
			pstmnt.setInt( in++, mer.key_entry );
			pstmnt.setInt( in++, mer.deniedcount );
                        pstmnt.setInt( in++, mer.logincount );
                        pstmnt.setInt( in++, mer.logincountspc );
                        pstmnt.setInt( in++, mer.allowloginswpsc );
			pstmnt.setString( in++, mer.pubKey );
			pstmnt.setInt( in++, mer.pkpNdx );
			pstmnt.setString( in++, mer.feedback_url );
			pstmnt.setInt( in++, mer.CARD_TR_COUNT_24H );
			pstmnt.setInt( in++, mer.CARD_TR_AMOUNT_24H );
			pstmnt.setInt( in++, mer.SCARD_TR_COUNT_24H );
			pstmnt.setInt( in++, mer.SCARD_TR_AMOUNT_24H );
			pstmnt.setInt( in++, mer.TR_COUNT_24H );
			pstmnt.setInt( in++, mer.TR_AMOUNT_24H );
			pstmnt.setInt( in++, mer.TR_IP_COUNT_24H );
			pstmnt.setInt( in++, mer.TR_IP_COUNT_1H );
			pstmnt.setInt( in++, mer.default_tr_send_stat );
			// A null collect time is bound as SQL NULL; otherwise its milliseconds are wrapped in
			// a Timestamp.
			pstmnt.setTimestamp( in++, 
					mer.collecttime != null ? new Timestamp( mer.collecttime.getTime() ) : null );
                        pstmnt.setString( in++, mer.cvv2_required ? "Y" : "N" );
			pstmnt.setInt(in++, mer.pubKeyFmt);
			pstmnt.setString(in++, mer.merchant_id_jcb);
			pstmnt.setString(in++, mer.terminal_id_code_jcb);
        		pstmnt.setString(in++, mer.zip);
            		pstmnt.setString(in++, mer.countryCd);
			pstmnt.setString(in++, mer.change_password ? "Y" : "N");
        		pstmnt.setString(in++, mer.ecomBlocked);
        		pstmnt.setString(in++, mer.ecomBlockedByAdmin);
			pstmnt.setString(in++, mer.errorOnVeresU ? "Y" : "N");
			pstmnt.setObject(in++, mer.feedBackOptions);
			pstmnt.setTimestamp(in++, 
			      mer.ffOverrideUntil != null ? new Timestamp( mer.ffOverrideUntil.getTime() ) : null);
			pstmnt.setString(in++, mer.blkCountries);
			// The connection is released in the finally block before the statement is closed.
			result = pstmnt.executeUpdate();
		} catch( Exception ex1 ) {
			throw ex1;
		} finally {
			closeConnection( ldbcon );
			if( pstmnt != null ) { pstmnt.close(); }
		}
		return result;
	}

	/**
	 * Rewrites every stored merchant column except PASSWORDHISTORY from mer, matching the row by
	 * mer.id, and returns the update count (0 when no row has that id). The statement text varies:
	 * PASSWORDHASH is left out when the password is empty per Misc.isne, and LASTACCESS and
	 * LASTLOCK are appended only when non-null, so a null there keeps the stored value.
	 */
	public int updateMerchant( Merchant mer ) throws Exception {
	        int po = 0;
	        if( Misc.isne( mer.password )  )
		    po = 1;  // do not save password in the db column
		// Placeholder count depends on the optional parts: 71 fixed SET values, plus PASSWORDHASH,
		// LASTACCESS and LASTLOCK when present, plus the WHERE id. Example: password set and both
		// timestamps null gives 72 SET values and the id at index 73; empty password with only
		// lastaccess set also puts the id at 73.
		String stmntstr = "update " + merchantTab + " set" + 
				" ID=?," +
                                " SERVICEID=?," +
				( po == 0 ? " PASSWORDHASH=?," : "" ) + 
				" STYPE=?," +
				" BUSINESS_ID=?," +
				" PROCESSING_ID=?," +
				" PROC_ID_MC=?," +
				" PROC_ID_VISA=?," +
				" PROC_ID_DINERS=?," +
				" PROC_ID_AMEX=?," +
				" NAME=?," +
				" LEGAL_NAME=?," +
				" ADDRESS=?," +
				" STREET=?," +
				" CITY=?," +
				" COUNTRY=?," +
				" PHONE=?," +
				" FAX=?," +
				" EMAIL=?," +
				" URL=?," +
				" ACQ_INST=?," +
				" TRTYPE=?," +
				" TERMINAL_ID=?," +
				" TERMINAL_ID_CODE=?," +
				" TERM_ID_CODE_MC=?," +
				" TERM_ID_CODE_VISA=?," +
				" TERM_ID_CODE_DINERS=?," +
				" TERM_ID_CODE_AMEX=?," +
				" TERMINAL_NO=?," +
				" POSDATACODE=?," +
				" CURRENCY=?," +
				" MCC=?," +
				" NAM_LOC=?," +
				" RECEIPT_NO=?," +
				" STAN=?," +
				" TRANS_FILE_ID=?," +
				" PAY_FORM=?," +
				" REV_FORM=?," +
				" RECEIPT_FORM=?," +
				" DECLINED_FORM=?," +
				" ERROR_FORM=?," +
				" KEY_ENTRY=?," +
				" DENIEDCOUNT=?," +
                                " LOGINCOUNT=?," +
                                " LOGINCOUNTSPC=?," +
                                " ALLOWLOGINSWPSC=?," +
				" PUB_KEY=?," + 
				" PKP_NDX=?," + 
				" FEEDBACK_URL=?," +
			    	" CARD_TR_COUNT_24H=?," +
			    	" CARD_TR_AMOUNT_24H=?," +
			    	" SCARD_TR_COUNT_24H=?," +
			    	" SCARD_TR_AMOUNT_24H=?," +
			    	" TR_COUNT_24H=?," +
			    	" TR_AMOUNT_24H=?," +
			    	" TR_IP_COUNT_24H=?," +
			    	" TR_IP_COUNT_1H=?," +
			    	" DEFAULT_TR_SEND_STAT=?," +
			  	" COLLECTTIME=?," +
				" CVV2_REQUIRED=?," +
				" PUB_KEY_FMT=?," + 
				" CHANGE_PASSWORD=?," +
				" PROC_ID_JCB=?," +
				" TERM_ID_CODE_JCB=?," +
        		" ZIP=?," +
            		" COUNTRYCD=?," +
        		" ECOMBLOCKED=?," +
        		" ECOMBLOCKEDADM=?," +
				" ERRORONVERESU=?," +
				" FEEDBACKOPTS=?," +
				" FFOVERRIDEUNTIL=?," +
				" BLKCOUNTRIES=?" +
				( mer.lastaccess != null ? ", LASTACCESS=?" : "" ) +
				( mer.lastLock != null ? ", LASTLOCK=?" : "" ) +
				" where ID=?";
		Connection ldbcon = getConnection();
		PreparedStatement pstmnt = null;
		int result = 0;
		try {
			pstmnt = ldbcon.prepareStatement( stmntstr );
			int in = 1;
			pstmnt.setString( in++, mer.id );
			pstmnt.setString( in++, Misc.isne( mer.serviceId ) ? null : mer.serviceId );
			// This conditional bind must mirror the conditional " PASSWORDHASH=?," in the
			// statement text, otherwise every later value would shift by one placeholder.
			if( po == 0 )
			   pstmnt.setString( in++, mer.password );
			pstmnt.setInt( in++, mer.stype );
			pstmnt.setString( in++, mer.business_id );
			pstmnt.setString( in++, mer.merchant_id );
			pstmnt.setString( in++, mer.merchant_id_mc );
			pstmnt.setString( in++, mer.merchant_id_visa );
			pstmnt.setString( in++, mer.merchant_id_diners );
			pstmnt.setString( in++, mer.merchant_id_amex );
			pstmnt.setString( in++, mer.name );
			pstmnt.setString( in++, mer.legal_name );
			pstmnt.setString( in++, mer.address );
			pstmnt.setString( in++, mer.street );
			pstmnt.setString( in++, mer.city );
			pstmnt.setString( in++, mer.country );
			pstmnt.setString( in++, mer.phone );
			pstmnt.setString( in++, mer.fax );
			pstmnt.setString( in++, mer.email );
			pstmnt.setString( in++, mer.url );
			pstmnt.setString( in++, mer.acqid );
			pstmnt.setString( in++, mer.type );
			pstmnt.setString( in++, mer.terminal_id );
			pstmnt.setString( in++, mer.terminal_id_code );
			pstmnt.setString( in++, mer.terminal_id_code_mc );
			pstmnt.setString( in++, mer.terminal_id_code_visa );
			pstmnt.setString( in++, mer.terminal_id_code_diners );
			pstmnt.setString( in++, mer.terminal_id_code_amex );
			pstmnt.setInt( in++, mer.terminal_no );
			pstmnt.setString( in++, mer.posdatacode );
			pstmnt.setObject( in++, Misc.isne( mer.currency_code ) ? null : Integer.valueOf( mer.currency_code ) );
			pstmnt.setString( in++, mer.mcc );
			pstmnt.setString( in++, mer.nam_loc );
			pstmnt.setInt( in++, mer.receipt_no );
			pstmnt.setInt( in++, mer.stan );
			pstmnt.setInt( in++, mer.trans_file_id );
			pstmnt.setString( in++, mer.pay_form );
			pstmnt.setString( in++, mer.rev_form );
			pstmnt.setString( in++, mer.receipt_form );
			pstmnt.setString( in++, mer.declined_form );
			pstmnt.setString( in++, mer.error_form );
			pstmnt.setInt( in++, mer.key_entry );
			pstmnt.setInt( in++, mer.deniedcount );
			pstmnt.setInt( in++, mer.logincount );
			pstmnt.setInt( in++, mer.logincountspc );
			pstmnt.setInt( in++, mer.allowloginswpsc );
			pstmnt.setString( in++, mer.pubKey );
			pstmnt.setInt( in++, mer.pkpNdx );
			pstmnt.setString( in++, mer.feedback_url );
			pstmnt.setInt( in++, mer.CARD_TR_COUNT_24H );
			pstmnt.setInt( in++, mer.CARD_TR_AMOUNT_24H );
			pstmnt.setInt( in++, mer.SCARD_TR_COUNT_24H );
			pstmnt.setInt( in++, mer.SCARD_TR_AMOUNT_24H );
			pstmnt.setInt( in++, mer.TR_COUNT_24H );
			pstmnt.setInt( in++, mer.TR_AMOUNT_24H );
			pstmnt.setInt( in++, mer.TR_IP_COUNT_24H );
			pstmnt.setInt( in++, mer.TR_IP_COUNT_1H );
			pstmnt.setInt( in++, mer.default_tr_send_stat );
			pstmnt.setTimestamp( in++, 
					mer.collecttime != null ? new Timestamp( mer.collecttime.getTime() ) : null );
                        pstmnt.setString( in++, mer.cvv2_required ? "Y" : "N" );
			pstmnt.setInt(in++, mer.pubKeyFmt);
			// Here CHANGE_PASSWORD comes before the JCB values, following the SET order in this
			// statement, which differs from the column order used by insertMerchant.
			pstmnt.setString(in++, mer.change_password ? "Y" : "N");
			pstmnt.setString(in++, mer.merchant_id_jcb);
			pstmnt.setString(in++, mer.terminal_id_code_jcb);
        		pstmnt.setString(in++, mer.zip);
            		pstmnt.setString(in++, mer.countryCd);
        		pstmnt.setString(in++, mer.ecomBlocked);
        		pstmnt.setString(in++, mer.ecomBlockedByAdmin);
			pstmnt.setString(in++, mer.errorOnVeresU ? "Y" : "N");
			pstmnt.setObject(in++, mer.feedBackOptions);
			pstmnt.setTimestamp(in++, 
			      mer.ffOverrideUntil != null ? new Timestamp( mer.ffOverrideUntil.getTime() ) : null);
			pstmnt.setString(in++, mer.blkCountries);
			// These two binds follow the same null tests used when building the statement, so they
			// land on the optional LASTACCESS and LASTLOCK placeholders.
			if( mer.lastaccess != null ) {
				pstmnt.setTimestamp( in++, new Timestamp(	mer.lastaccess.getTime() ) );
			}
			if( mer.lastLock != null ) {
				pstmnt.setTimestamp( in++, new Timestamp(	mer.lastLock.getTime() ) );
			}
			// mer.id is bound twice: once as the new ID value at the start and once here as the
			// row selector, so this method cannot change a merchant's id.
			pstmnt.setString( in++, mer.id );
			result = pstmnt.executeUpdate();
		} catch( Exception ex1 ) {
			throw ex1;
		} finally {
			closeConnection( ldbcon );
			if( pstmnt != null ) { pstmnt.close(); }
		}
		return result;
	}

	/**
	 * Writes only the login bookkeeping columns for mer.id. mer.lastaccess must be non-null
	 * because getTime is called on it unconditionally; the method returns the number of rows
	 * updated.
	 */
	public int updateMerchantLogin( Merchant mer ) throws Exception {
		String stmntstr = "update " + merchantTab + " set" +
			" lastaccess=?, deniedcount=?, LOGINCOUNT=?, LOGINCOUNTSPC=? where ID=?";
		Connection ldbcon = getConnection();
		PreparedStatement pstmnt = null;
		int result = 0;
		try {
			pstmnt = ldbcon.prepareStatement( stmntstr );
			int in = 1;
			pstmnt.setTimestamp( in++, new Timestamp( mer.lastaccess.getTime() ) );
			pstmnt.setInt( in++, mer.deniedcount );
			pstmnt.setInt( in++, mer.logincount );
			pstmnt.setInt( in++, mer.logincountspc );
			pstmnt.setString( in++, mer.id );
			result = pstmnt.executeUpdate();
		} catch( Exception ex1 ) {
			throw ex1;
		} finally {
			closeConnection( ldbcon );
			if( pstmnt != null ) { pstmnt.close(); }
		}
		return result;
	}

	/**
	 * Stores a password change together with the history, change date, CHANGE_PASSWORD flag and
	 * LOGINCOUNTSPC counter. mer.lastPassChange must be non-null, since its getTime is called
	 * unconditionally.
	 */
	public int updateMerchantPassword( Merchant mer ) throws Exception {
		String stmntstr = "update " + merchantTab + " set" +
			" LOGINCOUNTSPC=?, PASSWORDHASH=?, PASSWORDHISTORY=?, PASSCHANGEDATE=?, CHANGE_PASSWORD=? where ID=?";
		Connection ldbcon = getConnection();
		PreparedStatement pstmnt = null;
		int result = 0;
		try {
			pstmnt = ldbcon.prepareStatement( stmntstr );
			int in = 1;
			pstmnt.setInt( in++, mer.logincountspc );
			pstmnt.setString( in++, mer.password );
			pstmnt.setString( in++, mer.passwordHistory );
			pstmnt.setTimestamp( in++, new Timestamp( mer.lastPassChange.getTime() ) );
		       pstmnt.setString(in++, mer.change_password ? "Y" : "N");
			pstmnt.setString( in++, mer.id );
			result = pstmnt.executeUpdate();
		} catch( Exception ex1 ) {
			throw ex1;
		} finally {
			closeConnection( ldbcon );
			if( pstmnt != null ) { pstmnt.close(); }
		}
		return result;
	}



	/**
	 * Loads the 3-D Secure directory profile whose SID matches; returns null when none exists and
	 * uses only the first row otherwise.
	 */
	public final TDSProfile getTDSProfile( String sid ) throws Exception {
	    TDSProfile tdsp = null;
	    ResultSet results = null;
	    String query = "select * from " + threeDSecTab + " where SID=" + SqlHelper.ESCQUOT( sid );
	    Connection ldbcon = getConnection();
	    try {
	        results = SqlHelper.sqlQuery( ldbcon,query );
	        if( results.next() ) {
	            tdsp = new TDSProfile();
		    initTdsProfile( results, tdsp );
	        }
	    } catch( Exception ex1 ) {
		    throw ex1;
	    } finally {
		    closeConnection( ldbcon );
		    SqlHelper.closeResultSet( results );
	    }
	    return tdsp;
	}

	/**
	 * Returns all directory profiles ordered by NAME, or null (not an empty list) when the table
	 * has no rows, so callers must test for null.
	 */
	public final List<TDSProfile> getTDSProfiles() throws Exception {
	    List<TDSProfile> list = null;
            ResultSet results = null;
            String query = "select * from " + threeDSecTab + " order by NAME";
            Connection ldbcon = getConnection();
            try {
                results = SqlHelper.sqlQuery( ldbcon,query );
                while( results.next() ) {
                    // The list is created lazily on the first row, which is what makes an empty
                    // table return null.
                    if( list == null )
                        list = new LinkedList<TDSProfile>();
                    TDSProfile tdsp = new TDSProfile();
		    initTdsProfile( results, tdsp );
                    list.add( tdsp );
                }
            } catch( Exception ex1 ) {
        	throw ex1;
            } finally {
        	closeConnection( ldbcon );
		SqlHelper.closeResultSet( results );
            }
	    return list;
	}

	/**
	 * Shared column mapping for getTDSProfile and getTDSProfiles, reading the row the ResultSet is
	 * currently on.
	 */
	private final void initTdsProfile( ResultSet results, TDSProfile tdsp ) throws Exception {
            tdsp.setSid( results.getString( "SID" ) );
            tdsp.setName( results.getString( "NAME" ) );
            tdsp.setTdsVersion( results.getString( "TDSVERSION" ) );
            tdsp.setMpiClass( results.getString( "MPICLASS" ) );
            tdsp.setDsServiceUrl( results.getString( "DSSERVICEURL" ) );
            tdsp.setDsProto( results.getString( "DSPROTO" ) );
            tdsp.setSendPaReqForm( results.getString( "SENDPAREQFORM" ) );
            tdsp.setSigRootCertKsId( results.getString( "SIGROOTCERTKSID" ) );
            tdsp.setSigRootCertKsAlias( results.getString( "SIGROOTCERTALIAS" ) );
            tdsp.setCaCertsKsId( results.getString( "CACERTS_KSID" ) );
            tdsp.setDsTimeout( results.getInt( "DSTIMEOUT" ) );
	    // Only an exact uppercase "Y" enables XML validation; "y" or NULL disable it, unlike the
	    // case-insensitive merchant flags.
	    tdsp.setValidateXML( "Y".equals( results.getString( "VALIDATEXML" ) ) );
	    tdsp.setDtd( results.getString( "DTD" ) ); 
	    tdsp.setVirtXMLPath( results.getString( "VIRTXMLPATH" ) );
	}

	/**
	 * return TDSProfile or null if not found
	 */
	public final TDSProfile getTDSProfileByBrandId( String brandId ) throws Exception {
	    // Resolves a brand to a directory profile in two steps: reads TDS_SID from the brand map
	    // table, then calls getTDSProfile with it on a new connection. The first connection is
	    // released before the second lookup starts.
	    String tdsId = null;
	    ResultSet results = null;
	    String query = "select * from " + threeDMapTab + " where BRAND=" + SqlHelper.ESCQUOT( brandId );
	    if( log.isDebugEnabled() )
	        log.debug( "getTDSProfileByBrandId query=" + query );
	    Connection ldbcon = getConnection();
	    try {
	        results = SqlHelper.sqlQuery( ldbcon,query );
	        if( results.next() ) {
		    tdsId = results.getString( "TDS_SID" );
	        }
	    } catch( Exception ex1 ) {
    	    throw ex1;
	    } finally {
    	    closeConnection( ldbcon );
	    SqlHelper.closeResultSet( results );
	    }
	    // Both an unmapped brand and a mapped row whose TDS_SID is NULL end here with null.
	    if( tdsId == null ) {
	        if( log.isDebugEnabled() )
		    log.debug( "TDS for brand '" + brandId + "' was not found" );
                return null;
            }
	    // May still return null when the mapped SID has no profile row.
	    return this.getTDSProfile( tdsId );
    	}

	    /**
	     * return the sid of the TDS profile or null if not found
	     */
	    public final String getTDSDirIdByBrandId( String brandId ) throws Exception {
	        String tdsId = null;
	        ResultSet results = null;
	        String query = "select * from " + threeDMapTab + " where BRAND=" + SqlHelper.ESCQUOT( brandId );
	        if( log.isDebugEnabled() )
	            log.debug( "getTDSProfileByBrandId query=" + query );
	        Connection ldbcon = getConnection();
	        try {
	            results = SqlHelper.sqlQuery( ldbcon,query );
	            if( results.next() )
		        tdsId = results.getString( "TDS_SID" );
	        } catch( Exception ex1 ) {
        	    throw ex1;
	        } finally {
        	    closeConnection( ldbcon );
	    	    SqlHelper.closeResultSet( results );
	        }
	        return tdsId;
    	}

	/**
	 * Loads one merchant's 3-D Secure profile for one directory, keyed by the pair MID and SID;
	 * returns null when the pair has no row.
	 */
	public final MProfile getMProfile( String mid, String netId ) throws Exception {
	    MProfile mp = null;
            ResultSet results = null;
            String query = "select * from " + threeDSMerTab + " where MID=" + 
        	    SqlHelper.ESCQUOT( mid ) + " and SID=" + SqlHelper.ESCQUOT( netId );
            if( log.isDebugEnabled() )
                log.debug( "getMProfile query=" + query );
            Connection ldbcon = getConnection();
            try {
        	results = SqlHelper.sqlQuery( ldbcon,query );
        	if( results.next() ) {
                    mp = new MProfile();
                    mp.setMid( results.getString( "MID" ) );
                    mp.setSid( results.getString( "SID" ) );
                    mp.setTdsMid( results.getString( "TDS_MID" ) );
                    mp.setTdsMPass( results.getString( "TDS_MPASS" ) );
                    mp.setTdsMName( results.getString( "TDS_MNAME" ) );
                    mp.setTdsMCountryC( results.getString( "TDS_MCOUNTRYC" ) );
                    mp.setTdsAcqBin( results.getString( "TDS_ACQBIN" ) );
                    mp.setTdsClCertKsId( results.getString( "TDS_CLCERTKSID" ) );
                    mp.setTdsClCertAlias( results.getString( "TDS_CLCERTALIAS" ) );
                    mp.setTdsClPrikKsId( results.getString( "TDS_CLPRIKSID" ) );
                    mp.setTdsClPrikAlias( results.getString( "TDS_CLPRIKALIAS" ) );
                    mp.setTdsMUrl( results.getString( "TDS_MURL" ) );
                    mp.setTdsEnabled( results.getString( "TDS_ENABLED" ) );
        	}
            } catch( Exception ex1 ) {
        	throw ex1;
            } finally {
        	closeConnection( ldbcon );
		SqlHelper.closeResultSet( results );
            }
	    return mp;
	}

	/**
	 * Returns every directory profile for the merchant, in the order the database returns them, or
	 * null when there are none; the column mapping repeats the one in getMProfile.
	 */
	public final List<MProfile> getMProfiles( String mid ) throws Exception {
	    List<MProfile> profList = null;
            ResultSet results = null;
            String query = "select * from " + threeDSMerTab + " where MID=" + 
        	    SqlHelper.ESCQUOT( mid );
            if( log.isDebugEnabled() )
                log.debug( "getMProfiles query=" + query );
            Connection ldbcon = getConnection();
            try {
        	results = SqlHelper.sqlQuery( ldbcon,query );
        	while( results.next() ) {
        	    // Created on the first row, so a merchant without profiles yields null rather than
        	    // an empty list.
        	    if( profList == null )
        		profList = new LinkedList<>();
                    MProfile mp = new MProfile();
                    mp.setMid( results.getString( "MID" ) );
                    mp.setSid( results.getString( "SID" ) );
                    mp.setTdsMid( results.getString( "TDS_MID" ) );
                    mp.setTdsMPass( results.getString( "TDS_MPASS" ) );
                    mp.setTdsMName( results.getString( "TDS_MNAME" ) );
                    mp.setTdsMCountryC( results.getString( "TDS_MCOUNTRYC" ) );
                    mp.setTdsAcqBin( results.getString( "TDS_ACQBIN" ) );
                    mp.setTdsClCertKsId( results.getString( "TDS_CLCERTKSID" ) );
                    mp.setTdsClCertAlias( results.getString( "TDS_CLCERTALIAS" ) );
                    mp.setTdsClPrikKsId( results.getString( "TDS_CLPRIKSID" ) );
                    mp.setTdsClPrikAlias( results.getString( "TDS_CLPRIKALIAS" ) );
                    mp.setTdsMUrl( results.getString( "TDS_MURL" ) );
                    mp.setTdsEnabled( results.getString( "TDS_ENABLED" ) );
                    profList.add( mp );
        	}
            } catch( Exception ex1 ) {
        	throw ex1;
            } finally {
        	closeConnection( ldbcon );
		SqlHelper.closeResultSet( results );
            }
	    return profList;
	}

	/**
	 * Inserts one MProfile with 13 positional parameters in the column order above and returns the
	 * update count.
	 */
	public final int insertMProfile( MProfile mprof ) throws Exception {
	    if( log.isDebugEnabled() )
		log.debug( "insertMProfile" );
	    String stmntstr = "insert into " + threeDSMerTab + "(" +
				"MID," +
				" SID," +
				" TDS_MID," +
				" TDS_MPASS," +
				" TDS_MNAME," +
				" TDS_MCOUNTRYC," +
				" TDS_ACQBIN," +
				" TDS_CLCERTKSID," +
				" TDS_CLCERTALIAS," +
				" TDS_CLPRIKSID," +
				" TDS_CLPRIKALIAS," +
				" TDS_MURL," +
				" TDS_ENABLED)" +
				" values( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?," +
				" ?, ?, ?)";
	    Connection ldbcon = getConnection();
	    PreparedStatement pstmnt = null;
	    int result = 0;
	    try {
		    pstmnt = ldbcon.prepareStatement( stmntstr );
		    pstmnt.setString(1, mprof.getMid());
		    pstmnt.setString(2, mprof.getSid() );
		    pstmnt.setString(3, mprof.getTdsMid() );
		    pstmnt.setString(4, mprof.getTdsMPass() );
		    pstmnt.setString(5, mprof.getTdsMName() );
		    pstmnt.setString(6, mprof.getTdsMCountryC() );
		    pstmnt.setString(7, mprof.getTdsAcqBin() );
		    pstmnt.setString(8, mprof.getTdsClCertKsId() );
		    pstmnt.setString(9, mprof.getTdsClCertAlias() );
		    pstmnt.setString(10, mprof.getTdsClPrikKsId() );
		    pstmnt.setString(11, mprof.getTdsClPrikAlias() );
		    pstmnt.setString(12, mprof.getTdsMUrl() );
		    pstmnt.setString(13, mprof.getTdsEnabled() );
		    result = pstmnt.executeUpdate();
	    } catch( Exception ex1 ) {
		    throw ex1;
	    } finally {
		    closeConnection( ldbcon );
		    if( pstmnt != null ) { pstmnt.close(); }
	    }
	    return result;
	}

	/**
	 * Updates the row identified by the profile's current MID and SID; because the same values are
	 * also written into MID and SID, the key columns keep their values. Returns 0 when no such row
	 * exists.
	 */
	public final int updateMProfile( MProfile mprof ) throws Exception {
	    if( log.isDebugEnabled() )
		log.debug( "updateMProfile" );
	    String stmntstr = "update " + threeDSMerTab + " set" +
				" MID=?," +
				" SID=?," +
				" TDS_MID=?," +
				" TDS_MPASS=?," +
				" TDS_MNAME=?," +
				" TDS_MCOUNTRYC=?," +
				" TDS_ACQBIN=?," +
				" TDS_CLCERTKSID=?," +
				" TDS_CLCERTALIAS=?," +
				" TDS_CLPRIKSID=?," +
				" TDS_CLPRIKALIAS=?," +
				" TDS_MURL=?," +
				" TDS_ENABLED=?" +
				" where MID=? and SID=?";
	    Connection ldbcon = getConnection();
	    PreparedStatement pstmnt = null;
	    int result = 0;
	    try {
		    pstmnt = ldbcon.prepareStatement( stmntstr );
		    pstmnt.setString(1, mprof.getMid());
		    pstmnt.setString(2, mprof.getSid() );
		    pstmnt.setString(3, mprof.getTdsMid() );
		    pstmnt.setString(4, mprof.getTdsMPass() );
		    pstmnt.setString(5, mprof.getTdsMName() );
		    pstmnt.setString(6, mprof.getTdsMCountryC() );
		    pstmnt.setString(7, mprof.getTdsAcqBin() );
		    pstmnt.setString(8, mprof.getTdsClCertKsId() );
		    pstmnt.setString(9, mprof.getTdsClCertAlias() );
		    pstmnt.setString(10, mprof.getTdsClPrikKsId() );
		    pstmnt.setString(11, mprof.getTdsClPrikAlias() );
		    pstmnt.setString(12, mprof.getTdsMUrl() );
		    pstmnt.setString(13, mprof.getTdsEnabled() );
		    // Parameters 14 and 15 select the row; they reuse the same getters as parameters 1 and
		    // 2.
		    pstmnt.setString(14, mprof.getMid() );
		    pstmnt.setString(15, mprof.getSid() );
		    result = pstmnt.executeUpdate();
	    } catch( Exception ex1 ) {
		    throw ex1;
	    } finally {
		    closeConnection( ldbcon );
		    if( pstmnt != null ) { pstmnt.close(); }
	    }
	    return result;
	}

	/**
	 * Deletes the profile for the MID and SID pair; other fields of mprof are ignored. Returns the
	 * number of rows removed.
	 */
	public final int deleteMProfile( MProfile mprof ) throws Exception {
	    if( log.isDebugEnabled() )
		log.debug( "deleteMProfile" );
	    String stmntstr = "delete from " + threeDSMerTab + " where MID=? and SID=?";
	        Connection ldbcon = getConnection();
	        PreparedStatement pstmnt = null;
	        int result = 0;
	        try {
		    pstmnt = ldbcon.prepareStatement( stmntstr );
		    pstmnt.setString(1, mprof.getMid());
		    pstmnt.setString(2, mprof.getSid() );
		    result = pstmnt.executeUpdate();
	        } catch( Exception ex1 ) {
		    throw ex1;
	        } finally {
		    closeConnection( ldbcon );
		    if( pstmnt != null ) { pstmnt.close(); }
	        }
	        return result;
	}

	/**
	 * Returns keystore descriptors for rows that have both KSID and KSURL set; rows missing either
	 * are filtered out by the query.
	 */
	public final List getKsProfiles() throws Exception {
	    List<KsProfile> ksList = null;
	    ResultSet results = null;
		String query = "select * from " + threeDKsTab + 
			" where KSID is not null" +
			" and KSURL is not null";
	    if( log.isDebugEnabled() )
		log.debug( "getKsProfiles query=" + query );
	    Connection ldbcon = getConnection();
	    try {
		results = SqlHelper.sqlQuery( ldbcon,query );
		// Created before the loop, so an empty result gives an empty list rather than null, unlike
		// getTDSProfiles and getMProfiles.
		ksList = new LinkedList<>();
		while( results.next() ) {
		    KsProfile ks = new KsProfile();
		    ks.setKsId( results.getString( "KSID" ) );
		    ks.setKsUrl( results.getString( "KSURL" ) );
		    ks.setKsType( results.getString( "KSTYPE" ) );
		    ks.setKsClass( results.getString( "KSCLASS" ) );
		    ks.setKsPassword( results.getString( "KSPASSWORD" ) );
		    ks.setComments( results.getString( "COMMENTS" ) );
			ksList.add( ks );
		}
	    } catch( Exception ex1 ) {
		throw ex1;
	    } finally {
		closeConnection( ldbcon );
		SqlHelper.closeResultSet( results );
	    }
	    return ksList;
	}

	/**
	 * Logs one 3-D Secure message with its type, directory id and SYSUNO link. dsmsg must be
	 * non-null, since its fields are read without a null check after the debug line. When maskPan
	 * is true the card number is passed through MiscUtils.mask with 6 and 4, both for the CARDPAN
	 * column and for every place it appears in the stored XML text.
	 */
	public int insertV3DSMessage( V3DSMessage dsmsg, boolean maskPan ) throws Exception {
	    if( log.isDebugEnabled() )
		log.debug( "insertV3DSMessage " + ( dsmsg != null ? "" + dsmsg.getMessageType() + " " + dsmsg.getMessageId() : "" ) );
	    Connection ldbcon = getConnection();
	    PreparedStatement pstmnt = null;
	    int result = 0;
	    try {
		String msngstmntstr = "insert into " + threeDMsgsTab + 
				"(MSGID," + 
				" MSGDATE," + 
				" TDSID," + 
				" MESSAGETYPE," + 
				" SYSUNO," + 
				" CARDPAN," + 
				" COMMENTS," + 
				" MESSAGE)" + 
				" values( ?, ?, ?, ?, ?, ?, ?, ?)";
		pstmnt = ldbcon.prepareStatement( msngstmntstr );
		pstmnt.setString( 1, dsmsg.getMessageId() );
		// A message without a system date is stamped with the current time, so MSGDATE is never
		// NULL from this method.
		pstmnt.setTimestamp( 2, new Timestamp( dsmsg.getSystemDate() != null ? dsmsg.getSystemDate().getTime() :
			System.currentTimeMillis() ) );
		pstmnt.setString( 3, dsmsg.getSystemId() );
		pstmnt.setString( 4, dsmsg.getMessageType() );
		pstmnt.setLong( 5, dsmsg.getSysUno() );
		// The same mask call feeds both the column and the XML replacement below, so both carry
		// the identical masked form.
		if( maskPan )
		    pstmnt.setString( 6, MiscUtils.mask( dsmsg.getCardPan(), 6, 4 ) );
		else
		    pstmnt.setString( 6, dsmsg.getCardPan() );
		pstmnt.setString( 7, dsmsg.getSystemComments() );
		// The XML bytes are decoded as UTF-8, the raw card number is replaced by the masked one
		// through Misc.replace, and the text is stored; getV3DSMessagesByUno re-encodes with the
		// same charset.
		if( maskPan ) {
		    String xmlData = new String( dsmsg.getXmlData(),StandardCharsets.UTF_8 );
		    String maskedPan = MiscUtils.mask( dsmsg.getCardPan(), 6, 4 );
		    xmlData = Misc.replace( xmlData, dsmsg.getCardPan(), maskedPan );
		    pstmnt.setString( 8, xmlData );
		} else
		    pstmnt.setString( 8, new String( dsmsg.getXmlData(),StandardCharsets.UTF_8 ) );
		result = pstmnt.executeUpdate();
	    } catch( Exception ex1 ) {
		throw ex1;
	    } finally {
	        closeConnection( ldbcon );
	        if( pstmnt != null ) {
	    	    try {
	    		pstmnt.close();
	    	    } catch( Exception dc ) {}
	        }
	    }
	    return result;
	}

	/**
	 * Returns every logged message for the transaction number in MSGDATE order, or an empty list
	 * when there are none. uno must be non-null, since setLong unboxes it. CARDPAN is not read
	 * back, and the XML returned is whatever was stored, masked or not.
	 */
	public List<V3DSMessage> getV3DSMessagesByUno( Long uno ) throws Exception {
		if( log.isDebugEnabled() )
			log.debug( "getV3DSMessagesByUno " + uno );
                String stmntstr = "select * from " + threeDMsgsTab + 
                		"" +
                		" where SYSUNO=? order by MSGDATE";
	        Connection ldbcon = getConnection();
	        PreparedStatement pstmnt = null;
		ResultSet rs = null;
		List<V3DSMessage> found = new LinkedList<>();
	        try {
			pstmnt = ldbcon.prepareStatement( stmntstr );
			pstmnt.setLong( 1, uno );
			rs = pstmnt.executeQuery();
			while( rs.next() ) {
			    V3DSMessage msgx = null;
			    String msgType = rs.getString( "MESSAGETYPE" );
			    // The MESSAGETYPE text picks the subclass; exact, case-sensitive matches for the
			    // four known names, and any other value, including NULL, falls back to a plain
			    // V3DSMessage.
			    if( "VEReq".equals( msgType ) )
			        msgx = new VEReq();
			    else if( "VERes".equals( msgType ) )
			        msgx = new VERes();
			    else if( "PAReq".equals( msgType ) )
			        msgx = new PAReq();
			    else if( "PARes".equals( msgType ) )
				    msgx = new PARes();
			        else
				    msgx = new V3DSMessage();
			    msgx.setMessageId( rs.getString( "MSGID" ) );
			    msgx.setSystemDate( rs.getTimestamp( "MSGDATE" ) );
			    msgx.setSystemId( rs.getString( "TDSID" ) );
			    msgx.setSysUno( rs.getLong( "SYSUNO" ) );
			    msgx.setSystemComments( rs.getString( "COMMENTS" ) );
			    // NULL message text stays null; otherwise the text is turned back into UTF-8 bytes
			    // to match how insertV3DSMessage decoded it.
			    String xd = rs.getString( "MESSAGE" );
			    msgx.setXmlData( xd != null ? xd.getBytes( "UTF-8" ) : null );
			    found.add( msgx );
			}
	        } catch( Exception ex1 ) {
		    throw ex1;
	        } finally {
		    closeConnection( ldbcon );
		    if( pstmnt != null ) {
		        pstmnt.close();
		    }
	        }
		return found;
	}

        public final boolean isUsePool() {
                return usePool;
        }

        public final void setUsePool( boolean usePool ) {
                this.usePool = usePool;
        }


        /**
         * The value only matters before the pool is first built by getConnection.
         */
        public final int getMaxDbConnections()
                {
                return maxDbConnections;
        }

        public final void setMaxDbConnections( int maxDbConnections )
                {
                this.maxDbConnections = maxDbConnections;
        }

        /**
         * Milliseconds as handed to DbcPool.setTimeout; read only when the pool is built.
         */
        public final long getQueryTimeout()
                {
                return queryTimeout;
        }

        public final void setQueryTimeout( long queryTimeout )
                {
                this.queryTimeout = queryTimeout;
        }
        /**
         * Closes all pooled connections; with no pool this only clears the field. After this, a
         * getConnection with usePool true builds a fresh pool.
         */
        public void destroy() {
                if( dbpool != null ) {
                        dbpool.closeAllConnections();
                }
                dbpool = null;
        }

	public String getDbUser() {
		return dbUser;
	}
	public void setDbUser(String dbUser) {
		this.dbUser = dbUser;
	}

	public String getDbPass() {
		return dbPass;
	}
	public void setDbPass(String dbPass) {
		this.dbPass = dbPass;
	}

}
