#version 120
// Cube-map station: the low-resolution face, replaced by the tile's high-resolution image as it
// loads (u_fHighTexMix), then the intensity range, brightness, contrast and saturation.
uniform sampler2D s_lowRes;
uniform sampler2D s_highRes;
uniform float u_fHighTexMix;
uniform float u_fIntensityMin;
uniform float u_fIntensityMax;
uniform float u_fBrightness;
uniform float u_fContrast;
uniform float u_fSaturation;
varying vec2 v_uv;
varying vec2 v_uvTile;

void main()
{
	vec4 c = texture2D(s_lowRes, v_uv);
	vec4 hi = texture2D(s_highRes, v_uvTile);
	c = mix(c, hi, u_fHighTexMix * hi.a);
	vec3 rgb = c.rgb;
	if (u_fIntensityMax > u_fIntensityMin)
		rgb = clamp((rgb - vec3(u_fIntensityMin)) / (u_fIntensityMax - u_fIntensityMin), 0.0, 1.0);
	rgb = (rgb - 0.5) * u_fContrast + 0.5 + u_fBrightness;
	float l = dot(rgb, vec3(0.299, 0.587, 0.114));
	rgb = mix(vec3(l), rgb, u_fSaturation);
	gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), 1.0);
}
