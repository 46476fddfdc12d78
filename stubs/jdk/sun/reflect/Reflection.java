// Stand-in for JDK 6's sun.reflect.Reflection, which JDK 17 lacks: only getCallerClass(int), which IDEA 7's
// IconLoader calls. Patched into jdk.unsupported with --patch-module.
package sun.reflect;

public class Reflection {

    // 0 is Reflection itself, 1 its caller, 2 the caller's caller; null past the bottom of the stack.
    public static Class<?> getCallerClass(int depth) {
        return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .walk(frames -> frames.skip(depth).findFirst())
                .map(StackWalker.StackFrame::getDeclaringClass).orElse(null);
    }
}
