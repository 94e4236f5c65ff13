// Stand-in for Play services Tasks (served only as an AAR): a result that arrives later. Listeners
// without an Executor run on the main looper, as Play services runs them.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

fun interface OnSuccessListener<TResult> {
  fun onSuccess(result: TResult)
}

fun interface OnFailureListener {
  fun onFailure(e: Exception)
}

class Task<TResult> {
  private var done = false
  private var result: TResult? = null
  private var error: Exception? = null
  private val waiting = ArrayList<() -> Unit>()

  fun addOnSuccessListener(listener: OnSuccessListener<in TResult>) = addOnSuccessListener(mainThread, listener)

  @Suppress("UNCHECKED_CAST")
  fun addOnSuccessListener(executor: Executor, listener: OnSuccessListener<in TResult>): Task<TResult> =
    whenDone(executor) { if (error == null) listener.onSuccess(result as TResult) }

  fun addOnFailureListener(listener: OnFailureListener) = addOnFailureListener(mainThread, listener)

  fun addOnFailureListener(executor: Executor, listener: OnFailureListener): Task<TResult> =
    whenDone(executor) { error?.let(listener::onFailure) }

  /** Completes the task with [value] (the service's side). */
  fun setResult(value: TResult) = complete(value, null)

  /** Fails the task with [e] (the service's side). */
  fun setException(e: Exception) = complete(null, e)

  private fun complete(value: TResult?, e: Exception?) {
    val run = synchronized(this) {
      check(!done) { "Task is already complete" }
      result = value
      error = e
      done = true
      waiting.toList().also { waiting.clear() }
    }
    run.forEach { it() }
  }

  private fun whenDone(executor: Executor, body: () -> Unit): Task<TResult> {
    val dispatch = { executor.execute(body) }
    val now = synchronized(this) { done.also { if (!it) waiting += dispatch } }
    if (now) dispatch()
    return this
  }

  private companion object {
    val mainThread = Executor { Handler(Looper.getMainLooper()).post(it) }
  }
}
