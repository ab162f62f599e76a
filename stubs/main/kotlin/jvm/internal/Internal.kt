// Stand-in for another library's obfuscated class that app.dispatch only hands values on to. No registry
// serves it under this name: the bare type and the members that the files call, no behaviour.
// Declared in a kotlin.* package, so the build compiles it with -Xallow-kotlin-package.
package kotlin.jvm.internal

class t_2

class q_2
