package io.obnotor.camerafx

/**
 * GLSL ES 1.00 sources (attribute, varying, gl_FragColor) held as raw strings. The leading
 * indentation ends up in the shader source, which GLSL ignores. The averaging shaders ask for
 * highp where the GPU offers it in fragments and fall back to mediump where it does not.
 */
internal object FxGlShaders {

    // Vertex shader for a full-screen quad, optionally flipped left/right
    // with `uFlipX`.
    const val QUAD_VS = """
    attribute vec4 aPosition;
    attribute vec4 aTexCoord;
    uniform float uFlipX;
    varying vec2 vTexCoord;
    void main() {
      gl_Position = vec4(aPosition.x * (uFlipX > 0.5 ? -1.0 : 1.0),
                         aPosition.y, aPosition.z, aPosition.w);
      vTexCoord = aTexCoord.xy;
    }
  """

    // Vertex shader for the external camera picture: scales the texture
    // coordinates about the centre by `uTexScale` (a centre crop), mirrors
    // them with `uMirror`, then applies the stream's own transform matrix.
    const val OES_VS = """
    attribute vec4 aPosition;
    attribute vec4 aTexCoord;
    uniform mat4 uStMatrix;
    uniform vec2 uTexScale;
    uniform float uMirror;
    varying vec2 vTexCoord;
    void main() {
      gl_Position = aPosition;
      vec2 tc = (aTexCoord.xy - 0.5) * uTexScale + 0.5;
      if (uMirror > 0.5) tc.x = 1.0 - tc.x;
      vTexCoord = (uStMatrix * vec4(tc, 0.0, 1.0)).xy;
    }
  """
    /**
     * The extension directive must come before any use of samplerExternalOES. OES_VS has already
     * applied the crop, the mirror and the stream matrix, so the coordinate is sampled as it
     * arrives.
     */
    const val OES_FS = """
    #extension GL_OES_EGL_image_external : require
    precision mediump float;
    varying vec2 vTexCoord;
    uniform samplerExternalOES sTexture;
    void main() { gl_FragColor = texture2D(sTexture, vTexCoord); }
  """

