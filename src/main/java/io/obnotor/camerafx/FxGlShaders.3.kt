package io.obnotor.camerafx

// GLSL shader source strings for the effect pipeline's GL programs.
internal object FxGlShaders {

  internal const val MASK_VS = """
    attribute vec2 aPosition;
    void main() {
      gl_Position = vec4(aPosition.x * 2.0 - 1.0, 1.0 - aPosition.y * 2.0, 0.0, 1.0);
    }
  """

  internal const val MASK_FS = """
    precision mediump float;
    uniform vec4 uCoverage;
    void main() { gl_FragColor = uCoverage; }
  """

  // The face mesh, drawn with its own face uv as the colour.
  internal const val MESH_VS = """
    attribute vec2 aPosition;
    attribute vec2 aFaceUv;
    varying vec2 vFaceUv;
    void main() {
      vFaceUv = aFaceUv;
      gl_Position = vec4(aPosition.x * 2.0 - 1.0, 1.0 - aPosition.y * 2.0, 0.0, 1.0);
    }
  """

  internal const val MESH_FS = """
    precision mediump float;
    varying vec2 vFaceUv;
    void main() { gl_FragColor = vec4(vFaceUv, 0.0, 1.0); }
  """

  internal const val MASK_BLUR_FS = """
    precision mediump float;
    varying vec2 vTexCoord;
    uniform sampler2D uTex;
    uniform vec2 uTexel;
    uniform vec2 uSkinTexel;
    void main() {
      vec4 s = texture2D(uTex, vTexCoord) * 0.2270270270;
      s += texture2D(uTex, vTexCoord + uTexel * 1.3846153846) * 0.3162162162;
      s += texture2D(uTex, vTexCoord - uTexel * 1.3846153846) * 0.3162162162;
      s += texture2D(uTex, vTexCoord + uTexel * 3.2307692308) * 0.0702702703;
      s += texture2D(uTex, vTexCoord - uTexel * 3.2307692308) * 0.0702702703;
      // Skin and feature channels need independent widths. Blurring all of
      // them by holeBlur first made a narrower skin blur impossible.
      float skin = texture2D(uTex, vTexCoord).r * 0.2270270270;
      skin += texture2D(uTex, vTexCoord + uSkinTexel * 1.3846153846).r * 0.3162162162;
      skin += texture2D(uTex, vTexCoord - uSkinTexel * 1.3846153846).r * 0.3162162162;
      skin += texture2D(uTex, vTexCoord + uSkinTexel * 3.2307692308).r * 0.0702702703;
      skin += texture2D(uTex, vTexCoord - uSkinTexel * 3.2307692308).r * 0.0702702703;
      s.r = skin;
      gl_FragColor = s;
    }
  """

  internal const val MASK_HOLD_FS = """
    precision mediump float;
    varying vec2 vTexCoord;
    // The mesh skin mask, HELD across frames: the newest rasterised mask
    // blended into the last held one. `uAlpha` is how much of the new mask to
    // take, PER CHANNEL, decided on the CPU from how far each channel's own
    // rings moved this frame (FxMaskHold, one law in Kotlin and Swift): the
    // skin from the brows, the eye channel from the eye rings, the mouth and
    // lip channels from the lips. A region at rest takes a little, a region
    // that moved takes the new mask whole - so a mouth talking does not switch
    // the hold off for the eyes (it did, 2026-10-07, and the eye tops shook
    // while talking), a blink is followed at once, and the landmarks' residual
    // jitter cannot shake an edge. `uPrimed` 0 means there is no held mask yet
    // (first frame, a face found again), and the new one is taken whole.
    uniform sampler2D uCur;
    uniform sampler2D uPrev;
    uniform vec4 uAlpha;
    uniform float uPrimed;
    void main() {
      vec4 cur = texture2D(uCur, vTexCoord);
      if (uPrimed < 0.5) { gl_FragColor = cur; return; }
      gl_FragColor = mix(texture2D(uPrev, vTexCoord), cur, uAlpha);
    }
  """

  // Widens the skin channel alone with a 5-tap blur; the other channels pass through.
  internal const val MASK_WIDEN_FS = """
    precision mediump float;
    varying vec2 vTexCoord;
    uniform sampler2D uTex;
    uniform vec2 uTexel;
    void main() {
      vec4 c = texture2D(uTex, vTexCoord);
      float r = c.r * 0.2270270270;
      r += texture2D(uTex, vTexCoord + uTexel * 1.3846153846).r * 0.3162162162;
      r += texture2D(uTex, vTexCoord - uTexel * 1.3846153846).r * 0.3162162162;
      r += texture2D(uTex, vTexCoord + uTexel * 3.2307692308).r * 0.0702702703;
      r += texture2D(uTex, vTexCoord - uTexel * 3.2307692308).r * 0.0702702703;
      gl_FragColor = vec4(r, c.g, c.b, c.a);
    }
  """

