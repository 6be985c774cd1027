#version 120
// Bounding rectangle of the civil-works panels: with depth on (u_fDoDepth > 0), the parts
// farther than Z_MIN (a negative depth) plus the range offset are dropped, and the rest is drawn
// a little in front so it stays on top of the points.
uniform float u_fDoDepth;
uniform float maxRangeOffset_in_meters;
uniform float Z_MIN_in_meters;
varying vec4 v_color;
varying float v_depth;

void main()
{
	if (u_fDoDepth > 0.0 && v_depth > -Z_MIN_in_meters + maxRangeOffset_in_meters)
		discard;
	gl_FragColor = v_color;
	gl_FragDepth = u_fDoDepth > 0.0 ? max(0.0, gl_FragCoord.z - 0.0005) : gl_FragCoord.z;
}
