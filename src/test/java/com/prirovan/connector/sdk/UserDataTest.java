/*
 * Registers the user "anna" on a C1Backend started without key or secret, opens a global session,
 * and reads the session id and user id from the connector's UserModel. The first test runs
 * bookmarks, master data, user properties and read documents through WebService, each as a write
 * followed by a read-back. The second test shows that a valid session asking for another user's
 * data gets 403, while an unknown session id gets 401.
 */
package com.prirovan.connector.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prirovan.connector.sdk.datamodel.parameter.UserPropertyParameterInfo;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetUserMasterDataResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1GetBookmarksResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1GetUserReadDocumentsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1IsBookmarkedResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1UserPropertyResponse;
import com.prirovan.connector.sdk.model.UserModel;
import com.prirovan.connector.sdk.model.entity.UserMasterEntity;
import com.prirovan.connector.sdk.remoting.WebService;
import com.prirovan.connector.sdk.remoting.WebServiceException;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.c1.C1Backend;

/** Job 3: the signed-in user's data. */
@RunWith(RobolectricTestRunner.class)
public class UserDataTest {
    private C1Backend backend;
    private WebService web;
    private String session;
    private String userId;

    @Before
    public void setUp() throws Exception {
        backend = new C1Backend(null, null).start();
        C1Connector connector = StandIns.connector(StandIns.settings(backend));
        web = connector.getWebService();
        UserModel user = connector.getModelContext().getUserModel();
        // Each StandIns.call waits for its answer, so the user exists before the session is
        // created, and the UserModel has been filled by the time session and userId are read.
        StandIns.call(r -> web.registerUser("anna", "pw", null, "Anna", null, null, null, null, null, null, r));
        StandIns.call(r -> web.createGlobalSession("anna", "pw", null, null, null, null, true, r));
        session = user.getSessionId();
        userId = user.getUserId();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void bookmarksMasterDataPropertiesAndReadDocuments() throws Exception {
        // Bookmark "b1" points at "article-1"; the same pair is used again for the check and for
        // the delete.
        StandIns.call(r -> web.createUserBookmark(session, userId, "b1", "article-1", r));
        C1GetBookmarksResponse[] bookmarks = (C1GetBookmarksResponse[]) StandIns.call(r -> web.getUserBookmarks(session, userId, null, r)).data;
        assertEquals("article-1", bookmarks[0].getContent());
        assertTrue(isBookmarked("b1"));
        StandIns.call(r -> web.deleteUserBookmark(session, userId, "b1", "article-1", r));
        assertFalse("404 reads as not bookmarked", isBookmarked("b1"));

        // The CITY value is written as a Data array and read back from the master data map under
        // the key "city".
        StandIns.call(r -> web.updateUserMasterData(session, new UserMasterEntity.Data[]{UserMasterEntity.Data.CITY.initValue("Kiel")}, r));
        C1ConnectorGetUserMasterDataResponse masterData = (C1ConnectorGetUserMasterDataResponse)
                StandIns.call(r -> web.getUserMasterdataValue(session, UserMasterEntity.Data.CITY, r)).data;
        assertEquals("Kiel", masterData.getMasterdata().get("city"));

        // Properties are stored per user and read back by name.
        StandIns.call(r -> web.addUserProperty(session, userId, new UserPropertyParameterInfo("font", "large"), r));
        assertEquals("large", ((C1UserPropertyResponse) StandIns.call(r -> web.getUserProperty(session, userId, "font", r)).data).getValue());

        // The page view carries the user's session id, which is how article-9 shows up in that
        // user's read documents.
        StandIns.call(r -> web.trackEvents("service-1", null, new JSONArray().put(StandIns.params(StandIns.pageView("article-9", session))), r));
        C1GetUserReadDocumentsResponse[] read = (C1GetUserReadDocumentsResponse[]) StandIns.call(r -> web.getUserReadDocuments(session, userId, r)).data;
        assertArrayEquals(new String[]{"article-9"}, new String[]{read[0].getContent_id()});
    }

    @Test
    public void anotherUsersDataIsRefused() throws Exception {
        // The session is valid but the user id is not its own, so the call is forbidden rather
        // than unauthenticated.
        WebServiceException refused = (WebServiceException) StandIns.call(r -> web.getAllUserProperties(session, "U-other", r)).failure;
        assertEquals(403, refused.status);
        // An unknown session id is not authenticated at all, hence 401.
        WebServiceException noSession = (WebServiceException) StandIns.call(r -> web.getUserInfo("GS-none", userId, r)).failure;
        assertEquals(401, noSession.status);
    }

    private boolean isBookmarked(String bookmarkId) throws Exception {
        return ((C1IsBookmarkedResponse) StandIns.call(r -> web.getUserIsBookmarked(session, userId, bookmarkId, "article-1", r)).data).isBookmarked();
    }
}
