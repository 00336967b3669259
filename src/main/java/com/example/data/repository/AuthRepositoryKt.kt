package com.example.data.repository

import com.google.android.gms.tasks.Task
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Menunggu hasil [Task] Play Services di dalam coroutine; pembatalan task membatalkan coroutine. */
internal suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { cont ->
    addOnSuccessListener { cont.resume(it) }
    addOnFailureListener { cont.resumeWithException(it) }
    // A cancelled task cancels the waiting coroutine rather than resuming it with a value.
    addOnCanceledListener { cont.cancel() }
}
