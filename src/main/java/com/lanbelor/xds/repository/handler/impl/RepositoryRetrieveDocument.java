/*
 * Builds the IHE RetrieveDocumentSetResponse for a request. Each DocumentRequest is checked
 * against the local repository id, and its document is loaded through _fetchOneDoc from either the
 * persistence handler or the integrated source store. A DocumentResponse is then appended that
 * carries the content either inline as Base64 or as an XOP include pointing at an attachment added
 * to the caller's list. Signature tokens found while loading accumulate in one shared buffer,
 * which is written as a response slot after all documents are processed.
 */
package com.lanbelor.xds.repository.handler.impl;

import com.lanbelor.ets.XdsESignature;
import com.lanbelor.ets.etsi.util.ESUtil;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.soap.parameter.SoapAttachment;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.repository.handler.impl.misc.RepUriData;
import com.lanbelor.xds.repository.handler.impl.misc.RepeatableInputDataSource;
import com.lanbelor.xds.repository.handler.impl.misc.persist.PersistenceHandler;
import com.lanbelor.xds.repository.handler.impl.misc.store.StorageFactory;
import com.lanbelor.xds.repository.handler.impl.misc.store.StoreData;
import com.lanbelor.xds.utils.base.IdentC;

import jakarta.activation.DataHandler;
import jakarta.xml.bind.DatatypeConverter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RepositoryRetrieveDocument
{

  /**
   * Searches all descendants, not only direct children, and matches by namespace and local name.
   */
  private NodeList _fetchITI_NodeList(Element md, String key)
  {
    return md.getElementsByTagNameNS("urn:ihe:iti:xds-b:2007", key);
  }
  
  /**
   * Returns the first match in document order, or null when there is none.
   */
  private Element _fetchITI_Element(Element md, String key)
  {
    NodeList nl = _fetchITI_NodeList(md, key);
    if (nl == null || nl.getLength() == 0)
      return null;

    return (Element) nl.item(0);
  }
  
  /**
   * Only the first child node's value is read, so an empty element such as <DocumentUniqueId/>
   * yields null.
   */
  private String _fetchITI_NodeText(Element md, String nodeName)
  {
    Element el = _fetchITI_Element(md,nodeName);
    if (el == null)
      return null;
    
    if (el.getFirstChild() == null)
      return null;
    
    return el.getFirstChild().getNodeValue();
  }
  
  public Document retrieve(Element requestBody, boolean useXOP, IdentC ident, String myLocalrepositoryUniqueID, List<SoapAttachment> attachments)  throws SException
  {
    Document responseDoc = null;
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      DocumentBuilder builder = factory.newDocumentBuilder();

      responseDoc = builder.newDocument();
      Element retrieveresp = responseDoc.createElementNS("urn:ihe:iti:xds-b:2007", "RetrieveDocumentSetResponse");
      
      responseDoc.appendChild(retrieveresp);
      
      Element registryresp = responseDoc.createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0","rs:RegistryResponse");
      retrieveresp.appendChild(registryresp);
      
      
      String uniqueID = null;
      String repositoryUID = null;
      // Decided once per request, so every document in it is fetched from the same kind of source.
      boolean isIntegratedSourceRepository=StorageFactory.isIntegratedSourceRepository(ident); 
      
      // An empty request aborts before any response entry is built.
      NodeList nl = _fetchITI_NodeList(requestBody, "DocumentRequest");
      if (nl == null || nl.getLength() == 0)
        throw new SException(SExceptionInfoXDS.IHE_XDSRepositoryMetadataError, "Missing Element DocumentRequest",ident.buildCfgHierarchyInfo());
      
      // -- Check später den Inhalt
      StringBuffer tokenSB = new StringBuffer();
      for (int i=0; i< nl.getLength(); i++)
      {
        Element requestdoc = (Element)nl.item(i);
        
        uniqueID = _fetchITI_NodeText(requestdoc, "DocumentUniqueId");
        String homeComUID = _fetchITI_NodeText(requestdoc, "HomeCommunityId");
        
        repositoryUID = _fetchITI_NodeText(requestdoc, "RepositoryUniqueId");
        
        // A missing RepositoryUniqueId gives null, which never matches, so it is reported as an
        // unknown repository; the comparison ignores case.
        if (!myLocalrepositoryUniqueID.equalsIgnoreCase(repositoryUID))
          throw new  SException(SExceptionInfoXDS.IHE_XDSUnknownRepositoryId, "Wrong RepositoryUniqueId used:"+repositoryUID+" expected:"+myLocalrepositoryUniqueID+" !",ident.buildCfgHierarchyInfo());
        
        // Indexed before loading, so a document whose load fails still appears in the log index.
        ident.getStl().addIndexText(uniqueID);
        
        // Signature tokens found for this document are appended to tokenSB as a side effect.
        SoapAttachment oneatt = _fetchOneDoc(uniqueID, repositoryUID, isIntegratedSourceRepository, useXOP, ident,tokenSB);
        
        Element respdoc = responseDoc.createElementNS("urn:ihe:iti:xds-b:2007", "DocumentResponse");
        retrieveresp.appendChild(respdoc);
        
        // HomeCommunityId is echoed only when the request carried one; the repository and document
        // ids are always written.
        if (homeComUID != null)
        {
          Element tmp = responseDoc.createElementNS("urn:ihe:iti:xds-b:2007", "HomeCommunityId");
          tmp.setTextContent(homeComUID);
          respdoc.appendChild(tmp);
        }
        
        Element tmp = responseDoc.createElementNS("urn:ihe:iti:xds-b:2007", "RepositoryUniqueId");
        tmp.setTextContent(repositoryUID);
        respdoc.appendChild(tmp);
        
        tmp = responseDoc.createElementNS("urn:ihe:iti:xds-b:2007", "DocumentUniqueId");
        tmp.setTextContent(uniqueID);
        respdoc.appendChild(tmp);
        
         tmp = responseDoc.createElementNS("urn:ihe:iti:xds-b:2007", "mimeType");
         tmp.setTextContent(oneatt.getMimeType());
         respdoc.appendChild(tmp);
        
        
         tmp = responseDoc.createElementNS("urn:ihe:iti:xds-b:2007", "Document");
         
         // Inline mode reads the whole document into memory and embeds it as Base64 text.
         if (!useXOP)
         {
           String buf = _readBase64(oneatt, ident.getStl()); 
           tmp.setTextContent(buf);
         }
         else
         {
           // Fetch includes ...
           Element xope = responseDoc.createElementNS("http://www.w3.org/2004/08/xop/include", "nsI:Include");
           String cid = oneatt.getContentID();
           
           // Angle brackets are stripped, so a content id "<abc>" becomes the href "cid:abc".
           cid = cid.replace("<", "");
           cid = cid.replace(">", "");
           
           xope.setAttribute("href", "cid:" + cid);
           tmp.appendChild(xope);
           // Attachments are collected only in XOP mode; the caller must send them as MIME parts
           // matching these hrefs.
           attachments.add(oneatt);
         }
         respdoc.appendChild(tmp);
       
      }
      /*

      <repository:DocumentResponse>
         <repository:HomeCommunityId>urn:oid:err23456</repository:HomeCommunityId>
         <repository:RepositoryUniqueId>urn:oid:mmd456</repository:RepositoryUniqueId>
         <repository:DocumentUniqueId>documentUniqueId</repository:DocumentUniqueId>
         <repository:mimeType>text/xml</repository:mimeType>
         <repository:Document>BAS64DOCUMENT</repository:Document>
      </repository:DocumentResponse>
      
       <nsI:Include href="cid:identifier"
          xmlns:nsI="http://www.w3.org/2004/08/xop/include"/>
      
      */
      XdsESignature xdstoken = new XdsESignature(ident.getStl());
      // Runs after the loop, so the slot holds the tokens of every document in the request.
      xdstoken.appendRetrieveResponseXmlWithResponseSlotList(responseDoc, tokenSB, XdsDoc.T_TsTokenInfo.getId(), false);
      
      // Set last, so a response only reaches Success once everything before it completed; on any
      // exception the response document is discarded.
      registryresp.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success");
      return responseDoc;
    }
    catch (SException e)
    {
      // Rethrown unchanged to keep specific codes such as the unknown repository error; anything
      // else is wrapped below as a general repository error with the original cause.
      throw e;
    }
    catch (Exception e) 
    {
      throw new SException(SExceptionInfoXDS.IHE_XDSRepositoryError, e.getMessage(), ident.buildCfgHierarchyInfo(),e);
    }
  }

  /**
   * Reads the attachment stream to the end in 8024-byte chunks, buffers it in memory and returns
   * it as Base64. A failure on the closing attempt in finally is only logged.
   */
  private String _readBase64(SoapAttachment oneatt, STL sysLog) throws Exception
  {
    InputStream in = null;
    try
    {
      
      ByteArrayOutputStream buftmp = new ByteArrayOutputStream();
      byte [] tmp = new byte [8024];
      int len = 0;
      
      in = oneatt.getAttachment().getInputStream();
      while ((len = in.read(tmp))!=-1)
        buftmp.write(tmp,0,len);
    
      in.close();
      
      return DatatypeConverter.printBase64Binary(buftmp.toByteArray());
    }
    finally
    {
      try
      {
        if (in != null) in.close();
      }
      catch (Exception e)
      {
        sysLog.error(e); 
      }
    }
    
    
  }

  /**
   * Finds the document's storage data in the source that matches the repository mode, wraps it in
   * a repeatable data source and collects its signature token if there is one. A missing document
   * raises a plain Exception, which retrieve turns into a repository error.
   */
  private SoapAttachment _fetchOneDoc(String uniqueID, String repositoryUID, boolean isIntegratedSourceRepository, boolean useXOP, IdentC ident, StringBuffer tokenSB) throws Exception
  {
   
    RepUriData repdata = null;
    if (!isIntegratedSourceRepository)
    {
      PersistenceHandler<?> h = PersistenceHandler.getPersistHandler(ident);
      repdata = h.fetchRepData(uniqueID,  repositoryUID);
    }
    else
    {
      StoreData std = StorageFactory.createStorageHandl(ident);
      repdata = std.createIntegratedSourceRepositoryData(uniqueID,repositoryUID);
    }
   
    if (repdata == null)
      throw new Exception("Can't find Document with UID:"+uniqueID+" and RepUID:"+repositoryUID+" !");
   
    ident.getStl().debug("Start loading document with uid:"+uniqueID);
    RepeatableInputDataSource ri = new RepeatableInputDataSource(ident,repdata);
    DataHandler datahandl = new DataHandler(ri);
    
    byte [] token = null;
    // When a signature exists, the stream is opened before the signature data is fetched and
    // closed right after, without its content being read here.
    if (ri.hasSignature())
    {
      InputStream in = ri.getInputStream();
      token = ri.getSignatureData(); // Siganture unmittelbar nach der DaHa ...
      in.close(); // In realit\u00E4t eigentlich close(sign);
    }
   
    if (token != null)
    {
      ident.getStl().debug("TOKEN for Doc with uid:"+uniqueID+" found.");
      String tokenS = new ESUtil().writeTokenCompressedAndBase64(token, ident.getStl());
      // Entries are concatenated without a separator; for example, two signed documents give
      // ('1.2','AAA')('1.3','BBB').
      tokenSB.append("('"+uniqueID+"','"+tokenS+"')");
    }
    else
    {
      ident.getStl().debug("No token for Doc with uid:"+uniqueID+" found.");
    }
    
    // The handler wraps the repeatable source, so each later read opens a fresh stream from
    // storage.
    return new SoapAttachment(datahandl,repdata.getDocmime(),uniqueID);
    
  }

}
