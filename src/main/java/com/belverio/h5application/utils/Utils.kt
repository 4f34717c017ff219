/*
 * Compares dotted version strings numerically, returning negative, zero or positive like
 * compareTo.
 */
package com.belverio.h5application.utils

object Utils {
    fun compareVersion(a: String, b: String): Int {
        val x = a.split(".")
        val y = b.split(".")
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = (x.getOrNull(i)?.toIntOrNull() ?: 0).compareTo(y.getOrNull(i)?.toIntOrNull() ?: 0)
            if (c != 0) return c
        }
        return 0
    }
}
