package com.obnomex.p4p.cloud;

/** A bookmark upload: the page's picture (PNG) and where it belongs. */
public class CloudRequest {

    public final int issueId;
    public final int editionId;
    public final String authToken;
    public final String pageId;
    public final byte[] png;

    public CloudRequest(int issueId, int editionId, String authToken, String pageId, byte[] png) {
        this.issueId = issueId;
        this.editionId = editionId;
        this.authToken = authToken;
        this.pageId = pageId;
        this.png = png;
    }
}
