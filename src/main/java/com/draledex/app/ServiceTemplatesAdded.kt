/*
 * Bundles an added count with lists of services and template groups.
 */
package com.draledex.app

data class ServiceTemplatesAdded(
    val added: Int,
    val services: List<Service>,
    val groups: List<ServiceTemplateGroup>,
)
