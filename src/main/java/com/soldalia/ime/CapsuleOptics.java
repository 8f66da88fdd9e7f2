package com.soldalia.ime;

/** Capsule geometry for keycap shaders: a horizontal segment expanded by a
 * circular radius, plus a bevel profile near the edge. */
final class CapsuleOptics {
    /** Shader source with the shared capsule geometry helpers. */
    static final String GEOMETRY =
            "uniform float2 center;\nuniform float2 radii;\n"
            + "uniform float px;\nuniform float dark;\n"
            + "float2 capVector(float2 p) {\n"
            + "    float2 local = p - center;\n"
            + "    float span = max(radii.x - radii.y, 0.0);\n"
            + "    return local - float2(clamp(local.x, -span, span), 0.0);\n"
            + "}\n"
            + "float bevelShift(float d, float band, float amount) {\n"
            + "    float t = clamp(1.0 - d / max(band, .001), 0.0, 1.0);\n"
            + "    return amount * (1.0 - sqrt(max(0.0, 1.0 - t * t)));\n"
            + "}\n";
    /**
     * Must match the shader's bevelShift. The shift is 0 at or beyond the band and rises along a
     * circle to amount at distance 0. For band 10 and distance 5: t=0.5, giving 0.134 × amount.
     */
    static float bevelShift(float distance, float band, float amount) {
        if (distance >= band) return 0f;
        float t = 1f - distance / band;
        return amount * (1f - (float) Math.sqrt(Math.max(0f, 1f - t * t)));
    }

    private CapsuleOptics() {}
}
