package com.sap.security.core.ws.wss;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/**
 * Maps content IDs, each carrying the "cid:" prefix, to AttachmentData. A later part with the same
 * ID replaces the earlier entry.
 */
public class AttachmentList {

    private HashMap attachmentHashMap = new HashMap();

    public AttachmentList() {

    }

    public AttachmentList(MimeMultipart soapAttachments) throws IOException,
            MessagingException {

        int count = soapAttachments.getCount();

        for (int i = 0; i < count; i++) {
            MimeBodyPart bp = (MimeBodyPart) soapAttachments.getBodyPart(i);
            String cid = bp.getContentID();

            // Parts without a Content-ID are skipped and cannot be looked up later.
            if (cid != null) {
                // Keys are stored as "cid:" plus the header value, e.g. "abc" becomes "cid:abc".
                if (!cid.startsWith("cid:"))
                    cid = "cid:" + cid;
                byte[] payloadData = bp.getInputStream().readAllBytes();
                AttachmentData data = new AttachmentData(bp.getContentType(),
                        payloadData);
                setAttachmentData(cid, data);
            }

        }

    }

    /**
     * @param cid
     *            is the content id of this SOAP Attachment, according to the
     *            Content-ID MIME header of this SOAP Attachment. It should
     *            start with cid : as prefix.
     * @param attachmentData
     *            contains the actual data of this attachment.
     */

    public void setAttachmentData(String cid, AttachmentData attachmentData) {
        attachmentHashMap.put(cid, attachmentData);
    }

    /**
     * @param cid
     *            is the content id of this SOAP Attachment, as it was used
     *            when the attachment was stored (with cid : as prefix).
     *  @return a attachment data object which can get the actual payload of this
     *            attachment or null if not found
     * 
     */

    public AttachmentData getAttachmentData(String cid) {
        // Returns null for an unknown ID. The match is exact, so the "cid:" prefix must be
        // included.
        return (AttachmentData) attachmentHashMap.get(cid);
    }

    public Set getContentIdSet() {
        // A live key view of the map, so later puts show up in it.
        return attachmentHashMap.keySet();
    }

}