    // Vertex shader for a head-worn 3D model: fits it over the hair, drops
    // its back edge, and passes view-space normal and view vector on.
    const val MODEL_VS = """
    attribute vec3 aPosition;
    attribute vec3 aNormal;
    attribute vec2 aTexCoord;
    uniform mat4 uMvp;
    uniform mat4 uModelView;
    // The hair fit, PIECEWISE and BY HEIGHT: two sets of (x, y, z) factors,
    // one for the BAND and one for the CROWN, blended by the vertex's height
    // over the five centimetres above the brim (uFitPivot: the brim's y and
    // z, canonical centimetres). A real cap's band is elastic and hugs the
    // head, compressing the hair under it, while the crown balloons with
    // whatever hair stands above - one factor for both made every band
    // stand off the temples by the crown's growth, which read as a cap a
    // size too big. x applies everywhere at its height (a bill is attached
    // to the band, so it follows the band's width); y grows only ABOVE the
    // brim, so the band's lower edge stays on the forehead; z grows only
    // BEHIND it, so the bill keeps its length. (1,1,1) twice is no fit.
    uniform vec3 uFitBand;
    uniform vec3 uFitCrown;
    uniform vec2 uFitPivot;
    // The width factor the model opens to BEHIND the head: the one that gives
    // the rear quarters the back hair's growth. A factor, so 1 is off - and an
    // unset uniform is 0, which here would pinch the back of every model shut.
    uniform float uFitRearX;
    // How far the BACK of a head-worn model comes down, canonical
    // centimetres, applied in full at the model's rearmost point and fading
    // to nothing at the brim's z; and fading out with height, so the lower
    // edge drops and the crown stays. A real cap's back edge sits four or
    // five centimetres below its front, over the back of the head; the
    // caps were authored cut flat at the front's height all round, so on a
    // head they ended halfway down the back. 0 is off.
    uniform float uBackDrop;
    varying vec3 vNormal;
    varying vec3 vView;
    varying vec2 vTexCoord;
    void main() {
      vec3 pos = aPosition;
      // Eight centimetres of blend, not five: with the band at 1.05 and the
      // crown at 1.3 a short blend put a visible kink in every panel seam
      // just above the band, and the user read the cap as torn.
      float t = smoothstep(uFitPivot.x, uFitPivot.x + 8.0, pos.y);
      // And BEHIND the head the band opens to the crown's factors, over the
      // eight centimetres behind the brim. The band hugs the TEMPLES; at the
      // rear quarters there is nothing to hug, and a band at the temples'
      // 1.03 there was too narrow for the hair however deep the cap went: a
      // strip of hair beside the cap's rear edge on every turn.
      float b = smoothstep(0.0, 8.0, uFitPivot.y - pos.z);
      vec3 f = mix(uFitBand, uFitCrown, max(t, b));
      // The rear quarters: behind the brim the width goes on to uFitRearX -
      // but only ABOVE the band, over the four centimetres above the brim.
      // The hair it answers stood at crown height; at every height it also
      // widened the low back edge the back drop pulls down, which then showed
      // from the FRONT as a flap behind each ear (iPhone, 2026-09-18), where
      // the band's own opening above had already covered the lower back.
      float up = smoothstep(uFitPivot.x, uFitPivot.x + 4.0, pos.y);
      f.x = mix(f.x, max(f.x, uFitRearX), b * up);
      float fy = (pos.y > uFitPivot.x) ? uFitCrown.y : 1.0;
      float fz = (pos.z < uFitPivot.y) ? f.z : 1.0;
      pos.x *= f.x;
      if (pos.y > uFitPivot.x) pos.y = uFitPivot.x + (pos.y - uFitPivot.x) * fy;
      if (pos.z < uFitPivot.y) pos.z = uFitPivot.y + (pos.z - uFitPivot.y) * fz;
      // The back drop, after the fit so it is measured on the fitted shape.
      // How far behind the brim, on the AUTHORED shape (aPosition), not the
      // fitted one. The drop is the cap's own back edge; measured on the
      // stretched shape, a band whose depth had gone from 1.14 to 1.45 put
      // the whole rear - the part beside the ear included - at "fully behind",
      // and both caps hung down to the earlobe (iPhone, 2026-09-18).
      float behind = clamp((uFitPivot.y - aPosition.z) / 10.0, 0.0, 1.0);
      float low = 1.0 - smoothstep(uFitPivot.x + 1.0, uFitPivot.x + 7.0, pos.y);
      pos.y -= uBackDrop * behind * behind * low;
      gl_Position = uMvp * vec4(pos, 1.0);
      vec4 p = uModelView * vec4(pos, 1.0);
      // The model-view is rigid and carries normals as it carries points;
      // the fit is a scale and does not - a normal under a scale goes by the
      // INVERSE, or the shading bends where the geometry stretches and the
      // seam the stretch put in the panels is lit into view.
      vec3 n = normalize(aNormal / vec3(f.x, fy, fz));
      vNormal = mat3(uModelView) * n;
      vView = -p.xyz;
      vTexCoord = aTexCoord;
    }
  """

    // Flat colour for occluder geometry, faded by `uShow`.
    const val OCCLUDER_FS = """
    precision mediump float;
    uniform float uShow;
    uniform vec4 uColor;
    void main() { gl_FragColor = vec4(uColor.rgb, uColor.a * uShow); }
  """

    // A texture drawn with its alpha scaled by `uAlpha`.
    const val OVERLAY_FS = """
    precision mediump float;
    varying vec2 vTexCoord;
    uniform sampler2D uTex;
    uniform float uAlpha;
    void main() {
      vec4 c = texture2D(uTex, vTexCoord);
      gl_FragColor = vec4(c.rgb, c.a * uAlpha);
    }
  """

    // Solid-colour points of size `uSize`, positions in clip space.
    const val POINT_FS = """
    precision mediump float;
    uniform vec4 uColor;
    void main() { gl_FragColor = uColor; }
  """
    /**
     * aPosition is already in clip space, with z fixed at 0. gl_PointSize is in pixels and only
     * has an effect when drawing points; the GPU clamps it to its own supported range.
     */
    const val POINT_VS = """
    attribute vec2 aPosition;
    uniform float uSize;
    void main() { gl_Position = vec4(aPosition, 0.0, 1.0); gl_PointSize = uSize; }
  """

