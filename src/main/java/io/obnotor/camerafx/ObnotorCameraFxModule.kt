/*
 * Registers the ObnotorCameraFx Expo module. It declares a GlCameraView view type whose JS props
 * each pass the view and the new value to a setter class of their own. It also declares async
 * functions that act on the camera view that is current at call time, and file functions that
 * produce clips. Each camera function builds a fresh function object per call and hands it an
 * argument array and the promise; those objects look up GlCameraView.current themselves. Each file
 * function passes a handler that holds the promise, plus a block that does the work, to
 * FxClips.run; the block reaches the cache directory through dir() only when it runs.
 */
package io.obnotor.camerafx

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * The camera module: the live effects view [GlCameraView] with one prop per setter, and the
 * functions that act on the current view (photo, recording, live output, status), and the file
 * functions of [FxClips].
 */
class ObnotorCameraFxModule : Module() {
  /**
   * Resolves the cache directory from the React context on every call, so a context lost after the
   * module loaded surfaces here as ReactContextLost. Because every call site is inside a block
   * given to FxClips.run, the throw happens within that block rather than before FxClips.run is
   * called.
   */
  private fun dir() = appContext.reactContext?.cacheDir ?: throw Exceptions.ReactContextLost()

  /**
   * Expo calls this to build the module's definition; the DSL calls below only declare entries,
   * and Expo invokes their lambdas later when JS sets a prop or calls a function.
   */
  override fun definition() = ModuleDefinition {
    // JS looks the module up by this string, so renaming it breaks every JS caller.
    Name("ObnotorCameraFx")

    // Expo converts each JS value to the lambda's declared type (Boolean, Int, Double, String or
    // List<Double>) before calling the lambda with the view instance the prop belongs to.
    View(GlCameraView::class) {
      // Each prop lambda only constructs a setter object from the view and the value and keeps no
      // reference to it, so whatever the prop changes is done inside that class, not here.
      Prop("active") { v: GlCameraView, x: Boolean -> ActiveSetter(v, x) }
      Prop("aeFpsFloor") { v: GlCameraView, x: Int -> AeFpsFloorSetter(v, x) }
      Prop("analysisConvert") { v: GlCameraView, x: String -> AnalysisConvertSetter(v, x) }
      Prop("analysisRotation") { v: GlCameraView, x: Int -> AnalysisRotationSetter(v, x) }
      Prop("analysisShortSide") { v: GlCameraView, x: Int -> AnalysisShortSideSetter(v, x) }
      Prop("autoExposureTarget") { v: GlCameraView, x: Double -> AutoExposureTargetSetter(v, x) }
      Prop("autoFaceExposure") { v: GlCameraView, x: Double -> AutoFaceExposureSetter(v, x) }
      Prop("autoLevels") { v: GlCameraView, x: Double -> AutoLevelsSetter(v, x) }
      Prop("bodySlim") { v: GlCameraView, x: Double -> BodySlimSetter(v, x) }
      Prop("captureFormat") { v: GlCameraView, x: String -> CaptureFormatSetter(v, x) }
      Prop("cheekbones") { v: GlCameraView, x: Double -> CheekbonesSetter(v, x) }
      Prop("chinLength") { v: GlCameraView, x: Double -> ChinLengthSetter(v, x) }
      Prop("debugFaceUV") { v: GlCameraView, x: Boolean -> DebugFaceUVSetter(v, x) }
      Prop("debugGate") { v: GlCameraView, x: Int -> DebugGateSetter(v, x) }
      Prop("denoise") { v: GlCameraView, x: Double -> DenoiseSetter(v, x) }
      // devParams is the one prop typed as a list, so JS must send an array of numbers rather than
      // a single value.
      Prop("devParams") { v: GlCameraView, x: List<Double> -> DevParamsSetter(v, x) }
      Prop("exposureHeadroomMax") { v: GlCameraView, x: Double -> ExposureHeadroomMaxSetter(v, x) }
      Prop("eyeDistance") { v: GlCameraView, x: Double -> EyeDistanceSetter(v, x) }
      Prop("eyeSize") { v: GlCameraView, x: Double -> EyeSizeSetter(v, x) }
      Prop("eyeTilt") { v: GlCameraView, x: Double -> EyeTiltSetter(v, x) }
      Prop("faceDelegate") { v: GlCameraView, x: String -> FaceDelegateSetter(v, x) }
      Prop("faceRawFloor") { v: GlCameraView, x: Double -> FaceRawFloorSetter(v, x) }
      Prop("faceSlim") { v: GlCameraView, x: Double -> FaceSlimSetter(v, x) }
      Prop("faceTriggers") { v: GlCameraView, x: Boolean -> FaceTriggersSetter(v, x) }
      Prop("forehead") { v: GlCameraView, x: Double -> ForeheadSetter(v, x) }
      Prop("guidedEpsilon") { v: GlCameraView, x: Double -> GuidedEpsilonSetter(v, x) }
      Prop("guidedFilter") { v: GlCameraView, x: Boolean -> GuidedFilterSetter(v, x) }
      Prop("hairFit") { v: GlCameraView, x: Boolean -> HairFitSetter(v, x) }
      Prop("hairGuard") { v: GlCameraView, x: Double -> HairGuardSetter(v, x) }
      Prop("hairShade") { v: GlCameraView, x: String -> HairShadeSetter(v, x) }
      Prop("headOccluder") { v: GlCameraView, x: Boolean -> HeadOccluderSetter(v, x) }
      Prop("headSize") { v: GlCameraView, x: Double -> HeadSizeSetter(v, x) }
      Prop("jawSlim") { v: GlCameraView, x: Double -> JawSlimSetter(v, x) }
      Prop("keepPose") { v: GlCameraView, x: Boolean -> KeepPoseSetter(v, x) }
      Prop("legs") { v: GlCameraView, x: Double -> LegsSetter(v, x) }
      Prop("lightReach") { v: GlCameraView, x: Double -> LightReachSetter(v, x) }
      // The atlas amount and the atlas name are separate props; this module does not order them,
      // so each setter receives only its own value.
      Prop("makeupAtlasAmount") { v: GlCameraView, x: Double -> MakeupAtlasAmountSetter(v, x) }
      Prop("makeupAtlas") { v: GlCameraView, x: String -> MakeupAtlasSetter(v, x) }
      Prop("maxFaces") { v: GlCameraView, x: Int -> MaxFacesSetter(v, x) }
      Prop("maxShutterSeconds") { v: GlCameraView, x: Double -> MaxShutterSecondsSetter(v, x) }
      Prop("mediaOverlay") { v: GlCameraView, x: Boolean -> MediaOverlaySetter(v, x) }
      Prop("mirrorPreview") { v: GlCameraView, x: Boolean -> MirrorPreviewSetter(v, x) }
      Prop("mlEveryFace") { v: GlCameraView, x: Int -> MlEveryFaceSetter(v, x) }
      Prop("morphAtlasAmount") { v: GlCameraView, x: Double -> MorphAtlasAmountSetter(v, x) }
      Prop("morphAtlas") { v: GlCameraView, x: String -> MorphAtlasSetter(v, x) }
      Prop("mouthSize") { v: GlCameraView, x: Double -> MouthSizeSetter(v, x) }
      Prop("noiseClean") { v: GlCameraView, x: Double -> NoiseCleanSetter(v, x) }
      Prop("noseBridge") { v: GlCameraView, x: Double -> NoseBridgeSetter(v, x) }
      Prop("noseLength") { v: GlCameraView, x: Double -> NoseLengthSetter(v, x) }
      Prop("noseSlim") { v: GlCameraView, x: Double -> NoseSlimSetter(v, x) }
      Prop("pairExtrapolate") { v: GlCameraView, x: Boolean -> PairExtrapolateSetter(v, x) }
      Prop("pairLag") { v: GlCameraView, x: Int -> PairLagSetter(v, x) }
      Prop("photo") { v: GlCameraView, x: String -> PhotoSetter(v, x) }
      Prop("preloadWearables") { v: GlCameraView, x: String -> PreloadWearablesSetter(v, x) }
      Prop("saveMirrored") { v: GlCameraView, x: Boolean -> SaveMirroredSetter(v, x) }
      Prop("segDelegate") { v: GlCameraView, x: String -> SegDelegateSetter(v, x) }
      // From here through vignette the setter classes use a Set prefix instead of a Setter suffix;
      // they are called in the same way, with the view and the value.
      Prop("backgroundBlur") { v: GlCameraView, x: Double -> SetBackgroundBlur(v, x) }
      Prop("backgroundImage") { v: GlCameraView, x: String -> SetBackgroundImage(v, x) }
      Prop("backgroundReplace") { v: GlCameraView, x: Double -> SetBackgroundReplace(v, x) }
      Prop("backgroundVideo") { v: GlCameraView, x: String -> SetBackgroundVideo(v, x) }
      Prop("beauty") { v: GlCameraView, x: Double -> SetBeauty(v, x) }
      Prop("brightness") { v: GlCameraView, x: Double -> SetBrightness(v, x) }
      Prop("clarity") { v: GlCameraView, x: Double -> SetClarity(v, x) }
      Prop("contrast") { v: GlCameraView, x: Double -> SetContrast(v, x) }
      Prop("debugLandmarks") { v: GlCameraView, x: Boolean -> SetDebugLandmarks(v, x) }
      Prop("debugMask") { v: GlCameraView, x: Boolean -> SetDebugMask(v, x) }
      Prop("duet") { v: GlCameraView, x: String -> SetDuet(v, x) }
      Prop("exposureBias") { v: GlCameraView, x: Double -> SetExposureBias(v, x) }
      Prop("filter") { v: GlCameraView, x: String -> SetFilter(v, x) }
      Prop("grain") { v: GlCameraView, x: Double -> SetGrain(v, x) }
      Prop("grainSize") { v: GlCameraView, x: Double -> SetGrainSize(v, x) }
      Prop("lens") { v: GlCameraView, x: String -> SetLens(v, x) }
      Prop("lut") { v: GlCameraView, x: String -> SetLut(v, x) }
      Prop("maskExpand") { v: GlCameraView, x: Double -> SetMaskExpand(v, x) }
      Prop("maskHold") { v: GlCameraView, x: Double -> SetMaskHold(v, x) }
      Prop("overlayImages") { v: GlCameraView, x: String -> SetOverlayImages(v, x) }
      Prop("personCenterX") { v: GlCameraView, x: Double -> SetPersonCenterX(v, x) }
      Prop("personCenterY") { v: GlCameraView, x: Double -> SetPersonCenterY(v, x) }
      Prop("personScale") { v: GlCameraView, x: Double -> SetPersonScale(v, x) }
      Prop("regionGrade") { v: GlCameraView, x: String -> SetRegionGrade(v, x) }
      Prop("regionModelPath") { v: GlCameraView, x: String -> SetRegionModelPath(v, x) }
      Prop("saturation") { v: GlCameraView, x: Double -> SetSaturation(v, x) }
      Prop("skinBeauty") { v: GlCameraView, x: Boolean -> SetSkinBeauty(v, x) }
      Prop("standby") { v: GlCameraView, x: Boolean -> SetStandby(v, x) }
      Prop("sticker") { v: GlCameraView, x: String -> SetSticker(v, x) }
      // Target width and height arrive as two independent Int props; nothing here pairs them.
      Prop("targetHeight") { v: GlCameraView, x: Int -> SetTargetHeight(v, x) }
      Prop("targetWidth") { v: GlCameraView, x: Int -> SetTargetWidth(v, x) }
      Prop("vignette") { v: GlCameraView, x: Double -> SetVignette(v, x) }
      Prop("shaderSource") { v: GlCameraView, x: String -> ShaderSourceSetter(v, x) }
      Prop("sharpen") { v: GlCameraView, x: Double -> SharpenSetter(v, x) }
      Prop("shoulders") { v: GlCameraView, x: Double -> ShouldersSetter(v, x) }
      Prop("skinReach") { v: GlCameraView, x: Double -> SkinReachSetter(v, x) }
      Prop("skinTexture") { v: GlCameraView, x: Double -> SkinTextureSetter(v, x) }
      Prop("smoothingPath") { v: GlCameraView, x: String -> SmoothingPathSetter(v, x) }
      Prop("sticker3d") { v: GlCameraView, x: Boolean -> Sticker3dSetter(v, x) }
      Prop("stickerWornOn") { v: GlCameraView, x: String -> StickerWornOnSetter(v, x) }
      Prop("torch") { v: GlCameraView, x: Boolean -> TorchSetter(v, x) }
      Prop("trackBeta") { v: GlCameraView, x: Double -> TrackBetaSetter(v, x) }
      Prop("trackDCutoff") { v: GlCameraView, x: Double -> TrackDCutoffSetter(v, x) }
      Prop("trackLead") { v: GlCameraView, x: Double -> TrackLeadSetter(v, x) }
      Prop("trackMinCutoff") { v: GlCameraView, x: Double -> TrackMinCutoffSetter(v, x) }
      Prop("trackPoseSnap") { v: GlCameraView, x: Double -> TrackPoseSnapSetter(v, x) }
      Prop("trackSnap") { v: GlCameraView, x: Double -> TrackSnapSetter(v, x) }
      Prop("trackerSource") { v: GlCameraView, x: String -> TrackerSourceSetter(v, x) }
      Prop("tryOnLighting") { v: GlCameraView, x: String -> TryOnLightingSetter(v, x) }
      Prop("tryOnShadow") { v: GlCameraView, x: Double -> TryOnShadowSetter(v, x) }
      Prop("tryOnSupersample") { v: GlCameraView, x: Int -> TryOnSupersampleSetter(v, x) }
      Prop("veilCvOff") { v: GlCameraView, x: Double -> VeilCvOffSetter(v, x) }
      Prop("veilCvOn") { v: GlCameraView, x: Double -> VeilCvOnSetter(v, x) }
      Prop("veilFade") { v: GlCameraView, x: Double -> VeilFadeSetter(v, x) }
      Prop("waist") { v: GlCameraView, x: Double -> WaistSetter(v, x) }
      Prop("wearables") { v: GlCameraView, x: String -> WearablesSetter(v, x) }
      Prop("zoom") { v: GlCameraView, x: Double -> ZoomSetter(v, x) }
    }

    // The call passes an empty argument array; the promise is the only input CapturePhotoFunction
    // receives.
    AsyncFunction("capturePhoto") { p: Promise -> CapturePhotoFunction()(arrayOf(), p) }
    // When GlCameraView.current is null, StartRecordingFunction rejects with E_NO_VIEW and never
    // reaches startRecording. Otherwise it gives the view a RecordStartHandler that holds the
    // promise.
    AsyncFunction("startRecording") { p: Promise -> StartRecordingFunction()(arrayOf(), p) }
    // Stopping also rejects with E_NO_VIEW when there is no current view. Otherwise the promise
    // goes to the view inside a RecordStopHandler.
    AsyncFunction("stopRecording") { p: Promise -> StopRecordingFunction()(arrayOf(), p) }
    // The mode is already an Int here, and StartLiveOutputFunction reads args[0] as a Number and
    // calls toInt, so the value reaches the view unchanged: JS 2 arrives as mode 2. With no
    // current view the call rejects with E_NO_VIEW.
    AsyncFunction("startLiveOutput") { mode: Int, p: Promise -> StartLiveOutputFunction()(arrayOf(mode), p) }
    // Unlike the start call, a missing view resolves false here instead of rejecting, so JS can
    // stop live output without a view and see no error.
    AsyncFunction("stopLiveOutput") { p: Promise -> StopLiveOutputFunction()(arrayOf(), p) }
    // Like capturePhoto, this passes only the promise, inside an empty argument array.
    AsyncFunction("engineStatus") { p: Promise -> EngineStatusFunction()(arrayOf(), p) }

    // The file functions: each resolves a new file's path.
    AsyncFunction("muxAudio") { video: String, audio: String, p: Promise -> FxClips.run(MuxHandler(p)) { FxClips.mux(dir(), video, audio) } }
    // The gain and the offset in milliseconds pass straight through to FxClips.muxDuet, with
    // MuxAltHandler settling the promise instead of the MuxHandler used by muxAudio.
    AsyncFunction("muxDuetAudio") { video: String, clip: String, gain: Double, offsetMs: Int, p: Promise ->
      FxClips.run(MuxAltHandler(p)) { FxClips.muxDuet(dir(), video, clip, gain, offsetMs) }
    }
    // Paths and lengths arrive as two separate lists and go to FxClips.concat as they are; this
    // code does not check that the two lists have the same size.
    AsyncFunction("concatClips") { paths: List<String>, lengths: List<Double>, p: Promise -> FxClips.run(ConcatHandler(p)) { FxClips.concat(dir(), paths, lengths) } }
    // The speed factor goes to FxClips.speed unchanged; nothing here rejects zero or negative
    // values.
    AsyncFunction("changeSpeed") { path: String, speed: Double, p: Promise -> FxClips.run(SpeedHandler(p)) { FxClips.speed(dir(), path, speed) } }
    // The look name and the three tone values go to FxClips.grade as received, with GradeHandler
    // settling the promise.
    AsyncFunction("applyLook") { path: String, look: String, brightness: Double, contrast: Double, saturation: Double, p: Promise ->
      FxClips.run(GradeHandler(p)) { FxClips.grade(dir(), path, look, brightness, contrast, saturation) }
    }
    // The rectangle is a list of doubles and start and end are plain numbers, all passed unchanged
    // to FxClips.overlays; this code checks neither the list's length nor that start precedes end.
    AsyncFunction("burnOverlay") { path: String, image: String, rect: List<Double>, start: Double, end: Double, p: Promise ->
      FxClips.run(OverlaysHandler(p)) { FxClips.overlays(dir(), path, image, rect, start, end) }
    }
  }
}
