/*
 * Stores, removes and looks up document location records in the repuris table, keyed by the pair
 * of document and repository unique IDs. Each operation prepares a statement through ident on a
 * Connection the caller supplies, binds the values, runs it through ident and closes the statement
 * in a finally block. A failure to close is logged rather than rethrown. The two connection hooks
 * hand out the repository modify and select connections from ident, and _select maps a found row
 * into a RepUriData.
 */
package com.lanbelor.xds.repository.handler.impl.misc.persist;

import com.lanbelor.xds.repository.handler.impl.misc.RepUriData;
import com.lanbelor.xds.utils.base.IdentC;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/*
 * Handles SQL-Request to database.
 */
public class SqlPersistHandler extends PersistenceHandler<Connection> {

	/**
	 * The ident passed here is the one every method below uses for statements, execution and
	 * connections.
	 */
	protected SqlPersistHandler(IdentC ident) {
		super(ident);
	}
	
	
	/**
	 * Binds the eleven arguments in the same order as the column list, so a parameter added to the
	 * signature needs a column, a placeholder and a setter index kept in step. The connection
	 * belongs to the caller and is neither committed nor closed here.
	 */
	@Override
	protected void _insert(Connection conn, 
							    String docuid, 
							    String docmime,
							    String repuid, 
							    String storefrm,
							    String storekey,
							    String docpath,
							    int    docs,
							    String docda,
							    String docdd,
							    String lastModified, String compressFormat
							    ) throws Exception {
		
		String sql = "insert into repuris (docuid,docmime,repuid,storefrm,storekey,docpath,docs,docda,docdd,lastm,dcomp)" +
				" values (?,?,?,?,?,?,?,?,?,?,?) ";
		sysLog.debug("SQLUriHandler _insert");
		PreparedStatement stmt=null;
		try {
		  stmt = ident.prepareStatement(conn,sql);
		  stmt.setString(1,docuid);
		  stmt.setString(2,docmime);
		  stmt.setString(3,repuid);
		  stmt.setString(4,storefrm);
		  stmt.setString(5,storekey);
		  stmt.setString(6,docpath);
		  stmt.setInt(7,docs);
		  stmt.setString(8, docda);
		  stmt.setString(9, docdd);
		  stmt.setString(10, lastModified);
		  stmt.setString(11, compressFormat);

		  ident.execute(stmt);
		} 
	   finally {
		  try {
		    ident.closeStatement(stmt);
		  }
		  catch (SQLException se){
		    sysLog.error(se);
		  }
	    }
	}

	/**
	 * The write operations use the repository modify connection from ident, while reads use the
	 * separate select connection below.
	 */
	@Override
	protected Connection _getPersistConnection() throws Exception {
		return ident.getRepositoryModifyDBConnection();
	}

	@Override
	protected Connection _getPersistReadConnection() throws Exception {
		return ident.getRepositorySelectDBConnection();
	}
	

	/**
	 * Removes every row matching both keys; when no row matches, the delete simply affects nothing
	 * and no exception is raised here.
	 */
	@Override
	protected void _delete(Connection conn,String docuid, String repuid) throws Exception {
		String sql = "delete from repuris where  docuid = ? and repuid = ?";
	   	sysLog.debug("SQLUriHandler _delete:"+sql+" docuid:"+docuid+" repuid:"+repuid);

	   	PreparedStatement stmt=null;
		try {
			stmt = ident.prepareStatement(conn,sql);
			stmt.setString(1,docuid);
			stmt.setString(2,repuid);

			ident.execute(stmt);
		} 
		finally {
			try {
				ident.closeStatement(stmt);
			}
			catch (SQLException se){
				sysLog.error(se);
			}
		}
	}

	/**
	 * Both keys are checked first, so null or empty input fails before any SQL runs. When no row
	 * matches the method returns null. Otherwise it reads only the first row and copies its
	 * columns into a new RepUriData, taking docuid and repuid from the arguments rather than the
	 * row.
	 */
	@Override
	protected RepUriData _select(Connection conn, String docuid, String repuid) throws Exception {
		   if (docuid == null || docuid.length() == 0) {
			   throw new Exception("SQLUriHandler: Key <docuid> is null or zero length !");
		   }
		   if (repuid == null || repuid.length() == 0) {
			   throw new Exception("SQLUriHandler: Key <repuid> is null or zero length !");
		   }
		  String sql = "select docmime,storefrm,storekey,docpath,docs,docda,docdd,lastm,dcomp from repuris where  docuid = ? and repuid = ?";
		  sysLog.debug("SQLUriHandler _select:"+sql+" docuid:"+docuid+" repuid:"+repuid);

	      PreparedStatement stmt = null;

	      ResultSet rs = null;

	      RepUriData repdata = new RepUriData();
	      try {
	        stmt=ident.prepareStatement(conn,sql);

	        stmt.setString(1,docuid);
	        stmt.setString(2,repuid);

	        rs=ident.executeQuery(stmt);

	        if (rs.next()) {

	          repdata.setDocmime(rs.getString("docmime"));
	          repdata.setDocuid(docuid);
	          repdata.setRepuid(repuid);
	          repdata.setStorefrm(rs.getString("storefrm"));
	          repdata.setStorekey(rs.getString("storekey"));
	          repdata.setDocPath(rs.getString("docpath"));
	          repdata.setDocDataDigest(rs.getString("docdd"));
		      repdata.setDocDigestAlgorithm(rs.getString("docda"));
		      repdata.setDocsize(rs.getInt("docs"));
		      repdata.setLastModified(rs.getString("lastm"));
		      repdata.setCompressFormat(rs.getString("dcomp"));
	        } else {
	          // Returning from inside the try still runs the finally, so the statement is closed
	          // on the not-found path too.
	          return null;
	        }
	      }
	      finally {
	        try {
	          ident.closeStatement(stmt);
	        }
	        catch (SQLException se){
	        	sysLog.error(se);
	        }
	      }
	      return repdata;
	}
}
