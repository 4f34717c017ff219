/*
 * Generic wrapper pairing an integer success code with an optional result payload.
 */
package com.belverio.h5application.bean

class Response<T>(val success: Int, val result: T?)
