/*
 * Wraps an array of UserPropertyParameterInfo. The array is stored as passed, so later changes by
 * the caller show up in this object.
 */
package com.prirovan.connector.sdk.datamodel.parameter;

import com.prirovan.connector.sdk.util.ModelPrinter;

public class MultipleUserPropertiesParameterInfo {
    private UserPropertyParameterInfo[] properties;

    public MultipleUserPropertiesParameterInfo(UserPropertyParameterInfo[] properties) {
        this.properties = properties;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
