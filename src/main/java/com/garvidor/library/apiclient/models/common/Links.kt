package com.garvidor.library.apiclient.models.common

import com.google.gson.annotations.Expose

/**
 * The hypermedia links of a backend resource.
 */
data class Links(
    @Expose val self: Link? = null
) {
    data class Link(@Expose val href: String? = null)
}
