/*
 * Plain record of a service template keyed by idx, with no JSON parsing.
 */
package com.draledex.app

data class ServiceTemplate(
    val idx: Int, val name: String, val priceCents: Int, val minutes: Int,
    val description: String, val isAddOn: Boolean, val have: Boolean
)