  // One pass of a 17-tap box blur along uTexel, skipping taps outside the texture.
  internal const val MASK_REFINE_BOX_FS = """
    
    #ifdef GL_FRAGMENT_PRECISION_HIGH
    precision highp float;
    #else
    precision mediump float;
    #endif
  
    varying vec2 vTexCoord;
    uniform sampler2D uTex;
    uniform vec2 uTexel;
    void main() {
      vec4 sum = vec4(0.0);
      float n = 0.0;
      for (int i = -8; i <= 8; ++i) {
        vec2 q = vTexCoord + uTexel * float(i);
        if (q.x < 0.0 || q.x > 1.0 || q.y < 0.0 || q.y > 1.0) continue;
        sum += texture2D(uTex, q);
        n += 1.0;
      }
      gl_FragColor = sum / max(n, 1.0);
    }
  """

  internal const val MASK_REFINE_STATS_FS = """
    
    #ifdef GL_FRAGMENT_PRECISION_HIGH
    precision highp float;
    #else
    precision mediump float;
    #endif
  
    varying vec2 vTexCoord;
    uniform sampler2D uScene;
    uniform sampler2D uMask;
    uniform vec2 uMaskMap;
    uniform float uMode;
    vec2 fx_scene_uv(vec2 maskUv) {
      vec2 m = vec2(abs(uMaskMap.x) < 0.0001 ? 1.0 : uMaskMap.x,
                    abs(uMaskMap.y) < 0.0001 ? 1.0 : uMaskMap.y);
      return clamp((maskUv - 0.5) / m + 0.5, 0.0, 1.0);
    }
    void main() {
      float I = dot(texture2D(uScene, fx_scene_uv(vTexCoord)).rgb,
                    vec3(0.299, 0.587, 0.114));
      vec4 p = texture2D(uMask, vTexCoord);
      if (uMode < 0.5) gl_FragColor = vec4(I, I * I, 0.0, 1.0);
      else if (uMode < 1.5) gl_FragColor = p;
      else gl_FragColor = p * I;
    }
  """

  internal const val MASK_REFINE_COEFF_FS = """
    
    #ifdef GL_FRAGMENT_PRECISION_HIGH
    precision highp float;
    #else
    precision mediump float;
    #endif
  
    varying vec2 vTexCoord;
    uniform sampler2D uMeanI;
    uniform sampler2D uMeanP;
    uniform sampler2D uMeanIP;
    uniform float uMode;
    uniform float uEpsilon;
    void main() {
      vec2 mi = texture2D(uMeanI, vTexCoord).rg;
      vec4 mp = texture2D(uMeanP, vTexCoord);
      vec4 mip = texture2D(uMeanIP, vTexCoord);
      float varI = max(mi.y - mi.x * mi.x, 0.0);
      vec4 a = (mip - mp * mi.x) / (varI + uEpsilon);
      gl_FragColor = uMode < 0.5 ? a : mp - a * mi.x;
    }
  """

  internal const val MASK_REFINE_APPLY_FS = """
    
    #ifdef GL_FRAGMENT_PRECISION_HIGH
    precision highp float;
    #else
    precision mediump float;
    #endif
  
    varying vec2 vTexCoord;
    uniform sampler2D uScene;
    uniform sampler2D uCoeffA;
    uniform sampler2D uCoeffB;
    uniform vec2 uMaskMap;
    vec2 fx_scene_uv(vec2 maskUv) {
      vec2 m = vec2(abs(uMaskMap.x) < 0.0001 ? 1.0 : uMaskMap.x,
                    abs(uMaskMap.y) < 0.0001 ? 1.0 : uMaskMap.y);
      return clamp((maskUv - 0.5) / m + 0.5, 0.0, 1.0);
    }
    void main() {
      float I = dot(texture2D(uScene, fx_scene_uv(vTexCoord)).rgb,
                    vec3(0.299, 0.587, 0.114));
      vec4 q = texture2D(uCoeffA, vTexCoord) * I + texture2D(uCoeffB, vTexCoord);
      gl_FragColor = clamp(q, 0.0, 1.0);
    }
  """

