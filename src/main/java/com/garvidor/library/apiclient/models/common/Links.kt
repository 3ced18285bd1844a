package com.garvidor.library.apiclient.models.common

/**
 * The hypermedia links of a backend resource. The library reads none of them.
 */
class Links
