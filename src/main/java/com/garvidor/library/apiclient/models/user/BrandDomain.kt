/*
 * Describes the XMPP push endpoint as hostname, port and domain, built from a registration
 * response's app and customer ids; isValid checks only that hostname and domain are non-blank, and
 * never checks the port.
 */
package com.garvidor.library.apiclient.models.user

import com.garvidor.library.BuildConfig
import com.garvidor.library.apiclient.models.registration.FkApp
import com.garvidor.library.apiclient.models.registration.RegistrationResponse
import com.google.gson.annotations.Expose

data class BrandDomain(
    @Expose val hostname: String,
    @Expose val port: Int,
    @Expose val domain: String,
) {
    fun isValid(): Boolean = hostname.isNotBlank() && domain.isNotBlank()
    companion object {
        // Both names take the form push<idApp>-<idCustomer>.<suffix>. With idApp 12, idCustomer 7
        // and no public suffix, both become push12-7.xmpp.push-gateway.example; a suffix changes
        // only the hostname, and the port comes from the build configuration.
        fun fromRegistrationResponse(response: RegistrationResponse): BrandDomain {
            val fkApp: FkApp = response.fkApp
            // The hostname uses the app's public DNS suffix when set, the domain always uses the default one
            val xmppHost = "push" +
                    fkApp.idApp + "-" +
                    fkApp.fkCustomer.idCustomer + "." +
                    if (fkApp.publicDNSsuffix.isNullOrBlank()) {
                "xmpp.push-gateway.example"
            } else {
                fkApp.publicDNSsuffix
            }
            return BrandDomain(
                xmppHost,
                BuildConfig.XMPP_PORT,
                "push" +
                        fkApp.idApp + "-" +
                        fkApp.fkCustomer.idCustomer + "." +
                        "xmpp.push-gateway.example"
            )
        }
    }
}
