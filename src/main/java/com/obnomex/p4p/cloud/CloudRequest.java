/*
 * Immutable carrier from RequestBuilder.createUpload to CloudManager.upload: the ids and token
 * become query values and png is sent as the body.
 */
package com.obnomex.p4p.cloud;

/** A bookmark upload: the page's picture (PNG) and where it belongs. */
public class CloudRequest {

    public final int issueId;
    public final String editionId;
    public final String authToken;
    public final int pageId;
    public final byte[] png;

    public CloudRequest(int issueId, String editionId, String authToken, int pageId, byte[] png) {
        this.issueId = issueId;
        this.editionId = editionId;
        this.authToken = authToken;
        this.pageId = pageId;
        this.png = png;
    }
}
