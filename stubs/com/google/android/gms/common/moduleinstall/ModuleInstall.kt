// Stand-in for Play services' module install API (served only as an AAR). The stand-ins of the
// optional modules (ML Kit subject segmentation) come with the build, so an install request
// succeeds at once.
package com.google.android.gms.common.moduleinstall

import android.content.Context
import com.google.android.gms.common.api.OptionalModuleApi
import com.google.android.gms.tasks.Task

object ModuleInstall {
  @JvmStatic
  fun getClient(context: Context) = ModuleInstallClient()
}

class ModuleInstallClient internal constructor() {
  fun installModules(request: ModuleInstallRequest): Task<Void?> = Task<Void?>().apply { setResult(null) }
}

class ModuleInstallRequest private constructor(internal val apis: List<OptionalModuleApi>) {
  class Builder internal constructor() {
    private val apis = ArrayList<OptionalModuleApi>()

    fun addApi(api: OptionalModuleApi) = apply { apis += api }

    fun build() = ModuleInstallRequest(apis.toList())
  }

  companion object {
    @JvmStatic
    fun newBuilder() = Builder()
  }
}
