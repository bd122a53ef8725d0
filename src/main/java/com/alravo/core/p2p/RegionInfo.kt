/*
 * A mutable holder for nullable asn and country strings.
 */
package com.alravo.core.p2p

data class RegionInfo(var asn: String?, var country: String?)
