#version 120
uniform float[3] u_fWeights;
uniform int[2] u_iChannels;

void main()
{
	gl_Position = gl_ModelViewProjectionMatrix * gl_Vertex * (u_fWeights[0] + u_fWeights[1] + u_fWeights[2] + float(u_iChannels[0] + u_iChannels[1]));
}
