// Stand-in for react-native-webrtc's WebRTCModuleOptions (served only as an AAR): the options
// that WebRTC reads when its module starts, here only the field trials string.
package com.oney.WebRTCModule

class WebRTCModuleOptions private constructor() {
  @JvmField var fieldTrials: String? = null

  companion object {
    private val instance = WebRTCModuleOptions()

    @JvmStatic
    fun getInstance() = instance
  }
}
