package io.obnotor.camerafx

// GLSL shader sources for the camera effects.
object FxGlShaders {

  /** A 4x4 source block down to one texel, as a WEIGHTED mean: r, g, b the
   *  colour of what counted, a how much did. */
  const val AVG_REDUCE_FS = """
    #ifdef GL_FRAGMENT_PRECISION_HIGH
    precision highp float;
    #else
    precision mediump float;
    #endif
    varying vec2 vTexCoord;
    uniform sampler2D uTex;
    uniform vec2 uStep;       // one SOURCE texel
    uniform float uStraight;  // 0: the source is premultiplied (the 64x64 head)
                              // 1: colour and weight apart (an earlier step of this chain)
    // A 4x4 block down to one pixel, as a WEIGHTED mean: the colour of what
    // counted, and beside it how much of the block did. Colour and weight are
    // written APART, and that is the whole point of this pass.
    //
    // It used to carry the head's premultiplied (colour x weight, weight) all
    // the way down, which is only a mean while the numbers have room. A face
    // is a few percent of a frame, so by the 1x1 the four values were a few
    // percent of full scale - and on a phone with no float targets that is a
    // handful of 8-bit levels. Read off the Samsung A07 on 2026-10-02: the
    // mean skin colour of one held pose was the levels (8, 6, 6, 11), where a
    // single level is a sixth of the colour. The fill light, Even and the
    // face white balance all lean on that mean, so one level's flicker turned
    // a face grey, pink or green as the head moved, and the status read a
    // skin luma of 0.61, 0.48 and 0.45 within seconds for a face that had not
    // changed. Apart, the colour keeps its full eight bits at every step
    // whatever the weight is; only the weight is small, and it is only ever
    // compared with a threshold.
    //
    // Sixteen single taps on texel centres rather than four bilinear ones: a
    // bilinear tap averages COLOURS, which is the unweighted mean of colours
    // that did not count equally.
    void main() {
      vec3 sum = vec3(0.0);
      float wsum = 0.0;
      for (int j = 0; j < 4; j++) {
        for (int i = 0; i < 4; i++) {
          vec4 s = texture2D(uTex, vTexCoord + uStep * (vec2(float(i), float(j)) - 1.5));
          sum += uStraight > 0.5 ? s.rgb * s.a : s.rgb;
          wsum += s.a;
        }
      }
      gl_FragColor = vec4(wsum > 0.0 ? sum / wsum : vec3(0.0), wsum / 16.0);
    }
  """

  /** Reads the mean as it is held: the colour, and beside it the fraction of
   *  the frame that counted. */
  const val AVG_READ_FS = """
    #ifdef GL_FRAGMENT_PRECISION_HIGH
    precision highp float;
    #else
    precision mediump float;
    #endif
    varying vec2 vTexCoord;
    uniform sampler2D uTex;
    void main() {
      // The mean as it is held: the colour, and beside it the fraction of the
      // frame that counted. The loop refuses to correct off a mean measured
      // from almost no skin, and that decision needs the fraction.
      gl_FragColor = texture2D(uTex, vec2(0.5));
    }
  """

  /** Temporal smoothing of the exposure mean, in the colour-and-weight-apart
   *  form AVG_REDUCE_FS writes. */
  const val AVG_EMA_FS = """
    #ifdef GL_FRAGMENT_PRECISION_HIGH
    precision highp float;
    #else
    precision mediump float;
    #endif
    varying vec2 vTexCoord;
    uniform sampler2D uFresh;
    uniform sampler2D uPrev;
    uniform float uAlpha;
    uniform float uPrimed;
    uniform float uMinStep;   // one level of the target (1/255 on 8 bits), or 0
    // The mean, smoothed in time. Colour and weight apart, as AVG_REDUCE_FS
    // writes them.
    //
    // The colour moves by how much COUNTED this frame against how much has
    // been counting: a frame with a sliver of skin in it (a head turning
    // away, a mesh a frame behind) says little about the skin's colour and
    // moves it little.
    //
    // uMinStep is what lets an 8-bit target be smoothed slowly. A step
    // smaller than one level rounds to nothing there, so a plain mix at a low
    // alpha FREEZES short of its target - the A07 held one skin luma for 35 s
    // while the exposure loop walked to its floor against it (2026-09-27),
    // and the answer then was an alpha of a half, which is no smoothing. Any
    // step that would round away is taken as one whole level instead, or the
    // whole remaining distance when that is nearer.
    void main() {
      vec4 cur = texture2D(uFresh, vec2(0.5));
      if (uPrimed < 0.5) { gl_FragColor = cur; return; }
      vec4 prev = texture2D(uPrev, vec2(0.5));
      if (prev.a <= 0.0) { gl_FragColor = cur; return; }
      float a = mix(prev.a, cur.a, uAlpha);
      float colourAlpha = a > 0.0 ? uAlpha * cur.a / a : 0.0;
      vec4 d = cur - prev;
      vec4 s = d * vec4(vec3(colourAlpha), uAlpha);
      if (cur.a <= 0.0) { d.rgb = vec3(0.0); s.rgb = vec3(0.0); }
      vec4 whole = clamp(d, -uMinStep, uMinStep);
      s = mix(whole, s, step(vec4(uMinStep), abs(s)));
      gl_FragColor = prev + s;
    }
  """

