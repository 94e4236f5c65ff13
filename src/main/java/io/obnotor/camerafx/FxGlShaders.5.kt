package io.obnotor.camerafx

// GLSL sources for the camera effects: the face and body warp helpers and the
// uniform struct they read.
object FxGlShaders {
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

    // Assembled from the pieces above in the object's init blocks.
    private val GUIDED_BOX_FS: String
    private val GUIDED_COEFF_FS: String
    private val COMP_FS: String
}
