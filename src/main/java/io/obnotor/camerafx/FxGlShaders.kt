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

    // -- Colour ---------------------------------------------------------------

    // GLSL helpers shared by the effect shaders: tint and makeup, the house
    // grade, grain, the beauty guards, region grading in OKLab, skin, hair,
    // lip and outline classification, the lifts, levels and fill.
    private const val COLOR_HELPERS = """
    // Tint at CONSTANT luma - the one way makeup can be drawn on dark skin
    // without lightening it. `darken` is the small loss of brightness real
    // pigment has, and it is the one place luma IS allowed to move.
    //
    // In gamma space ON PURPOSE (2026-09-27): measured against the same rule
    // in linear light over the nine reference tones, the chroma and the
    // saturation on deep skin match within a few percent and a plum keeps
    // MORE chroma here; only fair skin differs, by hue angle. The muddy
    // mid-blend that linear light cures needs two hues mixed, and this mixes
    // the skin with a pigment scaled to the skin's own luma. See
    // docs/fx-quality-plan.md, 2026-09-27.
    vec3 fx_tint(vec3 col, vec3 tint, float k, float darken) {
      const vec3 W = vec3(0.2126, 0.7152, 0.0722);
      float Y = dot(col, W);
      float Yt = max(dot(tint, W), 0.001);
      vec3 tinted = clamp(tint * (Y / Yt), 0.0, 1.0) * (1.0 - darken);
      return mix(col, tinted, clamp(k, 0.0, 1.0));
    }

    // The grade's TONE kept, its COLOUR faded (2026-10-17, the owner's window
    // takes). A look's cube is a function of the pixel, and under a window's
    // flare every pixel is the same mid grey - the veil is a constant added to
    // the whole frame - so a grade that cools the mids a little in a room
    // turns the flared frame, face and all, one saturated blue (Clean Face 2
    // copy C: a neutral veil at chroma 0.01 came out at 0.08, pure blue,
    // through the LUT alone; levels, dehaze and both white balances moved it
    // by nothing). `keep` 1 is the grade as authored; at 0 the pixel takes the
    // grade's luma and its OWN chromaticity, so the flare stays the white it
    // is. Driven by the veil (FxRenderer.veil, GlCameraView.veil) like the
    // paints, and never by a look: a look that wants to tint a flare cannot.
    vec3 fx_grade_chroma(vec3 before, vec3 graded, float keep) {
      const vec3 Wg = vec3(0.2126, 0.7152, 0.0722);
      float Yg = dot(graded, Wg);
      float Yb = max(dot(before, Wg), 0.001);
      vec3 toned = clamp(before * (Yg / Yb), 0.0, 1.0);
      return mix(toned, graded, clamp(keep, 0.0, 1.0));
    }


    /**
     * One authored makeup texel applied to one pixel.
     *
     * The tint is CONSTANT LUMA, which is what stops a pigment washing out
     * dark skin - so every bit of lightness has to come from the pigment's
     * own darkness. Below mid grey it darkens (liner, lashes, brows,
     * contour), above it lightens (highlighter, inner corner, under-eye
     * brightening), at mid grey it only tints. Before this, the atlas could
     * darken and could not lighten, so half of what makeup IS could not be
     * authored at all and nothing said so.
     *
     * Both sides are MULTIPLICATIVE, and that is one rule rather than two:
     * darken is `c * (1 - 0.6d)` and lighten is `c * (1 + 0.5l)`. A
     * multiply is proportional, so it keeps the ratio between the channels
     * exactly and cannot go ashy. The obvious alternative, a screen toward
     * white (`c + (1-c)t`), is what this was written as first and it is
     * wrong for the same reason every other absolute adjustment in this
     * repo turned out to be wrong: it lifts by a different AMOUNT per
     * complexion and desaturates while doing it. Measured across the nine
     * reference tones, a screen at 0.35 brightens the deep patch 2.73x and
     * the fair one 1.08x, and drops the deep patch's saturation from 0.560
     * to 0.178. The multiply is 1.50x on every tone and moves saturation
     * not at all until a channel clips, which only happens on skin already
     * near white - where blowing out slightly is what a highlight IS.
     */
    // `kTint` is the share of the COLOUR half; `k` drives the darken and the
    // lift. They part when a complexion-relative cap holds a pigment's tint
    // (COMP_FS, 2026-10-24): a red lip on dark skin keeps its depth while its
    // colour is held to the skin's - capping both read as a lip left pale,
    // which is what made the pigment look like pink paint in the first place.
    vec3 fx_makeup_pigment(vec3 col, vec4 mk, float k, float kTint) {
      const vec3 Wm = vec3(0.2126, 0.7152, 0.0722);
      vec3 c = fx_tint(col, mk.rgb, kTint, 0.0);
      float pig = dot(mk.rgb, Wm);
      // 0.5 is the pivot: at black the full 0.6 applies - the same depth
      // the procedural eyeliner uses, so an authored liner and a drawn one
      // sit at the same strength.
      float dark = clamp((0.5 - pig) * 2.0, 0.0, 1.0);
      float lite = clamp((pig - 0.5) * 2.0, 0.0, 1.0);
      c *= 1.0 - k * dark * 0.6;
      c *= 1.0 + k * lite * 0.5;
      return clamp(c, 0.0, 1.0);
    }

    // The house grade every look sits on. Transcribed constant for constant
    // from fx_house_grade: the two platforms must apply the same base or
    // the same effect is a different picture.
    vec3 fx_house_grade(vec3 c, float strength) {
      float lift = 0.022;
      vec3 g = lift + c * (1.0 - lift);
      vec3 over = max(g - 0.65, 0.0);
      g -= over * over * 0.55;
      // Warm, never cool. Draining warmth is what makes dark skin read grey
      // or ashy; the nudge is toward red, away from blue, and it is
      // deliberately asymmetric.
      g.r *= 1.018;
      g.b *= 0.988;
      // Put back the chroma the lift flattened.
      float lg = dot(g, vec3(0.2126, 0.7152, 0.0722));
      g = mix(vec3(lg), g, 1.06);
      return mix(c, clamp(g, 0.0, 1.0), strength);
    }

    // Zero at both ends: grain has to fade out of the blacks or a flat
    // overlay sits far heavier on deep skin than on fair.
    float fx_grain_envelope(float luma) {
      float l = clamp(luma, 0.0, 1.0);
      return 4.0 * l * (1.0 - l);
    }


    // The beauty edge guard, and it is a CONTRAST test rather than an
    // absolute one.
    //
    // It used to be `smoothstep(0.03, 0.17, d)` on the raw
    // difference-from-blur, on both engines. Texture amplitude scales with
    // LUMINANCE - the same pore on the same face reflects less light where
    // the skin is deeper - so a fixed threshold reads deep skin as having
    // no texture, lets the guard fall to zero, and smooths it HARDER at the
    // same slider position. That is the same bug class as the four absolute
    // adjustments the parity plan lists in section 1, and it is the one
    // that had reached the shader rather than the grade.
    //
    // Dividing by the local luma makes the quantity a contrast ratio, which
    // is what the guard always meant. The constants are the old ones
    // rescaled by the mid-grey they were tuned at, so at a local luma of
    // 0.5 this is bit-identical to what shipped and no preset is
    // invalidated - it only changes what happens away from mid grey, which
    // is exactly where it was wrong.
    //
    // The floor stops a near-black pixel dividing by nothing. Below it the
    // guard degrades to the absolute behaviour, which is the conservative
    // direction: in a shadow that dark there is no texture to protect.
    float fx_edge_guard(vec3 detail, vec3 blurred) {
      float d = dot(abs(detail), vec3(0.3333));
      float local = max(dot(blurred, vec3(0.2126, 0.7152, 0.0722)), 0.18);
      return smoothstep(0.06, 0.34, d / local);
    }

    // Chroma must subtract the luma of THIS colour, not the luma returned by
    // another filter. Otherwise the colour term changes brightness at edges.
    vec3 fx_chroma(vec3 c) {
      return c - dot(c, vec3(0.2126, 0.7152, 0.0722));
    }

    // A small bilateral cleanup in scene pixels, independent of the broad
    // beauty Gaussian. Separate luma/chroma ranges preserve colour boundaries
    // at equal brightness as well as dark strands against skin.
    vec4 fx_clean_tap(vec3 centre, vec3 sampleColour, float spatial) {
      float dy = dot(sampleColour - centre, vec3(0.2126, 0.7152, 0.0722));
      vec3 dc = fx_chroma(sampleColour) - fx_chroma(centre);
      float distance = dy * dy / (0.035 * 0.035) + dot(dc, dc) / (0.06 * 0.06);
      float weight = spatial * exp(-0.5 * distance);
      return vec4(sampleColour * weight, weight);
    }

    vec3 fx_clean_resolve(vec3 centre, vec4 sum, float amount) {
      vec3 mean = sum.rgb / max(sum.a, 0.0001);
      float yo = dot(centre, vec3(0.2126, 0.7152, 0.0722));
      float ym = dot(mean, vec3(0.2126, 0.7152, 0.0722));
      float k = clamp(amount, 0.0, 1.0);
      return clamp(mix(fx_chroma(centre), fx_chroma(mean), k * 0.95)
                   + mix(yo, ym, k * 0.65), 0.0, 1.0);
    }

    // Coring: a signed detail with the noise floor taken out of it and the
    // sign kept, so an unsharp mask sharpens texture and not grain. The
    // composite's sharpen block says why.
    float fx_core(float d, float t) {
      return d - clamp(d, -t, t);
    }

    // The hair guard's verdict on a neighbourhood. `dark` is the mean, over a
    // ring of scene pixels around the one being drawn, of how far each sits
    // BELOW the local fine blur, as a share of that blur (0 where nothing
    // does). Pores and sensor noise put a few hundredths there; a region of
    // dark strands - a moustache, a beard, a brow - a fifth and more. The
    // composite's guard block has the reasoning; the thresholds were set so
    // that a dim room's noise (about 0.025 on this measure) reads as nothing
    // and a sparse moustache (about 0.2) reads as hair.
    float fx_hair_guard(float dark) {
      return smoothstep(0.08, 0.22, dark);
    }

    float fx_hash21(vec2 p) {
      vec3 q = fract(vec3(p.x, p.y, p.x) * 0.1031);
      q += dot(q, vec3(q.y, q.z, q.x) + 33.33);
      return fract((q.x + q.y) * q.z);
    }

    vec3 fx_grain(vec3 c, vec2 pixel, float size, float seed, float amount) {
      vec2 cell = pixel / max(size, 0.5);
      float n = fx_hash21(cell + vec2(seed, seed * 1.618));
      float env = fx_grain_envelope(dot(c, vec3(0.2126, 0.7152, 0.0722)));
      return c + (n * 2.0 - 1.0) * amount * env;
    }

    float fx_vignette(vec2 uv, float amount) {
      vec2 d = (uv - 0.5) * 2.0;
      float r = length(d) * 0.7071;
      return 1.0 - smoothstep(0.35, 1.0, r) * clamp(amount, 0.0, 1.0);
    }

    // ── Region grading (effects/regions.py is the DEFINITION) ─────────────
    //
    // Each part of the picture - skin, hair, clothes, background - painted on
    // its own, in OKLab, where lightness and colour are separate numbers: a
    // deeper hoodie with the same hue is one parameter here, while the luma
    // saturation the first clothing boost used BRIGHTENS a saturated blue, the
    // opposite of what the TikTok frame it was measured against does.
    //
    // Every operation is proportional - a multiplier on L, a gain on chroma, a
    // rotation of hue - so it is the same grade on every complexion. The one
    // additive term, the tint, is scaled by the pixel's own L for that reason.
    // Transcribed from regions.py line for line; tools/glsltest holds this and
    // the Metal twin to the Python's own numbers.
    vec3 fx_srgb_to_linear(vec3 c) {
      vec3 lo = c / 12.92;
      vec3 hi = pow((max(c, vec3(0.0)) + 0.055) / 1.055, vec3(2.4));
      return mix(lo, hi, step(vec3(0.04045), c));
    }

    vec3 fx_linear_to_srgb(vec3 c) {
      c = clamp(c, 0.0, 1.0);
      vec3 lo = c * 12.92;
      vec3 hi = 1.055 * pow(c, vec3(1.0 / 2.4)) - 0.055;
      return mix(lo, hi, step(vec3(0.0031308), c));
    }

    // Björn Ottosson's matrices, as rows (bottosson.github.io/posts/oklab).
    vec3 fx_linear_to_oklab(vec3 c) {
      vec3 lms = vec3(dot(vec3(0.4122214708, 0.5363325363, 0.0514459929), c),
                      dot(vec3(0.2119034982, 0.6806995451, 0.1073969566), c),
                      dot(vec3(0.0883024619, 0.2817188376, 0.6299787005), c));
      lms = pow(max(lms, vec3(0.0)), vec3(1.0 / 3.0));
      return vec3(dot(vec3(0.2104542553, 0.7936177850, -0.0040720468), lms),
                  dot(vec3(1.9779984951, -2.4285922050, 0.4505937099), lms),
                  dot(vec3(0.0259040371, 0.7827717662, -0.8086757660), lms));
    }

    vec3 fx_oklab_to_linear(vec3 lab) {
      vec3 lms = vec3(dot(vec3(1.0, 0.3963377774, 0.2158037573), lab),
                      dot(vec3(1.0, -0.1055613458, -0.0638541728), lab),
                      dot(vec3(1.0, -0.0894841775, -1.2914855480), lab));
      lms = lms * lms * lms;
      return vec3(dot(vec3(4.0767416621, -3.3077115913, 0.2309699292), lms),
                  dot(vec3(-1.2684380046, 2.6097574011, -0.3413193965), lms),
                  dot(vec3(-0.0041960863, -0.7034186147, 1.7076147010), lms));
    }

    // 1 when a linear colour is inside [0, 1] on every channel (1e-6 of slack
    // for the matrices' own rounding), else 0. regions._inside.
    float fx_in_gamut(vec3 c) {
      return (c.r >= -1e-6 && c.r <= 1.000001 && c.g >= -1e-6 && c.g <= 1.000001
              && c.b >= -1e-6 && c.b <= 1.000001) ? 1.0 : 0.0;
    }

    // One pixel through the blended region parameters.
    //   lcch    (exposure stops, contrast, chroma, hue degrees)
    //   tintAB  the tint as a VECTOR in OKLab (a, b) per unit of L - blended
    //           as a vector across regions, so two tints either side of red
    //           do not meet at cyan
    //   texAmt  texture: -1 removes the fine detail, +1 adds 0.6 of it
    //   detailY the scene's fine high-pass luma (orig - blurred)
    vec3 fx_region_grade(vec3 col, vec4 lcch, vec2 tintAB, float texAmt, float detailY) {
      float k = texAmt < 0.0 ? texAmt : texAmt * 0.6;
      vec3 c = clamp(col + vec3(k * detailY), 0.0, 1.0);
      vec3 lab = fx_linear_to_oklab(fx_srgb_to_linear(c));
      // 2 ** (exposure / 3), written through exp: ln 2 = 0.6931471805599453.
      float L = lab.x * exp(lcch.x * 0.23104906018664842);
      // A power about sRGB mid grey's L, so contrast is scale-free.
      L = 0.5981 * pow(max(L, 1e-6) / 0.5981, 1.0 + lcch.y);
      float th = lcch.w * 0.017453292519943295;
      float cs = cos(th);
      float sn = sin(th);
      vec2 ab = vec2(lab.y * cs - lab.z * sn, lab.y * sn + lab.z * cs) * (1.0 + lcch.z);
      ab += tintAB * L;
      // Out of gamut: scale the CHROMA down until it fits, never the lightness
      // or the hue - bisected, a fixed eight steps. Clamping a channel instead
      // turned an overdriven blue 19 deg toward purple at the 95th percentile;
      // this holds it (regions.gamut_fit has the measurement).
      L = clamp(L, 0.0, 1.0);
      vec3 lin = fx_oklab_to_linear(vec3(L, ab.x, ab.y));
      if (fx_in_gamut(lin) < 0.5) {
        float lo = 0.0;
        float hi = 1.0;
        for (int i = 0; i < 8; i++) {
          float mid = (lo + hi) * 0.5;
          if (fx_in_gamut(fx_oklab_to_linear(vec3(L, ab.x * mid, ab.y * mid))) > 0.5) lo = mid;
          else hi = mid;
        }
        lin = fx_oklab_to_linear(vec3(L, ab.x * lo, ab.y * lo));
      }
      return fx_linear_to_srgb(lin);
    }

    // ── Skin and hair, told apart by COLOUR (2026-09-30) ──────────────────
    //
    // The segmenter's classes are a 256-square guess, a few texels soft at
    // the hairline, and some frames old; the face mesh's oval is geometry and
    // reaches into the hair on any low hairline. Neither knows what the pixel
    // under it LOOKS like. These four decide the hairline from the picture on
    // screen - per frame, per pixel, so the decision cannot lag and cannot
    // be soft - and only where the classes and the mesh disagree, so a beard,
    // a pupil or a shadowed jaw the model is sure about is never re-judged.
    // Measured on the seven reference portraits with the real models
    // (docs/fx-region-grading-plan.md section 6d); every constant below is
    // from that run.
    //
    // The feature a pixel is judged by: its chromaticity (rgb over its own
    // luma, so the level of the light drops out) and its luma relative to the
    // SKIN's, in stops, scaled so one stop weighs about as much as a plain
    // chromaticity step of 0.2. `Yref` is the mean skin luma, for the pixel
    // and for both means alike.
    vec4 fx_class_feature(vec3 c, float Yref) {
      const vec3 Wf = vec3(0.2126, 0.7152, 0.0722);
      float Y = max(dot(c, Wf), 0.001);
      return vec4(c / Y, 0.2 * log2(Y / max(Yref, 0.001)));
    }

    // How skin-like a pixel is: 1 at the skin mean, falling with the squared
    // feature distance at temperature `T`. Lenient (0.08) for the smoothing
    // gate, where skin in a jaw's shadow must still count as skin; sharp
    // (0.02) where two classes are being told apart.
    // Whether a pixel is skin a LIGHT may lift, against the face's measured
    // mean: its chromaticity close to the skin's (tight - a tan wall is a
    // different colour from a face) and its luma NOT above the skin's by more
    // than a fraction of a stop. Asymmetric on purpose: skin that wants a
    // fill light is darker than the lit face (a neck in the jaw's shadow, an
    // ear), never brighter, and a wall or a white collar beside the head is
    // brighter. `c` is the fine blur's colour, never the pixel's: a dim
    // room's noise put a speckled edge on the fill's gain (fx_face_fill).
    float fx_lift_membership(vec3 c, vec3 skin) {
      const vec3 Wl = vec3(0.2126, 0.7152, 0.0722);
      float Y = max(dot(c, Wl), 0.001);
      float Ys = max(dot(skin, Wl), 0.001);
      vec3 dc = c / Y - skin / Ys;
      float chroma = exp(-dot(dc, dc) / 0.03);
      float above = log2(Y / Ys);
      float notBrighter = 1.0 - smoothstep(0.2, 0.85, above);
      return chroma * notBrighter;
    }

    // ── A lip, told from the skin round it by COLOUR (2026-10-15) ────────
    //
    // The lipstick and the atlas's lip paint were laid on a GEOMETRY: the
    // outer-lip ring pulled inside the contour and blurred four times. That
    // ring is a soft blob, a few texels off the vermilion on every face (the
    // contour is MediaPipe's lip REGION) and a few texels behind it on every
    // frame, so the paint sat on the philtrum here and short of the lip's
    // corner there - "the painting is not uniform on the lips" (the owner).
    // The pixel knows where the lip is: a lip is a different colour from the
    // skin beside it - redder, or darker and bluer on a deep complexion - so
    // inside the ring the paint is weighted by how far the pixel's
    // CHROMATICITY sits from the face's measured mean skin, the same feature
    // fx_lift_membership reads the other way round. `redder` is the common
    // case (more red per unit luma, less green); `apart` catches a deep lip
    // whose difference is not red. A lip the colour of its skin reads 0, and
    // the callers keep a FLOOR of the ring there, so no face loses its
    // lipstick to this test. Teeth read as "apart" too; the callers' own
    // bright-and-unsaturated gate takes them out, as it always did.
    float fx_lip_membership(vec3 c, vec3 skin) {
      const vec3 Wp = vec3(0.2126, 0.7152, 0.0722);
      float Y = max(dot(c, Wp), 0.001);
      float Ys = max(dot(skin, Wp), 0.001);
      vec3 dc = c / Y - skin / Ys;
      float redder = smoothstep(0.03, 0.14, dc.r - dc.g);
      float apart = smoothstep(0.012, 0.06, dot(dc, dc));
      return max(redder, apart);
    }

    // The share of a lip paint a pixel takes: the ring's own value, floored
    // so the paint never vanishes, and the rest by the colour test. One rule
    // for the lipstick and for the atlas inside the lip channel.
    float fx_lip_paint(float ring, float member) {
      return ring * (0.35 + 0.65 * clamp(member, 0.0, 1.0));
    }

    // ── The key light's lift of one pixel, in its OWN colour (2026-10-15) ─
    //
    // It used to lift the luma and then REPAINT the pixel toward the mean
    // skin colour, one for one with the lift up to 0.45 - on the argument
    // that a shadow lifted in its own colour comes out a saturated red-orange
    // patch (a socket, 2026-10-01). The repaint is what "painting" on the
    // face IS: every shadow the light filled took one flat colour, and its
    // edges were the ellipse's and the mask's, which is what shook. What a
    // surface under more light actually does is keep its hue and lose some of
    // its relative chroma (the bounce that colours a shadow is a smaller share
    // of more light), so the lift gives up chroma in proportion, toward the
    // pixel's OWN grey and never toward another colour, and the over-the-top
    // guard keeps the luma as every other lift here does.
    //
    // And never below the FACE's own colourfulness (2026-10-23): on the owner's
    // dark skin, with the brow lowered in front of a blown blind, the band
    // above the lashes came out silver - 33% of the cheek's chroma per unit of
    // lightness - and switching the lifts off one at a time over Metro showed
    // each of them taking a share (the key light, the fill's companions, the
    // dark circles). Lit dark skin is still brown. So the give-up stops where
    // the pixel's relative chroma reaches the measured skin mean's: a socket
    // MORE colourful than the face (the red-orange one) still gives up down to
    // the face's, a socket less colourful keeps what it has. `skin` is the
    // mean skin colour; a zero mean leaves the old rule.
    float fx_lift_giveup(vec3 lifted, vec3 skin, float giveUp) {
      const vec3 Wg = vec3(0.2126, 0.7152, 0.0722);
      float Ys = dot(skin, Wg);
      if (Ys < 0.001) return giveUp;
      float Y = max(dot(lifted, Wg), 0.001);
      float relP = length(lifted / Y - vec3(1.0));
      float relS = length(skin / Ys - vec3(1.0));
      if (relP < 1e-4) return 0.0;
      // A mix toward grey by g scales the relative chroma by (1 - g).
      return min(giveUp, clamp(1.0 - relS / relP, 0.0, 1.0));
    }

    vec3 fx_key_lift(vec3 col, float liftK, vec3 skin) {
      const vec3 Wk = vec3(0.2126, 0.7152, 0.0722);
      float lk = max(liftK, 0.0);
      vec3 lifted = col * (1.0 + lk);
      float Y = dot(lifted, Wk);
      lifted = mix(lifted, vec3(Y), fx_lift_giveup(lifted, skin, min(lk, 0.5)));
      float mx = max(lifted.r, max(lifted.g, lifted.b));
      if (mx > 1.0) {
        float Yk = min(Y, 1.0);
        lifted = mix(lifted, vec3(Yk), clamp((mx - 1.0) / max(mx - Yk, 0.0001), 0.0, 1.0));
      }
      return clamp(lifted, 0.0, 1.0);
    }

    float fx_skin_affinity(vec4 f, vec4 fs, float T) {
      vec4 d = f - fs;
      return exp(-dot(d, d) / max(T, 1e-4));
    }

    // Skin rather than hair: the priors `ps` and `ph` (the class shares, with
    // the mesh's core counted as skin) updated by the pixel's colour, Bayes
    // with a Gaussian likelihood at temperature 0.02. Written through ONE
    // exponential of the log likelihood ratio, clamped to +-10, so nothing
    // under- or overflows a mediump float: beyond that ratio the answer is
    // the limit anyway.
    float fx_skin_posterior(vec4 f, vec4 fs, vec4 fh, float ps, float ph) {
      vec4 ds = f - fs;
      vec4 dh = f - fh;
      float lr = clamp((dot(ds, ds) - dot(dh, dh)) * 50.0, -10.0, 10.0);
      return ps / max(ps + ph * exp(lr), 1e-4);
    }

    // Where the colour may decide at all: only where BOTH classes are
    // plausible - the model's own ramp, and the mesh oval where the model
    // says hair - and only as far as the two means can be told apart. Two
    // classes that look alike (a bald head's few hairs against its skin)
    // cannot be separated by looking, and pretending otherwise widened that
    // portrait's hairline from 1 px to 6.
    float fx_class_band(vec4 fs, vec4 fh, float ps, float ph) {
      vec4 d = fs - fh;
      return smoothstep(0.05, 0.25, min(ps, ph)) * smoothstep(0.02, 0.08, dot(d, d));
    }

    // The person's OUTLINE against the room, decided by the picture
    // (2026-10-19). The segmenter's person plane is a guess some frames old
    // (the inference, drop-when-busy, the temporal hold), so the outline it
    // draws is where the person WAS: a grey crescent of the hair's shape left
    // on the wall after a move, and an edge re-guessed against a white wall
    // every inference - the owner's "faded mask lagging behind" and the shake
    // at the skull's edge. The hairline already had its answer - the pixel on
    // screen against two means (fx_skin_posterior, fx_class_band) - and the
    // outline takes the same one with LOCAL means: the picture a little
    // inside the outline along the mask's own normal (`fp`) and a little
    // outside it (`fb`), `pL` the person prior averaged over the same reach.
    // Returns (the pixel's own person posterior, how far it may count): the
    // band is where both sides are plausible AND the two look different.
    // Black hair on a dark wall has no band and keeps the prior, which is
    // also where a stale outline shows least.
    // Takes COLOURS, not features: a dark pixel's chromaticity is its cast
    // amplified (c / Y at Y 0.06 turns a blue tinge into 1.4), so black hair
    // and a dark wall read as "different" through fx_class_feature alone. The
    // outline's feature counts chroma only where there is light to measure it
    // (none under Y 0.03, whole from 0.12); the luma term is the same.
    vec4 fx_outline_feature(vec3 c) {
      const vec3 Wo = vec3(0.2126, 0.7152, 0.0722);
      float Y = max(dot(c, Wo), 0.001);
      float w = smoothstep(0.03, 0.12, Y);
      return vec4(mix(vec3(1.0), c / Y, w), 0.2 * log2(Y / 0.18));
    }

    // `c` the pixel, `cOut` the picture a little outside the outline along
    // the mask's normal, and the PERSON's candidates: `cDeep` the picture well
    // inside (past any stale cap of wall the mask still calls person - the
    // owner's second take: a 40-60 px cap of hair paint around the rising
    // head, where "just inside" was wall too and the first rule had nothing
    // to tell the two sides apart by), and with `haveMeans` the measured hair
    // and skin means. The band is where the prior is uncertain AND every
    // candidate looks unlike the outside: a white shirt by a white wall has a
    // candidate alike the wall and is left to the prior, which is also where
    // a stale outline shows least. The posterior takes the pixel's nearest
    // person candidate against the outside, Bayes over the prior.
    vec2 fx_outline_decide(vec3 c, vec3 cDeep, vec3 cOut, vec3 cHair, vec3 cSkin,
                           float haveMeans, float pL) {
      vec4 f = fx_outline_feature(c);
      vec4 fd = fx_outline_feature(cDeep);
      vec4 fb = fx_outline_feature(cOut);
      vec4 d = fd - fb;
      float sep = dot(d, d);
      vec4 e = f - fd;
      float dP = dot(e, e);
      if (haveMeans > 0.5) {
        vec4 fh = fx_outline_feature(cHair);
        vec4 fs = fx_outline_feature(cSkin);
        vec4 dh = fh - fb;
        vec4 ds = fs - fb;
        sep = min(sep, min(dot(dh, dh), dot(ds, ds)));
        vec4 eh = f - fh;
        vec4 es = f - fs;
        dP = min(dP, min(dot(eh, eh), dot(es, es)));
      }
      vec4 eb = f - fb;
      float dB = dot(eb, eb);
      float pb = 1.0 - pL;
      float band = smoothstep(0.05, 0.25, min(pL, pb)) * smoothstep(0.02, 0.08, sep);
      float lr = clamp((dP - dB) * 50.0, -10.0, 10.0);
      float post = pL / max(pL + pb * exp(lr), 1e-4);
      return vec2(post, band);
    }

    // ── Even: the face's own light and colour, flattened a little ─────────
    //
    // What TikTok's frame has that ours did not (2026-10-01, the owner's two
    // captures of one face in one room, measured patch by patch on landmark
    // discs): the SAME brightness and the same very-low-frequency modelling,
    // and a quarter to a third LESS energy in the band between the two blurs
    // this engine already builds - cheek 21.7 against 16.1, nose tip 29.4
    // against 19.3, in thousandths of OKLab L - with the hot nose and the grey
    // shine pulled toward one skin colour. Smoothing does not reach that band
    // (it works below the fine blur) and the key light is one-sided (it fills
    // shadow against the mean and leaves a hot spot hot). So this is its own
    // operation, in two halves:
    //
    //   LIGHT  the pixel's neighbourhood (the fine blur) pulled toward its
    //          wider surroundings (the coarse one). A RATIO, so it is the same
    //          fraction of a stop on every complexion, and it is mean-preserving
    //          by construction: nothing is steered toward a target brightness,
    //          so it cannot lighten or darken a face. The first cut pulled
    //          toward the measured MEAN skin instead, and darkened every
    //          reference portrait - the mean sits under the lit skin because
    //          brows, beard and shadow are in it.
    //   TONE   the neighbourhood's CHROMATICITY pulled toward the face's own
    //          measured mean, luma untouched. That mean is safe to steer to: a
    //          dark pixel weighs little in an RGB average, so its chromaticity
    //          is the lit skin's. This is what takes the red off a nose and
    //          puts colour back into an ashy highlight.
    //
    // Both act through the BLURS, so the gain is a smooth field: no texture is
    // added or removed, and the pores the smoothing left stay exactly as they
    // were.

    // How much of the difference between a neighbourhood and its surroundings
    // is SHADING: all of it inside 0.3 of a stop, none of it past 0.6. Past
    // that it is a feature or an edge - a nostril, a beard's rim, the hairline
    // - and flattening those is how a face loses its drawing. `r` is a luma
    // ratio, either way up.
    float fx_even_shading(float r) {
      float dev = max(r, 1.0 / max(r, 0.001)) - 1.0;
      return 1.0 - smoothstep(0.23, 0.52, dev);
    }

    // The LIGHT half's gain: Ycoarse over Yfine, raised to `k` of the shading.
    float fx_even_light(float Yfine, float Ycoarse, float k) {
      float r = max(Ycoarse, 0.004) / max(Yfine, 0.004);
      return pow(r, clamp(k, 0.0, 1.0) * fx_even_shading(r));
    }

    // The TONE half's per-channel gain. The caller renormalises luma after it.
    // Bounded both ways (0.6..1.6): a neighbourhood that far from the skin's
    // colour is not skin. And hair is not blotchy skin: more than about
    // 0.7 of a stop under the mean the pull fades, and past 1.4 it is gone, so
    // a black moustache is not tinted toward the cheek beside it.
    vec3 fx_even_tone(vec3 fine, vec3 mean, float k) {
      const vec3 We = vec3(0.2126, 0.7152, 0.0722);
      float Yf = max(dot(fine, We), 0.004);
      float Ym = max(dot(mean, We), 0.004);
      vec3 ratio = clamp((mean / Ym) / max(fine / Yf, vec3(0.05)), vec3(0.6), vec3(1.6));
      float lit = 1.0 - smoothstep(1.62, 2.64, Ym / Yf);
      return mix(vec3(1.0), ratio, clamp(k, 0.0, 1.0) * lit);
    }

    // ── Levels: the frame's own black and white ───────────────────────────
    //
    // What TikTok's frame has in every room and ours had in none (2026-10-02,
    // three sessions, the same phone and spot in the last): its darkest region
    // is two to four times deeper than ours and its whites reach white. Ours
    // arrive veiled - in a bright white room the Samsung's darkest region sat
    // at luma 0.37, hair at 0.39, the wall at 0.93 - and a subtract-and-rescale
    // by the frame's OWN extremes lands on TikTok's numbers for the face, the
    // hair, the pupils and the wall together. The fixed pedestal below
    // (`uDehaze`, three hundredths at the house setting) cannot: the veil is
    // the scene's, and it was a third of the range that morning.
    //
    // `lo` and `hi` are the darkest and brightest REGION of the frame (the
    // coarse blur's extremes, smoothed in time). Not all of the dark end is
    // veil - a frame may simply hold nothing black - so six tenths of it is
    // taken, never more than 0.28; and white is only pulled up to a white that
    // fell a little short (0.88 and over), never invented in a dim room.
    vec2 fx_levels_points(float lo, float hi, float amount) {
      float a = clamp(amount, 0.0, 1.0);
      float black = min(a * 0.6 * max(lo, 0.0), 0.28);
      float white = 1.0 - a * (1.0 - clamp(hi, 0.88, 1.0));
      return vec2(black, white);
    }

    // One colour through those points, ON ITS LUMA: the colour is scaled by
    // what the levels do to its brightness, so its hue and its saturation are
    // what they were. It used to subtract the black from each channel, which is
    // what a veil is physically - and it took the iPhone's daylight skin from a
    // relative chroma of 0.28 to 0.70 and its blue from 0.88 of its green to
    // 0.80 (2026-10-02, the owner's frame, black 0.24): the smallest channel
    // loses the largest share, so every warm colour turns more orange and more
    // vivid the deeper the black. TikTok's frame has the same blacks and none
    // of that colour. The pedestal fades out under twice its own height, as
    // the dehaze's does, so nothing is clipped to one black; over the top the
    // luma is kept and the saturation given up, as the fill does.
    vec3 fx_levels(vec3 c, vec2 pts) {
      const vec3 Wl = vec3(0.2126, 0.7152, 0.0722);
      float black = pts.x;
      float Y = dot(c, Wl);
      // The upper edge is floored so a black of zero is a smoothstep with two
      // distinct edges, not an undefined one; the veil is then zero anyway.
      float veil = black * smoothstep(0.0, max(black * 2.0, 0.0001), Y);
      float Yn = clamp((Y - veil) / max(pts.y - black, 0.25), 0.0, 1.0);
      vec3 o = c * (Yn / max(Y, 0.0001));
      float mx = max(o.r, max(o.g, o.b));
      if (mx > 1.0) o = mix(o, vec3(Yn), clamp((mx - 1.0) / max(mx - Yn, 0.0001), 0.0, 1.0));
      return clamp(o, 0.0, 1.0);
    }

    // Where a luma must stand BEFORE the levels to land on `y` after them:
    // the fill aims at the exposure target as the viewer will see it.
    float fx_levels_before(float y, vec2 pts) {
      return y * max(pts.y - pts.x, 0.25) + pts.x;
    }

    // ── Fill: the exposure the sensor could not give the face ─────────────
    //
    // The camera's exposure loop steers the FACE's mean luma to a target by
    // asking the sensor for more light, and it runs out: in a dim room the
    // shutter cap and the ISO ceiling are reached, and in a room where the
    // wall is lit and the face is not, more exposure blows the wall before it
    // reaches the face (2026-10-01, the owner's room at night: face at OKLab
    // L 0.50 with the wall at 0.83 on the iPhone, and on the Samsung the wall
    // already at 0.96 with the face at 0.51). The fill is the same correction
    // made in the picture, to the face alone: the gain that would take the
    // measured skin mean to the loop's OWN target, so it is exactly 1 once the
    // sensor has got there and takes over only where it could not.
    //
    // One target for every complexion, which is the exposure loop's policy and
    // not a new one, and a GAIN: deep skin comes out as brighter deep skin,
    // never as grey skin. Capped at 2.0 in display values - one stop, and the
    // most the highlight headroom (sensorFaceTarget, both engines) may take
    // off the sensor's face target for the sky's sake, so the two are one
    // number: whatever the sensor is asked to leave, the fill can give back.
    // It was 1.6 while the headroom was capped at a third of a stop, and a
    // third of a stop is nothing against a sky (fx-outdoor-light-plan).
    float fx_face_fill(float Ymean, float target, float amount) {
      float r = clamp(target / max(Ymean, 0.02), 1.0, 2.0);
      return pow(r, clamp(amount, 0.0, 1.0));
    }

    // One pixel's gain under a fill of `g`, by its brightest channel `peak`:
    // `g` in the shadows, easing to exactly 1 at white, so nothing clips, no
    // channel leaves [0, 1] (the hue holds with no guard after it) and the
    // curve never turns over - a plain `g` with a roll-off above 0.7 flattens
    // everything past 0.62 to white at g = 1.6. peak * gain is
    // g x / (1 + (g^3 - 1) x^3)^(1/3): slope g at black, 1 at white,
    // monotone, smooth, and the identity at g = 1.
    float fx_fill_gain(float peak, float g) {
      float x = clamp(peak, 0.0, 1.0);
      float gg = max(g, 1.0);
      return gg / pow(1.0 + (gg * gg * gg - 1.0) * x * x * x, 1.0 / 3.0);
    }
  """

    // GLSL shader source strings for the effect pipeline's GL programs.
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

    /**
     * GLSL ES 1.00 sources (attribute, varying, gl_FragColor) held as raw strings. The leading
     * indentation ends up in the shader source, which GLSL ignores. The averaging shaders ask for
     * highp where the GPU offers it in fragments and fall back to mediump where it does not.
     */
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

    // GLSL sources for the camera effects: the face and body warp helpers and the
    // uniform struct they read.
    private const val WARP_HELPERS = """
    // Distance in SCREEN proportions, not in uv. uv is normalised per axis,
    // so on a portrait frame a "circle" of constant uv distance is a tall
    // ellipse and every radius would be wrong by the frame's aspect ratio -
    // roughly 2.2 on a phone.
    float fx_face_r(vec2 a, vec2 b, float aspect) {
      vec2 d = a - b;
      d.x *= aspect;
      return length(d);
    }

    // 1 at the centre, 0 at the rim, and - the part that matters - zero
    // SLOPE at the rim. A linear falloff leaves a visible crease exactly
    // where the deformation stops, because the derivative jumps.
    float fx_falloff(float r, float radius) {
      if (r >= radius || radius <= 0.0) return 0.0;
      float t = 1.0 - r / radius;
      return t * t;
    }

    // Sample NEARER the centre, so what is near the centre spreads outward.
    // This is an inverse warp: it moves the read position, not the pixel.
    // Signed: a negative amount samples further out, which SHRINKS the
    // feature - that is the whole of "smaller mouth".
    vec2 fx_magnify(vec2 uv, vec2 c, float radius, float amt, float aspect) {
      if (amt == 0.0) return uv;
      float f = fx_falloff(fx_face_r(uv, c, aspect), radius);
      return uv - (uv - c) * f * amt;
    }

    // Sample FURTHER out horizontally, so the feature draws in. Horizontal
    // only: a nose and a jaw are narrowed, never shortened. `!= 0`, not
    // `<= 0` - negative amt draws the feature outward, a wider nose, and a
    // `<= 0` guard silently discards that half.
    vec2 fx_narrow(vec2 uv, vec2 c, float radius, float amt, float aspect) {
      if (amt == 0.0) return uv;
      float f = fx_falloff(fx_face_r(uv, c, aspect), radius);
      uv.x += (uv.x - c.x) * f * amt;
      return uv;
    }

    // Pull the face OUTLINE toward the axis across a horizontal band.
    //
    // A radial narrow about the axis reaches zero a little over one
    // interocular unit out, and a face is about three units wide - so at
    // the jaw and cheek edge, where slimming has to act, it moved a pixel
    // or two. This acts where the outline IS: a Gaussian bump in
    // distance-from-axis centred on `halfW`, times a Gaussian in height.
    //
    // `amt` 1.0 moves the outline by roughly a fifth of an interocular unit
    // per side, about six percent of the face width, which is about where
    // TikTok's slider tops out.
    // `sigmaBelow` is the band's reach BELOW its centre (y grows downward in
    // face space), separate from `sigmaY` above it: the jaw band's Gaussian
    // tail at three quarters of a unit reached the shirt collar and bent it
    // (rendered at full strength, 2026-09-27), and the face ends at the chin.
    // A different sigma each side is continuous at the centre; a step is not.
    vec2 fx_slim_band(vec2 uv, float axisX, float bandY, float halfW,
                      float sigmaY, float amt, float unit, float aspect,
                      float sigmaBelow) {
      if (amt == 0.0 || halfW <= 0.0) return uv;
      float dx = (uv.x - axisX) * aspect;
      float ax = abs(dx);
      float dy = uv.y - bandY;
      float sx = unit * 0.45;
      float ex = ax - halfW;
      float wx = exp(-(ex * ex) / (2.0 * sx * sx));
      float sy = (dy > 0.0) ? sigmaBelow : sigmaY;
      float wy = exp(-(dy * dy) / (2.0 * sy * sy));
      // Containment: the Gaussian's far tail would bend a doorframe two
      // face-widths away.
      float contain = 1.0 - smoothstep(halfW + unit * 0.9, halfW + unit * 1.6, ax);
      // Inner fade, and it is not optional. `dir` flips at the axis, so ANY
      // weight surviving there is a STEP: one column pulled left, the next
      // pulled right, which draws a hard line down the middle of the nose.
      float inner = smoothstep(0.0, halfW * 0.75, ax);
      float shift = amt * unit * 0.22 * wx * wy * contain * inner;
      float dir = (dx < 0.0) ? -1.0 : 1.0;
      uv.x += dir * shift / max(aspect, 0.01);
      return uv;
    }

    // The same idea for the BODY, and deliberately not the same function:
    // every constant in fx_slim_band is a multiple of the interocular
    // distance, about a twentieth of a body's width, so reusing it would
    // put a razor-thin band on the silhouette and contain the warp two
    // eye-widths out - nowhere near the edge it is meant to move.
    //
    // 0.10 rather than the face's 0.22: a body is the largest thing in the
    // frame and the background behind it is furniture and doorframes, so
    // the artefact this technique cannot avoid is at its most visible here.
    // `gate` scales the pull from outside: 1 is none. It was the person mask
    // box-filtered wide for one build (2026-10-08) and the mask's rows bent
    // the background into a staircase; the let-go is the smooth containment
    // below now, which moves only with the HELD width and the face's axis.
    // The horizontal law every body control shares: a SCALE about the body
    // axis inside the body, let go past the edge. `wy` is the control's own
    // vertical profile (a band's bell, or the plateau below the shoulders).
    vec2 fx_body_pull(vec2 uv, float axisX, float halfW, float amt, float scale,
                      float aspect, float wy, float gate) {
      if (amt == 0.0 || halfW <= 0.0 || scale <= 0.0 || wy <= 0.0) return uv;
      float dx = (uv.x - axisX) * aspect;
      float ax = abs(dx);
      // A SCALE about the body axis, not a push at the edge. The pull used to
      // be a Gaussian band centred on the silhouette (2026-10-08, the owner's
      // clip): the chest's middle was left alone and the cloth near the edge
      // compressed hard, so a logo on the chest bent into a curve, and the
      // sampling slid out past the edge for a shoulder-width, smearing a
      // window grid behind a swaying host into horizontal streaks. Now every
      // pixel inside the body is pulled in proportion to its distance from
      // the axis - a uniform narrowing, which is what TikTok's does - and
      // outside the body the pull is held at the edge's value and let go
      // across the containment. Linear in dx through the axis, so there is no
      // seam to fade; `k` stays above -1 across the clamp, so it cannot fold
      // inside.
      float k = amt * 0.10;
      // The inner ramp is never narrower than a third of the body's own unit:
      // a half-width of nearly nothing (a row that was not really measured)
      // would otherwise be a step at the axis (2026-10-05).
      float edge = max(halfW, scale * 0.30);
      float dir = (dx < 0.0) ? -1.0 : 1.0;
      // The let-go ENDS AT THE FRAME'S EDGE on this side. A pull samples
      // outward from the axis, so at the frame's edge it asks for pixels that
      // do not exist and the sampler answers with the last column repeated:
      // horizontal streaks down both sides of a wide body (the owner's take,
      // 2026-10-15, bodySlim 1.87 with the hoodie at the frame's edge, on both
      // sides and the whole height of the torso). So the strip that absorbs
      // the edge's shift is cut to the room between the body's edge and the
      // frame's, and what that room cannot absorb without folding is not
      // pulled at all: the side's pull scales down as the body nears the
      // frame, to nothing where it meets it. The sample at the frame's edge is
      // then the frame's edge, and the picture there is the picture.
      float toFrame = ((dir < 0.0) ? axisX : (1.0 - axisX)) * aspect;
      float c0 = edge + scale * 0.05;
      float room = toFrame - c0;
      if (room <= 0.0) return uv;
      float inside = min(ax, edge);
      float shiftEdge = abs(k) * edge;
      // Containment past the edge, at a CONSTANT slope: the strip that absorbs
      // the edge's shift grows with the shift, three times its width, so a
      // window grid beside the body bows gently at any amount rather than
      // kinking at a strong one (the owner's clip at 1.87, 2026-10-08: the
      // narrowest fold-free strip bent the bars hard). A third of a body unit
      // at the least, so a small amount still lets go softly.
      float cw = min(max(scale * 0.35, shiftEdge * 3.0), room);
      // The strip is never STEEPER than the design's own three-to-one: a strip
      // let down to 1.8 times the shift (the first cut of this rule) kinked a
      // door frame beside an outstretched arm on the owner's next take, the
      // background squeezed to 64% where the old slope kept 75%. So the room
      // decides the SHIFT, never the slope.
      float fit = min(1.0, cw / max(shiftEdge * 3.0, 1e-6));
      float contain = 1.0 - smoothstep(c0, c0 + cw, ax);
      float shift = k * fit * inside * wy * contain * gate;
      uv.x += dir * shift / max(aspect, 0.01);
      return uv;
    }

    // A band: the pull under a bell `sigmaY` tall about `bandY` (shoulders,
    // waist). `gate` scales the pull from outside; 1 is none. It was the person
    // mask box-filtered wide for one build (2026-10-08) and the mask's rows
    // bent the background into a staircase; the let-go is the containment.
    vec2 fx_body_band_gated(vec2 uv, float axisX, float bandY, float halfW,
                            float sigmaY, float amt, float scale, float aspect,
                            float gate) {
      // sigmaY is divided by and is derived from the MEASURED face height,
      // so a profile view or a half-detected oval hands it zero. The result
      // would be a NaN sampling position - not a subtle artefact, the whole
      // frame goes black.
      if (sigmaY <= 0.0) return uv;
      float dy = uv.y - bandY;
      float wy = exp(-(dy * dy) / (2.0 * sigmaY * sigmaY));
      return fx_body_pull(uv, axisX, halfW, amt, scale, aspect, wy, gate);
    }

    // The slim: the pull on a PLATEAU from the shoulders down, rising over
    // `span` about `fromY` and never fading below. A bell down the torso bent
    // every straight line behind the host into a wave (the window grid in the
    // owner's clips, 2026-10-08); with the same narrowing from the shoulders
    // to the bottom of the frame a straight bar stays a straight line, only
    // tilted a little toward the body, which is what TikTok's body slim does.
    vec2 fx_body_scale_below_gated(vec2 uv, float axisX, float fromY, float span,
                                   float halfW, float amt, float scale, float aspect,
                                   float gate) {
      if (span <= 0.0) return uv;
      float wy = smoothstep(fromY - span, fromY + span, uv.y);
      return fx_body_pull(uv, axisX, halfW, amt, scale, aspect, wy, gate);
    }

    vec2 fx_body_band(vec2 uv, float axisX, float bandY, float halfW,
                      float sigmaY, float amt, float scale, float aspect) {
      return fx_body_band_gated(uv, axisX, bandY, halfW, sigmaY, amt, scale, aspect, 1.0);
    }

    // Stretch everything below a line, so legs read longer. The one body
    // control that cannot be contained to the person, and it is honest
    // about that: gating a vertical scale on the mask would shear the floor
    // away from the feet at the silhouette, a worse artefact than the one
    // it avoids. `span` eases the scale in, because a step in a vertical
    // remap is a visible crease across the hips.
    vec2 fx_stretch_below(vec2 uv, float y0, float amt, float span) {
      if (amt == 0.0 || span <= 0.0) return uv;
      float dy = uv.y - y0;
      if (dy <= 0.0) return uv;
      float k = amt * 0.14 * smoothstep(0.0, span, dy);
      uv.y = y0 + dy / (1.0 + k);
      return uv;
    }

    // Sample from a fixed OFFSET inside a falloff, so a feature slides
    // bodily the other way - a chin lengthened, a hairline raised.
    vec2 fx_shift(vec2 uv, vec2 c, float radius, vec2 delta, float aspect) {
      float f = fx_falloff(fx_face_r(uv, c, aspect), radius);
      return uv - delta * f;
    }

    // Grow a falloff radius once a control is pushed past its normal range.
    // A translation inside a fixed falloff folds as soon as the shift
    // outruns the falloff's own gradient. `max(|amt| - 1, 0)` is the point:
    // below 1 this returns `base` EXACTLY, so every existing slider
    // position renders bit-identically. 0.5 is measured, not chosen.
    float fx_reach(float base, float amt) {
      return base * (1.0 + 0.5 * max(abs(amt) - 1.0, 0.0));
    }

    // Rotate the sample position about `c` inside a falloff, so the feature
    // under it turns - an eye's outer corner lifted. Applied in the
    // aspect-corrected space, so a rotation is a rotation on screen rather
    // than a shear.
    vec2 fx_rotate(vec2 uv, vec2 c, float radius, float angle, float aspect) {
      if (angle == 0.0) return uv;
      float f = fx_falloff(fx_face_r(uv, c, aspect), radius);
      if (f <= 0.0) return uv;
      float a = -angle * f;
      vec2 d = uv - c;
      d.x *= aspect;
      float cs = cos(a);
      float sn = sin(a);
      vec2 r = vec2(d.x * cs - d.y * sn, d.x * sn + d.y * cs);
      r.x /= max(aspect, 0.01);
      return c + r;
    }

    // Soft ellipse, 1 at the centre and 0 at the rim. The makeup and
    // under-eye regions are analytic rather than rasterised - a cheek and a
    // dark circle have no contour in the mesh.
    float fx_region(vec2 uv, vec2 c, float rx, float ry, float aspect) {
      vec2 d = uv - c;
      d.x *= aspect;
      float e = (d.x * d.x) / max(rx * rx, 1e-8) + (d.y * d.y) / max(ry * ry, 1e-8);
      return 1.0 - smoothstep(0.45, 1.0, e);
    }

    // The same ellipse fading across ALL of itself - the shape a LUMA op
    // needs. fx_region holds full strength out to two thirds of its radius
    // and then ramps, which is right for pigment and wrong for brightness:
    // under an eye that ramp is about thirty pixels, and thirty pixels is
    // exactly where the eye starts seeing a PATCH instead of a face.
    float fx_region_soft(vec2 uv, vec2 c, float rx, float ry, float aspect) {
      vec2 d = uv - c;
      d.x *= aspect;
      float e = (d.x * d.x) / max(rx * rx, 1e-8) + (d.y * d.y) / max(ry * ry, 1e-8);
      return 1.0 - smoothstep(0.0, 1.0, e);
    }

    // The FACE-LIGHT weight: a wide, very soft ellipse around the whole
    // face, fading out through the neck and the hairline.
    //
    // Every operation that changes BRIGHTNESS rather than texture has to
    // use this and not the skin mask. The mask's edge is a 7-texel ramp,
    // invisible under an edge-aware smoother and glaringly visible under a
    // luma lift - a 10% step along the jaw that moves with every landmark
    // update. So the mask gates what is SMOOTHED; this gates what is LIT.
    float fx_face_light(vec2 uv, FxWarp w) {
      vec2 c = vec2(w.axisX, mix((w.eyeL.y + w.eyeR.y) * 0.5, w.chin.y, 0.55));
      vec2 d = uv - c;
      d.x *= w.aspect;
      float rx = w.unit * 2.0;
      float ry = w.unit * 2.9;
      float e = (d.x * d.x) / max(rx * rx, 1e-8) + (d.y * d.y) / max(ry * ry, 1e-8);
      return 1.0 - smoothstep(0.25, 1.0, e);
    }

    // The light's REACH: a wider, lower ellipse than the face-light, centred
    // about the chin, that covers the neck, the ears, the shoulders' tops and
    // a hand held to the face. It never lights on its own - the composite
    // multiplies it by how skin-like the pixel's colour is against the face's
    // measured mean (fx_lift_membership) - so what it adds to the face-light
    // is the skin NEAR the face that the oval does not know about. Before it,
    // the fill and the key light stopped at the face-light ellipse and a lit
    // face sat on an unlit neck as a patch (the owner's sheets, 2026-10-07).
    float fx_face_reach(vec2 uv, FxWarp w) {
      vec2 c = vec2(w.axisX, mix((w.eyeL.y + w.eyeR.y) * 0.5, w.chin.y, 0.9));
      vec2 d = uv - c;
      d.x *= w.aspect;
      float rx = w.unit * 3.2;
      float ry = w.unit * 4.6;
      float e = (d.x * d.x) / max(rx * rx, 1e-8) + (d.y * d.y) / max(ry * ry, 1e-8);
      return 1.0 - smoothstep(0.3, 1.0, e);
    }

    // The face's CENTRE: a soft ellipse that is whole over the nose, the
    // cheeks and the middle of the forehead and has faded to nothing by the
    // face's own outline. For an op that changes light or colour by reading the
    // picture AROUND a pixel (Even): at the temple that surrounding is half
    // hair or half wall, and the skin mask - an oval grown for the smoothing's
    // sake - still reads 0.96 there. Measured on the bearded portrait at full
    // strength (2026-10-01, the seam detector's difference field): gated by
    // the mask alone, grey temple hair went +42 in red and a spectacle arm
    // went orange, an outline round the face. This fades the op out before it
    // can meet either. Centred just under the eyes rather than where the
    // face-light is, so the middle of the forehead - where shine lives - keeps
    // about six tenths and the hairline under one.
    float fx_face_core(vec2 uv, FxWarp w) {
      vec2 c = vec2(w.axisX, mix((w.eyeL.y + w.eyeR.y) * 0.5, w.chin.y, 0.35));
      return fx_region_soft(uv, c, w.unit * 1.3, w.unit * 1.9, w.aspect);
    }

    // Lid/socket protection for skin recolouring and local shadow fill. Eye
    // masks describe the opening, so they shrink on a blink and leave the lid
    // to be painted like a cheek. This soft region uses eye centres instead;
    // it follows head roll, keeps its size through a blink, and stops above
    // the cheek. Coordinates are aspect-correct face space, y downward.
    float fx_lid_guard(vec2 uv, FxWarp w) {
      if (w.unit <= 0.0) return 0.0;
      vec2 scale = vec2(max(w.aspect, 0.01), 1.0);
      vec2 axis = (w.eyeR - w.eyeL) * scale;
      float eyeDistance = length(axis);
      if (eyeDistance <= 1e-6) return 0.0;
      axis /= eyeDistance;
      vec2 down = vec2(-axis.y, axis.x);
      if (dot((w.mouth - (w.eyeL + w.eyeR) * 0.5) * scale, down) < 0.0) down = -down;
      vec2 dl = (uv - w.eyeL) * scale / max(w.unit, 1e-6);
      vec2 dr = (uv - w.eyeR) * scale / max(w.unit, 1e-6);
      vec2 l = vec2(dot(dl, axis) / 0.48, (dot(dl, down) + 0.08) / 0.32);
      vec2 r = vec2(dot(dr, axis) / 0.48, (dot(dr, down) + 0.08) / 0.32);
      return 1.0 - smoothstep(0.35, 1.0, min(dot(l, l), dot(r, r)));
    }

    // Soft capsule between two points - the shape of a nasolabial fold and
    // of a contour stroke.
    float fx_capsule(vec2 uv, vec2 a, vec2 b, float r, float aspect) {
      vec2 p = uv;  p.x *= aspect;
      vec2 A = a;   A.x *= aspect;
      vec2 B = b;   B.x *= aspect;
      vec2 ab = B - A;
      float t = clamp(dot(p - A, ab) / max(dot(ab, ab), 1e-8), 0.0, 1.0);
      float d = length(p - (A + ab * t));
      return 1.0 - smoothstep(r * 0.5, r, d);
    }

    // Reshape the face by warping where the frame is READ, not by moving a
    // mesh. The usual implementation displaces the vertices of a dense
    // grid; this does the inverse in the fragment shader, which avoids the
    // two things that make the mesh version look bad - tearing between
    // triangles, and a grid too coarse to describe an eyelid.
    //
    // The multipliers are small and capped deliberately. Warping drags the
    // BACKGROUND along with the face - inherent to the technique, not a bug
    // in it - so these are tuned for "flattering and unnoticed".
    vec2 fx_reshape_gated(vec2 uv, FxWarp w, float bodyGate) {
      if (w.enabled < 0.5 || w.unit <= 0.0) return uv;
      vec2 p = uv;
      float ux = w.unit / max(w.aspect, 0.01);

      // Body FIRST, and the order is not free. This is an inverse warp:
      // each step maps a position one stage back toward the source, and
      // every face control point below is in SOURCE space. Running the body
      // last would ask fx_magnify to find an eye where the head shrink had
      // just moved it.
      float headH = w.chin.y - w.top.y;
      if (headH > 0.0) {
        p = fx_stretch_below(p, w.hipY, w.legs, headH * 1.2);
        vec2 headC = vec2(w.axisX, mix(w.top.y, w.chin.y, 0.5));
        p = fx_magnify(p, headC, headH * 1.15, w.headSize * 0.10, w.aspect);
        p = fx_body_band_gated(p, w.bodyAxisX, w.shoulderY, w.hwShoulder,
                               headH * 0.6, w.shoulders, w.bodyScale, w.aspect, bodyGate);
        // The slim is a BELL down the torso, not the plateau fx_body_scale_below
        // offers: the owner's window clip (2026-10-08, body6) showed that a
        // plateau bends every DIAGONAL line behind the host from the shoulders
        // to the bottom of the frame - a bar is only straight under a sideways
        // displacement if it is vertical - and a bell keeps the bend to the
        // torso's height. The plateau stays for a frame with a plain wall.
        p = fx_body_band_gated(p, w.bodyAxisX, w.torsoY, w.hwTorso,
                               headH * 1.4, w.bodySlim, w.bodyScale, w.aspect, bodyGate);
        p = fx_body_band_gated(p, w.bodyAxisX, w.waistY, w.hwWaist,
                               headH * 0.7, w.waist, w.bodyScale, w.aspect, bodyGate);
      }

      // Nothing below reaches past four units of the face's centre (the
      // forehead's reach above `top`, the slim bands' Gaussians under a
      // thousandth there); the face ops at every pixel of the frame cost an
      // iPhone 12 about 5 ms a frame (2026-10-20). FxShaders.swift's twin
      // skips the same pixels, so the two agree everywhere.
      vec2 df = vec2((p.x - w.axisX) / ux, (p.y - mix(w.top.y, w.chin.y, 0.5)) / w.unit);
      if (dot(df, df) > 16.0) return p;

      // Eyes: distance first, then size, so the enlarged eye is centred on
      // where it was moved to rather than where it was.
      if (w.eyeDistance != 0.0) {
        float sL = (w.axisX > w.eyeL.x) ? 1.0 : -1.0;
        float sR = (w.axisX > w.eyeR.x) ? 1.0 : -1.0;
        float dx = w.eyeDistance * 0.14 * ux;
        float eyeR0 = fx_reach(w.unit * 0.7, w.eyeDistance);
        p = fx_shift(p, w.eyeL, eyeR0, vec2(-sL * dx, 0.0), w.aspect);
        p = fx_shift(p, w.eyeR, eyeR0, vec2(-sR * dx, 0.0), w.aspect);
      }
      p = fx_magnify(p, w.eyeL, w.unit * 0.55, w.eyeSize * 0.22, w.aspect);
      p = fx_magnify(p, w.eyeR, w.unit * 0.55, w.eyeSize * 0.22, w.aspect);
      if (w.eyeTilt != 0.0) {
        // 0.12 rad (about 7 degrees) at full slider - more reads as a mask
        // slipping.
        float ang = w.eyeTilt * 0.12;
        float sL = (w.eyeL.x < w.eyeR.x) ? 1.0 : -1.0;
        p = fx_rotate(p, w.eyeL, w.unit * 0.6,  sL * ang, w.aspect);
        p = fx_rotate(p, w.eyeR, w.unit * 0.6, -sL * ang, w.aspect);
      }

      // Nose.
      p = fx_narrow(p, w.nose, w.unit * 0.5, w.noseSlim * 0.22, w.aspect);
      // `!= 0`, and the guard above `fx_narrow` says why: a negative amount
      // draws the bridge OUTWARD - a wider nose - and a `> 0` guard silently
      // discards that half. This was the last survivor of the 2026-09-04
      // fix: six shape controls were one-way, five were opened, and this one
      // was missed. Everything else already treated it as two-way -
      // `retouch.ts` marks it bipolar, the panel draws it two-sided, and
      // `AUTHORING_RETOUCH_RANGES` allows -4 - so the negative half was
      // accepted at every layer and thrown away in the last one.
      if (w.noseBridge != 0.0) {
        float eyeY = (w.eyeL.y + w.eyeR.y) * 0.5;
        vec2 bridge = vec2(w.axisX, mix(eyeY, w.nose.y, 0.45));
        p = fx_narrow(p, bridge, w.unit * 0.42, w.noseBridge * 0.22, w.aspect);
      }
      if (w.noseLength != 0.0) {
        // Longer: the pixels below the tip show the tip, i.e. sample from
        // ABOVE. delta is subtracted, so +y here.
        p = fx_shift(p, w.nose, fx_reach(w.unit * 0.55, w.noseLength),
                     vec2(0.0, w.noseLength * 0.14 * w.unit), w.aspect);
      }

      // Mouth.
      p = fx_magnify(p, w.mouth, w.unit * 0.65, w.mouthSize * 0.18, w.aspect);

      // Face shape: three bands, each centred on the face's OWN OUTLINE at
      // that height. Top to bottom, so each band's result feeds the next.
      float cheekY = mix((w.eyeL.y + w.eyeR.y) * 0.5, w.nose.y, 0.6);
      float jawY = mix(w.mouth.y, w.chin.y, 0.6);
      // Below each band: the cheek band runs on into the mouth band, the
      // mouth band into the jaw's, and the jaw band ENDS at the chin - the
      // collar is about a unit and a half below jawY and must not move.
      p = fx_slim_band(p, w.axisX, cheekY, w.hwCheek, w.unit * 0.7,
                       w.cheekbones, w.unit, w.aspect, w.unit * 0.7);
      p = fx_slim_band(p, w.axisX, w.mouth.y, w.hwMouth, w.unit * 1.0,
                       w.faceSlim, w.unit, w.aspect, w.unit * 0.6);
      p = fx_slim_band(p, w.axisX, jawY, w.hwJaw, w.unit * 0.75,
                       w.jawSlim, w.unit, w.aspect, w.unit * 0.4);

      // Chin and forehead.
      if (w.chinLength != 0.0) {
        p = fx_shift(p, w.chin, fx_reach(w.unit * 1.0, w.chinLength),
                     vec2(0.0, w.chinLength * 0.20 * w.unit), w.aspect);
      }
      if (w.forehead != 0.0) {
        // Higher hairline: the old hairline shows skin from BELOW it, i.e.
        // sample from larger y - the opposite sign to the chin.
        p = fx_shift(p, w.top, fx_reach(w.unit * 1.3, w.forehead),
                     vec2(0.0, -w.forehead * 0.18 * w.unit), w.aspect);
      }
      return p;
    }

    vec2 fx_reshape(vec2 uv, FxWarp w) {
      return fx_reshape_gated(uv, w, 1.0);
    }

  """

    private const val WARP_STRUCT = """
    struct FxWarp {
      vec2 eyeL; vec2 eyeR; vec2 nose; vec2 chin; vec2 mouth;
      vec2 cornerL; vec2 cornerR; vec2 top; vec2 cheekL; vec2 cheekR;
      float axisX;       // the face's vertical centre line
      float unit;        // interocular distance: EVERY radius is a multiple
      float eyeSize; float noseSlim; float jawSlim;
      float aspect;      // scene width / height, for isotropic distance
      float enabled;
      float faceSlim; float cheekbones; float chinLength; float forehead;
      float eyeDistance; float noseLength; float mouthSize;
      float hwCheek; float hwMouth; float hwJaw;
      float noseBridge; float eyeTilt;
      float bodySlim; float waist; float shoulders; float legs; float headSize;
      float shoulderY; float torsoY; float waistY; float hipY;
      float hwShoulder; float hwTorso; float hwWaist;
      float bodyAxisX; float bodyScale;
      // MSL's trailing `_padW` is deliberately absent: it keeps `sizeof` a
      // multiple of 8 across a Swift/Metal boundary that has to agree
      // byte for byte. A GLSL uniform struct is addressed by NAME, so
      // there is no layout to pad and a member nothing writes would be a
      // uniform location that always reads -1.
    };
    uniform FxWarp w;
  """

    /**
     * Box pass of the guided filter. Output: (meanI, meanII); the local variance
     * is reconstructed from them in GUIDED_COEFF_FS.
     */
    val GUIDED_BOX_FS = """
    #ifdef GL_FRAGMENT_PRECISION_HIGH
    precision highp float;
    #else
    precision mediump float;
    #endif
    varying vec2 vTexCoord;
    uniform sampler2D uTex;
    uniform vec2 uTexel;
    
    vec2 fx_box5(sampler2D src, vec2 uv, vec2 texel) {
      vec2 s = texture2D(src, uv).rg * (1.0 / 9.0);
      s += texture2D(src, uv + texel * 1.5).rg * (2.0 / 9.0);
      s += texture2D(src, uv - texel * 1.5).rg * (2.0 / 9.0);
      s += texture2D(src, uv + texel * 3.5).rg * (2.0 / 9.0);
      s += texture2D(src, uv - texel * 3.5).rg * (2.0 / 9.0);
      return s;
    }
  
    void main() { gl_FragColor = vec4(fx_box5(uTex, vTexCoord, uTexel), 0.0, 1.0); }
  """

    /** Guided filter coefficients (a, b) from the boxed moments. */
    val GUIDED_COEFF_FS = """
    #ifdef GL_FRAGMENT_PRECISION_HIGH
    precision highp float;
    #else
    precision mediump float;
    #endif
    varying vec2 vTexCoord;
    uniform sampler2D uTex;
    uniform vec2 uTexel;
    uniform float uEpsilon;
    
    vec2 fx_box5(sampler2D src, vec2 uv, vec2 texel) {
      vec2 s = texture2D(src, uv).rg * (1.0 / 9.0);
      s += texture2D(src, uv + texel * 1.5).rg * (2.0 / 9.0);
      s += texture2D(src, uv - texel * 1.5).rg * (2.0 / 9.0);
      s += texture2D(src, uv + texel * 3.5).rg * (2.0 / 9.0);
      s += texture2D(src, uv - texel * 3.5).rg * (2.0 / 9.0);
      return s;
    }
  
    void main() {
      vec2 m = fx_box5(uTex, vTexCoord, uTexel);
      float meanI = m.x;
      float meanII = m.y;
      float var0 = max(meanII - meanI * meanI, 0.0);
      float a = var0 / (var0 + uEpsilon);
      float b = meanI * (1.0 - a);
      gl_FragColor = vec4(a, b, 0.0, 1.0);
    }
  """

    /** Composite: one shader pass fuses beauty, grade, LUT, makeup, retouch. */
    val COMP_FS = """
    
    #ifdef GL_FRAGMENT_PRECISION_HIGH
    precision highp float;
    #else
    precision mediump float;
    #endif
  
    varying vec2 vTexCoord;

    // The guided smoothing path's luma mix against the gaussian's, measured
    // on real captures (see the guided branch below). 0.55 matched the two
    // paths on the Samsung's 720 px capture; on the iPhone's own capture
    // (dim room, more grain) the guided path at 0.55 kept 68-78% of cheek
    // texture at Natural where the gaussian kept 56-63%, and the owner saw
    // the iPhone as the less smooth phone. 0.85 puts the iPhone's Natural at
    // the gaussian's removal on that face (2026-09-27, evening). The two
    // captures disagree because their grain differs; the number follows the
    // phone people compare against. GUIDED_AMT_SCALE in FxShaders.swift is
    // the same number.
    #define GUIDED_AMT_SCALE 0.85
    // The bilateral path's luma mix against the gaussian's, the same kind of
    // number, measured headlessly on the reference portraits
    // (clients/packages/fx-web/tools/smoothing.py, 2026-10-01): at one
    // slider position the bilateral base under the same edge guard kept 74.8%
    // of the flat skin's texture where the gaussian kept 72.2%, and
    // (1 - 0.722) / (1 - 0.748) is this - so Smooth on a phone without
    // half-float targets removes what it removed before, with the edges
    // kept (90% against 85%).
    #define BILATERAL_AMT_SCALE 1.1
    uniform sampler2D uScene;
    uniform sampler2D uBlur;        // the fine Gaussian - beauty's base
    uniform sampler2D uLut;
    uniform sampler2D uMask;        // person (r); with the multi-class model also
                                    // hair (g), clothes (b), skin (a)
    uniform sampler2D uBgBlur;      // the COARSE blur: bokeh, clarity, shading
    uniform sampler2D uGuided;      // (a, b) of the guided filter
    uniform sampler2D uBilateral;   // luma of the separable bilateral: the 8-bit base
    uniform sampler2D uSkinMask;    // skin / eye / mouth / lip
    uniform sampler2D uSkinFeatures; // the same, after ONE texel of blur: crisp
                                     // features for region grading
    uniform sampler2D uSkinAvg;     // 1x1 mean skin colour; read with fx_mean
    uniform sampler2D uBgImage;     // green screen: a still or a clip
    uniform sampler2D uSceneAvg;    // 1x1 mean LIGHT colour; read with fx_mean
    uniform sampler2D uFaceUV;      // canonical face uv (rg) + coverage (a)
    uniform sampler2D uMakeup;      // authored makeup atlas
    uniform sampler2D uMorph;       // authored displacement field

    uniform float uBeauty;
    uniform float uBright;
    uniform float uContrast;
    uniform float uSat;
    uniform int uFilter;
    uniform float uLutIntensity;
    // The grade's colour under the veil, 1 clear .. 0 veiled (fx_grade_chroma).
    uniform float uGradeChroma;
    uniform float uHasLut;
    uniform float uGrade;
    uniform float uDehaze;
    // `noiseClean`: the sensor's noise taken out of flat areas, frame-wide.
    uniform float uClean;
    // Levels: how much of the frame's own black and white to take (0..1), and
    // the darkest and brightest region the engine measured (fx_levels_points).
    uniform float uLevels;
    uniform float uLevelsLo;
    uniform float uLevelsHi;
    // Region grading: 1 when any region is active. Then TWO vec4 per region,
    // in effects/regions.py's order (skin, hair, clothes, background, body,
    // lips, eyes, brows, teeth):
    //   uRegion[2i]   exposure stops, contrast, chroma, hue degrees
    //   uRegion[2i+1] tint a, tint b (a VECTOR per unit L), texture, active
    // The native side turns the recipe's tint angle into the vector.
    uniform float uRegionsOn;
    uniform vec4 uRegion0;
    uniform vec4 uRegion1;
    uniform vec4 uRegion2;
    uniform vec4 uRegion3;
    uniform vec4 uRegion4;
    uniform vec4 uRegion5;
    uniform vec4 uRegion6;
    uniform vec4 uRegion7;
    uniform vec4 uRegion8;
    uniform vec4 uRegion9;
    uniform vec4 uRegion10;
    uniform vec4 uRegion11;
    uniform vec4 uRegion12;
    uniform vec4 uRegion13;
    uniform vec4 uRegion14;
    uniform vec4 uRegion15;
    uniform vec4 uRegion16;
    uniform vec4 uRegion17;
    uniform float uClarity;
    uniform float uGrain;
    uniform float uGrainSize;
    uniform float uVignette;
    uniform float uFrameSeed;
    uniform vec2 uFrameSize;
    uniform float uBackgroundBlur;
    uniform float uBackgroundReplace;
    uniform float uHasBgImage;
    uniform vec2 uBgScale;
    uniform float uHasMask;
    // Scene uv -> mask uv: (uv - 0.5) * uMaskMap + 0.5. (1,1) when the mask is
    // cut from the scene itself (the readback path, fx-web). On Android's own
    // analysis stream the mask is the camera's upright picture, and this is
    // the aspect-fill scale with the mirror as its x sign - the same mapping
    // the face mesh takes, inverted.
    uniform vec2 uMaskMap;
    // The mask read SHIFTED by how far the face has moved, in scene uv, since
    // the frame the mask was cut from (2026-10-17): the classes are a few
    // frames old, and read where the face was they painted the hair a
    // head-width behind a moving head. (0, 0) for a still, a scene-cut mask,
    // or no face. The engines set it; a look cannot.
    uniform vec2 uMaskShift;
    // Where the PERSON is drawn, in output texture space (x, y, w, h; y up):
    // TikTok's green screen, where you pinch yourself smaller and drag
    // yourself over a full-screen background. (0,0,1,1) is full size - the
    // identity, and the value whenever no background is being drawn.
    uniform vec4 uPersonRect;
    uniform float uHasHair;
    // The mean HAIR colour (HAIR_AVG_FS), held like uSkinAvg, and
    // how far the colour may decide skin against hair (0 = the classes and
    // the mesh alone, as before 2026-09-30).
    uniform sampler2D uHairAvg;
    uniform float uHasHairAvg;
    uniform float uSkinAffinity;
    uniform float uSkinBeauty;
    uniform float uHasSkinMask;
    uniform float uHasSkinAvg;
    uniform float uHasSceneAvg;
    uniform float uHasFaceUV;
    uniform float uUseGuided;
    uniform float uUseBilateral;    // the guided filter refused (no half-float), BILATERAL_FS ran
    uniform float uMaskFloor;
    // The neck, by colour rather than by geometry. See the block in main().
    uniform float uSkinExtend;      // the studio's mask-tuning override of uSkinReach
    uniform float uSkinReach;       // retouch `reach`: smoothing past the face oval, by colour
    // lighting
    uniform float uFaceWhiteBalance;
    uniform float uSceneWhiteBalance;
    uniform float uKeyLight;
    uniform float uSkinBrighten;
    // Even: the band between the two blurs flattened on skin, and the skin's
    // chromaticity pulled toward its own mean (fx_even_light, fx_even_tone).
    uniform float uSkinEven;
    // Texture, 0..1: the share of the FINE band (pores, hairs, the lines a
    // face is read by) that Smooth gives back. The smoothing block says why
    // a clean look wants this high and Smooth still on.
    uniform float uSkinTexture;
    // Sharpen, 0..1: a cored unsharp mask on luma over the whole frame, kept
    // off smoothed skin and eased at hard edges. After the clean and before
    // the grade; the sharpen block says what was measured.
    uniform float uSharpen;
    // Hair guard, 0..1: a region of dense dark strands - a moustache, a beard,
    // a brow, the hairline - kept out of everything the skin mask lets in,
    // whatever the mask's geometry says. The guard block says why.
    uniform float uHairGuard;
    // One scene texel in uv (the hair guard reads a ring of the scene).
    uniform vec2 uSceneTexel;
    // Light reach, 0..1: how far the fill, the key light and the brighten may
    // reach past the face-light ellipse onto skin-coloured pixels near the
    // face (fx_face_reach x fx_lift_membership). 0 is the old behaviour: a
    // lit face on an unlit neck.
    uniform float uLightReach;
    // Fill: the face lifted toward the exposure loop's own target, where the
    // sensor could not take it there (fx_face_fill, fx_fill_gain).
    uniform float uFaceFill;
    uniform float uFaceFillTarget;
    // retouch
    uniform float uBlemish;
    uniform float uBlemishThreshold;
    uniform float uDarkCircles;
    uniform float uSmileLines;
    uniform float uEyeBrighten;
    uniform float uTeethWhiten;
    // makeup
    uniform float uLipstick;
    uniform vec3 uLipColor;
    uniform float uBlush;
    uniform vec3 uBlushColor;
    uniform float uContour;
    uniform float uBrows;
    uniform float uEyeliner;
    uniform float uEyeshadow;
    uniform vec3 uShadowColor;
    uniform float uLashes;
    uniform float uHairColor;
    uniform vec3 uHairShade;
    // authored content
    uniform float uMakeupAtlas;
    uniform float uHasMakeupAtlas;
    uniform float uMorphAtlas;
    uniform float uHasMorphAtlas;
    // diagnostics
    uniform float uDebugMask;
    uniform float uDebugFaceUV;
    uniform int uDebugGate;
    // Unnamed slots a hot-loaded shader can read as whatever it likes, so
    // an experiment does not need a new uniform - which on this engine is
    // still a build, because a uniform is declared in Kotlin and in GLSL
    // and the two must agree.
    uniform vec4 uDev0;
    uniform vec4 uDev1;

    
    struct FxWarp {
      vec2 eyeL; vec2 eyeR; vec2 nose; vec2 chin; vec2 mouth;
      vec2 cornerL; vec2 cornerR; vec2 top; vec2 cheekL; vec2 cheekR;
      float axisX;       // the face's vertical centre line
      float unit;        // interocular distance: EVERY radius is a multiple
      float eyeSize; float noseSlim; float jawSlim;
      float aspect;      // scene width / height, for isotropic distance
      float enabled;
      float faceSlim; float cheekbones; float chinLength; float forehead;
      float eyeDistance; float noseLength; float mouthSize;
      float hwCheek; float hwMouth; float hwJaw;
      float noseBridge; float eyeTilt;
      float bodySlim; float waist; float shoulders; float legs; float headSize;
      float shoulderY; float torsoY; float waistY; float hipY;
      float hwShoulder; float hwTorso; float hwWaist;
      float bodyAxisX; float bodyScale;
      // MSL's trailing `_padW` is deliberately absent: it keeps `sizeof` a
      // multiple of 8 across a Swift/Metal boundary that has to agree
      // byte for byte. A GLSL uniform struct is addressed by NAME, so
      // there is no layout to pad and a member nothing writes would be a
      // uniform location that always reads -1.
    };
    uniform FxWarp w;
  
    
    // Distance in SCREEN proportions, not in uv. uv is normalised per axis,
    // so on a portrait frame a "circle" of constant uv distance is a tall
    // ellipse and every radius would be wrong by the frame's aspect ratio -
    // roughly 2.2 on a phone.
    float fx_face_r(vec2 a, vec2 b, float aspect) {
      vec2 d = a - b;
      d.x *= aspect;
      return length(d);
    }

    // 1 at the centre, 0 at the rim, and - the part that matters - zero
    // SLOPE at the rim. A linear falloff leaves a visible crease exactly
    // where the deformation stops, because the derivative jumps.
    float fx_falloff(float r, float radius) {
      if (r >= radius || radius <= 0.0) return 0.0;
      float t = 1.0 - r / radius;
      return t * t;
    }

    // Sample NEARER the centre, so what is near the centre spreads outward.
    // This is an inverse warp: it moves the read position, not the pixel.
    // Signed: a negative amount samples further out, which SHRINKS the
    // feature - that is the whole of "smaller mouth".
    vec2 fx_magnify(vec2 uv, vec2 c, float radius, float amt, float aspect) {
      if (amt == 0.0) return uv;
      float f = fx_falloff(fx_face_r(uv, c, aspect), radius);
      return uv - (uv - c) * f * amt;
    }

    // Sample FURTHER out horizontally, so the feature draws in. Horizontal
    // only: a nose and a jaw are narrowed, never shortened. `!= 0`, not
    // `<= 0` - negative amt draws the feature outward, a wider nose, and a
    // `<= 0` guard silently discards that half.
    vec2 fx_narrow(vec2 uv, vec2 c, float radius, float amt, float aspect) {
      if (amt == 0.0) return uv;
      float f = fx_falloff(fx_face_r(uv, c, aspect), radius);
      uv.x += (uv.x - c.x) * f * amt;
      return uv;
    }

    // Pull the face OUTLINE toward the axis across a horizontal band.
    //
    // A radial narrow about the axis reaches zero a little over one
    // interocular unit out, and a face is about three units wide - so at
    // the jaw and cheek edge, where slimming has to act, it moved a pixel
    // or two. This acts where the outline IS: a Gaussian bump in
    // distance-from-axis centred on `halfW`, times a Gaussian in height.
    //
    // `amt` 1.0 moves the outline by roughly a fifth of an interocular unit
    // per side, about six percent of the face width, which is about where
    // TikTok's slider tops out.
    // `sigmaBelow` is the band's reach BELOW its centre (y grows downward in
    // face space), separate from `sigmaY` above it: the jaw band's Gaussian
    // tail at three quarters of a unit reached the shirt collar and bent it
    // (rendered at full strength, 2026-09-27), and the face ends at the chin.
    // A different sigma each side is continuous at the centre; a step is not.
    vec2 fx_slim_band(vec2 uv, float axisX, float bandY, float halfW,
                      float sigmaY, float amt, float unit, float aspect,
                      float sigmaBelow) {
      if (amt == 0.0 || halfW <= 0.0) return uv;
      float dx = (uv.x - axisX) * aspect;
      float ax = abs(dx);
      float dy = uv.y - bandY;
      float sx = unit * 0.45;
      float ex = ax - halfW;
      float wx = exp(-(ex * ex) / (2.0 * sx * sx));
      float sy = (dy > 0.0) ? sigmaBelow : sigmaY;
      float wy = exp(-(dy * dy) / (2.0 * sy * sy));
      // Containment: the Gaussian's far tail would bend a doorframe two
      // face-widths away.
      float contain = 1.0 - smoothstep(halfW + unit * 0.9, halfW + unit * 1.6, ax);
      // Inner fade, and it is not optional. `dir` flips at the axis, so ANY
      // weight surviving there is a STEP: one column pulled left, the next
      // pulled right, which draws a hard line down the middle of the nose.
      float inner = smoothstep(0.0, halfW * 0.75, ax);
      float shift = amt * unit * 0.22 * wx * wy * contain * inner;
      float dir = (dx < 0.0) ? -1.0 : 1.0;
      uv.x += dir * shift / max(aspect, 0.01);
      return uv;
    }

    // The same idea for the BODY, and deliberately not the same function:
    // every constant in fx_slim_band is a multiple of the interocular
    // distance, about a twentieth of a body's width, so reusing it would
    // put a razor-thin band on the silhouette and contain the warp two
    // eye-widths out - nowhere near the edge it is meant to move.
    //
    // 0.10 rather than the face's 0.22: a body is the largest thing in the
    // frame and the background behind it is furniture and doorframes, so
    // the artefact this technique cannot avoid is at its most visible here.
    // `gate` scales the pull from outside: 1 is none. It was the person mask
    // box-filtered wide for one build (2026-10-08) and the mask's rows bent
    // the background into a staircase; the let-go is the smooth containment
    // below now, which moves only with the HELD width and the face's axis.
    // The horizontal law every body control shares: a SCALE about the body
    // axis inside the body, let go past the edge. `wy` is the control's own
    // vertical profile (a band's bell, or the plateau below the shoulders).
    vec2 fx_body_pull(vec2 uv, float axisX, float halfW, float amt, float scale,
                      float aspect, float wy, float gate) {
      if (amt == 0.0 || halfW <= 0.0 || scale <= 0.0 || wy <= 0.0) return uv;
      float dx = (uv.x - axisX) * aspect;
      float ax = abs(dx);
      // A SCALE about the body axis, not a push at the edge. The pull used to
      // be a Gaussian band centred on the silhouette (2026-10-08, the owner's
      // clip): the chest's middle was left alone and the cloth near the edge
      // compressed hard, so a logo on the chest bent into a curve, and the
      // sampling slid out past the edge for a shoulder-width, smearing a
      // window grid behind a swaying host into horizontal streaks. Now every
      // pixel inside the body is pulled in proportion to its distance from
      // the axis - a uniform narrowing, which is what TikTok's does - and
      // outside the body the pull is held at the edge's value and let go
      // across the containment. Linear in dx through the axis, so there is no
      // seam to fade; `k` stays above -1 across the clamp, so it cannot fold
      // inside.
      float k = amt * 0.10;
      // The inner ramp is never narrower than a third of the body's own unit:
      // a half-width of nearly nothing (a row that was not really measured)
      // would otherwise be a step at the axis (2026-10-05).
      float edge = max(halfW, scale * 0.30);
      float dir = (dx < 0.0) ? -1.0 : 1.0;
      // The let-go ENDS AT THE FRAME'S EDGE on this side. A pull samples
      // outward from the axis, so at the frame's edge it asks for pixels that
      // do not exist and the sampler answers with the last column repeated:
      // horizontal streaks down both sides of a wide body (the owner's take,
      // 2026-10-15, bodySlim 1.87 with the hoodie at the frame's edge, on both
      // sides and the whole height of the torso). So the strip that absorbs
      // the edge's shift is cut to the room between the body's edge and the
      // frame's, and what that room cannot absorb without folding is not
      // pulled at all: the side's pull scales down as the body nears the
      // frame, to nothing where it meets it. The sample at the frame's edge is
      // then the frame's edge, and the picture there is the picture.
      float toFrame = ((dir < 0.0) ? axisX : (1.0 - axisX)) * aspect;
      float c0 = edge + scale * 0.05;
      float room = toFrame - c0;
      if (room <= 0.0) return uv;
      float inside = min(ax, edge);
      float shiftEdge = abs(k) * edge;
      // Containment past the edge, at a CONSTANT slope: the strip that absorbs
      // the edge's shift grows with the shift, three times its width, so a
      // window grid beside the body bows gently at any amount rather than
      // kinking at a strong one (the owner's clip at 1.87, 2026-10-08: the
      // narrowest fold-free strip bent the bars hard). A third of a body unit
      // at the least, so a small amount still lets go softly.
      float cw = min(max(scale * 0.35, shiftEdge * 3.0), room);
      // The strip is never STEEPER than the design's own three-to-one: a strip
      // let down to 1.8 times the shift (the first cut of this rule) kinked a
      // door frame beside an outstretched arm on the owner's next take, the
      // background squeezed to 64% where the old slope kept 75%. So the room
      // decides the SHIFT, never the slope.
      float fit = min(1.0, cw / max(shiftEdge * 3.0, 1e-6));
      float contain = 1.0 - smoothstep(c0, c0 + cw, ax);
      float shift = k * fit * inside * wy * contain * gate;
      uv.x += dir * shift / max(aspect, 0.01);
      return uv;
    }

    // A band: the pull under a bell `sigmaY` tall about `bandY` (shoulders,
    // waist). `gate` scales the pull from outside; 1 is none. It was the person
    // mask box-filtered wide for one build (2026-10-08) and the mask's rows
    // bent the background into a staircase; the let-go is the containment.
    vec2 fx_body_band_gated(vec2 uv, float axisX, float bandY, float halfW,
                            float sigmaY, float amt, float scale, float aspect,
                            float gate) {
      // sigmaY is divided by and is derived from the MEASURED face height,
      // so a profile view or a half-detected oval hands it zero. The result
      // would be a NaN sampling position - not a subtle artefact, the whole
      // frame goes black.
      if (sigmaY <= 0.0) return uv;
      float dy = uv.y - bandY;
      float wy = exp(-(dy * dy) / (2.0 * sigmaY * sigmaY));
      return fx_body_pull(uv, axisX, halfW, amt, scale, aspect, wy, gate);
    }

    // The slim: the pull on a PLATEAU from the shoulders down, rising over
    // `span` about `fromY` and never fading below. A bell down the torso bent
    // every straight line behind the host into a wave (the window grid in the
    // owner's clips, 2026-10-08); with the same narrowing from the shoulders
    // to the bottom of the frame a straight bar stays a straight line, only
    // tilted a little toward the body, which is what TikTok's body slim does.
    vec2 fx_body_scale_below_gated(vec2 uv, float axisX, float fromY, float span,
                                   float halfW, float amt, float scale, float aspect,
                                   float gate) {
      if (span <= 0.0) return uv;
      float wy = smoothstep(fromY - span, fromY + span, uv.y);
      return fx_body_pull(uv, axisX, halfW, amt, scale, aspect, wy, gate);
    }

    vec2 fx_body_band(vec2 uv, float axisX, float bandY, float halfW,
                      float sigmaY, float amt, float scale, float aspect) {
      return fx_body_band_gated(uv, axisX, bandY, halfW, sigmaY, amt, scale, aspect, 1.0);
    }

    // Stretch everything below a line, so legs read longer. The one body
    // control that cannot be contained to the person, and it is honest
    // about that: gating a vertical scale on the mask would shear the floor
    // away from the feet at the silhouette, a worse artefact than the one
    // it avoids. `span` eases the scale in, because a step in a vertical
    // remap is a visible crease across the hips.
    vec2 fx_stretch_below(vec2 uv, float y0, float amt, float span) {
      if (amt == 0.0 || span <= 0.0) return uv;
      float dy = uv.y - y0;
      if (dy <= 0.0) return uv;
      float k = amt * 0.14 * smoothstep(0.0, span, dy);
      uv.y = y0 + dy / (1.0 + k);
      return uv;
    }

    // Sample from a fixed OFFSET inside a falloff, so a feature slides
    // bodily the other way - a chin lengthened, a hairline raised.
    vec2 fx_shift(vec2 uv, vec2 c, float radius, vec2 delta, float aspect) {
      float f = fx_falloff(fx_face_r(uv, c, aspect), radius);
      return uv - delta * f;
    }

    // Grow a falloff radius once a control is pushed past its normal range.
    // A translation inside a fixed falloff folds as soon as the shift
    // outruns the falloff's own gradient. `max(|amt| - 1, 0)` is the point:
    // below 1 this returns `base` EXACTLY, so every existing slider
    // position renders bit-identically. 0.5 is measured, not chosen.
    float fx_reach(float base, float amt) {
      return base * (1.0 + 0.5 * max(abs(amt) - 1.0, 0.0));
    }

    // Rotate the sample position about `c` inside a falloff, so the feature
    // under it turns - an eye's outer corner lifted. Applied in the
    // aspect-corrected space, so a rotation is a rotation on screen rather
    // than a shear.
    vec2 fx_rotate(vec2 uv, vec2 c, float radius, float angle, float aspect) {
      if (angle == 0.0) return uv;
      float f = fx_falloff(fx_face_r(uv, c, aspect), radius);
      if (f <= 0.0) return uv;
      float a = -angle * f;
      vec2 d = uv - c;
      d.x *= aspect;
      float cs = cos(a);
      float sn = sin(a);
      vec2 r = vec2(d.x * cs - d.y * sn, d.x * sn + d.y * cs);
      r.x /= max(aspect, 0.01);
      return c + r;
    }

    // Soft ellipse, 1 at the centre and 0 at the rim. The makeup and
    // under-eye regions are analytic rather than rasterised - a cheek and a
    // dark circle have no contour in the mesh.
    float fx_region(vec2 uv, vec2 c, float rx, float ry, float aspect) {
      vec2 d = uv - c;
      d.x *= aspect;
      float e = (d.x * d.x) / max(rx * rx, 1e-8) + (d.y * d.y) / max(ry * ry, 1e-8);
      return 1.0 - smoothstep(0.45, 1.0, e);
    }

    // The same ellipse fading across ALL of itself - the shape a LUMA op
    // needs. fx_region holds full strength out to two thirds of its radius
    // and then ramps, which is right for pigment and wrong for brightness:
    // under an eye that ramp is about thirty pixels, and thirty pixels is
    // exactly where the eye starts seeing a PATCH instead of a face.
    float fx_region_soft(vec2 uv, vec2 c, float rx, float ry, float aspect) {
      vec2 d = uv - c;
      d.x *= aspect;
      float e = (d.x * d.x) / max(rx * rx, 1e-8) + (d.y * d.y) / max(ry * ry, 1e-8);
      return 1.0 - smoothstep(0.0, 1.0, e);
    }

    // The FACE-LIGHT weight: a wide, very soft ellipse around the whole
    // face, fading out through the neck and the hairline.
    //
    // Every operation that changes BRIGHTNESS rather than texture has to
    // use this and not the skin mask. The mask's edge is a 7-texel ramp,
    // invisible under an edge-aware smoother and glaringly visible under a
    // luma lift - a 10% step along the jaw that moves with every landmark
    // update. So the mask gates what is SMOOTHED; this gates what is LIT.
    float fx_face_light(vec2 uv, FxWarp w) {
      vec2 c = vec2(w.axisX, mix((w.eyeL.y + w.eyeR.y) * 0.5, w.chin.y, 0.55));
      vec2 d = uv - c;
      d.x *= w.aspect;
      float rx = w.unit * 2.0;
      float ry = w.unit * 2.9;
      float e = (d.x * d.x) / max(rx * rx, 1e-8) + (d.y * d.y) / max(ry * ry, 1e-8);
      return 1.0 - smoothstep(0.25, 1.0, e);
    }

    // The light's REACH: a wider, lower ellipse than the face-light, centred
    // about the chin, that covers the neck, the ears, the shoulders' tops and
    // a hand held to the face. It never lights on its own - the composite
    // multiplies it by how skin-like the pixel's colour is against the face's
    // measured mean (fx_lift_membership) - so what it adds to the face-light
    // is the skin NEAR the face that the oval does not know about. Before it,
    // the fill and the key light stopped at the face-light ellipse and a lit
    // face sat on an unlit neck as a patch (the owner's sheets, 2026-10-07).
    float fx_face_reach(vec2 uv, FxWarp w) {
      vec2 c = vec2(w.axisX, mix((w.eyeL.y + w.eyeR.y) * 0.5, w.chin.y, 0.9));
      vec2 d = uv - c;
      d.x *= w.aspect;
      float rx = w.unit * 3.2;
      float ry = w.unit * 4.6;
      float e = (d.x * d.x) / max(rx * rx, 1e-8) + (d.y * d.y) / max(ry * ry, 1e-8);
      return 1.0 - smoothstep(0.3, 1.0, e);
    }

    // The face's CENTRE: a soft ellipse that is whole over the nose, the
    // cheeks and the middle of the forehead and has faded to nothing by the
    // face's own outline. For an op that changes light or colour by reading the
    // picture AROUND a pixel (Even): at the temple that surrounding is half
    // hair or half wall, and the skin mask - an oval grown for the smoothing's
    // sake - still reads 0.96 there. Measured on the bearded portrait at full
    // strength (2026-10-01, the seam detector's difference field): gated by
    // the mask alone, grey temple hair went +42 in red and a spectacle arm
    // went orange, an outline round the face. This fades the op out before it
    // can meet either. Centred just under the eyes rather than where the
    // face-light is, so the middle of the forehead - where shine lives - keeps
    // about six tenths and the hairline under one.
    float fx_face_core(vec2 uv, FxWarp w) {
      vec2 c = vec2(w.axisX, mix((w.eyeL.y + w.eyeR.y) * 0.5, w.chin.y, 0.35));
      return fx_region_soft(uv, c, w.unit * 1.3, w.unit * 1.9, w.aspect);
    }

    // Lid/socket protection for skin recolouring and local shadow fill. Eye
    // masks describe the opening, so they shrink on a blink and leave the lid
    // to be painted like a cheek. This soft region uses eye centres instead;
    // it follows head roll, keeps its size through a blink, and stops above
    // the cheek. Coordinates are aspect-correct face space, y downward.
    float fx_lid_guard(vec2 uv, FxWarp w) {
      if (w.unit <= 0.0) return 0.0;
      vec2 scale = vec2(max(w.aspect, 0.01), 1.0);
      vec2 axis = (w.eyeR - w.eyeL) * scale;
      float eyeDistance = length(axis);
      if (eyeDistance <= 1e-6) return 0.0;
      axis /= eyeDistance;
      vec2 down = vec2(-axis.y, axis.x);
      if (dot((w.mouth - (w.eyeL + w.eyeR) * 0.5) * scale, down) < 0.0) down = -down;
      vec2 dl = (uv - w.eyeL) * scale / max(w.unit, 1e-6);
      vec2 dr = (uv - w.eyeR) * scale / max(w.unit, 1e-6);
      vec2 l = vec2(dot(dl, axis) / 0.48, (dot(dl, down) + 0.08) / 0.32);
      vec2 r = vec2(dot(dr, axis) / 0.48, (dot(dr, down) + 0.08) / 0.32);
      return 1.0 - smoothstep(0.35, 1.0, min(dot(l, l), dot(r, r)));
    }

    // Soft capsule between two points - the shape of a nasolabial fold and
    // of a contour stroke.
    float fx_capsule(vec2 uv, vec2 a, vec2 b, float r, float aspect) {
      vec2 p = uv;  p.x *= aspect;
      vec2 A = a;   A.x *= aspect;
      vec2 B = b;   B.x *= aspect;
      vec2 ab = B - A;
      float t = clamp(dot(p - A, ab) / max(dot(ab, ab), 1e-8), 0.0, 1.0);
      float d = length(p - (A + ab * t));
      return 1.0 - smoothstep(r * 0.5, r, d);
    }

    // Reshape the face by warping where the frame is READ, not by moving a
    // mesh. The usual implementation displaces the vertices of a dense
    // grid; this does the inverse in the fragment shader, which avoids the
    // two things that make the mesh version look bad - tearing between
    // triangles, and a grid too coarse to describe an eyelid.
    //
    // The multipliers are small and capped deliberately. Warping drags the
    // BACKGROUND along with the face - inherent to the technique, not a bug
    // in it - so these are tuned for "flattering and unnoticed".
    vec2 fx_reshape_gated(vec2 uv, FxWarp w, float bodyGate) {
      if (w.enabled < 0.5 || w.unit <= 0.0) return uv;
      vec2 p = uv;
      float ux = w.unit / max(w.aspect, 0.01);

      // Body FIRST, and the order is not free. This is an inverse warp:
      // each step maps a position one stage back toward the source, and
      // every face control point below is in SOURCE space. Running the body
      // last would ask fx_magnify to find an eye where the head shrink had
      // just moved it.
      float headH = w.chin.y - w.top.y;
      if (headH > 0.0) {
        p = fx_stretch_below(p, w.hipY, w.legs, headH * 1.2);
        vec2 headC = vec2(w.axisX, mix(w.top.y, w.chin.y, 0.5));
        p = fx_magnify(p, headC, headH * 1.15, w.headSize * 0.10, w.aspect);
        p = fx_body_band_gated(p, w.bodyAxisX, w.shoulderY, w.hwShoulder,
                               headH * 0.6, w.shoulders, w.bodyScale, w.aspect, bodyGate);
        // The slim is a BELL down the torso, not the plateau fx_body_scale_below
        // offers: the owner's window clip (2026-10-08, body6) showed that a
        // plateau bends every DIAGONAL line behind the host from the shoulders
        // to the bottom of the frame - a bar is only straight under a sideways
        // displacement if it is vertical - and a bell keeps the bend to the
        // torso's height. The plateau stays for a frame with a plain wall.
        p = fx_body_band_gated(p, w.bodyAxisX, w.torsoY, w.hwTorso,
                               headH * 1.4, w.bodySlim, w.bodyScale, w.aspect, bodyGate);
        p = fx_body_band_gated(p, w.bodyAxisX, w.waistY, w.hwWaist,
                               headH * 0.7, w.waist, w.bodyScale, w.aspect, bodyGate);
      }

      // Nothing below reaches past four units of the face's centre (the
      // forehead's reach above `top`, the slim bands' Gaussians under a
      // thousandth there); the face ops at every pixel of the frame cost an
      // iPhone 12 about 5 ms a frame (2026-10-20). FxShaders.swift's twin
      // skips the same pixels, so the two agree everywhere.
      vec2 df = vec2((p.x - w.axisX) / ux, (p.y - mix(w.top.y, w.chin.y, 0.5)) / w.unit);
      if (dot(df, df) > 16.0) return p;

      // Eyes: distance first, then size, so the enlarged eye is centred on
      // where it was moved to rather than where it was.
      if (w.eyeDistance != 0.0) {
        float sL = (w.axisX > w.eyeL.x) ? 1.0 : -1.0;
        float sR = (w.axisX > w.eyeR.x) ? 1.0 : -1.0;
        float dx = w.eyeDistance * 0.14 * ux;
        float eyeR0 = fx_reach(w.unit * 0.7, w.eyeDistance);
        p = fx_shift(p, w.eyeL, eyeR0, vec2(-sL * dx, 0.0), w.aspect);
        p = fx_shift(p, w.eyeR, eyeR0, vec2(-sR * dx, 0.0), w.aspect);
      }
      p = fx_magnify(p, w.eyeL, w.unit * 0.55, w.eyeSize * 0.22, w.aspect);
      p = fx_magnify(p, w.eyeR, w.unit * 0.55, w.eyeSize * 0.22, w.aspect);
      if (w.eyeTilt != 0.0) {
        // 0.12 rad (about 7 degrees) at full slider - more reads as a mask
        // slipping.
        float ang = w.eyeTilt * 0.12;
        float sL = (w.eyeL.x < w.eyeR.x) ? 1.0 : -1.0;
        p = fx_rotate(p, w.eyeL, w.unit * 0.6,  sL * ang, w.aspect);
        p = fx_rotate(p, w.eyeR, w.unit * 0.6, -sL * ang, w.aspect);
      }

      // Nose.
      p = fx_narrow(p, w.nose, w.unit * 0.5, w.noseSlim * 0.22, w.aspect);
      // `!= 0`, and the guard above `fx_narrow` says why: a negative amount
      // draws the bridge OUTWARD - a wider nose - and a `> 0` guard silently
      // discards that half. This was the last survivor of the 2026-09-04
      // fix: six shape controls were one-way, five were opened, and this one
      // was missed. Everything else already treated it as two-way -
      // `retouch.ts` marks it bipolar, the panel draws it two-sided, and
      // `AUTHORING_RETOUCH_RANGES` allows -4 - so the negative half was
      // accepted at every layer and thrown away in the last one.
      if (w.noseBridge != 0.0) {
        float eyeY = (w.eyeL.y + w.eyeR.y) * 0.5;
        vec2 bridge = vec2(w.axisX, mix(eyeY, w.nose.y, 0.45));
        p = fx_narrow(p, bridge, w.unit * 0.42, w.noseBridge * 0.22, w.aspect);
      }
      if (w.noseLength != 0.0) {
        // Longer: the pixels below the tip show the tip, i.e. sample from
        // ABOVE. delta is subtracted, so +y here.
        p = fx_shift(p, w.nose, fx_reach(w.unit * 0.55, w.noseLength),
                     vec2(0.0, w.noseLength * 0.14 * w.unit), w.aspect);
      }

      // Mouth.
      p = fx_magnify(p, w.mouth, w.unit * 0.65, w.mouthSize * 0.18, w.aspect);

      // Face shape: three bands, each centred on the face's OWN OUTLINE at
      // that height. Top to bottom, so each band's result feeds the next.
      float cheekY = mix((w.eyeL.y + w.eyeR.y) * 0.5, w.nose.y, 0.6);
      float jawY = mix(w.mouth.y, w.chin.y, 0.6);
      // Below each band: the cheek band runs on into the mouth band, the
      // mouth band into the jaw's, and the jaw band ENDS at the chin - the
      // collar is about a unit and a half below jawY and must not move.
      p = fx_slim_band(p, w.axisX, cheekY, w.hwCheek, w.unit * 0.7,
                       w.cheekbones, w.unit, w.aspect, w.unit * 0.7);
      p = fx_slim_band(p, w.axisX, w.mouth.y, w.hwMouth, w.unit * 1.0,
                       w.faceSlim, w.unit, w.aspect, w.unit * 0.6);
      p = fx_slim_band(p, w.axisX, jawY, w.hwJaw, w.unit * 0.75,
                       w.jawSlim, w.unit, w.aspect, w.unit * 0.4);

      // Chin and forehead.
      if (w.chinLength != 0.0) {
        p = fx_shift(p, w.chin, fx_reach(w.unit * 1.0, w.chinLength),
                     vec2(0.0, w.chinLength * 0.20 * w.unit), w.aspect);
      }
      if (w.forehead != 0.0) {
        // Higher hairline: the old hairline shows skin from BELOW it, i.e.
        // sample from larger y - the opposite sign to the chin.
        p = fx_shift(p, w.top, fx_reach(w.unit * 1.3, w.forehead),
                     vec2(0.0, -w.forehead * 0.18 * w.unit), w.aspect);
      }
      return p;
    }

    vec2 fx_reshape(vec2 uv, FxWarp w) {
      return fx_reshape_gated(uv, w, 1.0);
    }

  
    
    // Tint at CONSTANT luma - the one way makeup can be drawn on dark skin
    // without lightening it. `darken` is the small loss of brightness real
    // pigment has, and it is the one place luma IS allowed to move.
    //
    // In gamma space ON PURPOSE (2026-09-27): measured against the same rule
    // in linear light over the nine reference tones, the chroma and the
    // saturation on deep skin match within a few percent and a plum keeps
    // MORE chroma here; only fair skin differs, by hue angle. The muddy
    // mid-blend that linear light cures needs two hues mixed, and this mixes
    // the skin with a pigment scaled to the skin's own luma. See
    // docs/fx-quality-plan.md, 2026-09-27.
    vec3 fx_tint(vec3 col, vec3 tint, float k, float darken) {
      const vec3 W = vec3(0.2126, 0.7152, 0.0722);
      float Y = dot(col, W);
      float Yt = max(dot(tint, W), 0.001);
      vec3 tinted = clamp(tint * (Y / Yt), 0.0, 1.0) * (1.0 - darken);
      return mix(col, tinted, clamp(k, 0.0, 1.0));
    }

    // The grade's TONE kept, its COLOUR faded (2026-10-17, the owner's window
    // takes). A look's cube is a function of the pixel, and under a window's
    // flare every pixel is the same mid grey - the veil is a constant added to
    // the whole frame - so a grade that cools the mids a little in a room
    // turns the flared frame, face and all, one saturated blue (Clean Face 2
    // copy C: a neutral veil at chroma 0.01 came out at 0.08, pure blue,
    // through the LUT alone; levels, dehaze and both white balances moved it
    // by nothing). `keep` 1 is the grade as authored; at 0 the pixel takes the
    // grade's luma and its OWN chromaticity, so the flare stays the white it
    // is. Driven by the veil (FxRenderer.veil, GlCameraView.veil) like the
    // paints, and never by a look: a look that wants to tint a flare cannot.
    vec3 fx_grade_chroma(vec3 before, vec3 graded, float keep) {
      const vec3 Wg = vec3(0.2126, 0.7152, 0.0722);
      float Yg = dot(graded, Wg);
      float Yb = max(dot(before, Wg), 0.001);
      vec3 toned = clamp(before * (Yg / Yb), 0.0, 1.0);
      return mix(toned, graded, clamp(keep, 0.0, 1.0));
    }


    /**
     * One authored makeup texel applied to one pixel.
     *
     * The tint is CONSTANT LUMA, which is what stops a pigment washing out
     * dark skin - so every bit of lightness has to come from the pigment's
     * own darkness. Below mid grey it darkens (liner, lashes, brows,
     * contour), above it lightens (highlighter, inner corner, under-eye
     * brightening), at mid grey it only tints. Before this, the atlas could
     * darken and could not lighten, so half of what makeup IS could not be
     * authored at all and nothing said so.
     *
     * Both sides are MULTIPLICATIVE, and that is one rule rather than two:
     * darken is `c * (1 - 0.6d)` and lighten is `c * (1 + 0.5l)`. A
     * multiply is proportional, so it keeps the ratio between the channels
     * exactly and cannot go ashy. The obvious alternative, a screen toward
     * white (`c + (1-c)t`), is what this was written as first and it is
     * wrong for the same reason every other absolute adjustment in this
     * repo turned out to be wrong: it lifts by a different AMOUNT per
     * complexion and desaturates while doing it. Measured across the nine
     * reference tones, a screen at 0.35 brightens the deep patch 2.73x and
     * the fair one 1.08x, and drops the deep patch's saturation from 0.560
     * to 0.178. The multiply is 1.50x on every tone and moves saturation
     * not at all until a channel clips, which only happens on skin already
     * near white - where blowing out slightly is what a highlight IS.
     */
    // `kTint` is the share of the COLOUR half; `k` drives the darken and the
    // lift. They part when a complexion-relative cap holds a pigment's tint
    // (COMP_FS, 2026-10-24): a red lip on dark skin keeps its depth while its
    // colour is held to the skin's - capping both read as a lip left pale,
    // which is what made the pigment look like pink paint in the first place.
    vec3 fx_makeup_pigment(vec3 col, vec4 mk, float k, float kTint) {
      const vec3 Wm = vec3(0.2126, 0.7152, 0.0722);
      vec3 c = fx_tint(col, mk.rgb, kTint, 0.0);
      float pig = dot(mk.rgb, Wm);
      // 0.5 is the pivot: at black the full 0.6 applies - the same depth
      // the procedural eyeliner uses, so an authored liner and a drawn one
      // sit at the same strength.
      float dark = clamp((0.5 - pig) * 2.0, 0.0, 1.0);
      float lite = clamp((pig - 0.5) * 2.0, 0.0, 1.0);
      c *= 1.0 - k * dark * 0.6;
      c *= 1.0 + k * lite * 0.5;
      return clamp(c, 0.0, 1.0);
    }

    // The house grade every look sits on. Transcribed constant for constant
    // from fx_house_grade: the two platforms must apply the same base or
    // the same effect is a different picture.
    vec3 fx_house_grade(vec3 c, float strength) {
      float lift = 0.022;
      vec3 g = lift + c * (1.0 - lift);
      vec3 over = max(g - 0.65, 0.0);
      g -= over * over * 0.55;
      // Warm, never cool. Draining warmth is what makes dark skin read grey
      // or ashy; the nudge is toward red, away from blue, and it is
      // deliberately asymmetric.
      g.r *= 1.018;
      g.b *= 0.988;
      // Put back the chroma the lift flattened.
      float lg = dot(g, vec3(0.2126, 0.7152, 0.0722));
      g = mix(vec3(lg), g, 1.06);
      return mix(c, clamp(g, 0.0, 1.0), strength);
    }

    // Zero at both ends: grain has to fade out of the blacks or a flat
    // overlay sits far heavier on deep skin than on fair.
    float fx_grain_envelope(float luma) {
      float l = clamp(luma, 0.0, 1.0);
      return 4.0 * l * (1.0 - l);
    }


    // The beauty edge guard, and it is a CONTRAST test rather than an
    // absolute one.
    //
    // It used to be `smoothstep(0.03, 0.17, d)` on the raw
    // difference-from-blur, on both engines. Texture amplitude scales with
    // LUMINANCE - the same pore on the same face reflects less light where
    // the skin is deeper - so a fixed threshold reads deep skin as having
    // no texture, lets the guard fall to zero, and smooths it HARDER at the
    // same slider position. That is the same bug class as the four absolute
    // adjustments the parity plan lists in section 1, and it is the one
    // that had reached the shader rather than the grade.
    //
    // Dividing by the local luma makes the quantity a contrast ratio, which
    // is what the guard always meant. The constants are the old ones
    // rescaled by the mid-grey they were tuned at, so at a local luma of
    // 0.5 this is bit-identical to what shipped and no preset is
    // invalidated - it only changes what happens away from mid grey, which
    // is exactly where it was wrong.
    //
    // The floor stops a near-black pixel dividing by nothing. Below it the
    // guard degrades to the absolute behaviour, which is the conservative
    // direction: in a shadow that dark there is no texture to protect.
    float fx_edge_guard(vec3 detail, vec3 blurred) {
      float d = dot(abs(detail), vec3(0.3333));
      float local = max(dot(blurred, vec3(0.2126, 0.7152, 0.0722)), 0.18);
      return smoothstep(0.06, 0.34, d / local);
    }

    // Chroma must subtract the luma of THIS colour, not the luma returned by
    // another filter. Otherwise the colour term changes brightness at edges.
    vec3 fx_chroma(vec3 c) {
      return c - dot(c, vec3(0.2126, 0.7152, 0.0722));
    }

    // A small bilateral cleanup in scene pixels, independent of the broad
    // beauty Gaussian. Separate luma/chroma ranges preserve colour boundaries
    // at equal brightness as well as dark strands against skin.
    vec4 fx_clean_tap(vec3 centre, vec3 sampleColour, float spatial) {
      float dy = dot(sampleColour - centre, vec3(0.2126, 0.7152, 0.0722));
      vec3 dc = fx_chroma(sampleColour) - fx_chroma(centre);
      float distance = dy * dy / (0.035 * 0.035) + dot(dc, dc) / (0.06 * 0.06);
      float weight = spatial * exp(-0.5 * distance);
      return vec4(sampleColour * weight, weight);
    }

    vec3 fx_clean_resolve(vec3 centre, vec4 sum, float amount) {
      vec3 mean = sum.rgb / max(sum.a, 0.0001);
      float yo = dot(centre, vec3(0.2126, 0.7152, 0.0722));
      float ym = dot(mean, vec3(0.2126, 0.7152, 0.0722));
      float k = clamp(amount, 0.0, 1.0);
      return clamp(mix(fx_chroma(centre), fx_chroma(mean), k * 0.95)
                   + mix(yo, ym, k * 0.65), 0.0, 1.0);
    }

    // Coring: a signed detail with the noise floor taken out of it and the
    // sign kept, so an unsharp mask sharpens texture and not grain. The
    // composite's sharpen block says why.
    float fx_core(float d, float t) {
      return d - clamp(d, -t, t);
    }

    // The hair guard's verdict on a neighbourhood. `dark` is the mean, over a
    // ring of scene pixels around the one being drawn, of how far each sits
    // BELOW the local fine blur, as a share of that blur (0 where nothing
    // does). Pores and sensor noise put a few hundredths there; a region of
    // dark strands - a moustache, a beard, a brow - a fifth and more. The
    // composite's guard block has the reasoning; the thresholds were set so
    // that a dim room's noise (about 0.025 on this measure) reads as nothing
    // and a sparse moustache (about 0.2) reads as hair.
    float fx_hair_guard(float dark) {
      return smoothstep(0.08, 0.22, dark);
    }

    float fx_hash21(vec2 p) {
      vec3 q = fract(vec3(p.x, p.y, p.x) * 0.1031);
      q += dot(q, vec3(q.y, q.z, q.x) + 33.33);
      return fract((q.x + q.y) * q.z);
    }

    vec3 fx_grain(vec3 c, vec2 pixel, float size, float seed, float amount) {
      vec2 cell = pixel / max(size, 0.5);
      float n = fx_hash21(cell + vec2(seed, seed * 1.618));
      float env = fx_grain_envelope(dot(c, vec3(0.2126, 0.7152, 0.0722)));
      return c + (n * 2.0 - 1.0) * amount * env;
    }

    float fx_vignette(vec2 uv, float amount) {
      vec2 d = (uv - 0.5) * 2.0;
      float r = length(d) * 0.7071;
      return 1.0 - smoothstep(0.35, 1.0, r) * clamp(amount, 0.0, 1.0);
    }

    // ── Region grading (effects/regions.py is the DEFINITION) ─────────────
    //
    // Each part of the picture - skin, hair, clothes, background - painted on
    // its own, in OKLab, where lightness and colour are separate numbers: a
    // deeper hoodie with the same hue is one parameter here, while the luma
    // saturation the first clothing boost used BRIGHTENS a saturated blue, the
    // opposite of what the TikTok frame it was measured against does.
    //
    // Every operation is proportional - a multiplier on L, a gain on chroma, a
    // rotation of hue - so it is the same grade on every complexion. The one
    // additive term, the tint, is scaled by the pixel's own L for that reason.
    // Transcribed from regions.py line for line; tools/glsltest holds this and
    // the Metal twin to the Python's own numbers.
    vec3 fx_srgb_to_linear(vec3 c) {
      vec3 lo = c / 12.92;
      vec3 hi = pow((max(c, vec3(0.0)) + 0.055) / 1.055, vec3(2.4));
      return mix(lo, hi, step(vec3(0.04045), c));
    }

    vec3 fx_linear_to_srgb(vec3 c) {
      c = clamp(c, 0.0, 1.0);
      vec3 lo = c * 12.92;
      vec3 hi = 1.055 * pow(c, vec3(1.0 / 2.4)) - 0.055;
      return mix(lo, hi, step(vec3(0.0031308), c));
    }

    // Björn Ottosson's matrices, as rows (bottosson.github.io/posts/oklab).
    vec3 fx_linear_to_oklab(vec3 c) {
      vec3 lms = vec3(dot(vec3(0.4122214708, 0.5363325363, 0.0514459929), c),
                      dot(vec3(0.2119034982, 0.6806995451, 0.1073969566), c),
                      dot(vec3(0.0883024619, 0.2817188376, 0.6299787005), c));
      lms = pow(max(lms, vec3(0.0)), vec3(1.0 / 3.0));
      return vec3(dot(vec3(0.2104542553, 0.7936177850, -0.0040720468), lms),
                  dot(vec3(1.9779984951, -2.4285922050, 0.4505937099), lms),
                  dot(vec3(0.0259040371, 0.7827717662, -0.8086757660), lms));
    }

    vec3 fx_oklab_to_linear(vec3 lab) {
      vec3 lms = vec3(dot(vec3(1.0, 0.3963377774, 0.2158037573), lab),
                      dot(vec3(1.0, -0.1055613458, -0.0638541728), lab),
                      dot(vec3(1.0, -0.0894841775, -1.2914855480), lab));
      lms = lms * lms * lms;
      return vec3(dot(vec3(4.0767416621, -3.3077115913, 0.2309699292), lms),
                  dot(vec3(-1.2684380046, 2.6097574011, -0.3413193965), lms),
                  dot(vec3(-0.0041960863, -0.7034186147, 1.7076147010), lms));
    }

    // 1 when a linear colour is inside [0, 1] on every channel (1e-6 of slack
    // for the matrices' own rounding), else 0. regions._inside.
    float fx_in_gamut(vec3 c) {
      return (c.r >= -1e-6 && c.r <= 1.000001 && c.g >= -1e-6 && c.g <= 1.000001
              && c.b >= -1e-6 && c.b <= 1.000001) ? 1.0 : 0.0;
    }

    // One pixel through the blended region parameters.
    //   lcch    (exposure stops, contrast, chroma, hue degrees)
    //   tintAB  the tint as a VECTOR in OKLab (a, b) per unit of L - blended
    //           as a vector across regions, so two tints either side of red
    //           do not meet at cyan
    //   texAmt  texture: -1 removes the fine detail, +1 adds 0.6 of it
    //   detailY the scene's fine high-pass luma (orig - blurred)
    vec3 fx_region_grade(vec3 col, vec4 lcch, vec2 tintAB, float texAmt, float detailY) {
      float k = texAmt < 0.0 ? texAmt : texAmt * 0.6;
      vec3 c = clamp(col + vec3(k * detailY), 0.0, 1.0);
      vec3 lab = fx_linear_to_oklab(fx_srgb_to_linear(c));
      // 2 ** (exposure / 3), written through exp: ln 2 = 0.6931471805599453.
      float L = lab.x * exp(lcch.x * 0.23104906018664842);
      // A power about sRGB mid grey's L, so contrast is scale-free.
      L = 0.5981 * pow(max(L, 1e-6) / 0.5981, 1.0 + lcch.y);
      float th = lcch.w * 0.017453292519943295;
      float cs = cos(th);
      float sn = sin(th);
      vec2 ab = vec2(lab.y * cs - lab.z * sn, lab.y * sn + lab.z * cs) * (1.0 + lcch.z);
      ab += tintAB * L;
      // Out of gamut: scale the CHROMA down until it fits, never the lightness
      // or the hue - bisected, a fixed eight steps. Clamping a channel instead
      // turned an overdriven blue 19 deg toward purple at the 95th percentile;
      // this holds it (regions.gamut_fit has the measurement).
      L = clamp(L, 0.0, 1.0);
      vec3 lin = fx_oklab_to_linear(vec3(L, ab.x, ab.y));
      if (fx_in_gamut(lin) < 0.5) {
        float lo = 0.0;
        float hi = 1.0;
        for (int i = 0; i < 8; i++) {
          float mid = (lo + hi) * 0.5;
          if (fx_in_gamut(fx_oklab_to_linear(vec3(L, ab.x * mid, ab.y * mid))) > 0.5) lo = mid;
          else hi = mid;
        }
        lin = fx_oklab_to_linear(vec3(L, ab.x * lo, ab.y * lo));
      }
      return fx_linear_to_srgb(lin);
    }

    // ── Skin and hair, told apart by COLOUR (2026-09-30) ──────────────────
    //
    // The segmenter's classes are a 256-square guess, a few texels soft at
    // the hairline, and some frames old; the face mesh's oval is geometry and
    // reaches into the hair on any low hairline. Neither knows what the pixel
    // under it LOOKS like. These four decide the hairline from the picture on
    // screen - per frame, per pixel, so the decision cannot lag and cannot
    // be soft - and only where the classes and the mesh disagree, so a beard,
    // a pupil or a shadowed jaw the model is sure about is never re-judged.
    // Measured on the seven reference portraits with the real models
    // (docs/fx-region-grading-plan.md section 6d); every constant below is
    // from that run.
    //
    // The feature a pixel is judged by: its chromaticity (rgb over its own
    // luma, so the level of the light drops out) and its luma relative to the
    // SKIN's, in stops, scaled so one stop weighs about as much as a plain
    // chromaticity step of 0.2. `Yref` is the mean skin luma, for the pixel
    // and for both means alike.
    vec4 fx_class_feature(vec3 c, float Yref) {
      const vec3 Wf = vec3(0.2126, 0.7152, 0.0722);
      float Y = max(dot(c, Wf), 0.001);
      return vec4(c / Y, 0.2 * log2(Y / max(Yref, 0.001)));
    }

    // How skin-like a pixel is: 1 at the skin mean, falling with the squared
    // feature distance at temperature `T`. Lenient (0.08) for the smoothing
    // gate, where skin in a jaw's shadow must still count as skin; sharp
    // (0.02) where two classes are being told apart.
    // Whether a pixel is skin a LIGHT may lift, against the face's measured
    // mean: its chromaticity close to the skin's (tight - a tan wall is a
    // different colour from a face) and its luma NOT above the skin's by more
    // than a fraction of a stop. Asymmetric on purpose: skin that wants a
    // fill light is darker than the lit face (a neck in the jaw's shadow, an
    // ear), never brighter, and a wall or a white collar beside the head is
    // brighter. `c` is the fine blur's colour, never the pixel's: a dim
    // room's noise put a speckled edge on the fill's gain (fx_face_fill).
    float fx_lift_membership(vec3 c, vec3 skin) {
      const vec3 Wl = vec3(0.2126, 0.7152, 0.0722);
      float Y = max(dot(c, Wl), 0.001);
      float Ys = max(dot(skin, Wl), 0.001);
      vec3 dc = c / Y - skin / Ys;
      float chroma = exp(-dot(dc, dc) / 0.03);
      float above = log2(Y / Ys);
      float notBrighter = 1.0 - smoothstep(0.2, 0.85, above);
      return chroma * notBrighter;
    }

    // ── A lip, told from the skin round it by COLOUR (2026-10-15) ────────
    //
    // The lipstick and the atlas's lip paint were laid on a GEOMETRY: the
    // outer-lip ring pulled inside the contour and blurred four times. That
    // ring is a soft blob, a few texels off the vermilion on every face (the
    // contour is MediaPipe's lip REGION) and a few texels behind it on every
    // frame, so the paint sat on the philtrum here and short of the lip's
    // corner there - "the painting is not uniform on the lips" (the owner).
    // The pixel knows where the lip is: a lip is a different colour from the
    // skin beside it - redder, or darker and bluer on a deep complexion - so
    // inside the ring the paint is weighted by how far the pixel's
    // CHROMATICITY sits from the face's measured mean skin, the same feature
    // fx_lift_membership reads the other way round. `redder` is the common
    // case (more red per unit luma, less green); `apart` catches a deep lip
    // whose difference is not red. A lip the colour of its skin reads 0, and
    // the callers keep a FLOOR of the ring there, so no face loses its
    // lipstick to this test. Teeth read as "apart" too; the callers' own
    // bright-and-unsaturated gate takes them out, as it always did.
    float fx_lip_membership(vec3 c, vec3 skin) {
      const vec3 Wp = vec3(0.2126, 0.7152, 0.0722);
      float Y = max(dot(c, Wp), 0.001);
      float Ys = max(dot(skin, Wp), 0.001);
      vec3 dc = c / Y - skin / Ys;
      float redder = smoothstep(0.03, 0.14, dc.r - dc.g);
      float apart = smoothstep(0.012, 0.06, dot(dc, dc));
      return max(redder, apart);
    }

    // The share of a lip paint a pixel takes: the ring's own value, floored
    // so the paint never vanishes, and the rest by the colour test. One rule
    // for the lipstick and for the atlas inside the lip channel.
    float fx_lip_paint(float ring, float member) {
      return ring * (0.35 + 0.65 * clamp(member, 0.0, 1.0));
    }

    // ── The key light's lift of one pixel, in its OWN colour (2026-10-15) ─
    //
    // It used to lift the luma and then REPAINT the pixel toward the mean
    // skin colour, one for one with the lift up to 0.45 - on the argument
    // that a shadow lifted in its own colour comes out a saturated red-orange
    // patch (a socket, 2026-10-01). The repaint is what "painting" on the
    // face IS: every shadow the light filled took one flat colour, and its
    // edges were the ellipse's and the mask's, which is what shook. What a
    // surface under more light actually does is keep its hue and lose some of
    // its relative chroma (the bounce that colours a shadow is a smaller share
    // of more light), so the lift gives up chroma in proportion, toward the
    // pixel's OWN grey and never toward another colour, and the over-the-top
    // guard keeps the luma as every other lift here does.
    //
    // And never below the FACE's own colourfulness (2026-10-23): on the owner's
    // dark skin, with the brow lowered in front of a blown blind, the band
    // above the lashes came out silver - 33% of the cheek's chroma per unit of
    // lightness - and switching the lifts off one at a time over Metro showed
    // each of them taking a share (the key light, the fill's companions, the
    // dark circles). Lit dark skin is still brown. So the give-up stops where
    // the pixel's relative chroma reaches the measured skin mean's: a socket
    // MORE colourful than the face (the red-orange one) still gives up down to
    // the face's, a socket less colourful keeps what it has. `skin` is the
    // mean skin colour; a zero mean leaves the old rule.
    float fx_lift_giveup(vec3 lifted, vec3 skin, float giveUp) {
      const vec3 Wg = vec3(0.2126, 0.7152, 0.0722);
      float Ys = dot(skin, Wg);
      if (Ys < 0.001) return giveUp;
      float Y = max(dot(lifted, Wg), 0.001);
      float relP = length(lifted / Y - vec3(1.0));
      float relS = length(skin / Ys - vec3(1.0));
      if (relP < 1e-4) return 0.0;
      // A mix toward grey by g scales the relative chroma by (1 - g).
      return min(giveUp, clamp(1.0 - relS / relP, 0.0, 1.0));
    }

    vec3 fx_key_lift(vec3 col, float liftK, vec3 skin) {
      const vec3 Wk = vec3(0.2126, 0.7152, 0.0722);
      float lk = max(liftK, 0.0);
      vec3 lifted = col * (1.0 + lk);
      float Y = dot(lifted, Wk);
      lifted = mix(lifted, vec3(Y), fx_lift_giveup(lifted, skin, min(lk, 0.5)));
      float mx = max(lifted.r, max(lifted.g, lifted.b));
      if (mx > 1.0) {
        float Yk = min(Y, 1.0);
        lifted = mix(lifted, vec3(Yk), clamp((mx - 1.0) / max(mx - Yk, 0.0001), 0.0, 1.0));
      }
      return clamp(lifted, 0.0, 1.0);
    }

    float fx_skin_affinity(vec4 f, vec4 fs, float T) {
      vec4 d = f - fs;
      return exp(-dot(d, d) / max(T, 1e-4));
    }

    // Skin rather than hair: the priors `ps` and `ph` (the class shares, with
    // the mesh's core counted as skin) updated by the pixel's colour, Bayes
    // with a Gaussian likelihood at temperature 0.02. Written through ONE
    // exponential of the log likelihood ratio, clamped to +-10, so nothing
    // under- or overflows a mediump float: beyond that ratio the answer is
    // the limit anyway.
    float fx_skin_posterior(vec4 f, vec4 fs, vec4 fh, float ps, float ph) {
      vec4 ds = f - fs;
      vec4 dh = f - fh;
      float lr = clamp((dot(ds, ds) - dot(dh, dh)) * 50.0, -10.0, 10.0);
      return ps / max(ps + ph * exp(lr), 1e-4);
    }

    // Where the colour may decide at all: only where BOTH classes are
    // plausible - the model's own ramp, and the mesh oval where the model
    // says hair - and only as far as the two means can be told apart. Two
    // classes that look alike (a bald head's few hairs against its skin)
    // cannot be separated by looking, and pretending otherwise widened that
    // portrait's hairline from 1 px to 6.
    float fx_class_band(vec4 fs, vec4 fh, float ps, float ph) {
      vec4 d = fs - fh;
      return smoothstep(0.05, 0.25, min(ps, ph)) * smoothstep(0.02, 0.08, dot(d, d));
    }

    // The person's OUTLINE against the room, decided by the picture
    // (2026-10-19). The segmenter's person plane is a guess some frames old
    // (the inference, drop-when-busy, the temporal hold), so the outline it
    // draws is where the person WAS: a grey crescent of the hair's shape left
    // on the wall after a move, and an edge re-guessed against a white wall
    // every inference - the owner's "faded mask lagging behind" and the shake
    // at the skull's edge. The hairline already had its answer - the pixel on
    // screen against two means (fx_skin_posterior, fx_class_band) - and the
    // outline takes the same one with LOCAL means: the picture a little
    // inside the outline along the mask's own normal (`fp`) and a little
    // outside it (`fb`), `pL` the person prior averaged over the same reach.
    // Returns (the pixel's own person posterior, how far it may count): the
    // band is where both sides are plausible AND the two look different.
    // Black hair on a dark wall has no band and keeps the prior, which is
    // also where a stale outline shows least.
    // Takes COLOURS, not features: a dark pixel's chromaticity is its cast
    // amplified (c / Y at Y 0.06 turns a blue tinge into 1.4), so black hair
    // and a dark wall read as "different" through fx_class_feature alone. The
    // outline's feature counts chroma only where there is light to measure it
    // (none under Y 0.03, whole from 0.12); the luma term is the same.
    vec4 fx_outline_feature(vec3 c) {
      const vec3 Wo = vec3(0.2126, 0.7152, 0.0722);
      float Y = max(dot(c, Wo), 0.001);
      float w = smoothstep(0.03, 0.12, Y);
      return vec4(mix(vec3(1.0), c / Y, w), 0.2 * log2(Y / 0.18));
    }

    // `c` the pixel, `cOut` the picture a little outside the outline along
    // the mask's normal, and the PERSON's candidates: `cDeep` the picture well
    // inside (past any stale cap of wall the mask still calls person - the
    // owner's second take: a 40-60 px cap of hair paint around the rising
    // head, where "just inside" was wall too and the first rule had nothing
    // to tell the two sides apart by), and with `haveMeans` the measured hair
    // and skin means. The band is where the prior is uncertain AND every
    // candidate looks unlike the outside: a white shirt by a white wall has a
    // candidate alike the wall and is left to the prior, which is also where
    // a stale outline shows least. The posterior takes the pixel's nearest
    // person candidate against the outside, Bayes over the prior.
    vec2 fx_outline_decide(vec3 c, vec3 cDeep, vec3 cOut, vec3 cHair, vec3 cSkin,
                           float haveMeans, float pL) {
      vec4 f = fx_outline_feature(c);
      vec4 fd = fx_outline_feature(cDeep);
      vec4 fb = fx_outline_feature(cOut);
      vec4 d = fd - fb;
      float sep = dot(d, d);
      vec4 e = f - fd;
      float dP = dot(e, e);
      if (haveMeans > 0.5) {
        vec4 fh = fx_outline_feature(cHair);
        vec4 fs = fx_outline_feature(cSkin);
        vec4 dh = fh - fb;
        vec4 ds = fs - fb;
        sep = min(sep, min(dot(dh, dh), dot(ds, ds)));
        vec4 eh = f - fh;
        vec4 es = f - fs;
        dP = min(dP, min(dot(eh, eh), dot(es, es)));
      }
      vec4 eb = f - fb;
      float dB = dot(eb, eb);
      float pb = 1.0 - pL;
      float band = smoothstep(0.05, 0.25, min(pL, pb)) * smoothstep(0.02, 0.08, sep);
      float lr = clamp((dP - dB) * 50.0, -10.0, 10.0);
      float post = pL / max(pL + pb * exp(lr), 1e-4);
      return vec2(post, band);
    }

    // ── Even: the face's own light and colour, flattened a little ─────────
    //
    // What TikTok's frame has that ours did not (2026-10-01, the owner's two
    // captures of one face in one room, measured patch by patch on landmark
    // discs): the SAME brightness and the same very-low-frequency modelling,
    // and a quarter to a third LESS energy in the band between the two blurs
    // this engine already builds - cheek 21.7 against 16.1, nose tip 29.4
    // against 19.3, in thousandths of OKLab L - with the hot nose and the grey
    // shine pulled toward one skin colour. Smoothing does not reach that band
    // (it works below the fine blur) and the key light is one-sided (it fills
    // shadow against the mean and leaves a hot spot hot). So this is its own
    // operation, in two halves:
    //
    //   LIGHT  the pixel's neighbourhood (the fine blur) pulled toward its
    //          wider surroundings (the coarse one). A RATIO, so it is the same
    //          fraction of a stop on every complexion, and it is mean-preserving
    //          by construction: nothing is steered toward a target brightness,
    //          so it cannot lighten or darken a face. The first cut pulled
    //          toward the measured MEAN skin instead, and darkened every
    //          reference portrait - the mean sits under the lit skin because
    //          brows, beard and shadow are in it.
    //   TONE   the neighbourhood's CHROMATICITY pulled toward the face's own
    //          measured mean, luma untouched. That mean is safe to steer to: a
    //          dark pixel weighs little in an RGB average, so its chromaticity
    //          is the lit skin's. This is what takes the red off a nose and
    //          puts colour back into an ashy highlight.
    //
    // Both act through the BLURS, so the gain is a smooth field: no texture is
    // added or removed, and the pores the smoothing left stay exactly as they
    // were.

    // How much of the difference between a neighbourhood and its surroundings
    // is SHADING: all of it inside 0.3 of a stop, none of it past 0.6. Past
    // that it is a feature or an edge - a nostril, a beard's rim, the hairline
    // - and flattening those is how a face loses its drawing. `r` is a luma
    // ratio, either way up.
    float fx_even_shading(float r) {
      float dev = max(r, 1.0 / max(r, 0.001)) - 1.0;
      return 1.0 - smoothstep(0.23, 0.52, dev);
    }

    // The LIGHT half's gain: Ycoarse over Yfine, raised to `k` of the shading.
    float fx_even_light(float Yfine, float Ycoarse, float k) {
      float r = max(Ycoarse, 0.004) / max(Yfine, 0.004);
      return pow(r, clamp(k, 0.0, 1.0) * fx_even_shading(r));
    }

    // The TONE half's per-channel gain. The caller renormalises luma after it.
    // Bounded both ways (0.6..1.6): a neighbourhood that far from the skin's
    // colour is not skin. And hair is not blotchy skin: more than about
    // 0.7 of a stop under the mean the pull fades, and past 1.4 it is gone, so
    // a black moustache is not tinted toward the cheek beside it.
    vec3 fx_even_tone(vec3 fine, vec3 mean, float k) {
      const vec3 We = vec3(0.2126, 0.7152, 0.0722);
      float Yf = max(dot(fine, We), 0.004);
      float Ym = max(dot(mean, We), 0.004);
      vec3 ratio = clamp((mean / Ym) / max(fine / Yf, vec3(0.05)), vec3(0.6), vec3(1.6));
      float lit = 1.0 - smoothstep(1.62, 2.64, Ym / Yf);
      return mix(vec3(1.0), ratio, clamp(k, 0.0, 1.0) * lit);
    }

    // ── Levels: the frame's own black and white ───────────────────────────
    //
    // What TikTok's frame has in every room and ours had in none (2026-10-02,
    // three sessions, the same phone and spot in the last): its darkest region
    // is two to four times deeper than ours and its whites reach white. Ours
    // arrive veiled - in a bright white room the Samsung's darkest region sat
    // at luma 0.37, hair at 0.39, the wall at 0.93 - and a subtract-and-rescale
    // by the frame's OWN extremes lands on TikTok's numbers for the face, the
    // hair, the pupils and the wall together. The fixed pedestal below
    // (`uDehaze`, three hundredths at the house setting) cannot: the veil is
    // the scene's, and it was a third of the range that morning.
    //
    // `lo` and `hi` are the darkest and brightest REGION of the frame (the
    // coarse blur's extremes, smoothed in time). Not all of the dark end is
    // veil - a frame may simply hold nothing black - so six tenths of it is
    // taken, never more than 0.28; and white is only pulled up to a white that
    // fell a little short (0.88 and over), never invented in a dim room.
    vec2 fx_levels_points(float lo, float hi, float amount) {
      float a = clamp(amount, 0.0, 1.0);
      float black = min(a * 0.6 * max(lo, 0.0), 0.28);
      float white = 1.0 - a * (1.0 - clamp(hi, 0.88, 1.0));
      return vec2(black, white);
    }

    // One colour through those points, ON ITS LUMA: the colour is scaled by
    // what the levels do to its brightness, so its hue and its saturation are
    // what they were. It used to subtract the black from each channel, which is
    // what a veil is physically - and it took the iPhone's daylight skin from a
    // relative chroma of 0.28 to 0.70 and its blue from 0.88 of its green to
    // 0.80 (2026-10-02, the owner's frame, black 0.24): the smallest channel
    // loses the largest share, so every warm colour turns more orange and more
    // vivid the deeper the black. TikTok's frame has the same blacks and none
    // of that colour. The pedestal fades out under twice its own height, as
    // the dehaze's does, so nothing is clipped to one black; over the top the
    // luma is kept and the saturation given up, as the fill does.
    vec3 fx_levels(vec3 c, vec2 pts) {
      const vec3 Wl = vec3(0.2126, 0.7152, 0.0722);
      float black = pts.x;
      float Y = dot(c, Wl);
      // The upper edge is floored so a black of zero is a smoothstep with two
      // distinct edges, not an undefined one; the veil is then zero anyway.
      float veil = black * smoothstep(0.0, max(black * 2.0, 0.0001), Y);
      float Yn = clamp((Y - veil) / max(pts.y - black, 0.25), 0.0, 1.0);
      vec3 o = c * (Yn / max(Y, 0.0001));
      float mx = max(o.r, max(o.g, o.b));
      if (mx > 1.0) o = mix(o, vec3(Yn), clamp((mx - 1.0) / max(mx - Yn, 0.0001), 0.0, 1.0));
      return clamp(o, 0.0, 1.0);
    }

    // Where a luma must stand BEFORE the levels to land on `y` after them:
    // the fill aims at the exposure target as the viewer will see it.
    float fx_levels_before(float y, vec2 pts) {
      return y * max(pts.y - pts.x, 0.25) + pts.x;
    }

    // ── Fill: the exposure the sensor could not give the face ─────────────
    //
    // The camera's exposure loop steers the FACE's mean luma to a target by
    // asking the sensor for more light, and it runs out: in a dim room the
    // shutter cap and the ISO ceiling are reached, and in a room where the
    // wall is lit and the face is not, more exposure blows the wall before it
    // reaches the face (2026-10-01, the owner's room at night: face at OKLab
    // L 0.50 with the wall at 0.83 on the iPhone, and on the Samsung the wall
    // already at 0.96 with the face at 0.51). The fill is the same correction
    // made in the picture, to the face alone: the gain that would take the
    // measured skin mean to the loop's OWN target, so it is exactly 1 once the
    // sensor has got there and takes over only where it could not.
    //
    // One target for every complexion, which is the exposure loop's policy and
    // not a new one, and a GAIN: deep skin comes out as brighter deep skin,
    // never as grey skin. Capped at 2.0 in display values - one stop, and the
    // most the highlight headroom (sensorFaceTarget, both engines) may take
    // off the sensor's face target for the sky's sake, so the two are one
    // number: whatever the sensor is asked to leave, the fill can give back.
    // It was 1.6 while the headroom was capped at a third of a stop, and a
    // third of a stop is nothing against a sky (fx-outdoor-light-plan).
    float fx_face_fill(float Ymean, float target, float amount) {
      float r = clamp(target / max(Ymean, 0.02), 1.0, 2.0);
      return pow(r, clamp(amount, 0.0, 1.0));
    }

    // One pixel's gain under a fill of `g`, by its brightest channel `peak`:
    // `g` in the shadows, easing to exactly 1 at white, so nothing clips, no
    // channel leaves [0, 1] (the hue holds with no guard after it) and the
    // curve never turns over - a plain `g` with a roll-off above 0.7 flattens
    // everything past 0.62 to white at g = 1.6. peak * gain is
    // g x / (1 + (g^3 - 1) x^3)^(1/3): slope g at black, 1 at white,
    // monotone, smooth, and the identity at g = 1.
    float fx_fill_gain(float peak, float g) {
      float x = clamp(peak, 0.0, 1.0);
      float gg = max(g, 1.0);
      return gg / pow(1.0 + (gg * gg * gg - 1.0) * x * x * x, 1.0 / 3.0);
    }
  

    // The 64-level cube packed as an 8x8 grid of 64x64 tiles (512x512).
    // The 1x1 means (uSkinAvg, uSceneAvg, uHairAvg) hold the colour and its
    // weight APART - AVG_REDUCE_FS says why, and it is an 8-bit phone's whole
    // colour stability. Everything below was written against a premultiplied
    // mean (rgb / a is the colour, a the fraction of the frame that counted),
    // so this hands one back, in float, where the product loses nothing.
    vec4 fx_mean(sampler2D t) {
      vec4 s = texture2D(t, vec2(0.5));
      return vec4(s.rgb * s.a, s.a);
    }

    vec3 fx_apply_lut(vec3 c) {
      float blueColor = clamp(c.b, 0.0, 1.0) * 63.0;
      vec2 quad1;
      quad1.y = floor(floor(blueColor) / 8.0);
      quad1.x = floor(blueColor) - (quad1.y * 8.0);
      vec2 quad2;
      quad2.y = floor(ceil(blueColor) / 8.0);
      quad2.x = ceil(blueColor) - (quad2.y * 8.0);
      float r = clamp(c.r, 0.0, 1.0);
      float g = clamp(c.g, 0.0, 1.0);
      vec2 texPos1;
      texPos1.x = (quad1.x * 0.125) + (0.5 / 512.0) + ((0.125 - 1.0 / 512.0) * r);
      texPos1.y = (quad1.y * 0.125) + (0.5 / 512.0) + ((0.125 - 1.0 / 512.0) * g);
      vec2 texPos2;
      texPos2.x = (quad2.x * 0.125) + (0.5 / 512.0) + ((0.125 - 1.0 / 512.0) * r);
      texPos2.y = (quad2.y * 0.125) + (0.5 / 512.0) + ((0.125 - 1.0 / 512.0) * g);
      vec3 n1 = texture2D(uLut, texPos1).rgb;
      vec3 n2 = texture2D(uLut, texPos2).rgb;
      return mix(n1, n2, fract(blueColor));
    }

    // The authored displacement field, applied FIRST.
    //
    // The analytic bands are anchored to the face axis, so their warp has
    // to vanish there - which is why widening folds barely past the panel's
    // own maximum and why no tuning of their Gaussians moves it. A field
    // sampled in canonical uv has no axis to vanish at, so it is the way
    // past that ceiling rather than a cheaper way to do what already works.
    //
    // Stored unsigned - rg of 0.5 is no movement - because a PNG has no
    // negative numbers and this has to be paintable in an ordinary editor.
    // `b` is a per-texel gain, so a field can fade its own edges.
    // `sampleUv` is a TEXTURE coordinate and `p` is a FACE-space position;
    // see the note at the top of main() for why this shader carries two
    // spaces. Getting them the wrong way round here reads the mesh from the
    // mirror image of where the pixel is, which puts an authored field on
    // the wrong side of somebody's face.
    vec2 fx_morph_field(vec2 sampleUv, vec2 p, float amount, float unit) {
      if (amount == 0.0) return p;
      vec4 f = texture2D(uFaceUV, sampleUv);
      if (f.a < 0.5) return p;
      vec4 d = texture2D(uMorph, f.rg);
      vec2 delta = (d.rg - 0.5) * 2.0;
      return p - delta * d.b * amount * unit;
    }

    void main() {
      const vec3 W = vec3(0.2126, 0.7152, 0.0722);   // Rec.709 luma

      // ── TWO SPACES, and the whole face stack depends on the difference ─
      //
      // GLES puts texture v=0 at the BOTTOM of an image; Metal puts uv y=0
      // at the top. Every geometric constant in the helpers above is
      // transcribed from the Metal engine and therefore assumes y DOWNWARD
      // - `chin.y > top.y`, an eyelid ABOVE an eye at SMALLER y, a chin
      // lengthened by sampling from smaller y. Feed those a GLES texture
      // coordinate and the arithmetic still runs: `headH` comes out
      // negative so the entire body block is skipped, eyeshadow lands on
      // the cheek, and nothing reports an error.
      //
      // So the shader carries both, explicitly:
      //
      //   `p`  FACE space - y down, iOS's convention. Landmarks arrive in
      //        it directly (MediaPipe's y is also 0-at-top), and every
      //        helper, region and capsule works in it.
      //   `uv` TEXTURE space - y up, what texture2D wants.
      //
      // They differ by exactly `1.0 - y` and nothing else, and the two
      // conversions below are the ONLY places that flip. The alternative -
      // storing the scene top-down so the two spaces coincide, as Metal
      // does - would mean re-deriving the source pass, the ML readback flip
      // and the mask upload, which are the three things that cost three
      // builds to get right and are correct today.
      // The camera pixel shown HERE. With the person moved and resized this is
      // the output pixel mapped back into the camera frame, and everything
      // below - warp, face space, masks, beauty - is computed from it, so the
      // whole person moves as one. Outside their rectangle there is no person.
      vec2 tc = (vTexCoord - uPersonRect.xy) / uPersonRect.zw;
      float inRect = step(0.0, tc.x) * step(tc.x, 1.0) * step(0.0, tc.y) * step(tc.y, 1.0);
      bool placed = uPersonRect.z < 0.999;
      vec2 fs = vec2(tc.x, 1.0 - tc.y);

      // Warp ONCE, then read everything through the result - scene, blurs,
      // guided coefficients and all three masks. Sampling any of them at
      // the unwarped position would slide the beauty gating off the face it
      // was built for, which looks exactly like broken landmarks.
      // The body bands let go of the background on their own held, smooth
      // containment (fx_body_band_gated says why), never on the person mask:
      // a gate read off the mask was tried for one build (2026-10-08) and the
      // mask's 256-texel rows bent a window grid beside the host into a
      // staircase that flickered with every inference. The gate argument
      // stays for a mask that is smooth enough; 1 is "no gate".
      vec2 p = fx_reshape_gated(fs, w, 1.0);
      p = fx_morph_field(tc, p,
                         uHasMorphAtlas > 0.5 ? uMorphAtlas : 0.0,
                         w.unit > 0.0 ? w.unit : 0.1);
      vec2 uv = vec2(p.x, 1.0 - p.y);

      vec3 orig = texture2D(uScene, uv).rgb;
      vec3 blurred = texture2D(uBlur, uv).rgb;

      // ── Beauty: frequency separation, TONE-PRESERVING ────────────────
      // Smooth TEXTURE (luma) while keeping COLOUR (chroma) rich: blending
      // whole RGB toward a blur greys out dark skin, and splitting luma
      // from chroma smooths pores while deep tones stay saturated. This is
      // deliberate dark-skin work, and it is the moat.
      // ── Clean, FIRST: the sensor's noise off the pixel before anything
      // reads it (2026-10-15). A small, edge-aware 3x3 bilateral at scene
      // resolution (fx_clean_tap, fx_clean_resolve); it supplies the input to
      // ONE beauty interpolation below, never a second residual after it. It
      // used to run after the edge guard, so the guard read the RAW pixel:
      // in a dim room every pore-sized grain opened and shut the guard from
      // one frame to the next, and the smoothing's amount sparkled with it.
      vec3 cleaned = orig;
      if (uClean > 0.0) {
        vec4 sumC = vec4(orig * 4.0, 4.0);
        // A CROSS of four taps since 2026-10-20, not the 3x3's eight (the
        // diagonals carried half a side tap's weight for the same sample; this
        // op was the composite's largest single cost on an iPhone 12). The
        // resolve divides by the weights it was given. FxShaders.swift matches.
        for (int y = -1; y <= 1; ++y) {
          for (int x = -1; x <= 1; ++x) {
            if ((x == 0) != (y == 0)) {
              float spatial = 2.0;
              vec3 tap = texture2D(uScene, uv + uSceneTexel * vec2(float(x), float(y))).rgb;
              sumC += fx_clean_tap(orig, tap, spatial);
            }
          }
        }
        cleaned = fx_clean_resolve(orig, sumC, uClean);
      }
      vec3 detail = cleaned - blurred;
      // The post-hoc edge guard, on EVERY base. It was left off the guided
      // path on the argument that a guided filter respects edges while it
      // smooths, so the guard would double up. Measured, it never did
      // (tools/smoothing.py, 2026-10-01: the guarded gaussian lost 0.55 of
      // edge per unit of texture removed, the unguarded guided path 0.67 to
      // 0.89, the bilateral under the guard 0.42 to 0.49), and the iPhone -
      // the phone that runs the guided path - answered it on a real capture
      // (2026-10-02, the owner's, Smooth 0.93): a moustache and a scar averaged
      // into a smear that the Samsung, under the guard, kept. The guided
      // coefficients are fitted on the BLUR-sized frame, where a hair is
      // already averaged away, so its variance never reaches them.
      float edge = fx_edge_guard(detail, blurred);
      float amt = uBeauty * (1.0 - edge);

      // ── The hair guard: a REGION of dark strands is not skin ─────────
      // The skin mask is geometry - an oval with holes cut by landmark rings
      // - and geometry cannot say what grows on the skin. A moustache sits
      // INSIDE the oval, above the lip hole, where the colour test below is
      // off (it bites only outside the mask's core) and the edge guard above
      // sees a hair only where the fine blur still shows it. So the smoothing
      // and every lift gated by the mask reached the moustache and the chin
      // stubble, and the lip hole's edge - redrawn from the landmarks on
      // every frame - decided where that stopped: a moustache half smeared,
      // its boundary a line that shook with every landmark update (the
      // owner's iPhone, 2026-10-07).
      //
      // What a region of hair IS, at the pixel level, is many pixels that sit
      // well below their own fine blur: strands are dark, the skin between
      // them is not, and the blur averages the two. Pores and noise are a
      // few percent either way; a strand is thirty to sixty percent down.
      // So a ring of the scene around the pixel is read for how far each
      // sample sits BELOW the local fine blur, as a share of it, and the mean
      // of that is a strand density: near zero on skin, a fifth and more in
      // a moustache. The verdict (fx_hair_guard) is soft, and it is a region
      // rather than a strand - the skin between the hairs of a beard is not
      // smoothed either, because smoothing it toward a blur that holds the
      // strands is what the smear was.
      //
      // Read before the mask, so the hole's geometry no longer decides where
      // the moustache ends: wherever the hole's edge lands this frame, the
      // hair under it was already refused. That is what takes the shake out.
      // Whether a face is known this frame, resolved here because the hair
      // guard reads it; the face-light ellipse follows after the person mask.
      float haveFace = (w.enabled > 0.5 && w.unit > 0.0) ? 1.0 : 0.0;
      float hairK = 0.0;
      // The MOUSTACHE is refused as a PLACE, not as a texture (2026-10-24).
      // The ring below counts samples below the local fine blur, which
      // catches strands fifty percent down against fair skin; on the owner's
      // dark skin his moustache hairs sit only a third down and inside a
      // dense moustache the blur is itself hair, so the ring read 0.03-0.14
      // there - the same band as his scarred left cheek (0.03/0.09) - and no
      // threshold could take one without the other. The smoothing therefore
      // smeared the whole moustache at full strength into a soft blob whose
      // lower edge was the lip hole, the smile-line capsule lifted its ends,
      // and the owner saw "the mask and the moustache having a difference"
      // toward the mouth. What does separate it is where it is and how dark
      // it is: the band between the nostrils and the top of the upper lip,
      // as wide as the mouth and a little past the corners, is known from
      // the mesh, and its fine blur sits a third of a stop to a stop under
      // the measured skin mean on every frame of his (p10 +0.2), at the mean
      // on two clean-shaven testers (p90 under +0.2), so a shaven lip is
      // left to the smoothing. The one known cost: hard side light casts the
      // nose's shadow into the zone and a shaven philtrum then keeps a
      // little of its texture there. The verdict is folded into hairK, so
      // the smoothing, the Even block, the key light, the blemish and the
      // smile lines all leave the region alone together, and the mask then
      // meets the lips along the hole with the hair intact above it.
      if (uHairGuard > 0.0 && haveFace > 0.5 && uHasSkinAvg > 0.5) {
        vec4 avgH = fx_mean(uSkinAvg);
        if (avgH.a > 0.02) {
          // A soft box, not an ellipse: over the lips it stops at the top of
          // the upper lip, and past the corners its floor drops below the
          // mouth, because the ends of a moustache hang beside the corners
          // and those ends were the "difference toward the mouth" (an
          // ellipse left them to the smoothing, measured on the still).
          float span = max(w.mouth.y - w.nose.y, w.unit * 0.05);
          float halfMouth = max(abs(w.cornerR.x - w.cornerL.x) * 0.5 * w.aspect, w.unit * 0.3);
          float ax = abs(p.x - 0.5 * (w.cornerL.x + w.cornerR.x)) * w.aspect;
          float past = smoothstep(halfMouth * 0.85, halfMouth * 1.15, ax);
          float zTop = w.nose.y + 0.15 * span;
          float zBot = mix(w.mouth.y - 0.30 * span, w.mouth.y + 0.35 * span, past);
          float zf = 0.15 * span;
          float zone = (1.0 - smoothstep(halfMouth * 1.15, halfMouth * 1.55, ax))
                     * smoothstep(zTop - zf, zTop + zf, p.y)
                     * (1.0 - smoothstep(zBot - zf, zBot + zf, p.y));
          if (zone > 0.001) {
            float Yskin = max(dot(avgH.rgb / avgH.a, W), 0.01);
            float below = log2(Yskin / max(dot(blurred, W), 0.01));
            hairK = zone * smoothstep(0.12, 0.45, below) * uHairGuard;
          }
        }
      }
      // Only within the face's reach ellipse: everything that reads hairK
      // (the smoothing's floor, the Even block, the key light's strand test,
      // the skin reach) stops there, so the nine scene taps bought nothing on
      // the wall and the hoodie, on every pixel of the frame (2026-10-09). With
      // no face known the old whole-frame read stands.
      if (uHairGuard > 0.0 && uSkinBeauty > 0.5 && uHasSkinMask > 0.5
          && (haveFace < 0.5 || fx_face_reach(p, w) > 0.0)) {
        float Yf = max(dot(blurred, W), 0.06);
        vec2 r = uSceneTexel * 2.0;
        vec2 d = r * 0.7071;
        float dark = max(Yf - dot(orig, W), 0.0);
        dark += max(Yf - dot(texture2D(uScene, uv + vec2( r.x, 0.0)).rgb, W), 0.0);
        dark += max(Yf - dot(texture2D(uScene, uv - vec2( r.x, 0.0)).rgb, W), 0.0);
        dark += max(Yf - dot(texture2D(uScene, uv + vec2(0.0,  r.y)).rgb, W), 0.0);
        dark += max(Yf - dot(texture2D(uScene, uv - vec2(0.0,  r.y)).rgb, W), 0.0);
        dark += max(Yf - dot(texture2D(uScene, uv + d).rgb, W), 0.0);
        dark += max(Yf - dot(texture2D(uScene, uv - d).rgb, W), 0.0);
        dark += max(Yf - dot(texture2D(uScene, uv + vec2(d.x, -d.y)).rgb, W), 0.0);
        dark += max(Yf - dot(texture2D(uScene, uv - vec2(d.x, -d.y)).rgb, W), 0.0);
        float dens = dark / (9.0 * Yf);
        // Where the verdict is in the balance - a sparse moustache's edge, the
        // skin between its hairs - a second ring twice as far out doubles the
        // sample and halves the noise (2026-10-23): with nine taps the density
        // moved a fifth of the way across the threshold band from frame to
        // frame on the sensor's noise alone, and the owner saw it as the edge
        // of his moustache shaking toward the mouth. Hair proper and bare skin
        // never enter the branch, so it costs nothing where it is not needed.
        if (dens > 0.03 && dens < 0.35) {
          vec2 r2 = r * 2.0;
          vec2 d2 = d * 2.0;
          float dark2 = max(Yf - dot(texture2D(uScene, uv + vec2( r2.x, 0.0)).rgb, W), 0.0);
          dark2 += max(Yf - dot(texture2D(uScene, uv - vec2( r2.x, 0.0)).rgb, W), 0.0);
          dark2 += max(Yf - dot(texture2D(uScene, uv + vec2(0.0,  r2.y)).rgb, W), 0.0);
          dark2 += max(Yf - dot(texture2D(uScene, uv - vec2(0.0,  r2.y)).rgb, W), 0.0);
          dark2 += max(Yf - dot(texture2D(uScene, uv + d2).rgb, W), 0.0);
          dark2 += max(Yf - dot(texture2D(uScene, uv - d2).rgb, W), 0.0);
          dark2 += max(Yf - dot(texture2D(uScene, uv + vec2(d2.x, -d2.y)).rgb, W), 0.0);
          dark2 += max(Yf - dot(texture2D(uScene, uv - vec2(d2.x, -d2.y)).rgb, W), 0.0);
          dens = (dark + dark2) / (17.0 * Yf);
        }
        hairK = max(hairK, fx_hair_guard(dens) * uHairGuard);
      }
      amt *= 1.0 - hairK;
      // What the smoothing found it may not touch (hair, wall, the person
      // cut, the skin class), kept for the Even block below: 1 when nothing
      // bounded it.
      float skinBound = 1.0;

      vec2 maskUv = (uv - uMaskShift - 0.5) * uMaskMap + 0.5;
      float person = texture2D(uMask, maskUv).r * inRect;

      // The face-light ellipse (`haveFace` is resolved above the hair guard).
      float lightW = haveFace > 0.5 ? fx_face_light(p, w) : 0.0;
      // Where a LIGHT may reach: the face-light, and past it the skin-coloured
      // pixels of the wider reach ellipse (the neck, the ears, a hand). Read
      // off the fine blur against the measured skin mean; without a mean it is
      // the face-light alone, as before.
      float reachW = lightW;
      if (uLightReach > 0.0 && haveFace > 0.5 && uHasSkinAvg > 0.5) {
        vec4 avgR = fx_mean(uSkinAvg);
        if (avgR.a > 0.02) {
          float memberR = fx_lift_membership(blurred, avgR.rgb / avgR.a);
          reachW = mix(lightW, max(lightW, fx_face_reach(p, w) * memberR), uLightReach);
        }
      }

      // Gate smoothing on SKIN when the face mesh is available, and fall
      // back to the person mask when it is not.
      //
      // The difference is not subtle. The person mask includes hair,
      // clothing and hands, so beauty was smoothing all three - hair went
      // mushy, which is one of the tells that separates our preview from
      // TikTok's, and on Android it is what the whole of System A was for.
      if (uSkinBeauty > 0.5) {
        if (uHasSkinMask > 0.5) {
          // Gate toward a FLOOR, not toward zero: cutting smoothing to
          // nothing outside the mask puts a step change at the mask edge,
          // worst at the jaw, where the neck is skin that a FACE oval
          // excludes by definition. The floor is confined to the face-light
          // ellipse and the features are protected by their own channels.
          vec4 sm = texture2D(uSkinMask, uv);
          float skinK = smoothstep(0.15, 0.85, sm.r);
          float coreK = smoothstep(0.7, 0.95, sm.r);
          float featureK = smoothstep(0.2, 0.6, max(sm.g, max(sm.b, sm.a)));
          float floorK = uMaskFloor * lightW;

          // ── What the mask reaches that is NOT skin (2026-09-30) ──────
          //
          // The oval is dilated toward the hairline and widened by four
          // blur passes, and the floor is shaped by an ellipse: geometry,
          // all of it, and on a device (the owner's, debug mask on) the
          // skin channel stood a hand's width into the hair and onto the
          // wall beside the ear - which is hair going mushy and a wall
          // going soft. Geometry cannot say where the skin ENDS; the
          // picture can. Outside the mask's core, a pixel keeps its
          // smoothing in proportion to how skin-like its COLOUR is against
          // the face's own measured mean (chromaticity, and luma in stops,
          // at the lenient temperature: a jaw in shadow is still skin,
          // black hair is not - fx_skin_affinity), and never past the
          // person cut. With the class model bound, the segmenter's skin
          // class bounds it as well: its edge is the hairline the model
          // saw, snapped to this frame by the mask refine.
          float bound = 1.0;
          if (uSkinAffinity > 0.0 && uHasSkinAvg > 0.5) {
            vec4 avgB = fx_mean(uSkinAvg);
            if (avgB.a > 0.02) {
              vec3 meanB = avgB.rgb / avgB.a;
              float YmB = max(dot(meanB, W), 0.001);
              float aff = fx_skin_affinity(fx_class_feature(orig, YmB),
                                           fx_class_feature(meanB, YmB), 0.08);
              bound = mix(1.0, aff, uSkinAffinity * (1.0 - coreK));
            }
          }
          if (uHasMask > 0.5) {
            // Never to nothing: the person cut can be a frame or two old,
            // and a hard cut at its edge would flicker on a moving head.
            bound *= mix(0.35, 1.0, smoothstep(0.3, 0.6, person));
            if (uHasHair > 0.5) {
              float clsSkin = texture2D(uMask, maskUv).a * inRect;
              bound *= max(smoothstep(0.15, 0.5, clsSkin), coreK);
            }
          }

          // ── The neck, the ears and a hand, found by COLOUR ────────────
          //
          // The oval stops at the jaw because MediaPipe's contour is a FACE
          // oval, not because a neck should not be smoothed. A neck IS skin,
          // and at any real beauty strength the step where smoothing stops
          // reads as a line along the jaw - and a smoothed face over a bare
          // neck and chest is the "patch" TikTok never has.
          //
          // Geometry cannot fix it: reaching further down bleeds onto
          // clothing, and the person mask includes the clothing. What can
          // tell a neck from a hoodie is what it looks LIKE: the same
          // membership the light's reach uses (chromaticity against the
          // measured skin mean, and not brighter than the face by much, so a
          // pale wall is never skin), inside the reach ellipse, inside the
          // person cut. The hair guard above has already refused the strands.
          float extendK = 0.0;
          float reachAmt = max(uSkinReach, uSkinExtend);
          if (reachAmt > 0.0 && haveFace > 0.5 && uHasSkinAvg > 0.5) {
            vec4 avgE = fx_mean(uSkinAvg);
            if (avgE.a > 0.02) {
              float memberE = fx_lift_membership(blurred, avgE.rgb / avgE.a);
              float cutE = uHasMask > 0.5 ? smoothstep(0.3, 0.6, person) : 1.0;
              extendK = fx_face_reach(p, w) * memberE * cutE * reachAmt;
            }
          }
          skinBound = bound;
          amt *= max(max(skinK, floorK) * bound, extendK) * (1.0 - featureK);
        } else if (uHasMask > 0.5) {
          amt *= mix(uMaskFloor, 1.0, smoothstep(0.35, 0.65, person));
        }
      }

      float Yo = dot(orig, W);
      // The smoothed luma. The Gaussian is still what CHROMA is evened
      // against - colour bleeding across an edge is far less visible than
      // luma bleeding, and the pass already runs - but the texture the eye
      // reads comes from the guided filter when it is on. q = a*I + b.
      float Yb = dot(blurred, W);
      // The guided path removes about TWICE the texture per slider unit that
      // the gaussian does (a real 720 px capture, 2026-09-27: cheek texture
      // kept 64% against 82% at beauty 0.6, eye band 57% against 68%), so
      // Smooth on a phone with half-float targets (every iPhone) was a
      // heavier effect than Smooth on one without (the Samsung A07). The
      // luma mix on that path is scaled to match; the chroma evening and the
      // pore restoration below keep the slider's own amount, which is what
      // the gaussian path gives them too. `mix` is linear in it, so the
      // scale is the ratio of the two removals.
      float amtY = amt;
      if (uUseGuided > 0.5) {
        vec2 ab = texture2D(uGuided, uv).rg;
        Yb = ab.x * Yo + ab.y;
        amtY = amt * GUIDED_AMT_SCALE;
      } else if (uUseBilateral > 0.5) {
        // The phone without half-float targets (the Samsung A07, the itel
        // A50): a joint bilateral on luma, which needs no variance and so
        // runs in eight bits, as the base under the guard in place of the
        // edge-blind Gaussian - a nostril line or a fold inside the skin mask
        // is averaged only with its own side.
        Yb = texture2D(uBilateral, uv).r;
        amtY = amt * BILATERAL_AMT_SCALE;
      }
      // `cleaned` ran above, before the guard; one interpolation from it.
      float Yclean = dot(cleaned, W);
      // Pores (0.12) and Texture restore a share of the removed band. Written
      // as ONE bounded interpolation: cleanup cannot add another Gaussian
      // residual on top of skin smoothing or overshoot its chosen base.
      float smoothY = clamp(amtY * 0.88 * (1.0 - uSkinTexture), 0.0, 1.0);
      float Ys = mix(Yclean, Yb, smoothY);
      vec3 chroma = mix(fx_chroma(cleaned), fx_chroma(blurred), amt * 0.5);

      // ── Sharpen: a cored unsharp mask on luma, over the whole frame ──
      // TikTok's frame is crisper than our raw capture, not only than our
      // smoothed one: hair, a drawstring, the eyes. One unsharp mask on luma
      // against the fine Gaussian, CORED (fx_core) so that grain under the
      // noise floor is not what gets sharpened, eased at hard edges where a
      // halo would show, and held off the skin in proportion to how much of
      // its texture the smoothing took - skin whose texture was kept is
      // sharpened like the rest. After the clean, so a cleaned wall is not
      // re-grained; before the grade, so the grade does not multiply it.
      if (uSharpen > 0.0) {
        float dS = fx_core(Yo - dot(blurred, W), 0.02);
        Ys += dS * uSharpen * 0.6
            * (1.0 - amtY * (1.0 - uSkinTexture)) * (1.0 - 0.5 * edge);
      }
      vec3 col = chroma + Ys;

      // ── Even: skin's own light and colour, flattened a little ────────
      // After the smoothing and before everything that reads the face's
      // colour. It reads the picture AROUND a pixel, so it is gated harder
      // than anything else here, and each gate is something a render showed:
      //   - the face's CENTRE (fx_face_core), fading to nothing by the outline:
      //     at a temple the coarse blur is half hair or half wall;
      //   - the mask's INTERIOR and none of the floor, features out by their
      //     own channels;
      //   - what the smoothing was refused (skinBound: the colour test, the
      //     person cut, the skin class);
      //   - and not a HAIR or a rim: a pixel well off its own neighbourhood is
      //     a strand, a scar, a spectacle frame or a catchlight. The key
      //     light's structure test, both ways - without it a beard was tinted
      //     toward the cheek and lifted at its edge.
      if (uSkinEven > 0.0 && uHasSkinMask > 0.5 && haveFace > 0.5) {
        vec4 smE = texture2D(uSkinMask, uv);
        float YfE = max(dot(blurred, W), 0.004);
        float plain = 1.0 - smoothstep(0.10, 0.35, abs(dot(orig, W) - YfE) / max(YfE, 0.06));
        float gE = fx_face_core(p, w)
                 * smoothstep(0.55, 0.95, smE.r)
                 * (1.0 - smoothstep(0.2, 0.6, max(smE.g, max(smE.b, smE.a))))
                 * skinBound * plain * uSkinEven * (1.0 - fx_lid_guard(p, w))
                 * (1.0 - hairK);
        if (gE > 0.001) {
          // The TONE half's reference is the coarse blur, the pixel's own
          // neighbourhood, not the face-wide skin mean (2026-10-24). The mean
          // is every skin pixel of the mask averaged, the shadowed jaw and the
          // upper lip included, so on the owner's face it sat greyer than the
          // lit nose and brow: at 0.45 the bridge and the zone between the
          // brows were pulled grey, and at 0.8 the pixels the gates refused
          // stayed warm and drew the gate's own map as rust patches. Against
          // the coarse blur a blotch smaller than its radius is still evened
          // and the face's own colour is kept: on his no-look frame the nose's
          // red share held at the plain camera's (the mean took 0.017 at 0.45
          // and 0.031 at 0.8) with its patchiness 0.0166 -> 0.0111, the cheek's
          // mid-band luma unevenness identical, and on the eight reference
          // portraits the mean removed about 7% more large-scale chroma and
          // nothing else differed. The LIGHT half below already read the
          // coarse blur.
          vec3 coarseE = texture2D(uBgBlur, uv).rgb;
          float Y0 = max(dot(col, W), 0.004);
          vec3 e = col * fx_even_tone(blurred, coarseE, gE);
          e *= Y0 / max(dot(e, W), 0.004);
          e *= fx_even_light(YfE, dot(coarseE, W), gE);
          // Over the top, give up saturation and keep the luma - the guard the
          // dark-circle lift below explains.
          float mxe = max(e.r, max(e.g, e.b));
          if (mxe > 1.0) {
            float Yk = min(dot(e, W), 1.0);
            e = mix(e, vec3(Yk), clamp((mxe - 1.0) / max(mxe - Yk, 0.0001), 0.0, 1.0));
          }
          col = clamp(e, 0.0, 1.0);
        }
      }

      // ── Scene white balance: correct the LIGHT, not the person ───────
      // Metered off the frame's own neutrals, which is the one estimate
      // that can carry a WARM cast - the face-metered balance below
      // corrects green and blue and leaves red alone on purpose, so a
      // tungsten room stays yellow no matter how far that slider goes.
      //
      // Luma-preserving by construction: the gains are applied and then
      // renormalised back to the brightness the pixel started at, so this
      // is a rotation in colour and is arithmetically incapable of
      // lightening anyone. That is what makes it safe to run on the WHOLE
      // frame - and running it on the whole frame is the point, because a
      // cast is a property of the room and stopping it at the jaw would be
      // a visible edge rather than a correction.
      //
      // FIRST, before every gate below that reads saturation - eyes, teeth,
      // lips - so those read a balanced picture rather than a yellow one.
      if (uSceneWhiteBalance > 0.0 && uHasSceneAvg > 0.5) {
        vec4 lit = fx_mean(uSceneAvg);
        // Alpha is the fraction of the frame that read as neutral light.
        // Below a few percent the estimate is noise and the correction is
        // skipped rather than damped.
        if (lit.a > 0.02) {
          vec3 light = lit.rgb / lit.a;
          float Yl = dot(light, W);
          if (Yl > 0.01) {
            vec3 gain = clamp(vec3(Yl) / max(light, vec3(0.02)),
                              vec3(0.72), vec3(1.38));
            gain = mix(vec3(1.0), gain, uSceneWhiteBalance);
            float Ybefore = dot(col, W);
            vec3 balanced = col * gain;
            float Yafter = dot(balanced, W);
            balanced *= (Yafter > 0.0001) ? (Ybefore / Yafter) : 1.0;
            col = clamp(balanced, 0.0, 1.0);
          }
        }
      }

      // ── No relight here, since 2026-09-27 ──────────────────────────
      // The smoothing used to end with a multiplicative "relight" - up to
      // 1 + 0.7 * beauty, weighted by how DARK the pixel was in absolute
      // luma - and a "dewy glow" added only above 0.62. Rendered through
      // the harness on the reference portraits, the smoothing alone lifted
      // the deepest face from L 27 to 36 (1.6x the luminance) at 0.85 and
      // the fairest by nothing: a deep complexion in good light read as
      // "shadow" and was whitened in proportion to how dark it was, which
      // is the absolute-adjustment class every other lift in this file has
      // been cured of. Lighting is the key light's job, measured against
      // the face's OWN mean, and the exposure lift is Brighten's, the
      // person's own choice; smoothing changes texture and nothing else.

      // ── Skin brighten (TikTok's "Brighten") ─────────────────────────
      // A deliberate exposure lift on the face, and only the face. It is
      // the user's own choice to go lighter, so it exists; what it must
      // never do is go WHITER. Multiplicative and chroma-preserving, so
      // deep skin gets brighter deep skin rather than grey skin.
      if (uSkinBrighten > 0.0 && haveFace > 0.5) {
        float Ysb = dot(col, W);
        float roll = 1.0 - smoothstep(0.70, 1.0, Ysb);
        float skinSoft = (uHasSkinMask > 0.5) ? texture2D(uSkinMask, uv).r : 1.0;
        // The ellipse carries the shape; the mask only leans it. A 40%
        // swing across the mask edge on a deliberate exposure lift is a
        // visible outline around the face.
        float k = reachW * mix(0.85, 1.0, skinSoft);
        col *= 1.0 + uSkinBrighten * 0.35 * roll * k;
        col = clamp(col, 0.0, 1.0);
      }

      // Background blur, in scene space, so the grade below applies
      // uniformly to subject and softened background alike - grading them
      // separately is what makes a fake bokeh look pasted on.
      if (uHasMask > 0.5 && uBackgroundBlur > 0.0) {
        float bg = (1.0 - smoothstep(0.4, 0.6, person)) * uBackgroundBlur;
        col = mix(col, texture2D(uBgBlur, uv).rgb, bg);
      }

      // Green screen. Aspect FILL, not stretch: a landscape photo behind a
      // portrait clip has to be cropped, not squashed.
      if (uHasMask > 0.5 && uHasBgImage > 0.5 && uBackgroundReplace > 0.0) {
        float bg = (1.0 - smoothstep(0.4, 0.6, person)) * uBackgroundReplace;
        // Outside a placed person's rectangle there is no camera picture to
        // blend with - only the frame's clamped edge - so it is ALL background,
        // whatever the strength.
        if (placed && inRect < 0.5) bg = 1.0;
        // Placed: the background fills the OUTPUT frame and does not move
        // with the person (nor with their face warp).
        vec2 bgUv = ((placed ? vTexCoord : uv) - 0.5) * uBgScale + 0.5;
        col = mix(col, texture2D(uBgImage, bgUv).rgb, bg);
      }

      // ── Blemish removal ─────────────────────────────────────────────
      // A spot is a LOCAL-CONTRAST feature, which is why smoothing never
      // removed one - a Gaussian lowers its contrast and leaves a smudge.
      // So: detect, then inpaint only where detected. Detection is a
      // difference of Gaussians, a band-pass in SCALE. The darkness is
      // band-passed too, and that is the important part: a nostril, a lash
      // line and the shadow under a lip are all far darker than a blemish,
      // so the response rises over the blemish range and falls away again
      // before it reaches feature contrast.
      if (uBlemish > 0.0 && uHasSkinMask > 0.5) {
        vec3 coarse = texture2D(uBgBlur, uv).rgb;
        float Ycoarse = dot(coarse, W);
        float Yfine = dot(blurred, W);
        float dark = max(Ycoarse - Yfine, 0.0);

        float t = uBlemishThreshold;
        float rise = smoothstep(t, t * 2.0, dark);
        float fall = 1.0 - smoothstep(t * 4.0, t * 7.0, dark);   // keep features
        // A SPOT, not an EDGE. The band-pass above answers "is this darker than
        // its surroundings", and so does every boundary on a face: the rim of a
        // beard, the line of a jaw, an ear against a wall, a spectacle frame.
        // Mapped (2026-09-21, a seam detector over rendered looks), this op was
        // an edge detector - it had the highest seam score of any control and
        // drew an outline round the beard, the ears and the glasses. Two tests a
        // spot passes and an edge fails:
        //   * it is in the mask's INTERIOR. The raw mask value is a ramp across
        //     the face's own outline, so weighting by it lifted the outline.
        //   * the skin is the SAME ON EVERY SIDE. Four reads of the coarse blur
        //     a tenth of a unit out: across an edge they disagree, round a spot
        //     they do not.
        float interior = smoothstep(0.55, 0.95, texture2D(uSkinMask, uv).r);
        float flatK = 1.0;
        if (w.enabled > 0.5 && w.unit > 0.0) {
          float rr = w.unit * 0.10;
          vec2 ox = vec2(rr / max(w.aspect, 0.01), 0.0);
          vec2 oy = vec2(0.0, rr);
          float y1 = dot(texture2D(uBgBlur, uv + ox).rgb, W);
          float y2 = dot(texture2D(uBgBlur, uv - ox).rgb, W);
          float y3 = dot(texture2D(uBgBlur, uv + oy).rgb, W);
          float y4 = dot(texture2D(uBgBlur, uv - oy).rgb, W);
          float spread = max(max(y1, y2), max(y3, y4)) - min(min(y1, y2), min(y3, y4));
          // Ordinary shading across a cheek moves the coarse luma by a tenth or
          // two over this distance; the rim of a beard or the face's own outline
          // moves it by half. The first threshold tried (0.06) sat inside the
          // shading, and switched the whole op off.
          flatK = 1.0 - smoothstep(0.22, 0.45, spread / max(Ycoarse, 0.06));
        }
        float spot = rise * fall * interior * flatK * (1.0 - hairK);

        // LIFT the spot's luma back toward its surroundings. Blending
        // toward `coarse` is worse than doing nothing: that estimate
        // CONTAINS the spot, so mixing toward it spreads the mark into a
        // soft dark blob the size of the blur kernel.
        float Yspot = dot(col, W);
        float lift = dark * spot * uBlemish * 1.6;
        float Ynew = Yspot + lift;
        // The lifted luma, in the colour of the skin AROUND it. Lifting the
        // pixel's OWN colour keeps the chroma of a shadow, and a shadow on skin
        // is saturated: brightened, a smile fold or the side of a nose became an
        // ORANGE LINE, visible from about 0.5 (found 2026-09-21 by rendering a
        // look read off an airbrushed reference, which asks for 0.7). The
        // warning above is about LUMA - `coarse` contains the spot, so its
        // brightness spreads the mark - and does not apply to its hue, which a
        // kernel that size takes from the skin. In proportion to the lift, so a
        // pixel that is not being lifted keeps exactly its own colour.
        vec3 own = col * (Ynew / max(Yspot, 0.004));
        vec3 around = coarse * (Ynew / max(Ycoarse, 0.004));
        float k = clamp(lift / max(dark, 0.004), 0.0, 1.0);
        col = clamp(mix(own, around, k * 0.85), 0.0, 1.0);
      }

      // ── Dark circles and smile lines ────────────────────────────────
      // Both are SHADOWS in a known place, and both are fixed the way the
      // key light fixes a shadow: lift the luma toward what the skin around
      // it is doing, multiplicatively, inside a region built from the face
      // geometry. Neither smooths texture - a dark circle is not a blemish,
      // and blurring it just makes a soft dark circle.
      if ((uDarkCircles > 0.0 || uSmileLines > 0.0) && w.enabled > 0.5
          && uHasSkinMask > 0.5) {
        // Shaped by the SOFT ELLIPSE, biased toward skin - not gated on the
        // mask. Both of these ARE brightness, and a hard gate on a luma
        // lift is precisely what fx_face_light exists to stop.
        float skinSoft = texture2D(uSkinMask, uv).r;
        float skinK = lightW * mix(0.6, 1.0, skinSoft);
        float eyeK = texture2D(uSkinMask, uv).g;   // never lift the eye itself
        float Yd = dot(col, W);

        if (uDarkCircles > 0.0) {
          vec2 underL = w.eyeL + vec2(0.0, w.unit * 0.42);
          vec2 underR = w.eyeR + vec2(0.0, w.unit * 0.42);
          float rL = fx_region_soft(p, underL, w.unit * 0.70, w.unit * 0.34, w.aspect);
          float rR = fx_region_soft(p, underR, w.unit * 0.70, w.unit * 0.34, w.aspect);
          // Reference: the cheek below, from the coarse blur. Local rather
          // than the whole-face mean, so a face lit from one side is
          // compared with its own side.
          // The cheeks are FACE-space points and this is a texture read, so
          // they flip like everything else. Reading them unflipped compares
          // an under-eye with the forehead on the other side of the frame.
          float refL = dot(texture2D(uBgBlur, vec2(w.cheekL.x, 1.0 - w.cheekL.y)).rgb, W);
          float refR = dot(texture2D(uBgBlur, vec2(w.cheekR.x, 1.0 - w.cheekR.y)).rgb, W);
          float deficit = max(refL - Yd, 0.0) * rL + max(refR - Yd, 0.0) * rR;
          // Capped at 0.45. The ratio is relative, so it runs AWAY on a
          // dark face: the effect meant to flatter deep skin was strongest
          // exactly where it was least wanted.
          float fill = clamp(deficit / max(Yd, 0.06), 0.0, 0.45);
          float k = fill * skinK * (1.0 - eyeK) * uDarkCircles * 0.8;
          vec3 lifted = col * (1.0 + k);
          float Yl = dot(lifted, W);
          // The cast is pulled toward neutral only down to the face's own
          // colourfulness (fx_lift_giveup): a dark lid lifted to grey was the
          // "painting" on the owner's take, 2026-10-23.
          vec3 skinDc = vec3(0.0);
          if (uHasSkinAvg > 0.5) {
            vec4 avgDc = fx_mean(uSkinAvg);
            if (avgDc.a > 0.02) skinDc = avgDc.rgb / avgDc.a;
          }
          lifted = mix(lifted, vec3(Yl), fx_lift_giveup(lifted, skinDc, k * 0.25));
          // OVER THE TOP, give up saturation and keep the luma - never clamp
          // per channel. On fair skin a lifted shadow's RED reaches 1.0 first,
          // and clamping it there while green and blue go on rising swings the
          // hue: an under-eye and a smile fold came out ORANGE-RED at the
          // amounts an airbrushed reference asks for (found 2026-09-21 by
          // rendering one). Mixing toward the pixel's own grey by exactly what
          // brings the brightest channel back to 1 is what a surface does when
          // it gets brighter than its colour can carry.
          float mxl = max(lifted.r, max(lifted.g, lifted.b));
          if (mxl > 1.0) {
            float Yk = min(dot(lifted, W), 1.0);
            lifted = mix(lifted, vec3(Yk), clamp((mxl - 1.0) / max(mxl - Yk, 0.0001), 0.0, 1.0));
          }
          col = clamp(lifted, 0.0, 1.0);
        }

        if (uSmileLines > 0.0) {
          vec2 wingL = vec2(w.nose.x - w.unit * 0.36 / max(w.aspect, 0.01), w.nose.y);
          vec2 wingR = vec2(w.nose.x + w.unit * 0.36 / max(w.aspect, 0.01), w.nose.y);
          float rA = fx_capsule(p, wingL, w.cornerL, w.unit * 0.22, w.aspect);
          float rB = fx_capsule(p, wingR, w.cornerR, w.unit * 0.22, w.aspect);
          // Never on the moustache: the capsule ends beside each corner of
          // the mouth, inside the hair, and lifted its ends in the skin's
          // colour (the owner's 2026-10-24 report).
          float r = max(rA, rB) * skinK * (1.0 - hairK);
          vec3 around = texture2D(uBgBlur, uv).rgb;
          float Yc = dot(around, W);
          float lift = max(Yc - Yd, 0.0) * r * uSmileLines * 0.9;
          // The lifted luma, in the colour of the skin AROUND it, in proportion
          // to how large the lift is against the pixel itself. The capsule ends
          // on a NOSTRIL and on a LIP CORNER, which are dark and saturated:
          // tripling their luma in their own colour made a vivid orange tick
          // beside the nose and a red one at each corner of the mouth, with no
          // channel anywhere near clipping (found 2026-09-21 by rendering a
          // look read off an airbrushed reference; the blemish lift had the
          // same fault). A small lift keeps the pixel's own colour exactly.
          float Ynew = Yd + lift;
          vec3 own = col * (Ynew / max(Yd, 0.004));
          vec3 skinAt = around * (Ynew / max(Yc, 0.004));
          col = mix(own, skinAt, clamp(lift / max(Yd, 0.05), 0.0, 1.0));
          // And soften its texture a little, so the crease reads shallower
          // and not just lighter.
          float Yn = dot(col, W);
          float Ysoft = mix(Yn, Yb, r * uSmileLines * 0.5);
          col *= Ysoft / max(Yn, 0.004);
          // The same guard as the dark circles, for the same reason: a fold on
          // fair skin is bright and saturated, and a per-channel clamp on the
          // lifted colour turned it orange.
          float mxs = max(col.r, max(col.g, col.b));
          if (mxs > 1.0) {
            float Ys = min(dot(col, W), 1.0);
            col = mix(col, vec3(Ys), clamp((mxs - 1.0) / max(mxs - Ys, 0.0001), 0.0, 1.0));
          }
          col = clamp(col, 0.0, 1.0);
        }
      }

      // ── Eyes and teeth ──────────────────────────────────────────────
      // The cheapest thing that reads as "I look good". Both are the SAME
      // operation - lift luma, drain the colour cast - through two masks.
      //
      // The gating is what keeps it from looking like costume contacts.
      // Neither mask is precise, so neither is trusted on its own: each is
      // intersected with what the target actually looks like, bright AND
      // desaturated. The iris fails the brightness test on dark eyes and
      // the saturation test on light ones, so it survives either way; a
      // closed mouth has nothing that passes, so the effect switches itself
      // off.
      if ((uEyeBrighten > 0.0 || uTeethWhiten > 0.0) && uHasSkinMask > 0.5) {
        vec2 em = texture2D(uSkinMask, uv).gb;
        // Decode the shared channels: the eyeball is G without B, the mouth
        // interior B without G (G and B together is a brow). The EYE is read
        // off the CRISP copy (2026-10-23): the blurred channel reaches up the
        // lid, and on a face washed by a blind behind it the lid's skin
        // passed the "bright and unsaturated" test below - a silver band above
        // the lashes on the owner's take, chroma per lightness 0.033 against
        // the cheek's 0.072, where the same lid in the room kept its colour.
        vec2 ef = texture2D(uSkinFeatures, uv).gb;
        float eyeR = ef.x * (1.0 - ef.y);
        float mouthR = em.y * (1.0 - em.x);
        float region = eyeR * uEyeBrighten + mouthR * uTeethWhiten;
        if (region > 0.001) {
          float Ye = dot(col, W);
          float mx = max(col.r, max(col.g, col.b));
          float mn = min(col.r, min(col.g, col.b));
          float sat = (mx - mn) / max(mx, 0.001);
          float target = smoothstep(0.30, 0.62, Ye) * (1.0 - smoothstep(0.22, 0.5, sat));
          // And never on SKIN, whatever the mask says: a pixel whose
          // chromaticity is the face's measured skin mean is a lid, not a
          // sclera, however washed the light has left it.
          if (uHasSkinAvg > 0.5) {
            vec4 avgE = fx_mean(uSkinAvg);
            if (avgE.a > 0.02) {
              vec3 sMeanE = avgE.rgb / avgE.a;
              float YsE = max(dot(sMeanE, W), 0.001);
              vec4 fe = fx_class_feature(blurred, YsE);
              vec4 fes = fx_class_feature(sMeanE, YsE);
              fe.w = 0.0;
              fes.w = 0.0;
              target *= 1.0 - fx_skin_affinity(fe, fes, 0.15);
            }
          }
          float k = clamp(region * target, 0.0, 1.0);
          if (k > 0.0) {
            // Toward neutral at the SAME luma first - that removes the
            // yellow of enamel and the red of a tired eye without touching
            // brightness - then a small, capped lift.
            vec3 neutral = mix(col, vec3(Ye), 0.65);
            col = mix(col, neutral * 1.09, k * 0.8);
          }
        }
      }

      // ── Clarity: local contrast at a MID scale ──────────────────────
      // Not sharpening. Sharpening lifts the finest detail, which on a face
      // means pores and noise - the opposite of what beauty just did. It
      // used to contrast the PIXEL against the coarse blur, and the pixel
      // still carries whatever pore texture the smoothing left, so the two
      // fought: measured on a real 720 px capture (2026-09-27), smoothing
      // at 0.4 alone kept 88% of cheek texture and 89% of the forehead's,
      // and the Natural preset - the same smoothing plus clarity 0.2 - kept
      // 92% and 99%. The default camera was smoothing and un-smoothing in
      // one pass, and read as neither. The band is the fine blur against
      // the coarse one now: the shape of the face (brows, sockets, the nose)
      // comes forward, and nothing finer than the smoothing's own radius
      // is touched, so smoothing and clarity add instead of cancelling.
      //
      // And on the FACE only. Run over the whole frame it is an unsharp
      // mask at the mid scale, and an unsharp mask draws a bright halo on
      // the wall along every dark silhouette - seen on the Samsung at Smooth
      // (clarity 0.3) as a white outline round a second person and along a
      // door frame (2026-09-27). The face-light ellipse is the gate with a
      // face, the person mask without one, and the whole frame only when
      // the engine has neither - which is the old behaviour, kept so a
      // photo with no face still gets its crispness.
      if (uClarity > 0.0) {
        float Ymid = dot(blurred, W);
        float coarse = dot(texture2D(uBgBlur, uv).rgb, W);
        float clarityK = haveFace > 0.5 ? lightW
                       : (uHasMask > 0.5 ? smoothstep(0.35, 0.65, person) : 1.0);
        col *= 1.0 + uClarity * clarityK * (Ymid - coarse);
        col = clamp(col, 0.0, 1.0);
      }

      // ── Face-aware white balance and key light ──────────────────────
      // Both need the mean skin colour, so both hang off the same 1x1 read.
      // Its alpha is the fraction of the frame that is skin; below a few
      // percent the mean is noise and neither is safe to run.
      if (uHasSkinAvg > 0.5 && (uFaceWhiteBalance > 0.0 || uKeyLight > 0.0 || uFaceFill > 0.0)) {
        vec4 avg = fx_mean(uSkinAvg);
        if (avg.a > 0.02) {
          vec3 skin = avg.rgb / avg.a;
          float Yskin = dot(skin, W);

          // The camera's own AWB meters the whole scene, so a bright wall
          // or a warm lamp sets the balance and the face inherits whatever
          // is left. Metering the FACE is what makes skin look like skin.
          //
          // It corrects CHROMATICITY ONLY, never luma - the skin colour is
          // divided through by its own luma before anything is measured and
          // the result renormalised back. So it cannot lighten anyone,
          // which is the failure mode of every commercial beauty SDK on
          // dark skin, and it is not avoided by being careful, it is
          // avoided by construction.
          //
          // Green/magenta (cheap LED) and blue (the ashy cast cool light
          // leaves on dark skin, pulled DOWN only) get corrected. The RED
          // axis deliberately does not: that is complexion, not illuminant.
          if (uFaceWhiteBalance > 0.0) {
            vec3 skinChroma = skin / max(Yskin, 0.0001);
            // What NEUTRAL skin's green is, given its red and blue. It used to
            // be their midpoint, and real skin's green sits BELOW that midpoint
            // - by 0.03 on fair skin and 0.20 on deep - so a correctly balanced
            // deep face read as a magenta cast and had 13% green added to the
            // whole frame at full strength (2026-09-27, measured on the
            // reference portraits: every tone's hue rotated 8-20 degrees toward
            // yellow, the white wall went green). This line is a least-squares
            // fit over the seven reference PORTRAITS (real skin, weighted
            // double) and the nine synthetic tones of effects/qa.py. Real
            // neutral faces still scatter +-0.07 around it, and a 15% green
            // cast reads only +0.08 - so from the skin alone a cast and a
            // complexion cannot be told apart at that size. The dead zone is
            // that scatter: the face balance corrects only a GROSS green cast,
            // and everyday green (cheap LED) is the SCENE balance's, which
            // meters neutrals rather than skin. Blue stays as it was: skin is
            // never bluer than red, so that axis has no such ambiguity.
            float gExpect = 0.326 * skinChroma.r + 0.649 * skinChroma.b;
            float greenRaw = skinChroma.g - gExpect;
            float green = greenRaw - clamp(greenRaw, -0.07, 0.07);   // the dead zone, without sign()
            green = clamp(green, -0.18, 0.18);
            float cool = clamp(skinChroma.b - skinChroma.r, 0.0, 0.30);

            vec3 gain = vec3(1.0);
            gain.g = 1.0 - green * uFaceWhiteBalance * 0.75;
            gain.b = 1.0 - cool * uFaceWhiteBalance * 0.55;

            float Ybefore = dot(col, W);
            vec3 balanced = col * gain;
            float Yafter = dot(balanced, W);
            balanced *= (Yafter > 0.0001) ? (Ybefore / Yafter) : 1.0;
            col = clamp(balanced, 0.0, 1.0);
          }

          // What a ring light actually does is not "brighter", it is
          // EVENER: it fills the shadow side so the face stops being
          // half-lit. Side light from a window is the single biggest reason
          // a home selfie looks worse than a studio one, and no amount of
          // smoothing or grading fixes it.
          if (uKeyLight > 0.0 && uHasSkinMask > 0.5) {
            float Ylocal = dot(texture2D(uBgBlur, uv).rgb, W);
            float deficit = max(Yskin - Ylocal, 0.0);
            // Relative, so a face at any exposure fills by the same
            // proportion. Capped because dividing by a near-black local
            // luma is unbounded.
            // Capped at 0.8 of the local luma, not 1.2 (2026-10-10, the owner's
            // window takes): backlit, an eye socket sits two to three times
            // deeper under the mean skin than it does in a lit room, the fill
            // stood at its cap across the whole socket and lid, and with the
            // repaint below the band from lid to brow came out one flat patch
            // of the mean skin's colour - "the mask's eyelid above the eye",
            // whose edges are the mask's and so shake with it. A ring light
            // fills a socket; it does not erase one.
            float fill = clamp(deficit / max(Ylocal, 0.06), 0.0, 0.8);
            vec4 smKey = texture2D(uSkinMask, uv);
            float skinSoft = smKey.r;
            // Never the eye itself (its channel): the whites are the eye
            // brighten's, and a lifted, repainted iris reads as a blind eye.
            // And only on what IS skin (2026-10-15): the face's centre whole,
            // and past it only pixels of the face's own colour (the fine blur
            // against the measured mean, fx_lift_membership). The ellipse alone
            // let the light reach the hair above the forehead and the wall
            // beside the ear, where "deficit" is simply darkness - a dark hair
            // mass is smooth, so the strand test below does not refuse it -
            // and it came out lifted brown with its edge the ellipse's (the
            // owner's takes: a lighter band at the hairline, the hair's
            // contrast gone).
            float memberKey = haveFace > 0.5
              ? max(fx_face_core(p, w), fx_lift_membership(blurred, skin)) : 1.0;
            float k = (haveFace > 0.5 ? reachW : smoothstep(0.0, 1.0, skinSoft))
                    * memberKey
                    * mix(0.8, 1.0, skinSoft) * (1.0 - smKey.g)
                    * (1.0 - fx_lid_guard(p, w));
            // Fill SHADOW, not HAIR. The deficit is read off the coarse blur, and
            // a beard is as far below the mean skin as any shadow - so the fill
            // flooded it and a dark beard came out grey (2026-09-21). Colour
            // cannot tell them apart - measured, a brown beard sits CLOSER to the
            // mean skin's chromaticity (0.12) than a shadowed cheek does (0.15) -
            // but structure can: a hair is much darker than the few pixels round
            // it, and shadowed skin is smooth. The strands keep their darkness;
            // the skin between them is still filled.
            float Yfine = max(dot(blurred, W), 0.06);
            float strand = max(Yfine - dot(orig, W), 0.0) / Yfine;
            float notHair = 1.0 - smoothstep(0.10, 0.35, strand);
            // And not a REGION of hair either (the guard above): the strand
            // test is per pixel and the skin between a beard's hairs is not
            // what a fill light should lift to grey.
            notHair *= 1.0 - hairK;
            float liftK = fill * k * notHair * uKeyLight * 0.45;
            // In the pixel's OWN colour, giving up chroma with the lift
            // (fx_key_lift says why). Until 2026-10-15 the lifted pixel was
            // REPAINTED toward the mean skin colour, one for one with the lift
            // up to 0.45, against a red-orange socket seen on one dim frame -
            // and that repaint was the painted look: every filled shadow took
            // one flat colour with the ellipse's and the mask's edges.
            col = fx_key_lift(col, liftK, skin);
          }

          // ── Fill: what the exposure could not reach ───────────────────
          // The key light above evens the face against ITSELF; this lifts
          // the whole face when all of it is under the exposure target and
          // the sensor has no more to give, or cannot give it without
          // blowing the wall. One gain for the face, from the same 1x1 mean
          // the exposure loop reads.
          //
          // WHO is lifted is decided by the picture, never by the mask's ramp
          // (the rule above fx_face_light: a luma lift shows any edge it is
          // gated by). Inside the soft ellipse: whatever is the skin's own
          // colour - the face, the ears, the neck, a hand at the chin - at
          // the lenient temperature, so the shaded side still counts; the
          // face's CENTRE whole, whatever is there, because a light does not
          // skip a brow, an eye socket or a moustache and leaving them behind
          // makes a lit face look more tired, not less; and the lips and eyes
          // by their own channels. A white wall and black hair beside the
          // head are none of these, so there is no glow round the head, which
          // is what a plain ellipse at this strength draws.
          //
          // The colour is read off the FINE BLUR, not the pixel: per pixel, a
          // dim room's noise put a speckled, flickering edge on the gain all
          // along the hairline (rendered on the owner's frame, 2026-10-01).
          //
          // The mean's weight fades the fill in (2% to 4% of the frame), so a
          // face walking away loses it gradually instead of at a threshold.
          if (uFaceFill > 0.0 && haveFace > 0.5) {
            // The target is where the face should stand as it is SEEN, and
            // the levels below move it: aim at where that is before them.
            float tgtF = uLevels > 0.0
              ? fx_levels_before(uFaceFillTarget, fx_levels_points(uLevelsLo, uLevelsHi, uLevels))
              : uFaceFillTarget;
            float gF = fx_face_fill(Yskin, tgtF,
                                    uFaceFill * smoothstep(0.02, 0.04, avg.a));
            if (gF > 1.001) {
              float Ym = max(Yskin, 0.001);
              float member = max(fx_face_core(p, w),
                                 fx_skin_affinity(fx_class_feature(blurred, Ym),
                                                  fx_class_feature(skin, Ym), 0.08));
              if (uHasSkinMask > 0.5) {
                vec4 smF = texture2D(uSkinMask, uv);
                member = max(member, smoothstep(0.2, 0.6, max(smF.g, max(smF.b, smF.a))));
              }
              float kF = reachW * clamp(member, 0.0, 1.0);
              col *= fx_fill_gain(max(col.r, max(col.g, col.b)), 1.0 + (gF - 1.0) * kF);
              col = clamp(col, 0.0, 1.0);
            }
          }
        }
      }

      // ── Makeup ──────────────────────────────────────────────────────────────
      // Lipstick and blush are TINTS AT CONSTANT LUMA - the only way to put
      // colour on a face without changing its brightness, which on dark
      // skin is the difference between makeup and whitening. Contour and
      // brows are the opposite: small multiplicative darkening, which is
      // what pigment on skin actually does.
      //
      // Before the house grade and the LUT, so a filter grades the made-up
      // face exactly as it grades the bare one.
      if ((uLipstick > 0.0 || uBlush > 0.0 || uContour > 0.0 || uBrows > 0.0
           || uEyeliner > 0.0 || uEyeshadow > 0.0 || uLashes > 0.0)
          && uHasSkinMask > 0.5 && w.enabled > 0.5) {
        vec4 m = texture2D(uSkinMask, uv);
        float Ym = dot(col, W);
        float eyeBall = m.g * (1.0 - m.b);
        // The lip's share of its paint, by colour (fx_lip_membership): read off
        // the fine blur, as every membership here is, so a dim room's noise is
        // not a flickering lip edge. 1 with no skin mean to judge against.
        float lipM = 1.0;
        if (uHasSkinAvg > 0.5) {
          vec4 avgL = fx_mean(uSkinAvg);
          if (avgL.a > 0.02) lipM = fx_lip_paint(1.0, fx_lip_membership(blurred, avgL.rgb / avgL.a));
        }
        // Which eye this pixel belongs to, by x - the two never overlap.
        vec2 eyeC = (abs(p.x - w.eyeL.x) < abs(p.x - w.eyeR.x)) ? w.eyeL : w.eyeR;

        if (uEyeshadow > 0.0) {
          vec2 lid = eyeC + vec2(0.0, -w.unit * 0.28);
          float r = fx_region(p, lid, w.unit * 0.58, w.unit * 0.24, w.aspect);
          r *= smoothstep(0.15, 0.6, m.r) * (1.0 - eyeBall);
          col = fx_tint(col, uShadowColor, r * uEyeshadow * 0.55, 0.06 * uEyeshadow);
        }

        // Near THIS eye, and nowhere else. The liner and the lashes find the
        // lid as a WINDOW on the mask's eye ramp (0.30 and 0.24 below), which
        // assumes the ramp runs 0 to 1. It does not: four blur passes soften a
        // small eye's channel to about a fifth AT ITS CENTRE, so at arm's
        // length the window is not an edge, it is the whole blob - and a brow,
        // drawn with g = b = 1, gives g * (1 - b) a 0.25 ridge along its own
        // blurred edge as well. Bounded only from below, the two together drew
        // a grey bar across the face from one brow to the other, at any amount
        // (found 2026-09-21 by RENDERING a generated look; the curated Glam
        // carried it). An ellipse round the eye is the bound: inside it the
        // window still follows the lid through a blink, and outside it nothing
        // is drawn whatever the mask resolves to. An eye is 0.21 units from
        // centre to corner, its lash line under 0.1 above the centre, and a
        // brow's soft edge starts at about 0.2.
        float nearEye = fx_region(p, eyeC + vec2(0.0, -w.unit * 0.04),
                                  w.unit * 0.36, w.unit * 0.17, w.aspect);

        // Eyeliner: darken the lash line - the soft upper edge of the
        // eyeball region itself, which the mask blur already gives us as a
        // ramp. Using the eye's OWN edge rather than a drawn curve means it
        // follows the lid through every blink. A tight window on that ramp,
        // not the whole ramp: a band spanning several texels would be a
        // bruise, not a liner.
        if (uEyeliner > 0.0) {
          float e = eyeBall - 0.30;
          float edgeK = exp(-(e * e) / (2.0 * 0.05 * 0.05));
          float upper = 1.0 - smoothstep(eyeC.y - w.unit * 0.02, eyeC.y + w.unit * 0.05, p.y);
          float k = edgeK * upper * nearEye * uEyeliner;
          col *= 1.0 - k * 0.6;
          float Yl = dot(col, W);
          col = mix(col, vec3(Yl), k * 0.3);
        }

        // Lashes: the same lash line, wider and softer, fading upward (the
        // fan) plus a short flick past the outer corner. Multiplicative
        // darkening only, so it reads as lashes on deep skin rather than a
        // grey smudge.
        if (uLashes > 0.0) {
          float e = eyeBall - 0.24;
          float band = exp(-(e * e) / (2.0 * 0.10 * 0.10));
          float above = 1.0 - smoothstep(0.36, 0.6, eyeBall);
          float upper = 1.0 - smoothstep(eyeC.y - w.unit * 0.02, eyeC.y + w.unit * 0.06, p.y);
          float fringe = band * above * upper * nearEye;
          float sx = (eyeC.x < (w.eyeL.x + w.eyeR.x) * 0.5) ? -1.0 : 1.0;
          float ux2 = w.unit / max(w.aspect, 0.01);
          vec2 from = eyeC + vec2(sx * 0.24 * ux2, -0.03 * w.unit);
          vec2 to = eyeC + vec2(sx * 0.40 * ux2, -0.12 * w.unit);
          float flick = fx_capsule(p, from, to, w.unit * 0.035, w.aspect)
                      * smoothstep(0.1, 0.5, m.r);
          float k = clamp(fringe * 0.9 + flick * 0.8, 0.0, 1.0) * uLashes;
          col *= 1.0 - k * 0.55;
          float Yl2 = dot(col, W);
          col = mix(col, vec3(Yl2), k * 0.25);
        }

        // Lips: the alpha channel - the outer ring minus the mouth
        // interior. Teeth that leak in through the soft edge are bright and
        // unsaturated; a lip is neither, so an open smile never gets red
        // teeth.
        if (uLipstick > 0.0 && m.a > 0.001) {
          float mx = max(col.r, max(col.g, col.b));
          float mn = min(col.r, min(col.g, col.b));
          float sat = (mx - mn) / max(mx, 0.001);
          float notTooth = 1.0 - smoothstep(0.55, 0.8, Ym) * (1.0 - smoothstep(0.15, 0.35, sat));
          // 0.7, not 0.85: at full strength the tint replaced the lip
          // rather than colouring it, and read as paint.
          float k = m.a * lipM * notTooth * uLipstick * 0.7;
          // A lip is never more than a third again as colourful as the
          // face it sits on (2026-10-23). In front of a blown white blind the
          // owner's skin read at OKLab chroma 0.035 and Clean's rose at 0.14
          // came out at 1.9x the cheek - lipstick on a man - where the same
          // rose on the same face in the room read 1.03x; a natural lip
          // measures 1.25-1.3x on four takes. The paint may bring the lip up
          // to 1.3x the measured skin mean's chroma and no further (1.5 let a
          // glossy lower lip through at 1.4-1.75x on the next take), so a
          // washed face takes less paint and a colourful one the full amount.
          if (uHasSkinAvg > 0.5) {
            vec4 avgC = fx_mean(uSkinAvg);
            if (avgC.a > 0.02) {
              vec3 sLab = fx_linear_to_oklab(fx_srgb_to_linear(avgC.rgb / avgC.a));
              vec3 lLab = fx_linear_to_oklab(fx_srgb_to_linear(blurred));
              vec3 tLab = fx_linear_to_oklab(fx_srgb_to_linear(uLipColor));
              float cap = 1.3 * length(vec2(sLab.y, sLab.z)) + 0.005;
              float cl = length(vec2(lLab.y, lLab.z));
              float ct = length(vec2(tLab.y, tLab.z));
              float room = ct > cl + 0.001 ? clamp((cap - cl) / (ct - cl), 0.0, 1.0) : 1.0;
              k = min(k, room);
            }
          }
          col = fx_tint(col, uLipColor, k, 0.08 * uLipstick);
        }

        // Pigment lands on SKIN. The mask's skin channel is dilated and
        // blurred - a halo well past the jaw on a 512 px portrait (seen in
        // the debug view, 2026-09-27) - and contour at full strength drew two
        // grey smudges on the WHITE WALL beside the cheeks through it. So
        // blush and contour also ask whether the pixel LOOKS like this
        // person's skin: chromaticity within a short distance of the mean
        // skin colour the white balance already reads. A white wall beside
        // deep skin is far outside; hair is; the cheek is not.
        float skinLike = 1.0;
        if (uHasSkinAvg > 0.5) {
          vec4 avgS = fx_mean(uSkinAvg);
          if (avgS.a > 0.02) {
            vec3 meanS = avgS.rgb / avgS.a;
            vec3 dcS = col / max(dot(col, W), 0.001) - meanS / max(dot(meanS, W), 0.001);
            skinLike = 1.0 - smoothstep(0.02, 0.08, dot(dcS, dcS));
          }
        }

        if (uBlush > 0.0) {
          float rL = fx_region(p, w.cheekL, w.unit * 0.55, w.unit * 0.38, w.aspect);
          float rR = fx_region(p, w.cheekR, w.unit * 0.55, w.unit * 0.38, w.aspect);
          float r = max(rL, rR) * smoothstep(0.2, 0.6, m.r) * skinLike;
          col = fx_tint(col, uBlushColor, r * uBlush * 0.38, 0.0);
        }

        // Contour: a shadow under each cheekbone. Pure multiplicative
        // darkening - it cannot lighten anything - shaped like a brush
        // stroke rather than a band.
        if (uContour > 0.0) {
          float cheekY = mix((w.eyeL.y + w.eyeR.y) * 0.5, w.nose.y, 0.7);
          vec2 sideL = vec2(w.eyeL.x - (w.axisX - w.eyeL.x) * 0.9, cheekY);
          vec2 sideR = vec2(w.eyeR.x + (w.eyeR.x - w.axisX) * 0.9, cheekY);
          vec2 toL = mix(w.cornerL, w.cheekL, 0.5) + vec2(0.0, w.unit * 0.1);
          vec2 toR = mix(w.cornerR, w.cheekR, 0.5) + vec2(0.0, w.unit * 0.1);
          float cL = fx_capsule(p, sideL, toL, w.unit * 0.28, w.aspect);
          float cR = fx_capsule(p, sideR, toR, w.unit * 0.28, w.aspect);
          float c = max(cL, cR) * smoothstep(0.2, 0.6, m.r) * skinLike;
          col *= 1.0 - c * uContour * 0.22;
        }

        // Brows: deepen what is already dark inside the brow region. The
        // darkness gate is what makes the shared channel safe - sclera that
        // bleeds in through the blur is bright and never passes.
        if (uBrows > 0.0) {
          float browR = m.g * m.b;
          if (browR > 0.001) {
            float darkGate = 1.0 - smoothstep(0.25, 0.5, Ym);
            float k = browR * darkGate * uBrows;
            col *= 1.0 - k * 0.35;
            float Yb2 = dot(col, W);
            col = mix(col, vec3(Yb2), k * 0.15);
          }
        }
        col = clamp(col, 0.0, 1.0);
      }

      // The AUTHORED makeup atlas: a painted RGBA texture in canonical face
      // uv, sampled through the mesh rasterisation. This is the half the
      // procedural block cannot reach - eyeshadow there is one soft ellipse
      // and lashes are a darkened band, because an ellipse is what an
      // analytic shape can be, and an eyelash is a strand. What every good
      // makeup effect actually is, the paid packs included, is a PNG in
      // this space.
      //
      // ONE TEXTURE, TWO OPERATIONS. A mid-grey or bright pigment tints and
      // does not darken; a near-black pigment darkens, because dark makeup
      // IS dark. That is physically honest and it keeps the property this
      // engine exists for: fx_tint cannot lighten anyone, and the darkening
      // half is multiplicative. Straight alpha blending toward the pigment
      // is what a bought pack does, and it is exactly how they wash out
      // dark skin.
      if (uMakeupAtlas > 0.0 && uHasMakeupAtlas > 0.5 && uHasFaceUV > 0.5) {
        vec4 f = texture2D(uFaceUV, uv);
        if (f.a > 0.5) {
          vec4 mk = texture2D(uMakeup, f.rg);
          float k = mk.a * uMakeupAtlas;
          float kTint = k;
          // Inside the LIP channel the atlas's paint follows the lip's colour
          // as the lipstick does (fx_lip_membership): the painted lip used to
          // be the canonical ring's shape, a few texels off the vermilion.
          if (uHasSkinMask > 0.5 && uHasSkinAvg > 0.5) {
            float lipRing = smoothstep(0.2, 0.6, texture2D(uSkinMask, uv).a);
            vec4 avgA = fx_mean(uSkinAvg);
            if (avgA.a > 0.02) {
              if (lipRing > 0.001) {
                k *= mix(1.0, fx_lip_paint(1.0, fx_lip_membership(blurred, avgA.rgb / avgA.a)), lipRing);
                kTint = k;
              }
              // A COMPLEXION-RELATIVE pigment (2026-10-24): no painted tint
              // takes a pixel past 2.2x the measured skin's chroma. The tint
              // is constant luma and moves the pixel toward the pigment's
              // hue, so the same pigment travels further on a less colourful
              // face: the bundled Glam lip took three fair and medium
              // portraits to 1.7-2.3x their skin, where it reads as lipstick,
              // and the owner's washed still to 3.5x, hot pink paint. 2.2 is
              // the top of what the portraits reached, so they keep their lip
              // and his is brought to theirs; a blush or a shadow that would
              // pass it is a clown's. The lipstick's own 1.3 is a NATURAL
              // lip's ratio; an authored pigment is a look's statement. Read
              // off `col` as it stands, after the lipstick, so the paints share
              // one ceiling; a dark pigment's darken half and a pale one's lift
              // are not touched - this caps colour, not light.
              vec3 sLab = fx_linear_to_oklab(fx_srgb_to_linear(avgA.rgb / avgA.a));
              vec3 lLab = fx_linear_to_oklab(fx_srgb_to_linear(col));
              vec3 tLab = fx_linear_to_oklab(fx_srgb_to_linear(mk.rgb));
              float cap = 2.2 * length(vec2(sLab.y, sLab.z)) + 0.005;
              float cl = length(vec2(lLab.y, lLab.z));
              float ct = length(vec2(tLab.y, tLab.z));
              float room = ct > cl + 0.001 ? clamp((cap - cl) / (ct - cl), 0.0, 1.0) : 1.0;
              kTint = min(k, room);
            }
          }
          if (k > 0.001) col = fx_makeup_pigment(col, mk, k, kTint);
        }
        col = clamp(col, 0.0, 1.0);
      }

      // Hair colour - a DYE, not a tint. A constant-luma tint would be
      // invisible on black hair, which most of this engine's users have, so
      // the dye is scaled by the pixel's luma relative to the dye's own with
      // a floor. This is the one place the engine lightens on purpose -
      // hair, never skin, which is why the skin mask is subtracted.
      if (uHairColor > 0.0 && uHasHair > 0.5 && uHasMask > 0.5) {
        float hair = smoothstep(0.35, 0.75, texture2D(uMask, maskUv).g);
        if (uHasSkinMask > 0.5) {
          hair *= 1.0 - smoothstep(0.3, 0.7, texture2D(uSkinMask, uv).r);
        }
        if (hair > 0.001) {
          float Yh = dot(col, W);
          float Yd2 = max(dot(uHairShade, W), 0.03);
          float shade = 0.45 + 0.55 * min(Yh / Yd2, 1.5);
          // `detail` is the scene's high-pass from the beauty stage: adding
          // it back keeps strands readable through the colour.
          vec3 dyed = clamp(uHairShade * shade + detail * 0.6, 0.0, 1.0);
          col = mix(col, dyed, hair * uHairColor * 0.85);
        }
      }

      // ── Levels: the frame's own black and white ─────────────────────
      // Before the dehaze, the house grade and the look, so all three work
      // on a frame that has a black and a white (COLOR_HELPERS says why).
      if (uLevels > 0.0) {
        col = fx_levels(col, fx_levels_points(uLevelsLo, uLevelsHi, uLevels));
      }

      // ── Dehaze: give the picture a black point ──────────────────────
      // A veil is additive and neutral, so removing it is a subtraction and
      // a rescale, NOT a filmic toe. A toe compresses shadow detail;
      // subtract-and-rescale EXPANDS the separation that is left. The
      // pedestal fades out in the deepest shadows so a flat subtraction
      // cannot clip everything under it to one black.
      if (uDehaze > 0.0) {
        // `pedestal`, not `p`: the warped face-space position is called
        // `p` in this function now, and a float shadowing a vec2 is legal
        // GLSL that reads as a bug in every diff after it.
        float pedestal = uDehaze * 0.09;
        vec3 veil = pedestal * smoothstep(vec3(0.0), vec3(pedestal * 2.0), col);
        col = clamp((col - veil) / max(1.0 - pedestal, 0.05), 0.0, 1.0);
      }

      // House grade before the creative ones, so a LUT grades the camera's
      // own look rather than raw sensor output.
      if (uGrade > 0.0) col = fx_house_grade(col, uGrade);

      // Adjustments.
      col = (col - 0.5) * uContrast + 0.5 + uBright;
      float l = dot(col, vec3(0.213, 0.715, 0.072));
      col = mix(vec3(l), col, uSat);

      // In-shader filter looks - the fallback behind the LUT registry. The
      // cool look is deliberately gentle: draining warmth is what makes
      // dark skin read grey.
      if (uFilter == 1) {
        col.r = col.r * 1.08 + 0.02;
        col.b *= 0.92;
      } else if (uFilter == 2) {
        col.b = col.b * 1.05 + 0.01;
        col.r *= 0.985;
      } else if (uFilter == 3) {
        float m2 = dot(col, vec3(0.299, 0.587, 0.114));
        col = vec3(m2);
      } else if (uFilter == 4) {
        float l2 = dot(col, vec3(0.213, 0.715, 0.072));
        col = mix(vec3(l2), col, 1.4);
        col = (col - 0.5) * 1.08 + 0.5;
      }
      col = clamp(col, 0.0, 1.0);

      if (uHasLut > 0.5) {
        // Under a window's flare the grade keeps its tone and gives up its
        // colour (fx_grade_chroma): the veil's own white, never the look's blue.
        col = mix(col, fx_grade_chroma(col, fx_apply_lut(col), uGradeChroma), uLutIntensity);
      }

      // ── Regions: each part of the picture painted on its own ─────────
      // After the global grade, so an author paints the finished picture.
      // NINE regions, in effects/regions.py's order:
      //   0 skin (face)   1 hair   2 clothes   3 background   4 body (neck,
      //   hands)   5 lips   6 eyes   7 brows   8 teeth
      // Where each weight comes from:
      //   - lips, eyes, brows and teeth from the face mesh's feature mask,
      //     rasterised on EVERY frame (G eye, A lip, B the mouth's inside, G
      //     and B together a brow) - paired to the frame, never late;
      //   - skin, hair and clothes from the multi-class model's classes, as
      //     shares of the person (every person pixel is some class), skin's
      //     interior from the mesh; face vs body split by the mesh's face zone;
      //   - background as everything that is not the person.
      // Lips and body INHERIT the face skin's paint until they are painted
      // themselves; eyes, brows and teeth are untouched until they are.
      // Computed once, here, for the paint and for debug gate 10's map alike.
      vec4 rwA = vec4(0.0);   // face skin, hair, clothes, background
      vec4 rwB = vec4(0.0);   // body skin, lips, eyes, brows
      float rwT = 0.0;        // teeth
      if (uRegionsOn > 0.5 || uDebugGate == 10) {
        float meshSkin = 0.0;
        float skinK = 0.0;
        float eyeK = 0.0;
        float browK = 0.0;
        float teethK = 0.0;
        float lipK = 0.0;
        if (uHasSkinMask > 0.5) {
          vec4 smr = texture2D(uSkinMask, uv);
          meshSkin = smr.r;
          skinK = smoothstep(0.15, 0.85, smr.r);
          // The FEATURES from the crisp copy: blurred four times for the
          // smoothing, an eye keeps about a fifth of its channel at its own
          // centre, under any threshold - the first map drew no eyes at all.
          vec4 smf = texture2D(uSkinFeatures, uv);
          eyeK = smoothstep(0.2, 0.6, smf.g * (1.0 - smf.b));
          browK = smoothstep(0.2, 0.6, smf.g * smf.b);
          teethK = smoothstep(0.2, 0.6, smf.b * (1.0 - smf.g));
          lipK = smoothstep(0.2, 0.6, smf.a);
        }
        float featureR = max(max(eyeK, browK), max(teethK, lipK));
        // The face ZONE: the mesh's oval with its features filled back in (they
        // are holes in the skin channel), and everything ABOVE the chin - the
        // oval stops below the hairline, and the top of the forehead read as
        // neck on the first nine-region map. Skin inside it is face, else body.
        float aboveChin = haveFace > 0.5
          ? 1.0 - smoothstep(w.chin.y, w.chin.y + 0.35 * w.unit, p.y) : 0.0;
        float faceZone = max(smoothstep(0.3, 0.7, max(meshSkin, featureR)), aboveChin);
        float skin = skinK * (1.0 - featureR);
        float hair = 0.0;
        float clothes = 0.0;
        float personK = 1.0;
        // The skin's BOUNDARY comes from the segmenter, never from the mesh
        // mask alone: that one is a soft oval grown past the jaw for the
        // smoothing's sake, and painted through it the wall beside an ear
        // took the skin's tint (seen rendering the TikTok comparison frame).
        if (uHasMask > 0.5) {
          // The OUTLINE against the room follows the PICTURE, not the mask
          // (fx_outline_decide says why). Five reads of the person plane ten
          // mask texels apart give the prior's local average and its normal;
          // the fine blur a dozen texels inside and outside along that normal
          // are the two colours the pixel is judged between. Android's mask is
          // a 256-square of the upright camera picture, so a texel is 1/256.
          // A mask-uv offset is a scene-uv offset through the inverse of the
          // mask mapping (the mirror is uMaskMap's sign). Only where the plane
          // has an edge nearby: deep inside or well outside nothing is asked.
          float personEdge = person;
          vec3 outHair = vec3(0.0);
          vec3 outSkin = vec3(0.0);
          float outlineMeans = 0.0;
          if (uHasSkinAvg > 0.5 && uHasHairAvg > 0.5) {
            vec4 sA = fx_mean(uSkinAvg);
            vec4 hA = fx_mean(uHairAvg);
            if (sA.a > 0.02 && hA.a > 0.02) {
              outSkin = sA.rgb / sA.a;
              outHair = hA.rgb / hA.a;
              outlineMeans = 1.0;
            }
          }
          if (uSkinAffinity > 0.0) {
            float R = 10.0 / 256.0;
            float pxp = texture2D(uMask, maskUv + vec2(R, 0.0)).r;
            float pxm = texture2D(uMask, maskUv - vec2(R, 0.0)).r;
            float pyp = texture2D(uMask, maskUv + vec2(0.0, R)).r;
            float pym = texture2D(uMask, maskUv - vec2(0.0, R)).r;
            float pL = (person + pxp + pxm + pyp + pym) * 0.2;
            vec2 n = vec2(pxp - pxm, pyp - pym);
            float nl = length(n);
            // Flat at this reach - deep inside a stale cap of wall the mask
            // still calls person - look again at 2.4 times it.
            if (nl < 0.02 || pL > 0.97) {
              R = 24.0 / 256.0;
              pxp = texture2D(uMask, maskUv + vec2(R, 0.0)).r;
              pxm = texture2D(uMask, maskUv - vec2(R, 0.0)).r;
              pyp = texture2D(uMask, maskUv + vec2(0.0, R)).r;
              pym = texture2D(uMask, maskUv - vec2(0.0, R)).r;
              pL = (person + pxp + pxm + pyp + pym) * 0.2;
              n = vec2(pxp - pxm, pyp - pym);
              nl = length(n);
            }
            if (nl > 0.02 && pL > 0.03 && pL < 0.97) {
              n /= nl;
              vec2 m = vec2(abs(uMaskMap.x) < 0.0001 ? 1.0 : uMaskMap.x,
                            abs(uMaskMap.y) < 0.0001 ? 1.0 : uMaskMap.y);
              // Outside at 1.2 reaches along the normal, the person's own
              // picture at 2.4 reaches further in, past a cap.
              vec2 stepUv = n * (1.2 * R) / m;
              vec3 cOut = texture2D(uBlur, clamp(uv - stepUv, 0.0, 1.0)).rgb;
              vec3 cDeep = texture2D(uBlur, clamp(uv + 2.4 * stepUv, 0.0, 1.0)).rgb;
              vec2 d = fx_outline_decide(blurred, cDeep, cOut, outHair, outSkin, outlineMeans, pL);
              personEdge = mix(person, d.x, d.y * min(uSkinAffinity, 1.0));
            }
          }
          personK = smoothstep(0.4, 0.6, personEdge);
          if (uHasHair > 0.5) {
            vec4 cls = texture2D(uMask, maskUv) * inRect;
            // The face's CORE from the mesh, tracked and paired every frame,
            // united with the class for the jaw edge, neck and hands. The mesh
            // mask above 0.7 puts 2% of its weight off the skin and covers the
            // face's interior (46% of the skin class) on the comparison frame.
            //
            // The classes as SHARES of the person: each class's part of skin +
            // hair + clothes, cut at 0.4..0.6, then scaled by the person.
            // Cutting each class alone left pixels no class passed - 2-4 px
            // along a hairline, unpainted: an olive line on the iPhone. At a
            // two-way boundary the cut shares sum to exactly 1, so every person
            // pixel is some class and the edge is as sharp as the person cut.
            float csum = cls.a + cls.g + cls.b;
            vec3 share = csum > 0.02 ? vec3(cls.a, cls.g, cls.b) / csum : vec3(0.0);
            vec3 cut = vec3(smoothstep(0.4, 0.6, share.x), smoothstep(0.4, 0.6, share.y),
                            smoothstep(0.4, 0.6, share.z));
            float cutSum = cut.x + cut.y + cut.z;
            if (cutSum > 0.001) cut /= cutSum;
            // A pixel the picture calls person where the stale classes have
            // NONE (the hair's top as the head rises: the paint stopped at the
            // old outline and the hair above it stayed lighter) takes the
            // class of the nearer measured mean.
            if (cutSum < 0.001 && outlineMeans > 0.5 && personK > 0.001) {
              vec4 fo = fx_outline_feature(blurred);
              vec4 th = fo - fx_outline_feature(outHair);
              vec4 ts = fo - fx_outline_feature(outSkin);
              cut = dot(th, th) < dot(ts, ts) ? vec3(0.0, 1.0, 0.0) : vec3(1.0, 0.0, 0.0);
            }
            // A class the PICTURE disagrees with is not taken at its word
            // (2026-10-23): the model called a sixth of a tester's magenta
            // hoodie "body skin", fold by fold, and the clothes paint left
            // those folds as lighter blotches that moved with every
            // inference. The skin share the classes hand over is kept only
            // as far as the pixel's CHROMATICITY is near the measured skin
            // mean (the luma term left out: a neck in the jaw's shadow is
            // skin at any level of light); what it loses goes to clothes,
            // the class a garment's fold is - never to hair, whose own
            // colour test runs below. The mesh's core is skin whatever its
            // colour: a beard, a shadow, a scar.
            if (outlineMeans > 0.5 && cut.x > 0.001) {
              float Ys = max(dot(outSkin, W), 0.001);
              vec4 fg = fx_class_feature(blurred, Ys);
              vec4 fgs = fx_class_feature(outSkin, Ys);
              fg.w = 0.0;
              fgs.w = 0.0;
              float keepS = max(fx_skin_affinity(fg, fgs, 0.15), smoothstep(0.7, 0.95, meshSkin));
              float lost = cut.x * (1.0 - keepS);
              cut.x -= lost;
              cut.z += lost;
            }
            cut *= personK;
            skin = max(smoothstep(0.7, 0.95, meshSkin), cut.x) * (1.0 - featureR);
            hair = cut.y;
            clothes = cut.z;
          } else {
            skin *= personK;
          }
        }
        // The HAIRLINE, decided by COLOUR (2026-09-30). The classes are a
        // 256-square guess, soft for a few texels at the hairline and some
        // frames old; the mesh oval is geometry that reaches into any low
        // hairline. Where the two disagree - the model's own ramp, and the
        // oval where the model says hair - the pixel on screen decides, this
        // frame, to the pixel: its colour against the face's measured skin
        // mean and the hair's (fx_skin_posterior, Bayes over the class
        // shares with the mesh's core counted as skin). Only in that band,
        // and only as far as the two means look different at all
        // (fx_class_band): a beard, a pupil, a shadowed jaw the model is sure
        // about is never re-judged, and a bald head's few hairs are left to
        // the model. Measured on the seven reference portraits with the real
        // models before it was written (docs/fx-region-grading-plan.md 6d):
        // the braids' temple spill gone, a fringe's strands followed one by
        // one, the buzz cut's jagged edge a soft true one.
        bool decided = false;
        if (uHasMask > 0.5 && uHasHair > 0.5 && uSkinAffinity > 0.0 &&
            uHasSkinAvg > 0.5 && uHasHairAvg > 0.5) {
          vec4 sAvg = fx_mean(uSkinAvg);
          vec4 hAvg = fx_mean(uHairAvg);
          if (sAvg.a > 0.02 && hAvg.a > 0.02) {
            vec3 sMean = sAvg.rgb / sAvg.a;
            vec3 hMean = hAvg.rgb / hAvg.a;
            float Ym = max(dot(sMean, W), 0.001);
            vec4 fs = fx_class_feature(sMean, Ym);
            vec4 fh = fx_class_feature(hMean, Ym);
            vec4 cls2 = texture2D(uMask, maskUv) * inRect;
            float csum2 = cls2.a + cls2.g + cls2.b;
            vec2 prior = csum2 > 0.02 ? vec2(cls2.a, cls2.g) / csum2 : vec2(0.0);
            float ps = max(prior.x, smoothstep(0.7, 0.95, meshSkin));
            float ph = prior.y;
            float band = fx_class_band(fs, fh, ps, ph) * uSkinAffinity;
            float post = fx_skin_posterior(fx_class_feature(orig, Ym), fs, fh, ps, ph);
            float both = min(skin + hair, 1.0);
            skin = mix(skin, both * post, band);
            hair = mix(hair, both * (1.0 - post), band);
            decided = true;
          }
        }
        // Without a hair mean (the binary model, or nothing bound yet): the
        // older rule. Inside the face mesh a pixel is judged by its OWN luma
        // against the face's mean skin - skin-bright is skin, dark is hair -
        // inside the person only, since the mesh zone reaches onto a bright
        // wall. And the mesh's skin keeps only its skin-COLOURED pixels
        // outside its core, so the oval's reach into the hair paints nothing.
        if (!decided) {
          float skinLike = -1.0;
          float aff = 1.0;
          if (uHasSkinAvg > 0.5) {
            vec4 sAvg = fx_mean(uSkinAvg);
            if (sAvg.a > 0.02) {
              vec3 sMean = sAvg.rgb / sAvg.a;
              float Ym = max(dot(sMean, W), 0.02);
              skinLike = smoothstep(0.55, 0.8, dot(orig, W) / Ym);
              if (uSkinAffinity > 0.0) {
                aff = mix(1.0, fx_skin_affinity(fx_class_feature(orig, Ym),
                                                fx_class_feature(sMean, Ym), 0.08),
                          uSkinAffinity * (1.0 - smoothstep(0.7, 0.95, meshSkin)));
              }
            }
          }
          skin *= aff;
          if (skinLike >= 0.0) {
            skin = max(skin, smoothstep(0.3, 0.7, meshSkin) * skinLike * (1.0 - featureR) * personK);
            hair *= 1.0 - skin;
          } else {
            hair *= (1.0 - skin) * (1.0 - smoothstep(0.3, 0.7, meshSkin));
          }
        }
        // The features sit ON the face: they take their pixels from whatever
        // class lies under them (a brow the model calls hair is a brow).
        float feat = min(eyeK + browK + teethK + lipK, 1.0);
        hair *= 1.0 - feat;
        clothes *= (1.0 - skin) * (1.0 - feat);
        float bg = (1.0 - personK) * (1.0 - skin) * (1.0 - feat);
        rwA = vec4(skin * faceZone, hair, clothes, bg);
        rwB = vec4(skin * (1.0 - faceZone), lipK, eyeK, browK);
        rwT = teethK;
        float wsum = dot(rwA, vec4(1.0)) + dot(rwB, vec4(1.0)) + rwT;
        if (wsum > 1.0) {
          rwA /= wsum;
          rwB /= wsum;
          rwT /= wsum;
        }
      }
      if (uRegionsOn > 0.5) {
        vec4 wa = rwA;
        vec4 wb = rwB;
        // Body and lips follow the face until they are painted themselves.
        wa.x += wb.x * (1.0 - uRegion9.w) + wb.y * (1.0 - uRegion11.w);
        wa *= vec4(uRegion1.w, uRegion3.w, uRegion5.w, uRegion7.w);
        wb *= vec4(uRegion9.w, uRegion11.w, uRegion13.w, uRegion15.w);
        float wt = rwT * uRegion17.w;
        if (dot(wa, vec4(1.0)) + dot(wb, vec4(1.0)) + wt > 0.001) {
          vec4 lcch = wa.x * uRegion0 + wa.y * uRegion2 + wa.z * uRegion4 + wa.w * uRegion6
                    + wb.x * uRegion8 + wb.y * uRegion10 + wb.z * uRegion12 + wb.w * uRegion14
                    + wt * uRegion16;
          vec4 tt = wa.x * uRegion1 + wa.y * uRegion3 + wa.z * uRegion5 + wa.w * uRegion7
                  + wb.x * uRegion9 + wb.y * uRegion11 + wb.z * uRegion13 + wb.w * uRegion15
                  + wt * uRegion17;
          col = fx_region_grade(col, lcch, vec2(tt.x, tt.y), tt.z, dot(detail, W));
        }
      }

      // ── The film print: stock, then lens ────────────────────────────
      // BOTH read `vTexCoord`, never the warped `uv`. The warp moves where
      // the picture is SAMPLED from, so grain keyed to it would slide with
      // a reshape - grain that swims when somebody's jaw narrows reads as a
      // smear rather than as film - and a vignette keyed to it would drift
      // off centre as the face moved. Stock and lens belong to the frame,
      // not to the subject.
      if (uGrain > 0.0) {
        col = fx_grain(col, vTexCoord * uFrameSize, uGrainSize, uFrameSeed, uGrain);
      }
      if (uVignette > 0.0) col *= fx_vignette(vTexCoord, uVignette);
      col = clamp(col, 0.0, 1.0);

      // Debug: show ONE internal gate INSTEAD of the picture. Rather than
      // guess which pass a fault arrives through, draw each candidate on
      // its own - the one showing it is the pass at fault. One build
      // settles it instead of several.
      //
      //   1 face-light ellipse   2 skin mask   3 person mask
      //   4 coarse blur          5 beauty blur 6/7 guided a, b
      //   8 the warp's own horizontal displacement, amplified
      //   9 the beauty weight ACTUALLY applied - mask, floor, features
      //     and the edge guard, all folded together
      //  10 the REGION map, in colour (see the regions block)
      if (uDebugGate > 0) {
        float g = 0.0;
        if (uDebugGate == 1) g = lightW;
        else if (uDebugGate == 2) g = texture2D(uSkinMask, uv).r;
        else if (uDebugGate == 3) g = texture2D(uMask, maskUv).r;
        else if (uDebugGate == 4) g = dot(texture2D(uBgBlur, uv).rgb, W);
        else if (uDebugGate == 5) g = dot(texture2D(uBlur, uv).rgb, W);
        else if (uDebugGate == 6) g = texture2D(uGuided, uv).r;
        else if (uDebugGate == 7) g = texture2D(uGuided, uv).g * 0.5 + 0.5;
        else if (uDebugGate == 8) g = (p.x - fs.x) * 128.0 + 0.5;
        else if (uDebugGate == 9) g = amt;
        else if (uDebugGate == 10) {
          // The REGION map over a dim picture, from the same weights the paint
          // uses: face skin yellow, body skin orange, hair magenta, clothes
          // blue, background grey, lips red, eyes cyan, brows brown, teeth
          // white.
          vec3 map = rwA.x * vec3(1.0, 0.85, 0.0) + rwA.y * vec3(0.9, 0.0, 0.9)
                   + rwA.z * vec3(0.0, 0.45, 1.0) + rwA.w * vec3(0.35)
                   + rwB.x * vec3(1.0, 0.5, 0.0) + rwB.y * vec3(1.0, 0.0, 0.15)
                   + rwB.z * vec3(0.0, 0.95, 0.95) + rwB.w * vec3(0.45, 0.25, 0.1)
                   + rwT * vec3(1.0);
          gl_FragColor = vec4(clamp(vec3(dot(col, W) * 0.4) + map * 0.6, 0.0, 1.0), 1.0);
          return;
        }
        gl_FragColor = vec4(vec3(clamp(g, 0.0, 1.0)), 1.0);
        return;
      }

      // Debug: is the canonical face mesh landing on the actual face? A
      // question about ALIGNMENT, so it draws OVER the picture rather than
      // instead of it - a uv gradient floating in a black frame proves the
      // pass ran and nothing else. Red should rise to one cheek and green
      // DOWNWARD from forehead to chin; the grid shows distortion.
      if (uDebugFaceUV > 0.5) {
        if (uHasFaceUV > 0.5) {
          vec4 f = texture2D(uFaceUV, uv);
          if (f.a > 0.5) {
            col = mix(col, vec3(f.r, f.g, 0.35), 0.45);
            vec2 g = fract(f.rg * 16.0);
            float grid = max(step(0.94, g.x), step(0.94, g.y));
            col = mix(col, vec3(1.0), grid * 0.6);
          }
        } else {
          // Flat blue: the pass did not run. Distinguishing "no mesh" from
          // "mesh in the wrong place" from a screenshot is the whole point.
          col = mix(col, vec3(0.0, 0.2, 1.0), 0.5);
        }
      }

      // Debug: the ML pipeline. OVER the picture, not INSTEAD of it - the
      // question is "does the mask land on my face", which cannot be judged
      // against a black frame. Red person, green skin, blue the eye and
      // mouth regions.
      if (uDebugMask > 0.5) {
        if (uHasSkinMask > 0.5 || uHasMask > 0.5) {
          float pm = (uHasMask > 0.5) ? texture2D(uMask, maskUv).r : 0.0;
          vec3 sm = (uHasSkinMask > 0.5) ? texture2D(uSkinMask, uv).rgb : vec3(0.0);
          vec3 tint = vec3(pm, sm.r, sm.g + sm.b);
          float Yd3 = dot(col, W);
          gl_FragColor = vec4(clamp(vec3(Yd3 * 0.55) + tint * 0.6, 0.0, 1.0), 1.0);
          return;
        }
        // No mask at all. Dim red OVER the picture rather than a flat fill,
        // so "no mask" is still distinguishable from "engine is dead".
        float Yd4 = dot(col, W);
        gl_FragColor = vec4(clamp(vec3(Yd4 * 0.5) + vec3(0.45, 0.0, 0.0), 0.0, 1.0), 1.0);
        return;
      }

      gl_FragColor = vec4(clamp(col, 0.0, 1.0), 1.0);
    }
  """
}