  /** One direction of a separable joint bilateral on luma; writes the
   *  smoothed luma in every channel. */
  const val BILATERAL_FS = """
    // One direction of a separable JOINT BILATERAL on luma - the beauty base
    // for a phone WITHOUT renderable half-float targets, where the guided
    // filter is refused (GUIDED_COEFF's `var = meanII - meanI^2` is noise in
    // eight bits) and smoothing used to fall back to the Gaussian with a
    // post-hoc edge guard: an edge-BLIND blur, which is what erases an
    // eyelash and a lip line while softening the cheek beside them.
    //
    // A bilateral averages a texel only with neighbours of SIMILAR luma, so
    // a flat patch of skin is smoothed and a sharp edge is left where it is.
    // It needs no variance subtraction, so eight bits are enough. The
    // composite keeps its post-hoc edge guard over this base (COMP_FS says
    // why, with the numbers). Run twice,
    // horizontally then vertically, at the blur resolution (640 on the long
    // side), nine taps a pass: the separable approximation of a 9x9 kernel,
    // which on skin is indistinguishable from the real one and costs two
    // passes instead of eighty-one taps.
    //
    // Writes the smoothed LUMA in every channel, so the second pass reads
    // the first pass's output with the same `dot(W)` and lands on it
    // unchanged (the weights sum to one). The composite reads `.r`.
    //
    // `uRange` is the range sigma in luma (0..1): how different a neighbour
    // may be and still count as the same surface. Pores and grain are a few
    // percent of luma; a lash line, a lip border or a hair edge against skin
    // is ten or more. 0.05 was chosen on the reference portraits
    // (tools/smoothing.py: 0.03 kept the most edge and removed the least
    // texture, 0.08 the reverse; 0.05 sits between at 0.45 edge lost per
    // unit of texture removed, against the gaussian's 0.55). The spatial
    // sigma is two texels, so the far taps weigh little and the kernel does
    // not reach across a feature.
    #ifdef GL_FRAGMENT_PRECISION_HIGH
    precision highp float;
    #else
    precision mediump float;
    #endif
    varying vec2 vTexCoord;
    uniform sampler2D uTex;
    uniform vec2 uTexel;   // one texel along the pass's direction, zero across
    uniform float uRange;
    const vec3 W = vec3(0.2126, 0.7152, 0.0722);   // the composite's own Rec.709 luma
    void main() {
      float c = dot(texture2D(uTex, vTexCoord).rgb, W);
      float inv2r = 1.0 / max(2.0 * uRange * uRange, 1e-5);
      float sum = c;
      float wsum = 1.0;
      // Spatial weights: exp(-k^2 / (2 * 2^2)) for k = 1..4.
      for (int k = 1; k <= 4; k++) {
        float fk = float(k);
        float ws = exp(-fk * fk * 0.125);
        vec2 o = uTexel * fk;
        float a = dot(texture2D(uTex, vTexCoord + o).rgb, W);
        float b = dot(texture2D(uTex, vTexCoord - o).rgb, W);
        float da = a - c;
        float db = b - c;
        float wa = ws * exp(-da * da * inv2r);
        float wb = ws * exp(-db * db * inv2r);
        sum += wa * a + wb * b;
        wsum += wa + wb;
      }
      float y = sum / wsum;
      gl_FragColor = vec4(y, y, y, 1.0);
    }
  """

  /** One direction of a separable Gaussian blur in five linearly sampled
   *  taps. */
  const val BLUR_FS = """
    precision mediump float;
    varying vec2 vTexCoord;
    uniform sampler2D uTex;
    uniform vec2 uTexel;
    void main() {
      vec3 s = texture2D(uTex, vTexCoord).rgb * 0.2270270270;
      s += texture2D(uTex, vTexCoord + uTexel * 1.3846153846).rgb * 0.3162162162;
      s += texture2D(uTex, vTexCoord - uTexel * 1.3846153846).rgb * 0.3162162162;
      s += texture2D(uTex, vTexCoord + uTexel * 3.2307692308).rgb * 0.0702702703;
      s += texture2D(uTex, vTexCoord - uTexel * 3.2307692308).rgb * 0.0702702703;
      gl_FragColor = vec4(s, 1.0);
    }
  """

  /** A nine-texel box along one direction on the `.rg` channels, in five
   *  bilinear taps. */
  private const val BOX5 = """
    vec2 fx_box5(sampler2D src, vec2 uv, vec2 texel) {
      vec2 s = texture2D(src, uv).rg * (1.0 / 9.0);
      s += texture2D(src, uv + texel * 1.5).rg * (2.0 / 9.0);
      s += texture2D(src, uv - texel * 1.5).rg * (2.0 / 9.0);
      s += texture2D(src, uv + texel * 3.5).rg * (2.0 / 9.0);
      s += texture2D(src, uv - texel * 3.5).rg * (2.0 / 9.0);
      return s;
    }
  """
}
