/*
 * Checked exception that carries an ErrorInfo, using that ErrorInfo's text as its message.
 */
package sip.core2;

public
class FrameworkException2 extends java.lang.Exception
{

  /** error info */
  private ErrorInfo error;

  public
  FrameworkException2(final ErrorInfo error, final java.lang.Throwable cause)
  {
    super(error.toString(), cause);

    this.error = error;
  }

  public
  ErrorInfo getError()
  {
    return this.error;
  }

  /** (non Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public
  java.lang.String toString()
  {
    // Without an error the default text is returned; otherwise it gets a suffix with no separator,
    // such as "sip.core2.FrameworkException2: X" followed by "cause=[X]".
    if(null == this.error)
      return super.toString();
    else {
      java.lang.StringBuffer sb = new java.lang.StringBuffer(super.toString());

      sb.append("cause=[");
      sb.append(this.error.toString());
      sb.append("]");

      return sb.toString();
    }
  }

}
