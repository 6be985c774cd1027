#version 120
// Points of the point-cloud octrees: the colour chosen by the vertex shader.
varying vec4 v_color;

void main()
{
	gl_FragColor = v_color;
}
