/*
 * Fixed values sent with the update check: the running app version and its site type.
 */
package com.belverio.h5application

object Constants {
    const val APP_VERSION = "1.0.4"
    const val APP_FILE_PROVIDER = "com.g888act.h5.fileprovider"

    const val COMPANY_TYPE = 1006
}