  // Temporal denoise. Pixels that stayed still blend toward the history;
  // pixels that moved fall back on the current frame.
  internal const val DENOISE_FS = """
    precision mediump float;
    varying vec2 vTexCoord;
    uniform sampler2D uScene;
    uniform sampler2D uHistory;
    uniform float uStrength;
    void main() {
      vec3 cur = texture2D(uScene, vTexCoord).rgb;
      vec3 prev = texture2D(uHistory, vTexCoord).rgb;
      float d = dot(abs(cur - prev), vec3(0.3333));
      float still = 1.0 - smoothstep(0.02, 0.09, d);
      // Capped below 1 so the history can never fully replace the present.
      // An unbounded feedback loop is how a temporal filter freezes into a
      // smear that outlives whatever caused it.
      float k = still * uStrength * 0.75;
      gl_FragColor = vec4(mix(cur, prev, k), 1.0);
    }
  """

  internal const val COPY_FS = """
    precision mediump float;
    varying vec2 vTexCoord;
    uniform sampler2D uTex;
    void main() { gl_FragColor = texture2D(uTex, vTexCoord); }
  """

  // The guide's luma and its square, for the guided filter's mean and variance.
  internal const val GUIDED_STATS_FS = """
    #ifdef GL_FRAGMENT_PRECISION_HIGH
    precision highp float;
    #else
    precision mediump float;
    #endif
    varying vec2 vTexCoord;
    uniform sampler2D uTex;
    void main() {
      vec3 c = texture2D(uTex, vTexCoord).rgb;
      float I = dot(c, vec3(0.2126, 0.7152, 0.0722));
      gl_FragColor = vec4(I, I * I, 0.0, 1.0);
    }
  """

  // The scene weighted by confident hair coverage outside the face, with the
  // weight in alpha, for averaging into a mean hair colour.
  internal const val HAIR_AVG_FS = """
    
    #ifdef GL_FRAGMENT_PRECISION_HIGH
    precision highp float;
    #else
    precision mediump float;
    #endif
  
    varying vec2 vTexCoord;
    uniform sampler2D uScene;
    uniform sampler2D uMask;       // the classes: hair in .g
    uniform sampler2D uSkinMask;   // the mesh's skin channel in .r
    uniform vec2 uMaskMap;         // scene uv -> mask uv, as the composite's
    void main() {
      vec3 c = texture2D(uScene, vTexCoord).rgb;
      vec2 maskUv = (vTexCoord - 0.5) * uMaskMap + 0.5;
      float inRect = step(0.0, maskUv.x) * step(maskUv.x, 1.0) * step(0.0, maskUv.y) * step(maskUv.y, 1.0);
      vec4 cls = texture2D(uMask, maskUv) * inRect;
      // Hair the model is SURE of, inside the person: the ramp at the hairline
      // is half skin, and averaging it in drags the hair mean toward the skin
      // it is about to be told apart from.
      float m = smoothstep(0.8, 0.95, cls.g) * smoothstep(0.4, 0.6, cls.r);
      // And never through the face oval: brows and a beard the model files
      // under hair are hair, but they are not the hair a hairline is judged
      // against, and a low hairline's fringe is small beside the rest.
      m *= 1.0 - smoothstep(0.3, 0.7, texture2D(uSkinMask, vTexCoord).r);
      gl_FragColor = vec4(c * m, m);
    }
  """

  internal const val LEVELS_FS = """
    #ifdef GL_FRAGMENT_PRECISION_HIGH
    precision highp float;
    #else
    precision mediump float;
    #endif
    varying vec2 vTexCoord;
    uniform sampler2D uBlur;
    void main() {
      // The darkest and the brightest REGION of the frame, read off the coarse
      // blur on a 12 x 12 grid. A region, not a pixel: a pupil or a specular
      // dot is not the frame's black or white, a head of hair and a lit wall
      // are. The outer 4% is left out, where a blur's clamped edge lives.
      //
      // The third channel is how much of the frame is BLOWN: the share of
      // those regions at or past 0.985. The exposure headroom reads this one,
      // not the brightest: a window or a lamp is the brightest region of most
      // rooms and never unclips, so a headroom gated on `hi` wound up to its
      // ceiling in every room with a light source in frame and greyed the
      // room (the A07, 2026-10-02). A blown WALL is a share of the frame; a
      // window is a cell or two.
      float lo = 1.0;
      float hi = 0.0;
      float blown = 0.0;
      for (int j = 0; j < 12; j++) {
        for (int i = 0; i < 12; i++) {
          vec2 uv = vec2(0.04) + 0.92 * (vec2(float(i), float(j)) + 0.5) / 12.0;
          float y = dot(texture2D(uBlur, uv).rgb, vec3(0.2126, 0.7152, 0.0722));
          lo = min(lo, y);
          hi = max(hi, y);
          blown += step(0.985, y);
        }
      }
      gl_FragColor = vec4(lo, hi, blown / 144.0, 1.0);
    }
  """

