/*
 * Holds an update's version, download URL, change notes and whether it is forced.
 */
package com.belverio.h5application.utils.update

class AppUpdateInfo(val version: String, val downloadUrl: String, val updateContent: String, val isForceUpdate: Boolean)
