/*
 * Stores, reads and deletes document bytes in a remote object archive reached through a
 * NameValueObjectArchive built from a host and port. Both constructors resolve a URL, either from
 * identity configuration or from the store key saved with a document, and pass it to _init, which
 * sets the archive every other method uses. _store buffers the whole document in memory, streams
 * it through a digesting readable channel into storeObject, and returns RepUriData holding the
 * object id and the configured URL. _getInputStream reverses this with a digesting writable
 * channel, then checks size and SHA-1 against the recorded values before returning an in-memory
 * stream.
 */
package com.lanbelor.xds.repository.handler.impl.misc.store;

import com.lanbelor.xds.repository.handler.impl.misc.RepUriData;
import com.lanbelor.xds.repository.handler.impl.misc.esig.WriteDataImpl;
import com.lanbelor.xds.utils.base.IdentC;
import com.lanbelor.xds.utils.config.ConfigKeys;
import com.sun.honeycomb.client.NameValueObjectArchive;
import com.sun.honeycomb.client.ObjectIdentifier;
import com.sun.honeycomb.client.SystemRecord;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;

public class SunStoreData extends StoreData {

    /**
     * Set once by _init; each store, read and delete goes through it.
     */
    private NameValueObjectArchive archive;
    
    /**
     * Written into each stored RepUriData as its store form.
     */
    public final static String IdentStoreModeKey ="SUN StorageTek 5800";

    protected SunStoreData(int mode, IdentC identp) throws Exception {
        super(mode,identp);

        URL u = _getConfigURL(identp);
        _init(u);
    }

    protected SunStoreData(RepUriData  repdata, int mode, IdentC identp) throws Exception {
        super(mode,identp);

        // Reopening from the saved key targets the archive named when the document was written,
        // whatever the current configuration says; a malformed key throws MalformedURLException.
        URL  u = new URL(repdata.getStorekey());  
        _init(u);
    }

    protected void _init(URL  u) throws Exception {
        try {

            sysLog.debug("INIT SunStoreData:"+u+" Version:1.1");
    
            String  host = u.getHost();
            // getPort returns -1 when the URL names no port, and that value is passed on
            // unchanged.
            int   port = u.getPort();
    
            archive = new NameValueObjectArchive(host, port);
        } catch(NoClassDefFoundError  exa) {
            throw new Exception("Sun Config:" + u, exa);
        }
    }

    private URL  _getConfigURL(IdentC identp) throws Exception {

        // Missing attributes fall back to localhost and 8090.
        String  server = identp.getAttrVal(ConfigKeys.SunStorageTekNode,"localhost");

        String  port = identp.getAttrVal(ConfigKeys.SunStorageTekPort,"8090");

        return new URL("http://" + server +":" + port);
    }

    @Override
    protected InputStream _getInputStream(RepUriData  repdata) throws Exception {

        ByteArrayOutputStream  bout = new ByteArrayOutputStream();
        MyWritableByteChannel chan = new MyWritableByteChannel(bout);

        sysLog.debug("_retrieve: start hash:" + hashCode());

        long start = System.currentTimeMillis();
        // The archive pushes the object into chan, which buffers it in bout and hashes it as it
        // goes; readsize is the count the archive reports.
        long readsize = archive.retrieveObject(new ObjectIdentifier(repdata.getDocPath()), chan);

        long end = System.currentTimeMillis();
        int   writtenSize = chan.getWrittenSize();
        // Taking the digest completes the MessageDigest, so it is read once here after all data
        // has arrived.
        String sha1Hex = chan.getSha1Hex();

        sysLog.debug("Time for read " + writtenSize + " Byte -> " + (end-start) + " ms hash:" + hashCode());  

        sysLog.debug("_retrieve: end size:" + readsize + " hash:" + hashCode());

        // Checks run in order: archive count against recorded size, archive count against bytes
        // the channel saw, then hash; any mismatch throws and no stream is returned.
        if(repdata.getDocsize() != readsize) throw new Exception("1)Readsize (" + readsize + ") != expected Docsize (" + repdata.getDocsize() + ") !");
        if(writtenSize != readsize) throw new Exception("2)Readsize (" + readsize + ") != writtenSize (" + writtenSize + ") !");
        // getSha1Hex returns lowercase hex, so the stored digest must be lowercase hex too or this
        // comparison fails.
        if(!sha1Hex.equals(repdata.getDocDataDigest())) throw new Exception("3) MD5 is different (s:" + repdata.getDocDataDigest() + " read:" + sha1Hex + ") !");

        sysLog.debug("END reading from SUN ! hash:" + hashCode());    

        // The whole document is held in memory and the caller gets a stream over a copy of it.
        return  new ByteArrayInputStream(bout.toByteArray());
    }

    @Override
    protected void _delete(RepUriData  repdata) throws Exception {

        String oid = repdata.getDocPath();

        archive.delete(new ObjectIdentifier(oid));
    }

