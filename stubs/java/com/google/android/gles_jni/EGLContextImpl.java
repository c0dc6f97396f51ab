/*
 * Stand-in for Android's EGLContextImpl on the test class path, where the device's EGL driver is
 * missing (see EGLImpl). A context is a handle; its GL10 is a proxy whose calls do nothing.
 * Uses java.* and javax.microedition.khronos.* types only.
 */
package com.google.android.gles_jni;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class EGLContextImpl extends EGLContext {
	final long handle;
	private final GL gl;

	public EGLContextImpl(long handle) {
		this.handle = handle;
		// Every GL call is a no-op that returns its type's default value.
		gl = (GL) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> method.getReturnType() == void.class || !method.getReturnType().isPrimitive()
						? null : Array.get(Array.newInstance(method.getReturnType(), 1), 0));
	}

	@Override
	public GL getGL() {
		// Only GL10 is implemented by this proxy, unlike Android's GLImpl, which also implements
		// GL11; a cast to GL11 fails here.
		return gl;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof EGLContextImpl && ((EGLContextImpl) o).handle == handle;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(handle);
	}
}