    // Weights light, unclipped, near-neutral scene pixels for averaging:
    // colour times weight in rgb, the weight in a.
    const val SCENE_AVG_FS = """
    #ifdef GL_FRAGMENT_PRECISION_HIGH
    precision highp float;
    #else
    precision mediump float;
    #endif
    varying vec2 vTexCoord;
    uniform sampler2D uScene;
    void main() {
      vec3 c = texture2D(uScene, vTexCoord).rgb;
      float Y = dot(c, vec3(0.2126, 0.7152, 0.0722));
      float mx = max(c.r, max(c.g, c.b));
      float mn = min(c.r, min(c.g, c.b));
      float sat = (mx - mn) / max(mx, 0.001);
      float wgt = smoothstep(0.45, 0.70, Y);          // light, not subject
      wgt *= 1.0 - smoothstep(0.94, 0.99, mx);        // not clipped
      wgt *= 1.0 - smoothstep(0.16, 0.34, sat);       // near-neutral
      gl_FragColor = vec4(c * wgt, wgt);
    }
  """

    // Skin pixels gated by the skin mask, for averaging the skin's colour.
    const val SKIN_AVG_FS = """
    #ifdef GL_FRAGMENT_PRECISION_HIGH
    precision highp float;
    #else
    precision mediump float;
    #endif
    varying vec2 vTexCoord;
    uniform sampler2D uScene;
    uniform sampler2D uSkinMask;
    void main() {
      vec3 c = texture2D(uScene, vTexCoord).rgb;
      // Hard gate rather than a soft weight: a half-covered edge pixel is
      // half background, and averaging those in is what drags the estimate
      // toward the wall behind the subject.
      float m = smoothstep(0.6, 0.9, texture2D(uSkinMask, vTexCoord).r);
      // Specular highlights are the light source, not the skin, and they
      // are close to white - leaving them in biases every estimate toward
      // neutral and quietly cancels the correction.
      float Y = dot(c, vec3(0.2126, 0.7152, 0.0722));
      m *= 1.0 - smoothstep(0.86, 0.97, Y);
      gl_FragColor = vec4(c * m, m);
    }
  """
    /**
     * The gate must match SKIN_AVG_FS threshold for threshold, or the spread and the mean describe
     * different pixels. Y and Y^2 both lie in 0..1, so they fit an 8-bit target unscaled. Blue is
     * left at zero.
     */
    const val SKIN_VAR_FS = """
    // The skin's luma SPREAD beside its mean: SKIN_AVG_FS's gate, reduced to
    // (Y, Y^2) so the view can read the skin's standard deviation over its
    // mean off one texel (GlCameraView.veil). A face in a room keeps a spread
    // of a fifth or more of its mean; a window's veil over it collapses that
    // toward a tenth, because the flare is a constant added to every pixel.
    #ifdef GL_FRAGMENT_PRECISION_HIGH
    precision highp float;
    #else
    precision mediump float;
    #endif
    varying vec2 vTexCoord;
    uniform sampler2D uScene;
    uniform sampler2D uSkinMask;
    void main() {
      vec3 c = texture2D(uScene, vTexCoord).rgb;
      float m = smoothstep(0.6, 0.9, texture2D(uSkinMask, vTexCoord).r);
      float Y = dot(c, vec3(0.2126, 0.7152, 0.0722));
      m *= 1.0 - smoothstep(0.86, 0.97, Y);
      gl_FragColor = vec4(Y * m, Y * Y * m, 0.0, m);
    }
  """

