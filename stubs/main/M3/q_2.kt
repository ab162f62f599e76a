// Stand-in for another library's obfuscated class that app.dispatch only hands values on to. No registry
// serves it under this name: the bare type and the members that the files call, no behaviour.
package M3

class q_2
