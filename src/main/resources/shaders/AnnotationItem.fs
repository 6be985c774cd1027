#version 120
// 3D annotations: the texture of the annotation, drawn in front of everything when isMasked = 1.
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
