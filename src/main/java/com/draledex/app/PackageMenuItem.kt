package com.draledex.app

/** A menu service with its price and duration. */
data class PackageMenuItem(val id: Int, val name: String, val priceCents: Int, val minutes: Int, val isAddOn: Boolean)
