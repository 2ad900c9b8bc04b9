package sip.core;

import sip.errors.InvalidSyntaxException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import app.net.HeaderParseException;
import sip.util.HeaderStrings;
import net.oblafen.AudioRoute;

/**
 * An address holds a display name, a URI and header parameters, or stands for the wildcard "*".
 * Mutators and most accessors synchronize on the instance.
 */
public class SipAddress
  implements Cloneable
{

  private ParameterList params;
  private String displayName;

  private AudioRoute uri;

  private boolean quoted = false;

  //
  // This flag indicates that this SipAddress represents a wildcard.
  //
  private boolean wildcard = false;

  


  public SipAddress(AudioRoute uri)
  {
    this(null, uri);
  }

  /**
   * Null input throws. "*" after trimming becomes a wildcard, text starting with ";" holds
   * parameters only, and anything else is parsed as addr-spec or name-addr.
   */
  public SipAddress(String addrSpec) 
    throws InvalidSyntaxException
  {
    if (addrSpec == null)
    {
      throw new InvalidSyntaxException("address is null");
    }

    String trimmed = addrSpec.trim();

    //
    // Wildcard address
    //
    if ("*".equals(trimmed))
    {
      // A wildcard keeps uri, params and display name null, so toString prints only "*".
      wildcard = true;
      return;
    }
    else if (addrSpec.startsWith(";"))
    {
      params = new ParameterList(trimmed, ";");
      return;
    }

    parseAddress(addrSpec);
  }

  public SipAddress(String displayName, AudioRoute uri)
  {
    this.setDisplayName(displayName);
    this.uri = uri;
  }

  private synchronized void parseUriSpec(String uriSpec) 
    throws InvalidSyntaxException
  {
    try
    {
      uri = AudioRoute.parse(uriSpec.trim());
    }
    catch (HeaderParseException t)
    {
      throw new InvalidSyntaxException("Illegal addr-spec");
    }
  }

  

  private synchronized void parseNameAddr(String displayName_addrSpec) 
    throws InvalidSyntaxException
  {
    // The first '<' opens the URI; text with no '<' cannot be a name-addr and is rejected.
    int laquot = displayName_addrSpec.indexOf("<");

    if (laquot == -1)
    {
      throw new InvalidSyntaxException("no LAQUOT");
    }

    //
    // Extract the display name if it exists
    //
    if (laquot > 0)
    {
      String tmp = displayName_addrSpec.substring(0, laquot);
      tmp = tmp.trim(); // remove leading and trailing LWS

      // only whitespace before the left angle bracket means no display name
      if (tmp.length() > 0)
      {
        char leadingQuote = tmp.charAt(0);
        char trailingQuote = tmp.charAt(tmp.length() - 1);

        // A display name quoted on one side only, such as "\"Bob", is rejected; a name quoted on
        // neither side is kept as is.
        if (((leadingQuote == '"') && trailingQuote != '"') ||
            ((leadingQuote != '"') && trailingQuote == '"'))
        {
          throw new InvalidSyntaxException("Displayname is not quoted");
        }
        this.setDisplayName(tmp);
      }

      // Cutting at '<' leaves the bracket first, so substring(1) below drops exactly that
      // character.
      displayName_addrSpec = 
        displayName_addrSpec.substring(laquot);
    } // end if laquot > 0

    String str =  extractUriSection(displayName_addrSpec.substring(1));
    parseUriSpec(str);

  } // end parse name addr

  private synchronized void parseParams(String params)
  {
    this.params = new ParameterList
      (params, ";");
  }

  
  /**
   * Returns true if the parameters values match.
   */
  private boolean valuesMatch(String s1, String s2)
  {
    //
    // A value missing on either side is not compared
    //
    if (s1 == null || s2 == null)
    {
      // A parameter present on one side only counts as matching, so a missing tag does not break
      // equality.
      return true;
    }
    else
    {
      return s1.equalsIgnoreCase(s2);
    }
  }

  /**
   * Returns true if every parameter present on both addresses has
   * matching values.
   */
  private boolean paramsMatch(SipAddress other)
  {
    // The union of both name sets means each name is compared once, whichever side it comes from.
    Set<String> names = new HashSet<String>();

    //
    // Retrieve names from the other SipAddress object
    //
    for (Iterator i = other.getParameterNames(); i.hasNext(); )
    {
      names.add((String)i.next());
    }
    //
    // Retrieve names from this SipAddress
    //
    for (Iterator i = getParameterNames(); i.hasNext(); )
    {
      names.add((String)i.next());
    }

    //
    // Compare the values of each set of parameters against each other
    //
    for (Iterator i = names.iterator(); i.hasNext(); )
    {
      String name = (String)i.next();

      String value = getParameter(name);
      String otherValue = other.getParameter(name);

      if (!valuesMatch(value,otherValue))
      {
        return false;
      }

    }

    //
    // If we got here they match
    //
    return true;
  }

  private boolean uriMatch(SipAddress other)
  {
    AudioRoute uri = getUri();
    AudioRoute otheruri = other.getUri();

    if (uri == null)
    {
      return otheruri == null;
    }
    else
    {
      //
      // If the otheruri is null, they can't match else if both are
      // not null, compare for equality
      //
      return (otheruri == null) ? 
        false : uri.equals(otheruri);
    }
  }

  /**
   *  This extracts the URI section of an addr-spec.  The URI section
   *  is delimited by a parameter, a right angle bracket or the end of
   *  the string.  It is expected that the input string is delimited on
   *  the left by the start string (e.g. < or the string is not part of
   *  a name addr).
   */
  private String extractUriSection(String addrSpec)
  {
    // This holds the index of '>', not '<'.
    int paramStart = addrSpec.indexOf(";");

    int laquot = addrSpec.indexOf(">");

    if (paramStart == -1)
    {
      if (laquot == -1)
      {
        return addrSpec;
      }
      else
      {
        return addrSpec.substring(0, laquot);
      }
    }
    
    // A ';' before '>' lies inside the URI and stays with it: "sip:a@b;lr>;tag=1" gives
    // "sip:a@b;lr". With no '>' the cut is at ';': "sip:a@b;tag=1" gives "sip:a@b".
    if (laquot != -1 && paramStart <= laquot)
    {
      return addrSpec.substring(0, laquot);
    }
    else
    {
      return addrSpec.substring(0, paramStart);
    }
  }

  /**
   * Extracts everything up to and including the first right angle bracket.
   */
  private String extractAngleSection(String addrSpec)
  {
    // The '>' is kept, so the length of the result marks where header parameters begin.
    int raquot = addrSpec.indexOf(">");

    if (raquot == -1)
    {
      return addrSpec;
    }

    return addrSpec.substring(0, raquot + 1);
  }

  private void parseAddress(String addrSpec)
    throws InvalidSyntaxException
  {
    String leftOver = "";

    // With no '>' the address is a plain addr-spec, and everything from its first ';' belongs to
    // the header.
    if (addrSpec.indexOf(">") == -1)
    {
      // plain addr-spec without angle brackets
      String topart = extractUriSection(addrSpec);

      parseUriSpec(topart);

      // For "sip:a@b;tag=1" the URI part is "sip:a@b" and leftOver is ";tag=1".
      if (addrSpec.length() != topart.length())
      {
        leftOver = addrSpec.substring(topart.length());
      }
    }
    else
    {
      //
      // Address is in name-addr form
      //
      String fromSection = extractAngleSection(addrSpec);

      parseNameAddr(fromSection);

      //
      // This is anything left over, if anything
      //
      if (addrSpec.length() != fromSection.length())
      {
        leftOver = addrSpec.substring(fromSection.length());
      }
    }

    // Any text in leftOver before the first ';' is dropped.
    int paramStart =
      leftOver.indexOf(";");

    if (paramStart != -1)
    {
      parseParams(leftOver.substring(paramStart));
    }
  }

  public synchronized void setUri(AudioRoute uri)
  {
    this.uri = uri;
  }

  @Override
  public synchronized Object clone()
  {
    try
    {           
      SipAddress newAddr = (SipAddress)super.clone();

      // super.clone() copies fields shallowly, so uri and params are replaced with their own
      // clone() results. The display name String is shared.
      synchronized (newAddr)
      {
        if (uri != null)
        {
          newAddr.uri = (AudioRoute)uri.clone();
        }
        if (params != null)
        {
          newAddr.params = (ParameterList)params.clone();
        }

        return newAddr;
      }
    }
    catch  (CloneNotSupportedException ex)
    {
      // SipAddress implements Cloneable, so super.clone() does not throw here.
      return null;
    }
  }

  /**
   * Returns the display name.
   */
  public synchronized String getDisplayName()
  {
    return this.displayName;
  }

  /**
   * The contract between equals and hash code is that if two objects
   * compare equal to one another, their hash codes should also
   * match.  The converse is not true (i.e. two objects with
   * the same hash code may not compare equal).
   *
   * Two SipAddress objects are equal if wildcard is true and other's
   * wildcard == true.  If other object's wildcard is false, then its
   * URI and parameters are checked. The uri of other and this SipAddress
   * must compare equal.  All of its parameters are checked and any
   * parameter that is common to both SipAddress objects must be equal.
   * If a parameter is missing on either side, its equality is skipped
   * and this algorithm continues.
   */
  @Override
  public boolean equals(Object obj)
  {
    //
    // If the argument is null or is not even a SipAddress object
    // then equality cannot apply.
    //
    if (obj == null || 
        (obj instanceof SipAddress) == false)
    {
      return false;
    }
    
    {
      if (obj == this)
      {
        return true;
      }
      else
      {
        // Two wildcards are equal. Otherwise the URIs must match, and then every parameter present
        // on both sides must match without regard to case.
        SipAddress other = (SipAddress)obj;
        
        // If both are wildcards, they must be equal
        if (wildcard && other.isWildcard())
        {
          return true;
        }

        // If the URIs don't match, they can't match
        if (!uriMatch(other))
        {
          return false;
        }

        // If the parameters don't match, they can't match
        if (!paramsMatch(other))
        {
          return false;
        }
      }
    }

    //
    // If we got here they are equivalent
    //
    return true;
  }

  public int getIntParameter(String name, int defValue)
  {
    String value = getParameter(name);

    if (value == null)
    {
      return defValue;
    }

    // A missing parameter yields defValue; a non-numeric value throws NumberFormatException.
    return Integer.parseInt(value);
  }

  public synchronized String getParameter(String name)
  {
    if (params == null)
    {
      return null;
    }

    return params.get(name);
  }

  
  /**
   * Return a hash code.  Returns only the URI hash code
   * since all other parts are optional.  (It would be
   * bad if the hashCode value were to vary depending
   * on whether or not an optional field was  found.)
   */
  @Override
  public synchronized int hashCode()
  {
    // Only the URI is hashed, because equals requires equal URIs but skips parameters missing on
    // either side. A null URI hashes to 0.
    if (uri == null)
    {
      return 0;
    }
    else
    {
      return uri.hashCode();
    }
  }

  /**
   * Gets an iterator over the list of names.
   *
   * @return the iterator over the parameter names as Strings
   *
   */
  public synchronized Iterator<String> getParameterNames()
  {
    if (params == null)
    {
      // An empty iterator spares callers a null check when no parameter was ever set.
      return Collections.<String>emptySet().iterator();
    }
    return params.getNames().iterator();
  }

  public String getTag()
  {
    return getParameter("tag");
  }

  public synchronized AudioRoute getUri()
  {
    return uri;
  }

  /**
   * Returns true if this SipAddress represents a wildcard.
   *
   */
  public boolean isWildcard()
  {
    // Not synchronized: wildcard is only set in the constructor.
    return this.wildcard;
  }

  public synchronized void removeParameter(String name)
  {
    if (params != null)
    {
      params.remove(name);
    }
  }

  /**
   * Sets the display name of this address to the supplied
   * value.
   *
   * @param displayName the new display name for this
   * address, a null value is allowed.
   *
   */
  public synchronized void setDisplayName(String displayName)
  {
    // A quoted name is stored without its quotes and the quoted flag is set, so toString can put
    // them back.
    if (displayName != null && HeaderStrings.isQuoted(displayName))
    {
      setQuoted(true);
      displayName = HeaderStrings.unquote(displayName);
    }
    else
    {
      setQuoted(false);
    }

    this.displayName = displayName;
  }

  public synchronized void setQuoted(boolean quoted)
  {
    this.quoted = quoted;
  }

  public void setIntParameter(String name, int value)
  {
    setParameter(name, String.valueOf(value));
  }

  public void setParameter(String name, String value)
  {
    putParameter(name, value, true);
  }

  public synchronized void putParameter(String name, String value, 
      boolean encode)
  {
    if (this.params == null)
    {
      // The parameter list is created on first use.
      this.params = new ParameterList();
    }
    this.params.setParameter(name, value, encode);
  }

  //
  //This method formats the SipAddress object in the form:
  //[displayName] <uri>[parameters]
  //
  @Override
  public synchronized String toString()
  {
    if (wildcard)
    {
      return "*";
    }

    StringBuffer buff = new StringBuffer();

    if (displayName != null)
    {
      // Names that arrived quoted get plain quotes back; all others go through HeaderStrings.quote.
      if (quoted)
      {
        buff.append("\"");
        buff.append(displayName);
        buff.append("\"");
      }
      else
      {
        buff.append(HeaderStrings.quote(displayName));
      }
      buff.append(" ");
    }

    // With a null URI no angle brackets are written.
    if (uri != null)
    {
      buff.append("<");
      buff.append(uri.toString());
      buff.append(">");
    }

    if (params != null)
    {
      buff.append(params.toString());
    }

    return buff.toString();
  }


  
  //
  // Delegation methods
  

  /**
   * Adds a string parameter.
   */
  public void addParameter(String name, String value)
  {
    setParameter(name, value);
  }

  /**
   * Adds a string parameter with the given flag.
   * @param key the key
   * @param value the value
   * @param needsQuotes the flag passed on to putParameter
   */
  public void addParameterWithFlag(String key, String value, 
                                   boolean needsQuotes)
  {
    putParameter(key, value, needsQuotes);
  }

  /**
   * Sets the tag parameter.
   */
  public void setTag(String tag)
  {
    setParameter("tag", tag);
  }

}
