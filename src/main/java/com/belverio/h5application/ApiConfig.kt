/*
 * Keeps the relative API paths on one shared instance and, in the companion, mutable base
 * addresses that callers put in front of those paths. The activity reads the server list from here
 * and writes back whichever entry it chooses.
 */
package com.belverio.h5application

class ApiConfig {
    val GET_CHECK_UPDATE = "admin/versionUpgrade/getUsingVersion"
    val GET_BASE_URLS = "admin/appVersionUrlUpgrade/getUrlByType"
    val GET_BASE_URLS_BY_SAFE_CODE = "admin/bossNavigation/getListBySafeCode?safeCode="
    val LOG_UPLOAD = "http://203.0.113.10:9088/file/upload"

    companion object {
        const val HOST = ""
        var BASE_URL = "https://www.portal.example/"
        const val BASE_URL_PRESIDENT_LIST =
            "https://bs.alpha.example/|https://bs.bravo.example/|https://bs.charlie.example/|https://bs.delta.example/"
        /**
         * This starts as the first pipe-separated entry of the list. The activity may replace it
         * with whichever entry answers first.
         */
        var BASE_URL_PRESIDENT: String = BASE_URL_PRESIDENT_LIST.split("|")[0]

        private var instance: ApiConfig? = null

        /**
         * The outer null test skips the lock once an instance exists. The inner test keeps two
         * racing threads from both constructing one.
         */
        fun getInstance(): ApiConfig {
            if (instance == null) {
                synchronized(ApiConfig::class) {
                    if (instance == null)
                        instance = ApiConfig()
                }
            }
            return instance!!
        }

        /**
         * This swaps in a fresh instance every time it is called, without taking the lock.
         */
        fun reInstance() {
            instance = ApiConfig()
        }
    }
}
