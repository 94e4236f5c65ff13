/*
 * A push routes to Active, to Suppress, or to Other carrying an IndexedAccount.
 */
package io.obnotor.calls

sealed class PushRoute {
  object Active : PushRoute()
  object Suppress : PushRoute()

  data class Other(val account: IndexedAccount) : PushRoute()
}
