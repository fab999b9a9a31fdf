/*
 * Stores documents on and reads them from an HTTP archive, putting each one under a dated folder
 * of a configured base URL and addressing it by a random UUID file name. A login string read once
 * at construction is turned into an hcp-ns-auth cookie for every request. Storing streams the
 * writer's output in a PUT request and returns the folder URL as store key and the file name as
 * path. Reading issues a GET to that key and path, buffers the whole body and checks its length
 * and SHA1 digest against the size and digest in the record before handing it back.
 */
package com.lanbelor.xds.repository.handler.impl.misc.store;

import com.lanbelor.xds.repository.handler.impl.misc.RepUriData;
import com.lanbelor.xds.repository.handler.impl.misc.esig.WriteDataImpl;
import com.lanbelor.xds.utils.base.IdentC;
import com.lanbelor.xds.utils.config.ConfigKeys;

import jakarta.xml.bind.DatatypeConverter;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.UUID;

/**
 * Handles Store/Retrieve data in/from Archive (HCAP)
 *
 */
public class HCAPStoreData extends StoreData {
	
	public static final String IdentStoreModeKey = "HCAP";
	/**
	 * Raw login string from config, or null when it is shorter than two characters; null makes
	 * every request go out without the cookie.
	 */
	private String hcaplogininfo = null;

	protected HCAPStoreData(int mode, IdentC identp) throws Exception
	{
		super(mode, identp);
		hcaplogininfo = _getLoginConfig(identp);
	}

	@Override
	protected void _delete(RepUriData repdata) throws Exception
	{
		sysLog.debug("HCAPStoreData delete :" + repdata.toString());
	}
	
	/**
	 * Values under two characters count as no login and yield null.
	 */
	private String _getLoginConfig(IdentC identp) throws Exception
	{
		 String up = identp.getAttrVal(ConfigKeys.HCAPLoginValue, "myuser/PASSWORD_PLACEHOLDER");
		 if (up == null || up.length() < 2) return null;
		 return up;
	}
	
	/**
	 * The separator is the first one found in the order @, comma, colon, slash. For "ab@cd" the
	 * index is 2, the user part "ab" is Base64 encoded and "cd" is MD5 hashed, giving "<base64 of
	 * ab>:<32 hex digits>". No separator, or one as the last character, gives null.
	 */
	private String _getHCAPLoginInfo(String up) throws Exception
	{
		if (up == null || up.length() < 2) return null;
		if ("8080".equals(up)) return null;
		String userpass[] = {"",""};
		int index = up.indexOf("@");
		if (index == -1) index = up.indexOf(","); 
		if (index == -1) index = up.indexOf(":"); 
		if (index == -1) index = up.indexOf("/");
		if (index == -1 || index >= up.length()-1) 
		{
			sysLog.debug("Can't identify/split username and password tried to split them (used chars: @,:/)");
			return null;
		}
		userpass[0] = up.substring(0, index);
		userpass[1] = up.substring(index+1);
		userpass[0] = DatatypeConverter.printBase64Binary(userpass[0].getBytes("UTF-8"));
		userpass[1] = _hashPassword(userpass[1]);
		return userpass[0] + ":" + userpass[1];
	}
	
	/**
	 * The cookie is rebuilt from the login string on each request rather than cached.
	 */
	private void _addHCAPAuthentication(HttpURLConnection conn, String up) throws Exception
	{
		if (up == null)return;
		String cookie = _getHCAPLoginInfo(up);
		if (cookie == null) return;
		conn.setRequestProperty("Cookie", "hcp-ns-auth="+cookie); 
		sysLog.debug("Auth cookie set"); 
	}
	
