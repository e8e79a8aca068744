/*
 * Holds the user groups that matched, each an id with an action type and a request parameter. The
 * class assigns none of these fields, so they stay null until filled reflectively; each level
 * prints through ModelPrinter.
 */
package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.util.ModelPrinter;

public class C1ConnectorMatchingUserGroupsResponse {
    private UserGroup[] user_groups;

    public UserGroup[] getUser_groups() {
        return user_groups;
    }

    /**
     * Static nested, so it needs no enclosing response instance.
     */
    public static class UserGroup {
        private String id;
        private String action_type;
        private String request_parameter;

        public String getId() {
            return id;
        }

        public String getAction_type() {
            return action_type;
        }

        public String getRequest_parameter() {
            return request_parameter;
        }

        @Override
        public String toString() {
            return ModelPrinter.printCompleteObject(this);
        }
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
