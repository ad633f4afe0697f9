package com.draledex.app

/** One photo of a package. */
data class PackagePhoto(val id: Int, val url: String)
