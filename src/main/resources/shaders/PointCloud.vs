#version 120
// Points of the point-cloud octrees (util.pointcloud.RvPointCloudBranchGroup).
// gl_Color holds the RGB of the point and its intensity in alpha; vFlag is its flag value
// (clash or segmentation class, 0 for none).
attribute float vFlag;
uniform float u_fPointSize;
uniform float u_fPointSizeRatio;
uniform float u_fBlinkAmplitude;
uniform vec4 u_vOverrideColor;
uniform int u_iShowIntensity;
uniform int u_iHasFlags;
uniform int u_iHasNormals;
uniform int u_iHasSegmentation;
uniform vec2 u_vFrameSize;
uniform float u_fImagePlateWidth;
uniform float u_fFrontClip;
uniform float u_fGranularity;
uniform float u_fFarSize;
uniform int u_iMaxPoints;

varying vec4 v_color;

// A colour per segmentation class, cycling over six hues.
vec3 classColor(float c)
{
	float h = mod(c, 6.0);
	if (h < 1.0) return vec3(0.9, 0.2, 0.2);
	if (h < 2.0) return vec3(0.2, 0.8, 0.2);
	if (h < 3.0) return vec3(0.2, 0.4, 0.9);
	if (h < 4.0) return vec3(0.9, 0.8, 0.2);
	if (h < 5.0) return vec3(0.8, 0.3, 0.8);
	return vec3(0.2, 0.8, 0.8);
}

void main()
{
	vec4 eye = gl_ModelViewMatrix * gl_Vertex;
	gl_Position = gl_ProjectionMatrix * eye;

	vec3 rgb = gl_Color.rgb;
	if (u_iShowIntensity != 0)
		rgb = vec3(gl_Color.a);
	if (u_iHasNormals != 0)
	{
		// Shade by the angle between the normal and the view direction.
		vec3 n = normalize(gl_NormalMatrix * gl_Normal);
		float lambert = abs(dot(n, normalize(-eye.xyz)));
		rgb *= 0.35 + 0.65 * lambert;
	}
	if (u_iHasSegmentation != 0 && vFlag > 0.0)
		rgb = mix(rgb, classColor(vFlag), 0.6);
	if (u_iHasFlags != 0 && vFlag > 0.0)
		rgb = mix(rgb, vec3(1.0, 0.0, 0.0), clamp(0.5 + u_fBlinkAmplitude, 0.0, 1.0));
	if (u_vOverrideColor.a > 0.0)
		rgb = u_vOverrideColor.rgb;
	v_color = vec4(rgb, 1.0);

	// The point covers at least the spacing of the finest level seen at its depth, and at
	// least the configured size; far points (where that spacing is under a pixel) cover at least
	// the far size. Spacing and far size are metres: the image plate is the view's width at one
	// metre (orthographic projection: at any depth), and Java3D's eye coordinates are scaled
	// (physical units of the view), so the model-view's scale gives the depth back in metres.
	// The size ratio of the settings scales the whole.
	float depth = gl_ProjectionMatrix[3][3] != 0.0 ? 1.0 : max(-eye.z / length(gl_ModelViewMatrix[0].xyz), u_fFrontClip);
	float pixelsPerMetre = u_vFrameSize.x / (max(u_fImagePlateWidth, 1e-6) * depth);
	float sizeSpacing = u_fGranularity * pixelsPerMetre;
	float size = max(u_fPointSize, sizeSpacing);
	if (u_fFarSize > 0.0 && sizeSpacing < 1.0)
		size = max(size, u_fFarSize * pixelsPerMetre);
	gl_PointSize = clamp(size * u_fPointSizeRatio, 1.0, 64.0);
}
