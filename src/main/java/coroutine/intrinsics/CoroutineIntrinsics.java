/*
 * Public static entry points for coroutine creation, continuation interception and the suspend
 * marker. Each call forwards straight to a package base class, and the marker is the
 * CoroutineState object the holder returns.
 */
package coroutine.intrinsics;

import continuation.Completion;
import function.SuspendBlock;

public final class
CoroutineIntrinsics extends CoroutineSuspendedHolder
{

  public static Completion createCoroutine(
          final SuspendBlock block,
          final java.lang.Object receiver,
          final Completion completion)
  {
    return CoroutineBase.newCoroutine(block, receiver, completion);
  }

  public static Completion intercept(final Completion continuation)
  {
    return CoroutineBase.interceptCompletion(continuation);
  }

  public static
  java.lang.Object
  getSuspendMarker()
  {
    return CoroutineSuspendedHolder.getSuspendMarker();
  }

}
