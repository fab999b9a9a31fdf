/*
 * Wraps streams and byte arrays with DEN encryption, drawing keys from JKS keystores that are
 * cached in a static map shared by every instance. The stream methods load a keystore file on
 * first use, log its aliases, cache it under the file name and pass it with the alias and password
 * to the stream creator or reader. The byte-array methods hand the data and password straight to
 * DENEncryption.
 */
package com.lanbelor.xds.repository.handler.impl.misc.store;

import com.lanbelor.security.cryptographie.den.DENEncryption;
import com.lanbelor.security.cryptographie.den.EncryptedInputStreamReader;
import com.lanbelor.security.cryptographie.den.EncryptedOutputStreamCreator;
import com.lanbelor.translog.log.msg.STL;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CryptTool {
	
	 /**
	  * The cache key is only the keystore file name, so a later call with another password for the
	  * same file reuses the store already loaded. Two threads missing at once may both load it,
	  * and the last put stays in the map.
	  */
	 private static Map<String, KeyStore> KSMap = new ConcurrentHashMap<String, KeyStore>();

	 /**
	  * The same pwd unlocks the keystore and is handed to the stream creator with the alias. The
	  * fos argument must be a FileOutputStream, because it is cast to one before the CMS stream is
	  * created.
	  */
	 public OutputStream getEncryptOutputStream(String keystoreFname, String alias, String pwd, OutputStream fos, STL sysLog) throws Exception {
		    KeyStore ks = KSMap.get(keystoreFname);
		    if (ks == null) {
		  	  ks = KeyStore.getInstance("JKS");   
		        FileInputStream fin = new FileInputStream(new File(keystoreFname));      
		        try {
		        	ks.load(fin, pwd.toCharArray());
		        } finally {
		        	fin.close();
		        }
			    Enumeration<String> en = ks.aliases();
			    while(en.hasMoreElements()) {
			  	  sysLog.debug("alias:"+en.nextElement());
			  	  
			    }
			    KSMap.put(keystoreFname, ks);
			    sysLog.debug("Add KS to map:"+KSMap);
		    }
		    EncryptedOutputStreamCreator creator = new EncryptedOutputStreamCreator(ks,alias,pwd);
		    return creator.createCMSOutputStream((FileOutputStream)fos);
	   }
		  
	  /**
	   * Loads and caches the keystore the same way as the encrypt path, then lets
	   * EncryptedInputStreamReader wrap decFin and returns the stream it sets up.
	   */
	  public InputStream getDecryptInputStream(String keystoreFname, String alias, String pwd, InputStream decFin, STL sysLog) throws Exception {
		    KeyStore ks = KSMap.get(keystoreFname);
		    if (ks == null) {
	   	 	  ks = KeyStore.getInstance("JKS");
			  FileInputStream fin = new FileInputStream(new File(keystoreFname));
			  try {
				  ks.load(fin, pwd.toCharArray());
			  } finally {
				  fin.close();
			  }
			   Enumeration<String> en = ks.aliases();
			   while(en.hasMoreElements()) {
				 sysLog.debug("alias:"+en.nextElement());
			  	  
			   }
			   KSMap.put(keystoreFname, ks);
			   sysLog.debug("Add KS to map:"+KSMap);
		    }
			EncryptedInputStreamReader dec = new EncryptedInputStreamReader(ks,alias,pwd,decFin);
		  return dec.setupInputStream();
	  }

	   
	   /**
	    * Only pwd and data reach DENEncryption here; the result is whatever its decrypt returns.
	    */
	   public byte[] decryptData(String keystoreFname, String alias, String pwd, byte[] data) throws Exception{
		   DENEncryption encrypter = new DENEncryption();
		   return encrypter.decrypt(pwd, data);
	   }
	   
	   /**
	    * Delegates to DENEncryption with the data first and the password second, the reverse of
	    * the decrypt call's argument order.
	    */
	   public byte[] encryptData(String keystoreFname, String alias, String pwd, byte[] data) throws Exception{
			   System.out.println(data.length);
			   DENEncryption encrypter = new DENEncryption();
			   byte[] encryptedData = encrypter.encrypt(data, pwd);
			   System.out.println("LEN:"+encryptedData.length);
			   return encryptedData;		   
	   }
	   
}
