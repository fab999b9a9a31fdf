/*
 * Keeps document bytes as rows of the ddata table, using a random UUID as the row key and
 * recording that key as the document path in the returned RepUriData. Storing renders the document
 * through the writer into memory and inserts it. Reading selects the blob by that path, copies it
 * into memory and commits and closes the connection before returning, and deleting removes the row
 * by the same path. All SQL goes through ident, which also hands out the modify and select
 * connections.
 */
package com.lanbelor.xds.repository.handler.impl.misc.store;

import com.lanbelor.translog.log.msg.STLPart;
import com.lanbelor.xds.repository.handler.impl.misc.RepUriData;
import com.lanbelor.xds.repository.handler.impl.misc.esig.WriteDataImpl;
import com.lanbelor.xds.utils.base.IdentC;
import com.lanbelor.xds.utils.config.ConfigKeys;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

public class DBStoreData extends StoreData {
	
	/**
	 * Written as storefrm into each record this class creates.
	 */
	public static final String IdentStoreModeKey = "DB";
	
	protected DBStoreData(int mode,IdentC identp) throws Exception {
		super(mode, identp);
	}
	
	/**
	 * The row key is the record's docPath, which _store filled with the generated UUID. Errors are
	 * logged and rethrown, and the statement is closed in every case.
	 */
	@Override
	protected void _delete(RepUriData repdata) throws Exception {
		sysLog.debug("DBStoreData.delete:"+repdata);
		Connection conn = ident.getRepositoryModifyDBConnection();
		
		PreparedStatement pstmt=null;
		try {
			pstmt = ident.prepareStatement(conn, "delete from ddata where did = ?");
			pstmt.setString(1, repdata.getDocPath());
			ident.execute(pstmt);
		}
		catch (Exception ie) {
			sysLog.error(ie);
			throw ie;
		}
		finally {
			ident.closeStatement(pstmt);
		}
	}
	
	
	/**
	 * The whole blob is loaded into a byte array, so the returned stream no longer depends on the
	 * database. A missing row raises an exception naming all three identifiers.
	 */
	@Override
	protected InputStream _getInputStream(RepUriData repdata) throws Exception {
		Connection conn = ident.getRepositorySelectDBConnection();
		   sysLog.info("open DB-Connection for retrieve from DB:"+conn.hashCode());
		   ResultSet rs = null;
	       PreparedStatement stmt = null;
		 try {
	    	        stmt = ident.prepareStatement(conn, "SELECT ddata FROM ddata where did = ? ");
			        stmt.setString(1, repdata.getDocPath());
			        rs = ident.executeQuery(stmt);
			        if (!rs.next()) {
			        	  throw new Exception("Can't find Document in DB. (docuid:"+repdata.getDocuid()+", repuid:"+repdata.getRepuid()+",did:"+repdata.getDocPath()+")");
			        }
			        byte[] data = rs.getBytes(1);
			        // Closing and committing here, then setting stmt and conn to null, makes the
			        // finally block skip them on success; on a failure before this point the
			        // finally block does the close and commit instead.
			        ident.closeStatement(stmt);
			        stmt = null;
			        ident.commitAndClose();
			        conn = null;
	    	        return new ByteArrayInputStream(data);
		    } finally {
		    	if (stmt != null) {
		    		try {
		    			ident.closeStatement(stmt);
		    		}
		    		catch (Exception ie2){
		    			ie2.printStackTrace();
		    		}
		    	}
		    	 if (conn != null) {
		    		 sysLog.info("1.b) close DB-Connection for retrieve from DB:"+conn.hashCode());
		    		 try {
		     		    ident.commitAndClose();
		    		 }
		    		 catch (Exception ie3) {
		    			 ie3.printStackTrace();
		    		 }
			    }
		    }
	}
	
	/*
	 * Save byte array to DB
	 */
	private void _writeToDB(byte[] data, String did) throws Exception {
		// The log part is stopped only when the insert succeeds, because an exception leaves the
		// method before stopPart.
		STLPart logPart = sysLog.startPart(getClass(), "_writeToDB");
		Connection conn = ident.getRepositoryModifyDBConnection();
		PreparedStatement pstmt=null;
		try {
		    pstmt = ident.prepareStatement(conn, "INSERT INTO ddata (did,ddata) VALUES (?,?)");
		      pstmt.setString(1, did);
		      // The config flag picks between the setBinaryStream overload with an explicit length
		      // argument and the one without; it defaults to true when the key is not set.
		      boolean setBinaryStreamWithLen = ident.getAttrValBool(ConfigKeys.setBinaryStreamWithLen,true);
		      if (setBinaryStreamWithLen) {
		    	  pstmt.setBinaryStream(2,new ByteArrayInputStream(data),-1);
		      }
		      else {
		    	  pstmt.setBinaryStream(2,new ByteArrayInputStream(data));
		      }	      
		   	  ident.execute(pstmt);
		} catch(Exception ie) {
			sysLog.error(ie);
			throw ie;
		}			
		finally {
		     try {
		    	 ident.closeStatement(pstmt);
		      }
		      catch (Throwable t){
		    	 sysLog.error(t);
	          }
		}
		sysLog.stopPart(logPart);
	}


	/**
	 * The writer renders the whole document into memory first, then one insert stores it. The
	 * returned record carries only the path (the new UUID) and the store mode.
	 */
	@Override
	protected RepUriData _store(WriteDataImpl writer,String documentUniqueID, String repositoryUniqueID, String mime, String lastModified, String patID,boolean alreadyExists,String mdCreationTime)
			throws Exception {
		String did = UUID.randomUUID().toString();
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		writer.write(bout,mime,ident.getStl());
        _writeToDB(bout.toByteArray(), did);
        RepUriData repdata = new RepUriData();
        repdata.setDocPath(did);
        repdata.setStorefrm(IdentStoreModeKey);
        return repdata;
	}
	
	/**
	 * This store supplies no integrated source data, so the result is always null.
	 */
	@Override
	protected RepUriData _createIntegratedSourceRepositoryData(
			String documentUniqueID, String repositoryUniqueID)
			throws Exception {
		return null;
	}

}
