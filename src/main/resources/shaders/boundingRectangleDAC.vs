#version 120
// Bounding rectangle of the civil-works panels (orys.view.RvElementGCGenericPanelSupportBranchGroup),
// seen in the slice view looking along -Z from the eye.
uniform float u_fDoDepth;
uniform float maxRangeOffset_in_meters;
uniform float Z_MIN_in_meters;
varying vec4 v_color;
varying float v_depth;

void main()
{
	vec4 eye = gl_ModelViewMatrix * gl_Vertex;
	v_depth = -eye.z;
	v_color = gl_Color;
	gl_Position = gl_ProjectionMatrix * eye;
}
