#version 120
// Panoramic station: the colour of the panorama, replaced by the block's high-resolution image
// as it loads (u_fHighTexMix), the patch where the mask says so, then the intensity range,
// brightness, contrast and saturation. With u_fDoDepth, the depth of each pixel is the distance
// of the depth buffer (see util.picking.RvDepthPixel: range class in the top 2 bits of red,
// distance in green and blue), so 3D items are hidden by the scene.
uniform sampler2D s_color;
uniform sampler2D s_depth;
uniform sampler2D s_hiresColor;
uniform sampler2D s_maskZ;
uniform sampler2D s_patchColorZ;
uniform sampler2D s_patchDepthZ;
uniform float u_fHighTexMix;
uniform float u_fAmplitude;
uniform float u_fDoDepth;
uniform float u_fNearClip;
uniform float u_fFarClip;
uniform float u_fIntensityMin;
uniform float u_fIntensityMax;
uniform float u_fBrightness;
uniform float u_fContrast;
uniform float u_fSaturation;
uniform float u_fHasMaskZ;
uniform float u_fHasPatchColor;
uniform float u_fHasPatchDepth;
uniform float u_fShowPatchRGB;
varying vec2 v_uvPano;
varying vec2 v_uvBlock;

float distanceOf(vec4 d)
{
	float r = floor(d.r * 255.0 + 0.5);
	float rangeClass = floor(r / 64.0);
	float units = floor(d.g * 255.0 + 0.5) * 256.0 + floor(d.b * 255.0 + 0.5);
	return units * 0.001 * pow(10.0, rangeClass);
}

vec3 adjust(vec3 c)
{
	float range = max(u_fIntensityMax - u_fIntensityMin, 1e-3);
	if (u_fIntensityMax > u_fIntensityMin)
		c = clamp((c - vec3(u_fIntensityMin)) / range, 0.0, 1.0);
	c = (c - 0.5) * u_fContrast + 0.5 + u_fBrightness;
	float l = dot(c, vec3(0.299, 0.587, 0.114));
	c = mix(vec3(l), c, u_fSaturation);
	return clamp(c, 0.0, 1.0);
}

void main()
{
	vec4 c = texture2D(s_color, v_uvPano);
	vec4 hi = texture2D(s_hiresColor, v_uvBlock);
	c = mix(c, hi, u_fHighTexMix * hi.a);
	vec4 depth = texture2D(s_depth, v_uvPano);
	bool inPatch = u_fHasMaskZ > 0.5 && texture2D(s_maskZ, v_uvPano).r > 0.5;
	if (inPatch)
	{
		if (u_fHasPatchColor > 0.5)
		{
			vec4 p = texture2D(s_patchColorZ, v_uvPano);
			c = u_fShowPatchRGB > 0.5 ? p : vec4(vec3(dot(p.rgb, vec3(0.299, 0.587, 0.114))), 1.0);
		}
		if (u_fHasPatchDepth > 0.5)
			depth = texture2D(s_patchDepthZ, v_uvPano);
	}
	gl_FragColor = vec4(adjust(c.rgb), 1.0 - clamp(u_fAmplitude, 0.0, 1.0));
	float d = distanceOf(depth);
	if (u_fDoDepth > 0.5 && d > 0.0 && u_fFarClip > u_fNearClip && u_fNearClip > 0.0)
	{
		d = clamp(d, u_fNearClip, u_fFarClip);
		gl_FragDepth = (1.0 / u_fNearClip - 1.0 / d) / (1.0 / u_fNearClip - 1.0 / u_fFarClip);
	}
	else
		gl_FragDepth = 0.9999;
}