    // The try-on layer, drawn as it is.
    const val TRYON_FS = """
    precision mediump float;
    varying vec2 vTexCoord;
    uniform sampler2D uTex;
    void main() { gl_FragColor = texture2D(uTex, vTexCoord); }
  """
    /**
     * Worked numbers for the soft ring: the centre tap counts twice and the eight ring taps once
     * each, ten in all, so the 0.1 brings full coverage back to 1.0. The diagonal taps are scaled
     * by 0.7071 so they sit on the same ring as the axis taps. r.x is divided by the aspect so the
     * ring is round in pixels: at aspect 0.75 and uShadowSoft 0.02, r.x is about 0.027. The max()
     * keeps a zero aspect from dividing by zero. In the face gate, d.y times 0.6 lets the full
     * shadow reach about 1.67 units up and down but only 1.0 sideways; a pixel 1.15 units to the
     * side gets onHead 0.5. With uShadow in 0..1, sh never exceeds 1 - c.a, so the output alpha
     * stays within 1.
     */
    const val TRYON_OVER_FS = """
    precision mediump float;
    varying vec2 vTexCoord;
    uniform sampler2D uTex;      // the try-on layer, PREMULTIPLIED
    uniform float uAspect;       // the layer's width over its height
    uniform float uShadow;       // the contact shadow's depth, 0..1; 0 draws the layer alone
    uniform float uShadowDrop;   // how far below the model it reaches, as a fraction of the layer's height
    uniform float uShadowSoft;   // the ring that softens its far edge, same units
    uniform vec2 uFaceC;         // the eye midpoint, layer uv; the head the shadow may land on
    uniform float uFaceUnit;     // the interocular distance in uv height; 0 = no face known, no gate
    // Blend the try-on layer over the picture, with a CONTACT SHADOW under
    // the model. A hat with no shadow floats: the brim's edge met the
    // forehead with nothing between them, and a real brim puts a soft band
    // of shade on the skin below it (2026-09-27).
    //
    // The shadow is the layer's own coverage read a little way UP the frame
    // (GL's v grows upward; a model above this pixel casts onto it),
    // softened by a ring of taps, and applied as ALPHA with no colour: on
    // the premultiplied blend (ONE, ONE_MINUS_SRC_ALPHA) adding to alpha
    // darkens what is under it by exactly that fraction, so there is no
    // second pass and no new blend mode. Where the layer covers the pixel
    // the shadow is scaled out by (1 - a): the hat casts on the face, never
    // on itself. Above and beside the model the offset reads nothing but the
    // ring's reach, so the shadow is a band BELOW an edge, not a halo.
    //
    // And it lands on the HEAD only: a brim's ends overhang past the temples,
    // and read the same way they put a grey smear on the wall beside the
    // face (rendered, 2026-09-27). A real brim's shadow on a wall a metre
    // back is somewhere else entirely, so the shadow is gated to a soft
    // ellipse about the eye midpoint in interocular units - full to 1.0,
    // gone by 1.3, and taller than wide so it takes the forehead and the
    // hair. A face is about 2.2 units wide, so 1.0 is the temple; the first
    // gate (1.35 to 1.75) still reached the wall beside the head, and on the
    // Samsung it drew a grey smear beside every brim tip and a grey band
    // round the head on a blown-out wall (2026-09-27). Without a face there
    // is no gate.
    void main() {
      vec4 c = texture2D(uTex, vTexCoord);
      if (uShadow <= 0.0) { gl_FragColor = c; return; }
      vec2 at = vTexCoord + vec2(0.0, uShadowDrop);
      vec2 r = vec2(uShadowSoft / max(uAspect, 0.01), uShadowSoft);
      float a = texture2D(uTex, at).a * 2.0
              + texture2D(uTex, at + vec2( r.x, 0.0)).a
              + texture2D(uTex, at + vec2(-r.x, 0.0)).a
              + texture2D(uTex, at + vec2(0.0,  r.y)).a
              + texture2D(uTex, at + vec2(0.0, -r.y)).a
              + texture2D(uTex, at + vec2( r.x,  r.y) * 0.7071).a
              + texture2D(uTex, at + vec2(-r.x,  r.y) * 0.7071).a
              + texture2D(uTex, at + vec2( r.x, -r.y) * 0.7071).a
              + texture2D(uTex, at + vec2(-r.x, -r.y) * 0.7071).a;
      a *= 0.1;
      float onHead = 1.0;
      if (uFaceUnit > 0.0) {
        vec2 d = (vTexCoord - uFaceC) * vec2(uAspect, 1.0) / uFaceUnit;
        d.y *= 0.6;
        onHead = 1.0 - smoothstep(1.0, 1.3, length(d));
      }
      float sh = uShadow * a * onHead * (1.0 - c.a);
      gl_FragColor = vec4(c.rgb, c.a + sh);
    }
  """
    /**
     * Transforms by uMvp alone and passes no normal, so whatever uses it is unlit, unlike
     * MODEL_VS.
     */
    const val TRYON_VS = """
    attribute vec3 aPosition;
    attribute vec2 aTexCoord;
    uniform mat4 uMvp;
    varying vec2 vTexCoord;
    void main() {
      gl_Position = uMvp * vec4(aPosition, 1.0);
      vTexCoord = aTexCoord;
    }
  """

