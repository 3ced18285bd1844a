/*
 * Value object for an app record, holding its numeric id, its FkCustomer and a public DNS suffix.
 * Gson reads and writes the @Expose fields, and the class offers only getters, with no setters.
 */
package com.garvidor.library.apiclient.models.registration;

import com.google.gson.annotations.Expose;

public class FkApp {

    @Expose
    private Integer idApp;

    @Expose
    private FkCustomer fkCustomer;

    @Expose
    private String publicDNSsuffix;

    public FkApp(Integer idApp, FkCustomer fkCustomer, String publicDNSsuffix) {
        this.idApp = idApp;
        this.fkCustomer = fkCustomer;
        this.publicDNSsuffix = publicDNSsuffix;
    }

    /**
     * @return The fkCustomer
     */
    public FkCustomer getFkCustomer() {
        return fkCustomer;
    }

    /**
     * @return The idApp
     */
    public Integer getIdApp() {
        return idApp;
    }

    /**
     * @return The publicDNSsuffix
     */
    public String getPublicDNSsuffix() {
        return publicDNSsuffix;
    }
}
