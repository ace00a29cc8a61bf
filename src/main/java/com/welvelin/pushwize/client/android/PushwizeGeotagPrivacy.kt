package com.welvelin.pushwize.client.android

/**
 * Possible levels of granularity for geotagging
 */
enum class PushwizeGeotagPrivacy {
    /**
     * Country code from the geotag
     */
    COUNTRY_CODE,

    /**
     * Administrative area from the geotag
     */
    ADMINISTRATIVE_AREA,

    /**
     * Sub administrative area from the geotag
     */
    SUB_ADMINISTRATIVE_AREA,

    /**
     * Locality from the geotag
     */
    LOCALITY,

    /**
     * Sub locality from the geotag
     */
    SUB_LOCALITY,

    /**
     * Postal code from the geotag
     */
    POSTAL_CODE
}
