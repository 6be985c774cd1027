uniform mat3 u_mRotation;
uniform mat4 u_mTransform;

void main()
{
	gl_Position = gl_ModelViewProjectionMatrix * u_mTransform * vec4(u_mRotation * gl_Vertex.xyz, 1.0);
}
