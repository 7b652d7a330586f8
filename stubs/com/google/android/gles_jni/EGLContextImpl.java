/*
 * Stand-in for the device's EGL context handle (com.google.android.gles_jni.EGLContextImpl), whose
 * real one starts the native GL binding as soon as EGL10 is loaded. The host has no GPU, so this
 * context has no GL.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
	public EGLContextImpl(long ctx) {
	}

	@Override
	public GL getGL() {
		return null;
	}
}
