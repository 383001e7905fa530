/*
 * Adds one subject name to ExtendableElement; the accessors read and replace it without checks,
 * and it starts null.
 */
package com.sap.security.core.securitypolicy.assertions;

import com.sap.security.core.ws.mapping.ExtendableElement;

public class ClaimsElement extends ExtendableElement{
    /**
     * Package-visible, so same-package code can bypass the accessors.
     */
    SubjectNameElement subjectName;
    public ClaimsElement() {
    }

       public SubjectNameElement getSubjectName() {
           return subjectName;
       }
       public void setSubjectName(SubjectNameElement element) {
           subjectName = element;
       }

}
