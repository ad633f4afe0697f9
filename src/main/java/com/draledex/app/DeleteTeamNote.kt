package com.draledex.app

/** Remove a team post. */
suspend fun deleteTeamNote(note: TeamNote): TeamDay = Api.removeTeamNote(note.id)
