/*
 * Package-private layer exposing CoroutineState.COROUTINE_SUSPENDED as the suspend marker.
 */
package coroutine.intrinsics;

/*package-private*/ class
CoroutineSuspendedHolder extends CoroutineBase
{

  public static
  java.lang.Object
  getSuspendMarker()
  {
    return CoroutineState.COROUTINE_SUSPENDED;
  }

}
