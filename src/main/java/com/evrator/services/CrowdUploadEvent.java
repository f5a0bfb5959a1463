/*
 * Carries a crowd detail, or null, to event bus listeners after uploads.
 */
package com.evrator.services;

import com.evrator.pdf.model.CrowdDetail;

public class CrowdUploadEvent {

    CrowdDetail detail;

    public CrowdUploadEvent(CrowdDetail detail){
        this.detail = detail;
    }

}
