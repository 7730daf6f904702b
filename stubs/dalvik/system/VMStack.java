/*
 * Stand-in for the Android runtime class dalvik.system.VMStack, which this JVM does not have.
 * Only the member that evratix.framework.system.ClassLoaderManager calls is here; it walks the
 * calling thread's stack with java.lang.StackWalker.
 */
package dalvik.system;

import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class VMStack {

    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private VMStack() {
    }

    /**
     * The classes of the calling thread's stack frames, innermost caller first; at most maxDepth of
     * them, or all of them when maxDepth is negative. stopAtPrivileged has no meaning here.
     */
    public static Class<?>[] getClasses(int maxDepth, boolean stopAtPrivileged) {
        return WALKER.walk(frames -> {
            Stream<StackWalker.StackFrame> callers = frames.skip(1);
            if (maxDepth >= 0) {
                callers = callers.limit(maxDepth);
            }
            return callers.map(StackWalker.StackFrame::getDeclaringClass).collect(Collectors.toList());
        }).toArray(new Class<?>[0]);
    }
}
