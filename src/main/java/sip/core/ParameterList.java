/*
 * Parses delimited name=value text into the inherited Parameters map and writes it back as a
 * string with each parameter led by a semicolon. The parsing constructor joins tokens back
 * together while a quoted value is still open. It then hands each complete piece to parseParam,
 * which stores it through put and setParameter.
 */
package sip.core;

import app.log2.LogSink;
import app.net.Parameters;
import java.util.Iterator;
import java.util.StringTokenizer;
import logging.LoggerFactory;
import sip.util.HeaderStrings;

public class ParameterList extends Parameters {
   private static final LogSink log = LoggerFactory.getLogger(ParameterList.class);

   public ParameterList(String param, String delim) {
      if (param == null) {
         throw new IllegalArgumentException("str is null");
      } else if (delim == null) {
         throw new IllegalArgumentException("separator is null");
      } else {
         StringBuffer buff = new StringBuffer();
         StringTokenizer parser = new StringTokenizer(param, delim);

         while(parser.hasMoreTokens()) {
            buff.append(parser.nextToken());
            String nextVal = buff.toString();
            int equalIndex = nextVal.indexOf("=");
            // The pre-increment moves equalIndex to the first value character; the quote check
            // runs only when the name is non-empty and some text follows '='.
            if (equalIndex > 0 && nextVal.length() > ++equalIndex) {
               String value = nextVal.substring(equalIndex).trim();
               int quoteIndex = value.indexOf("\"");
               int lastQuoteIndex = value.lastIndexOf("\"");
               // A value counts as open when it starts with a quote and its last quote is either
               // that opening one or escaped by a backslash. With ';', the text a="x;y" arrives as
               // the tokens a="x and y". After the first token both compared indexes are -1, so
               // ';' is added back. After the second token the last quote sits at index 4, which
               // closes the value.
               int escapedQuoteIndex = value.lastIndexOf("\\\"");
               // quoted value not closed yet: the separator is part of the value
               if (quoteIndex == 0 && --lastQuoteIndex == escapedQuoteIndex) {
                  // The whole delim string is added back, and since StringTokenizer drops empty
                  // tokens, repeated separators inside quotes come back as one.
                  buff.append(delim);
                  continue;
               }
            }

            this.parseParam(nextVal);
            buff = new StringBuffer();
         }

      }
   }

   public ParameterList() {
   }

   @Override
   public void put(String name, String value) {
      this.setParameter(name, value, false);
   }

   public void parseParam(String param) {
      if (param == null) {
         throw new IllegalArgumentException("param is null");
      } else {
         // Splits at the first '=', so a value may itself contain '='; trimming applies only at
         // the ends, not around '='. A bare name is stored with an empty value, while a piece like
         // "=x" or "a=" is dropped with only a debug log.
         param = param.trim();
         if (param.length() > 0) {
            int equal = param.indexOf("=");
            if (equal == 0) {
               log.logDebug("param has no pname");
            } else if (equal == -1) {
               this.put(param, "");
            } else if (param.length() - 1 > equal) {
               String pname = param.substring(0, equal);
               String pvalue = param.substring(equal + 1);
               this.put(pname, pvalue);
            } else {
               log.logDebug("param has no pvalue");
            }
         }

      }
   }

   /**
    * A null name is rejected. A null value is stored as null. Quoting is applied only when
    * requested and when HeaderStrings.needsQuoting agrees.
    */
   public void setParameter(String name, String val, boolean quote) {
      if (name == null) {
         throw new IllegalArgumentException("parameter name must not be null.");
      } else {
         if (val != null && quote && HeaderStrings.needsQuoting(val)) {
            val = HeaderStrings.quote(val);
         }

         super.put(name, val);
      }
   }

   protected String formatNameValue(String name, String value) {
      String result = name;
      // A null or empty value writes the bare name alone, so a flag parsed with an empty value
      // prints back as just its name.
      if (value != null && value.length() != 0) {
         result = name + "=" + HeaderStrings.formatValue(value);
      }

      return result;
   }

   @Override
   public String toString() {
      Iterator<String> i = this.namesIterator();
      if (i.hasNext()) {
         StringBuffer network = new StringBuffer();

         while(i.hasNext()) {
            network.append(";");
            String name = i.next();
            network.append(this.formatNameValue(name, this.get(name)));
         }

         return network.toString();
      } else {
         return "";
      }
   }
}