	/**
	 * The %032x format pads with leading zeros, since BigInteger drops them; a digest starting
	 * with a zero byte still yields 32 digits. Any failure is logged and null returned.
	 */
	private String _hashPassword(String password) {
		String hashword = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(password.getBytes("UTF-8"));
			BigInteger hash = new BigInteger(1, md5.digest());
			hashword = String.format("%032x", hash);
		} catch (Exception nsae) {
			sysLog.error(nsae);
		}
		return hashword;
	}
	
	/**
	 * The server URL comes from the record's storekey and the file name from its docPath, matching
	 * what _store saved.
	 */
	@Override
	protected InputStream _getInputStream(RepUriData repdata) throws Exception
	{
		sysLog.debug("_retrieve: start hash:"+hashCode());
		int docsize = 0;
		String sha1Hex = null;
		
		String server = repdata.getStorekey();
		String fname = repdata.getDocPath();
		URL u = new URL(server+"/" +fname);
	
		long start = System.currentTimeMillis();
 
		HttpURLConnection huc = (HttpURLConnection) u.openConnection();
		_addHCAPAuthentication(huc,hcaplogininfo);
		huc.setRequestMethod("GET");
		huc.setDoInput(true);
		huc.connect();
		
		// An error status gives an empty body here, so that the error branch below reports it.
		InputStream httpin = huc.getResponseCode() < 400 ? huc.getInputStream() : new ByteArrayInputStream(new byte[0]);
		// The digest is SHA1. Its hex form, held in sha1Hex, is compared case-insensitively with
		// the stored docdd.
		MessageDigest md = MessageDigest.getInstance("SHA1");
		// Each read adds to docsize and, through the DigestInputStream, feeds the same bytes into
		// the SHA1 digest, so size and hash cover exactly the buffered body.
		byte[] buf = new byte[BUFFER_SIZE];
		BufferedInputStream bin = new BufferedInputStream(httpin);
		DigestInputStream din= new DigestInputStream(bin,md);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int len = 0;
		try {
			while((len = din.read(buf)) != -1) {
				docsize+=len;
		    	out.write(buf, 0, len);
			}
		} catch (Exception e) {
			huc.disconnect();
			throw e;
		}
		out.flush();
		sha1Hex= _toHexString(md.digest());
		
		int respCode = huc.getResponseCode();
		// Statuses from 200 through 300 inclusive count as success; anything else goes to the
		// error branch.
		if (respCode >= 200 && respCode <= 300) {
			huc.disconnect();
			long end = System.currentTimeMillis();
			sysLog.debug("Time for read "+docsize+" Byte -> "+(end-start)+" ms hash:"+hashCode());
			sysLog.debug("_retrieve: end size:"+docsize+" hash:"+hashCode());
			// A short or long read fails here before the digest is compared.
			if (repdata.getDocsize() != docsize) {
				throw new Exception("1)Readsize ("+docsize+") != expected Docsize ("+repdata.getDocsize()+") !");
			}
			if (!sha1Hex.equalsIgnoreCase(repdata.getDocDataDigest())) {
				throw new Exception("3) MD5 is different (s:"+repdata.getDocDataDigest()+" read:"+sha1Hex+") !");
			}
			sysLog.debug("END reading from HCAP ! hash:"+hashCode());
	        return new ByteArrayInputStream(out.toByteArray());
	    }
		else {
			sysLog.debug("Error can't read from " + u.toString()+" status:"+respCode);
	    	// The error stream can be null, which the loop guard allows, and the message then ends
	    	// with an empty body.
	    	InputStream result = huc.getErrorStream();
	    	ByteArrayOutputStream bout = new ByteArrayOutputStream();
			int bytes = 0;
			while (result != null && (bytes = result.read(buf)) != -1) {
			   bout.write(buf, 0, bytes);
			}
			huc.disconnect(); 
		
			throw new Exception("Error reading from URL:" + u.toString()+" HttpErrorCode="+respCode+ " -> "+new String(bout.toByteArray()));
		}
	}
	
	
	/**
	 * Masking with 0xff turns negative bytes into 0..255, and single digits get a leading zero:
	 * bytes 10 and -1 become "0a" and "ff".
	 */
	private String _toHexString(byte[] newHash) {
		StringBuffer newHashStringBuffer = new StringBuffer();
	       for (int i = 0; i < newHash.length; i++) {
	           String hs = Integer.toHexString(0xff & newHash[i]);
	           if (hs.length() == 1) hs = "0" + hs;
	           newHashStringBuffer.append(hs);
	       }
	       return newHashStringBuffer.toString();
	}

	/**
	 * Used for both the read buffer and the error-body buffer.
	 */
	private static int BUFFER_SIZE= 524288; // 512kb

	/**
	 * Base URL under which the dated folders are created.
	 */
	private String _getConfigURL(IdentC identp) throws Exception
	{
		return identp.getAttrVal(ConfigKeys.SunStorageTekNode, "http://localhost:xx/yy");
	}
	
	
	
	/**
	 * Pads single digits: 7 becomes "07", 12 stays "12".
	 */
	private String _toPrint(int val)
	{
		if (val < 10) return "0"+val;
		return ""+val;
	}
	
	/**
	 * Produces container/YYYY/MM/DD for the current day; one is added to the month because
	 * Calendar months start at zero, so January prints as "01".
	 */
	private String _createFilePath(String container) throws Exception
	{
		Calendar today = Calendar.getInstance();
		return container + "/" + today.get(Calendar.YEAR)+ "/"+_toPrint(today.get(Calendar.MONTH)+1)+"/"+_toPrint(today.get(Calendar.DAY_OF_MONTH));
	}
	
	/**
	 * The returned storekey is the dated folder URL and the docPath is the UUID file name;
	 * together they rebuild the URL that _getInputStream requests.
	 */
	@Override
	protected RepUriData _store(WriteDataImpl writer,String documentUniqueID, String repositoryUniqueID, String mime, String lastModified, String patID,boolean alreadyExists,String mdCreationTime)
			throws Exception
	{
		String sha1Hex = null;
		int docsize = 0;
		
		String fname = UUID.randomUUID().toString();
		String cfgurl = _getConfigURL(ident);
		String filelocation = _createFilePath(cfgurl);
		URL u = new URL(filelocation +"/" +fname);
		
		sysLog.debug("HCAP: start store buffer! hash:"+hashCode());
		
		long start = System.currentTimeMillis();
		HttpURLConnection huc = (HttpURLConnection) u.openConnection();
		_addHCAPAuthentication(huc,hcaplogininfo);
		huc.setRequestMethod("PUT");
		huc.setDoOutput(true);
		huc.setUseCaches(false);
		// This setter is static, so it changes redirect handling for every HttpURLConnection in
		// the JVM, not just this one.
		HttpURLConnection.setFollowRedirects(true);
		huc.connect();
		OutputStream httpout = huc.getOutputStream();
		int respCode;
		try {
			writer.write(httpout,mime,ident.getStl());
			
			httpout.flush();
			// Asking for the response code after writing completes the request, and the status
			// decides between returning the record and failing.
			respCode = huc.getResponseCode();
		} catch (Exception e) {
			huc.disconnect();
			throw e;
		}
		
		byte[] buf = new byte[BUFFER_SIZE];
		sysLog.debug("respCode:"+respCode);
		if (respCode >= 200 && respCode <= 300) {
			huc.disconnect();
			long end = System.currentTimeMillis();
			sysLog.debug("Time for write "+docsize+" Byte -> "+(end-start)+" ms. hash:"+hashCode());
			sysLog.debug("HCAP: end store buffer -> server:" + u.toString() +" Size:"+docsize+" MD5:"+sha1Hex+" hash:"+hashCode());
			RepUriData repdata = new RepUriData();
	        repdata.setDocPath(fname);
	        repdata.setStorefrm(IdentStoreModeKey);
	        repdata.setStorekey(filelocation);
	        return repdata;
	    }
		else {
	    	// The error body, when the server sends one, becomes the exception message.
	    	InputStream result = huc.getErrorStream();
	    	ByteArrayOutputStream out = new ByteArrayOutputStream();
	    	int bytes = 0;
			while (result != null && (bytes = result.read(buf)) != -1) {
			   out.write(buf, 0, bytes);
			}
			huc.disconnect();
			throw new Exception(new String (out.toByteArray()));
		} 
	}

	@Override
	protected RepUriData _createIntegratedSourceRepositoryData(
			String documentUniqueID, String repositoryUniqueID)
			throws Exception {
		return null;
	}
	
}
