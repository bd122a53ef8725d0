/*
 * Holds ICE server settings; url may be null, port defaults to 0 and the other fields default to
 * null.
 */
package com.alravo.core.p2p

data class IceServer(
    val url: String?,
    val hostname: String? = null,
    val port: Short? = 0,
    val username: String? = null,
    val password: String? = null
)
