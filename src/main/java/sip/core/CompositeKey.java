package sip.core;

/**
 * A key of up to three strings. primary must not be null, because equals and hashCode call methods
 * on it. The other two parts may be null.
 */
public class CompositeKey
  implements Cloneable
  {
  private String primary;

  private String secondary = null;
  private String tertiary = null;


  public CompositeKey(String primary, 
                      String secondary, 
                      String tertiary)
  {
    this.primary = primary;
    // A null argument leaves the part null.
    if (secondary != null)
    {
      this.secondary = secondary;
    }
    if (tertiary != null)
    {
      this.tertiary = tertiary;
    }
  }


  /**
   * Returns true if the given Strings are equal or they are
   * both null.
   */
  private boolean valuesEqual(String s1, String s2)
  {
    // Null-safe comparison: null equals only null.
    if (s1 == null)
    {
      if (s2 == null)
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    
    if (s2 == null)
    {
      return false;
    }

    return s1.equals(s2);
  }

  /**
   * Returns the primary part of this composite key.
   */
  public String getPrimary()
  {
    return this.primary;
  }

  /**
   * Returns the secondary part of this composite key.
   */
  public String getSecondary()
  {
    return this.secondary;
  }

  @Override
  public Object clone()
  {
    try
    {
      // Shallow copy; the parts are immutable Strings and are shared.
      return super.clone();
    }
    catch (CloneNotSupportedException ex)
    {
      return null;
    }
  }

  /**
   * Returns the tertiary part of this composite key.
   */
  public String getTertiary()
  {
    return this.tertiary;
  }

  /**
   * Sets the secondary part of this composite key.
   */
  public void setSecondary(String part)
  {
    this.secondary = part;
  }

  /**
   * Returns true if the primary, secondary and teritary parts
   * of this key are equal to the parts of the supplied key.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (obj == null || 
        (obj instanceof CompositeKey == false))
    {
      return false;
    }

    if (obj == this)
    {
      return true;
    }

    CompositeKey other = (CompositeKey)obj;

    //
    //Primary first
    //
    if (other.primary.equals(this.primary) == false)
    {
      return false;
    }
    
    //
    //Now, secondary
    //
    if (valuesEqual(other.secondary, this.secondary) == false)
    {
      return false;
    }

    //
    //Now tertiary
    //
    if (valuesEqual(other.tertiary, this.tertiary) == false)
    {
      return false;
    }

    return true;
  }

  /**
   * Sets the tertiary part of this composite key.
   */
  public void setTertiary(String part)
  {
    this.tertiary = part;
  }

  @Override
  public int hashCode()
  { 
    // Null parts add nothing to the sum, which agrees with equals, where null matches only null.
    int hc = this.primary.hashCode();

    if (this.secondary != null)
    {
      hc += this.secondary.hashCode();
    }
    
    if (this.tertiary != null)
    {
      hc+= this.tertiary.hashCode();
    }

    return hc;
  }

  @Override
  public String toString()
  {
    // Null parts print as "null", e.g. "a!null!null".
    return (new StringBuilder())
      .append(this.primary)
      .append("!")
      .append(this.secondary)
      .append("!")
      .append(this.tertiary).toString();
  }

   
} // end class CompositeKey
