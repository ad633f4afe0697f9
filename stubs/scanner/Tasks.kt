/*
 * A stand-in of Play services' Task (com.google.android.gms:play-services-tasks), not the real
 * library: only what the scanner stand-in returns and QrScreens.kt calls on it. The task is already
 * finished, so a listener runs at once.
 */
package com.google.android.gms.tasks

/** Told the result of a task that succeeded. */
fun interface OnSuccessListener<T> { fun onSuccess(result: T) }

/** Told the error of a task that failed. */
fun interface OnFailureListener { fun onFailure(e: Exception) }

/** A finished task: its result, or the error it failed with. */
class Task<T> internal constructor(private val result: T?, private val error: Exception?) {
    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> {
        @Suppress("UNCHECKED_CAST")
        if (error == null) listener.onSuccess(result as T)
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        if (error != null) listener.onFailure(error)
        return this
    }
}
