/* Stand-in for the SIP user agent's native library voxsua: empty on purpose. The build compiles it
 * to libvoxsua.so so that System.loadLibrary("voxsua") succeeds; the agent itself is the Java
 * stand-in org.voxua.voxSuaApp. */
