package io.obnotor.camerafx

object FxGlShaders {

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
}
