#version 120
// Station markers: the texture of the marker. In the 360 views (isMasked = 1) the marker is
// always drawn in front, since it only shows what can be seen from the station.
uniform sampler2D tex;
uniform int isMasked;
varying vec2 v_uv;

void main()
{
	vec4 c = texture2D(tex, v_uv);
	if (c.a < 0.01)
		discard;
	gl_FragColor = c;
	gl_FragDepth = isMasked == 1 ? 0.0 : gl_FragCoord.z;
}
