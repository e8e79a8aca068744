/*
 * Holds an array of contractors, each a username with an enabled flag. Neither class assigns its
 * own fields, so they keep their defaults unless filled reflectively; each toString prints through
 * ModelPrinter.
 */
package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.util.ModelPrinter;

public class C1ConnectorGetContractorsResponse {
    private Contractor[] contractors;

    public Contractor[] getContractors() {
        return contractors;
    }

    /**
     * Static nested, so instances need no enclosing response object.
     */
    public static class Contractor {
        private String username;
        private boolean enabled;

        public String getUsername() {
            return username;
        }

        public boolean isEnabled() {
            return enabled;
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
