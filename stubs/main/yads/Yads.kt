// Stand-in for the ad SDK's obfuscated internals, which the dispatch classes of app.dispatch only hand
// values on to. No registry serves them under these names; the ad SDK is not rebuilt, so these are
// the bare types and the calls that the files make, with no behaviour.
package yads

class a61 { companion object { fun a(vararg args: Any?): Any? = null } }
class a71
class ag { companion object { fun a(vararg args: Any?): Any? = null } }
class ah1 { companion object { fun a(vararg args: Any?): Any? = null } }
class ar1
class as5
class at5 { companion object { fun a(vararg args: Any?): Any? = null } }
class av0 { companion object { fun a(vararg args: Any?): Any? = null } }
class b4_2 { companion object { fun a(vararg args: Any?): Any? = null } }
class bd1 { companion object { fun a(vararg args: Any?): Any? = null } }
class bh3 { companion object { fun a(vararg args: Any?): Any? = null } }
class bl1 { companion object { fun a(vararg args: Any?): Any? = null } }
class bm1 { companion object { fun a(vararg args: Any?): Any? = null } }
class bq0
class bs5 { companion object { fun a(vararg args: Any?): Any? = null } }
class c70
class cd1
class cl1 { companion object { fun a(vararg args: Any?): Any? = null } }
class cs5 { companion object { fun a(vararg args: Any?): Any? = null } }
class d61
class d71
class d9
class dj2
class ds5 { companion object { fun a(vararg args: Any?): Any? = null } }
class dw1
class e12
class e31
class e71 { companion object { fun a(vararg args: Any?): Any? = null } }
class eh1
class eo2
class ep { companion object { fun a(vararg args: Any?): Any? = null } }
class f51
class g91
class gb1
class ge4
class gz0 { companion object { fun a(vararg args: Any?): Any? = null } }
class h61
class hb1
class hg
class hh1
class hl1
class hu0 { companion object { fun a(vararg args: Any?): Any? = null } }
class i4_2
class i51 { companion object { fun a(vararg args: Any?): Any? = null } }
class is5
class jh1 { companion object { fun a(vararg args: Any?): Any? = null } }
class jl5 { companion object { fun a(vararg args: Any?): Any? = null } }
class ko { companion object { fun a(vararg args: Any?): Any? = null } }
class kx0 { companion object { fun a(vararg args: Any?): Any? = null } }
class kz0
class lb1
class lr0 { companion object { fun a(vararg args: Any?): Any? = null } }
class n61 { companion object { fun a(vararg args: Any?): Any? = null } }
class n95 { companion object { fun b(task: () -> Any?) {} } }
class nf4 { fun b() {} }
class ng1
class ni2 { companion object { fun a(vararg args: Any?): Any? = null } }
class nx0
class oa1 { companion object { fun a(vararg args: Any?): Any? = null } }
class oh1
class oi5 { companion object { fun a(vararg args: Any?): Any? = null } }
class ot5
class p05
class p1_2 { companion object { fun a(vararg args: Any?): Any? = null } }
class pt5
class q1_2
class qf1
class qt5 { companion object { fun a(vararg args: Any?): Any? = null } }
class rt5 { companion object { fun a(vararg args: Any?): Any? = null } }
class rx3 { companion object { fun a(vararg args: Any?): Any? = null } }
class si0 { fun b() {} }
class st3 { companion object { fun a(vararg args: Any?): Any? = null } }
class su0 { companion object { fun a(vararg args: Any?): Any? = null } }
class sz1
class t61 { companion object { fun a(vararg args: Any?): Any? = null } }
class t85 { companion object { fun a(vararg args: Any?): Any? = null } }
class tk1
class tr5
class tv1
class tx0 { companion object { fun a(vararg args: Any?): Any? = null } }
class u71
class ud1
class uj1
class uk { fun b() {} }
class ut3
class uw1 { companion object { fun a(vararg args: Any?): Any? = null } }
class ux0
class v15 { companion object { fun a(vararg args: Any?): Any? = null } }
class v51 { companion object { fun a(vararg args: Any?): Any? = null } }
class vh3 { companion object { fun a(vararg args: Any?): Any? = null } }
class wj2
class wk1
class wm2 { companion object { fun a(vararg args: Any?): Any? = null } }
class wz1
class x81
class xb5
class xe { companion object { fun a(vararg args: Any?): Any? = null } }
class xh0 { companion object { fun a(vararg args: Any?): Any? = null } }
class xk1
class xn1 { companion object { fun a(vararg args: Any?): Any? = null } }
class xp1
class xr
class xz1
class y51
class ya3
class yg1
class yl5 { fun requestLayout() {} }
class ys5
class yt
class yt5
class yx4 { companion object { fun a(vararg args: Any?): Any? = null } }
class z71 { companion object { fun a(vararg args: Any?): Any? = null } }
class za3 { companion object { fun a(vararg args: Any?): Any? = null } }
class zs5 { companion object { fun a(vararg args: Any?): Any? = null } }
class zx4
