package com.draledex.app

/**
 * The team roster together with its seat usage.
 */
data class TeamPayload(
    val team: List<TeamMember>,
    val seats: Seats?,
)