  internal const val MODEL_FS = """
    precision mediump float;
    varying vec3 vNormal;
    varying vec3 vView;
    varying vec2 vTexCoord;
    uniform vec4 uBaseColor;
    uniform float uMetallic;
    uniform float uRoughness;
    uniform sampler2D uTex;
    uniform float uHasTex;
    uniform float uLightFlip;
    uniform sampler2D uEnv;      // the scene, blurred: the room, roughly
    uniform sampler2D uAmbient;  // the scene's 1x1 average, smoothed in time
    uniform float uHasEnv;       // 0 = the studio, 1 = lit by the scene
    uniform vec2 uLayerSize;     // the layer's pixels, gl_FragCoord -> uv
    // How much a BACK face is darkened, 0..1. A back face of a head-worn
    // model is the INSIDE of a hat - under the lip where the crown overhangs
    // the band, the underside of a brim - and the inside of a hat is in the
    // hat's own shadow. Lit by its flipped normal alone it took the key like
    // the outside does and showed a shade too light, which read as a hole in
    // the cap rather than as its lining. 0 for everything not worn on a head:
    // the back of a moustache's ribbon is the front of a hair.
    uniform float uInsideShade;
    void main() {
      vec3 n = normalize(vNormal);
      float inside = 1.0;
      if (!gl_FrontFacing) { n = -n; inside = 1.0 - uInsideShade; }
      vec3 v = normalize(vView);
      vec4 base = uBaseColor;
      if (uHasTex > 0.5) base *= texture2D(uTex, vTexCoord);
      // The key. x is flipped with the preview's mirror so it stays on
      // the same side of the face the viewer sees it on.
      vec3 key = normalize(vec3(-0.45 * uLightFlip, 0.6, 0.7));
      vec3 fill = normalize(vec3(0.7 * uLightFlip, 0.15, 0.5));
      vec3 rim = normalize(vec3(0.0, 0.4, -1.0));
      float rough = clamp(uRoughness, 0.06, 1.0);
      vec3 diffuse = base.rgb * (1.0 - uMetallic);
      vec3 spec = mix(vec3(0.04), base.rgb, uMetallic);
      float ndl = max(dot(n, key), 0.0);
      float ndf = max(dot(n, fill), 0.0);
      vec3 h = normalize(key + v);
      float ndh = max(dot(n, h), 0.0);
      float shininess = max(2.0 / (rough * rough) - 2.0, 1.0);
      float highlight = pow(ndh, shininess) * (1.0 - rough * 0.7);
      float fresnel = pow(1.0 - max(dot(n, v), 0.0), 5.0);
      if (uHasEnv < 0.5) {
        vec3 studio = diffuse * (0.28 + 0.72 * ndl + 0.30 * ndf)
                    + spec * highlight * 1.4
                    + spec * fresnel * 0.6
                    + vec3(0.35) * max(dot(n, rim), 0.0) * 0.25;
        gl_FragColor = vec4(studio * inside, base.a);
        return;
      }
      // The room's light: its average, as a colour, scaled so a
      // mid-grey room lights a white object to white. Clamped so a
      // black frame does not switch the object off and a blown-out one
      // does not make it glow.
      //
      // `uAmbient` is the composite's own scene mean: rgb is the neutral
      // light's colour and .a the fraction of the frame that read as neutral
      // light, held APART (AVG_REDUCE_FS). It was premultiplied until
      // 2026-10-02, and this shader read that .rgb raw until 2026-09-27, so
      // a hat was lit by how much WALL was in the picture - a face filling
      // the frame, or a wall too bright to count as neutral, lit it at the
      // floor, and a brighter room made a DARKER cap. Below a few percent of
      // neutral the estimate is noise and the room is taken as mid grey,
      // which lights the object as authored.
      vec4 amb4 = texture2D(uAmbient, vec2(0.5, 0.5));
      vec3 amb = (amb4.a > 0.02) ? amb4.rgb : vec3(0.42);
      vec3 light = clamp(amb / 0.42, vec3(0.3), vec3(1.35));
      // What the surface reflects: the blurred scene, read where the
      // mirror direction points from this pixel. Rougher surfaces see a
      // blurrier room, so their sample leans toward the average.
      vec3 r = reflect(-v, n);
      vec2 uv = gl_FragCoord.xy / uLayerSize;
      vec2 envUv = clamp(uv + vec2(r.x * uLightFlip, r.y) * 0.22, 0.0, 1.0);
      vec3 env = mix(texture2D(uEnv, envUv).rgb, amb, rough * 0.6);
      vec3 lit = diffuse * light * (0.45 + 0.55 * ndl + 0.20 * ndf)
               + spec * light * highlight * 1.3
               + spec * env * (fresnel * 1.2 + uMetallic * 1.5) * 0.8;
      gl_FragColor = vec4(lit * inside, base.a);
    }
  """

}
