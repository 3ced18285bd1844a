/*
 * Read-only Gson model with one customer id, null until deserialization sets it.
 */
package com.garvidor.library.apiclient.models.registration;

import com.google.gson.annotations.Expose;

public class FkCustomer {

    @Expose
    private Integer idCustomer;

    /**
     * @return The idCustomer
     */
    public Integer getIdCustomer() {
        return idCustomer;
    }
}
