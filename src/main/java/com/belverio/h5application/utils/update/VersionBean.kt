/*
 * Mutable holder for update version, download URL and dialog title and message; every field is
 * nullable.
 */
package com.belverio.h5application.utils.update

class VersionBean(var version: String? = null, var url: String? = null, var title: String? = null, var message: String? = null)
