/*
 * Holds one SOAP attachment as a MIME content type, a raw byte payload and a content ID, set
 * through the two-argument constructor or the setters; AttachmentList builds one per MIME body
 * part and stores it under that part's content ID.
 */
package com.sap.security.core.ws.wss;

import java.io.Serializable;

/**
 *class represents SOAP with Attachments Data
 * container class
 */
public class AttachmentData implements Serializable{


   private String contentType = "";
   private byte[] payload = null;

   /**
    * Neither constructor sets this, so it stays empty until setContentID is called.
    */
   private String contentID = "";
   /**
    * Creates a new instance of AttachmentData
    */
   public AttachmentData() { 
   }

   public AttachmentData (String contentType, byte[] payload){
       this.contentType = contentType;
       this.payload = payload;
   }


   public String getContentType(){
       return contentType;
   }


   public byte[] getPayload(){
       return payload;
   }

   public void setContentType(String contentType){
       this.contentType = contentType;
   }

   public void setPayload(byte[] payload) {
       this.payload = payload;
   }

   public String getContentID(){
       return contentID;
   }

   public void setContentID(String contentID){
       this.contentID = contentID;
   }

}
