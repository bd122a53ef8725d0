package com.alravo.core.geoip

/**
 * Where this device is on the network: its autonomous system and country.
 */
data class GeoIpInfo(val asn: String?, val country: String?)