    @Override
    protected RepUriData _store(WriteDataImpl  writer, String documentUniqueID, String repositoryUniqueID, String mime, String lastModified, String patID, boolean alreadyExists, String mdCreationTime) throws Exception {

        // The URL comes from current configuration and is what the RepUriData constructor later
        // reopens.
        URL  u = _getConfigURL(ident);

        sysLog.debug("Sun: start store buffer! hash:" + hashCode());

        long  start = System.currentTimeMillis();

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // Serialising into memory first lets the archive read from a channel that ends cleanly at
        // the document's last byte.
        writer.write(bout,mime,ident.getStl());
        byte[] bytes = bout.toByteArray();

        MyReadableByteChannel bchan = new MyReadableByteChannel(new ByteArrayInputStream(bytes));

        // storeObject pulls from bchan until read returns -1, by which point bchan has hashed and
        // counted every byte.
        SystemRecord sr = archive.storeObject(bchan);

        String oid = sr.getObjectIdentifier().toString();
        long   end = System.currentTimeMillis();
        // Size and digest are only logged; the returned RepUriData sets neither.
        String sha1Hex = bchan.getSha1Hex();
        int     size = bchan.getWrittenSize();

        sysLog.debug("Time for write " + size + " Byte -> " + (end-start) + " ms. hash:" + hashCode());
        
        sysLog.debug("Sun: end store buffer -> id:" + oid + " Size:" + size + " MD5:" + sha1Hex + " hash:" + hashCode());

        RepUriData   repdata = new RepUriData();
        repdata.setDocPath(oid);
        repdata.setStorefrm(IdentStoreModeKey);
        repdata.setStorekey(u.toString());

        return  repdata;
    }

    /**
     * Adapts an OutputStream into the channel the archive writes into, hashing each byte with
     * SHA-1 and counting them.
     */
    private class MyWritableByteChannel implements WritableByteChannel {

        private DigestOutputStream dos = null;
        private boolean isopen = true;
        private MessageDigest md = null;
        private int  writtenSize=0;

        private static final int BUFFER_SIZE = 8192;

        public MyWritableByteChannel(OutputStream out) throws Exception {

            md = MessageDigest.getInstance("SHA1");
        
            BufferedOutputStream  os = new BufferedOutputStream(out);
            dos = new DigestOutputStream(os, md);
        }

        private byte[] data = new byte[BUFFER_SIZE];

        @Override
        public int write(ByteBuffer src) throws IOException {

            // A channel write may consume fewer bytes than remain: with 20000 remaining this call
            // takes 8192 and leaves 11808 in src for later calls.
            int  len = Math.min(BUFFER_SIZE, src.remaining());

            sysLog.debug("write MyWritableByteChannel:" + len);

            src.get(data, 0, len);
            dos.write(data, 0, len);
            // Flushing every write pushes bytes through the buffer to the target stream, so bout
            // is complete once retrieveObject returns.
            dos.flush();
            writtenSize += len;
            return  len;
        }

        private String _toHexString(byte[] newHash) {
            StringBuffer newHashStringBuffer = new StringBuffer();
            for (int i=0; i < newHash.length; i++) {
                // Masking with 0xff maps a negative byte to 0..255: byte -1 gives "ff", and 10
                // gives "a", padded to "0a" below, so each byte yields two lowercase hex digits.
                String hs = Integer.toHexString(0xff & newHash[i]);
                if (hs.length() == 1) hs = '0' + hs;
                newHashStringBuffer.append(hs);
            }
            return newHashStringBuffer.toString();
        }

        public String   getSha1Hex() {
            // digest() completes the hash and resets md, so a second call returns the hash of no
            // data.
            return   _toHexString(md.digest());
        }

        public int   getWrittenSize() {
            return   writtenSize;
        }

        @Override
        public void close() {
             sysLog.debug("Closed !!");
             // Only the flag changes; the underlying streams stay open.
             isopen = false;
        }

        @Override
        public boolean isOpen() {
            return   isopen;
        }
    }

    /**
     * Feeds an InputStream to the archive as a channel, hashing and counting each byte read.
     */
    private class MyReadableByteChannel implements ReadableByteChannel {

        private DigestInputStream din = null;
        private boolean isopen = true;
        private MessageDigest md = null;
        private int writtenSize = 0;

        private static final int   BUFFER_SIZE = 8192;

        public MyReadableByteChannel(InputStream in) throws Exception {

            md = MessageDigest.getInstance("SHA1");

            BufferedInputStream bin = new BufferedInputStream(in);
            din = new DigestInputStream(bin, md);
        }

        private byte[] buf = new byte[BUFFER_SIZE];

        @Override
        public int read(ByteBuffer dst) throws IOException { 

            // Capping at dst's free space keeps the put below from overflowing; if dst has no
            // room, maxlen is 0 and the call returns 0.
            int  maxlen = Math.min(BUFFER_SIZE, dst.remaining());
            int  len = din.read(buf, 0, maxlen); 

            sysLog.debug("read start MyReadableByteChannel:" + len);
            // -1 tells the archive the source is exhausted and leaves the count unchanged.
            if(len == -1) return  -1;

            // writtenSize accumulates the bytes handed to the archive, which _store reports as the
            // stored size.
            writtenSize += len;

            dst.put(buf, 0, len);
            sysLog.debug("read end MyReadableByteChannel: len:" + len);

            return  len;
        }

        private String _toHexString(byte[] newHash) {
            StringBuffer newHashStringBuffer = new StringBuffer();
            for (int i=0; i < newHash.length; i++) {
                String hs = Integer.toHexString(0xff & newHash[i]);
                if (hs.length() == 1) hs = '0' + hs;
                newHashStringBuffer.append(hs);
            }
            return newHashStringBuffer.toString();
        }

        public int       getWrittenSize() {
            return  writtenSize;
        } 

        public String    getSha1Hex() {
            return   _toHexString(md.digest());
        }

        @Override
        public void close() throws IOException {
            sysLog.debug("Closed !!");
            isopen = false;
        }

        @Override
        public boolean isOpen() {
            return   isopen;
        }
    }

    @Override
    protected RepUriData _createIntegratedSourceRepositoryData(String  documentUniqueID, String repositoryUniqueID) throws Exception {      
        // Returns null on every call.
        return   null;   // do nothing
    }
}
