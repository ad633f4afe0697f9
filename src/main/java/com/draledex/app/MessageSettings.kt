/*
 * Holds two switches: whether messages and automatic replies are enabled.
 */
package com.draledex.app

data class MessageSettings(
    val messagesEnabled: Boolean,
    val autoReplyEnabled: Boolean,
)