    // Renders the camera frame upright, through the orientation affine and
    // the stream's crop, fully opaque.
    const val UPRIGHT_FS = """
    #extension GL_OES_EGL_image_external : require
    precision mediump float;
    varying vec2 vUp;
    uniform samplerExternalOES sTexture;
    // The Orient affine, (ax, bx, cx) and (ay, by, cy): upright (fx, fy),
    // y down, to the buffer's logical (u, v). FxOrient.kt is the definition.
    uniform vec3 uOrientX;
    uniform vec3 uOrientY;
    // The stream's own crop, (scaleX, offX, scaleY, offY): FxUprightCrop.of.
    uniform vec4 uCrop;
    void main() {
      vec3 p = vec3(vUp, 1.0);
      vec2 uv = clamp(vec2(dot(uOrientX, p), dot(uOrientY, p)), 0.0, 1.0);
      vec2 raw = uCrop.yw + uCrop.xz * uv;
      gl_FragColor = vec4(texture2D(sTexture, raw).rgb, 1.0);
    }
  """
    /**
     * Meant for a full-screen quad. Corners (-1,-1) to (1,1) give vUp (0,0) to (1,1), so the
     * orient affine sees the whole upright range; aPosition (0.5, -1) gives vUp (0.75, 0). It
     * pairs only with UPRIGHT_FS, which reads vUp.
     */
    const val UPRIGHT_VS = """
    attribute vec2 aPosition;
    varying vec2 vUp;
    void main() {
      gl_Position = vec4(aPosition, 0.0, 1.0);
      // The upright picture's TOP row lands at the framebuffer's BOTTOM
      // (aPosition.y = -1 -> vUp.y = 0): glReadPixels hands rows back
      // bottom-first, so the buffer it fills reads top-first, which is the
      // order an ARGB_8888 bitmap and the CPU conversion both use.
      vUp = aPosition * 0.5 + 0.5;
    }
  """
    /**
     * uPrimed below 0.5 means there is no previous map yet, so the current one passes through.
     * uAlpha 1 takes the new frame whole and 0 holds the old one. Alpha always comes from the
     * current frame, so coverage never lags even where the uv is held.
     */
    const val UV_HOLD_FS = """
    precision highp float;
    varying vec2 vTexCoord;
    // The face map (canonical uv in rg, coverage in a) HELD across frames the
    // way the skin mask is (MASK_HOLD_FS): the makeup atlas is sampled through
    // it, and a map redrawn from the raw landmarks every frame put the
    // landmarks' residual jitter into every painted edge - a liner, a brow
    // bone's glow - while the mask around it stood still. `uAlpha` is the
    // freshest of the mask hold's own per-channel answers (brows, eyes, lips:
    // if any of those moved, the map follows whole), so a talking mouth's
    // lip colour is never behind the lips. Blended only where BOTH frames
    // cover the pixel: at the face's edge a half-covered pixel would carry a
    // scaled-down uv, and every consumer gates on a > 0.5, so there the new
    // map is taken as it is.
    uniform sampler2D uCur;
    uniform sampler2D uPrev;
    uniform float uAlpha;
    uniform float uPrimed;
    void main() {
      vec4 cur = texture2D(uCur, vTexCoord);
      if (uPrimed < 0.5) { gl_FragColor = cur; return; }
      vec4 prev = texture2D(uPrev, vTexCoord);
      if (cur.a < 0.5 || prev.a < 0.5) { gl_FragColor = cur; return; }
      gl_FragColor = vec4(mix(prev.rgb, cur.rgb, uAlpha), cur.a);
    }
  """
    /**
     * The subtraction is floored at zero because two rounded averages can leave a slightly
     * negative difference. With the x16 scale, a variance of 0.01 reads as 0.16, about 41 of 255.
     * Anything above 1/16 reads as 255 and is lost. The read at uv 0.5 takes the one texel of a
     * 1x1 source, and the alpha weight is passed through untouched.
     */
    const val VAR_READ_FS = """
    // The (Y, Y^2) chain's 1x1, read back for the CPU as (mean, variance x 16,
    // 0, weight): the readback target is 8-bit, and a variance of a hundredth
    // would be two or three levels of 255 - scaled sixteen times it keeps
    // enough to put the spread within a few thousandths.
    #ifdef GL_FRAGMENT_PRECISION_HIGH
    precision highp float;
    #else
    precision mediump float;
    #endif
    varying vec2 vTexCoord;
    uniform sampler2D uTex;
    void main() {
      vec4 t = texture2D(uTex, vec2(0.5));
      float ey = t.r;
      float var = max(t.g - ey * ey, 0.0);
      gl_FragColor = vec4(ey, clamp(var * 16.0, 0.0, 1.0), 0.0, t.a);
    }
  """

    // Fragment precision preamble: highp where the GPU supports it.
    private const val PRECISION = """
    #ifdef GL_FRAGMENT_PRECISION_HIGH
    precision highp float;
    #else
    precision mediump float;
    #endif
  """
}
