// Stand-in for another library's obfuscated class that app.dispatch only hands values on to. No registry
// serves it under this name: the bare type and the members that the files call, no behaviour.
package y0

import android.view.Choreographer

class c_2 { lateinit var h: c_2; fun d() {} }

class s_2 { var m = 0 }

class z_2 : Choreographer.VsyncCallback {
    lateinit var c: Choreographer
    override fun onVsync(data: Choreographer.FrameData) {}
}
