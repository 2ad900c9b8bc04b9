/*
 * Formats and compares phone numbers, mainly under Japanese dialing rules, using pattern tables
 * loaded from three XML assets. init must run first: through the open/parse/load helpers it fills
 * japan_map (a leading digit mapped to patterns), global_map (a country code mapped to patterns)
 * and ccode_map (ordered prefix-to-code pairs). formatPhoneNumber routes a number by its prefix
 * either to applyJapaneseFormat or to formatJapaneseNumber, which peels off access prefixes and
 * hands the rest to applyGlobalFormat. Both apply methods share one matching scheme: patterns are
 * tried in list order, the first that consumes the whole number supplies the result, and otherwise
 * the input comes back unchanged.
 */
package app.call;

import android.content.Context;
import android.telephony.PhoneNumberUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.util.Logger;

public class PhoneNumberFormat {
	/**
	 * Keyed by a single digit, the first digit after the national or access prefix; null until
	 * init loads it.
	 */
	private static HashMap<String, ArrayList<String>> japan_map;
	/**
	 * Keyed by the code that findCountryCode returns, which is the second value of the matching
	 * ccode_map entry.
	 */
	private static HashMap<String, ArrayList<String>> global_map;
	/**
	 * Each inner list holds a dialing prefix at index 0 and its code at index 1; list order
	 * decides which prefix wins.
	 */
	private static ArrayList<ArrayList<String>> ccode_map;
	/**
	 * Compares only dial characters, so "03-1234-5678" and "(03) 1234 5678" both reduce to
	 * "0312345678" and match; two nulls count as equal.
	 */
	public static boolean samePhoneNumber(String num1, String num2) {
		num1 = stripNonDialChars(num1);
		num2 = stripNonDialChars(num2);
		if(num1==null) { return num2==null; }
		return num1.equals(num2);
	}

	public static String stripNonDialChars(String num) {
		// Strings of one character or fewer come back untouched, even a lone non-dial character
		// such as "-".
		if( num==null || num.length()<=1 ) { return num; }
		StringBuffer res = new StringBuffer("");
		for( int i=0; i<num.length(); i++ ) {
			char c = num.charAt(i);
			if( isDialSymbolOrDigit(c) ) { res.append(c); }
		}
		return res.toString();
	}

	/**
	 * Removes the "0033" and/or "010" access prefixes and gives the remainder a leading "+" so
	 * findCountryCode can read its country code. The prefixes are then written back with hyphens
	 * in front of the global format, minus that "+". For example, "0033010441234" is looked up as
	 * "+441234" and returned as "0033-010-" plus its formatted form. With neither prefix, the
	 * number reaches applyGlobalFormat as it is.
	 */
	private static String formatJapaneseNumber(String pnum) {
		String num = pnum.trim();
		boolean is_islands = false;
		boolean is_domestic = false;
		if( num.startsWith("0033") ) {
			is_islands = true;
			num = num.substring(4).trim();
		}
		if( num.startsWith("-") ) {
			num = num.substring(1).trim();
		}
		if( num.startsWith("010") ) {
			is_domestic = true;
			num = num.substring(3).trim();
		}
		if( is_islands || is_domestic ) {
			num = "+"+num;
		}
		StringBuffer res = new StringBuffer();
		if( is_islands && is_domestic ) {
			res.append("0033-010-");
		} else if( is_islands ) {
			res.append("0033-");
		} else if( is_domestic ) {
			res.append("010-");
		}
		String uax = applyGlobalFormat(num);
		// The "+" was added only for the lookup, so it is dropped when an access prefix already
		// stands in front.
		if( (is_islands||is_domestic) && uax.startsWith("+") ) {
			uax = uax.substring(1);
		}
		res.append(uax);
		return res.toString();
	} 

	public static String formatPhoneNumber(String num, String country_code_iso) {
		if( num==null || num.length()<=1 ) { return num; }
		if( country_code_iso==null ) country_code_iso = new String("jp");
		// Any code other than exactly "jp" goes straight to formatJapaneseNumber and skips the
		// prefix handling below.
		int compare = "jp".compareTo(country_code_iso);
		if( compare!=0 ) {
			return formatJapaneseNumber(num);
		}
		String ni_number = null;
		// A leading 184 or 186 is set aside so the rest can be formatted; e.g. "18603..." is
		// formatted from "03...", and if the result has hyphens it is returned as "186-" plus that
		// result.
		if( num.startsWith("184") || num.startsWith("186") ) {
			ni_number = num.substring(0,3);
			num = num.substring(3);
			if( num==null || num.length()<=1 ) {
				return ni_number+num;
			}
		}
		// format number
		if( num.startsWith("+81") ) {
			// With a 184/186 prefix, "+" numbers are left as typed.
			if( ni_number==null ) {
				num = applyJapaneseFormat(num); // JP format
			}
		} else if( num.startsWith("+") ) {
			if( ni_number==null ) {
				num = formatJapaneseNumber(num);
			}
		} else if( num.startsWith("003301081") ) {
			// 0033-010-81-xx
			num = applyJapaneseFormat(num); // JP format
		} else if( num.startsWith("0033010") ) {
			// This test must come after the longer "003301081" test and before the "00330" test,
			// because every "0033010..." number also starts with "00330".
			num = formatJapaneseNumber(num);
		} else if( num.startsWith("00330") ) {
			// 0033-0
			num = applyJapaneseFormat(num); // JP format
		} else if( num.startsWith("01081") ) {
			// 010-81-xx
			num = applyJapaneseFormat(num); // JP format
		} else if( num.startsWith("010") ) {
			// "01081" is tested first, so only other "010" numbers reach this general case.
			num = formatJapaneseNumber(num);
		} else {
			num = applyJapaneseFormat(num); // JP format
		}
		if( ni_number!=null ) {
			// If formatting added no hyphen, the prefix is glued on directly, so an unformatted
			// number keeps its plain digit form.
			if( num.indexOf("-")==-1 ) {
				return ni_number+num; // add ni_num prefix
			} else {
				num = ni_number+"-"+num; // add ni_num prefix
			}
		}
		return num;
	}

	// looks up the country code for an international number ("+", "010" or "0033010" prefix)
	private static String findCountryCode(String num) {
		// Both access prefixes are rewritten to "+" so that the ccode_map prefixes, compared with
		// startsWith, can match.
		if( num.startsWith("0033010") ) {
			num = "+"+num.substring(7);
		} else if( num.startsWith("010") ) {
			num = "+"+num.substring(3);
		} else if( !num.startsWith("+") ) {
			return null;
		}
		// Linear scan in file order where the first matching prefix wins, so a short prefix listed
		// before a longer one that shares its start hides the longer one.
		for( int i=0; i<ccode_map.size(); i++ ) {
			ArrayList<String> codeArray = ccode_map.get(i);
			if( num.startsWith(codeArray.get(0)) ) { return codeArray.get(1); }
		}
		return null;
	}

	/**
	 * Uses the same pattern language as applyJapaneseFormat. '#' takes one digit, and '$' repeats
	 * to take every remaining character. Any other non-dial character is a separator that is
	 * always written and also skips an equal character in the number. A digit, '+' or '*' must
	 * match the number literally. For example, the pattern "+44 ## ####" turns "+44201234" into
	 * "+44 20 1234".
	 */
	private static String applyGlobalFormat(String num) {
		if( num==null || num.length()==0 ) { return num; }
		String ccode = findCountryCode(num);
		if( ccode==null ) {
			Logger.debug("PhoneNumberFormat", "findCoutryCode ccode=NULL");
			return num;
		}
		ArrayList<String> formatArray = global_map.get(ccode);
		if( formatArray==null ) {
			Logger.warn("PhoneNumberFormat", "globalMap.get(ccode) formatArray=NULL");
			return num;
		}
		StringBuffer strbuf = null;
		num = num.trim();
		for (String format : formatArray) {
			strbuf = new StringBuffer("");
			int i1 = 0;
			int i2 = 0;
			// The loop stops on a mismatch (strbuf set to null), at the end of the number or at
			// the end of the pattern; pattern characters left over after the number runs out are
			// ignored.
			for( i1=0, i2=0; strbuf!=null && i2<num.length() && i1<format.length(); i1++ ) {
				char fc1 = format.charAt(i1);
				char nc2 = num.charAt(i2);
				if( fc1=='#' ) {
					if( nc2>='0' && nc2<='9' ) {
						strbuf.append(nc2);
						i2++;
						continue;
					}
				} else if( fc1=='$' ) {
					i1--; // '$' takes the rest of the number
					strbuf.append(nc2);
					i2++;
					continue;
				} else if( !isDialSymbolOrDigit(fc1) ) {
					strbuf.append(fc1); // separator from the format
					if( nc2==fc1 ) { i2++; }
					continue;
				} else if( nc2==fc1 ) {
					strbuf.append(nc2);
					i2++;
					continue;
				}
				strbuf = null; // number does not match the format
			}
			// A pattern is accepted only if it consumed every character of the number; otherwise
			// the next one is tried, and after the last failure the input is returned.
			if( strbuf!=null && i2==num.length() ) {
				break; // format ok
			} else {
				strbuf = null; // format bad
			}
		}
		if( strbuf==null || strbuf.length()==0 ) { return num; }
		return strbuf.toString();
	}

	/**
	 * Ignores context and uses the device's default locale country, falling back to the input when
	 * the platform formatter returns null.
	 */
	public static String formatNumber(Context context, String num) {
		String locale_iso = Locale.getDefault().getCountry();
		String formatted_number = PhoneNumberUtils.formatNumber(num, locale_iso);
		if (formatted_number != null) {
			return formatted_number;
		} else {
			return num;
		}
	}

	/**
	 * Returns null instead of throwing when the asset is absent; the load helpers then yield a
	 * null table.
	 */
	static private InputStream openJapaneseFormats(Context context) {
		InputStream xml_stream = null;
		try {
			xml_stream = context.getAssets().open("JapanesePhoneFormats.xml");
		} catch (IOException ioe) {
			xml_stream = null;
			Logger.error("PhoneNumberFormat", "failed to load JapanesePhoneFormats.xml", ioe);
		}
		return xml_stream;
	}

	static private InputStream openGlobalFormats(Context context) {
		InputStream xml_stream = null;
		try {
			xml_stream = context.getAssets().open("GlobalPhoneFormats.xml");
		} catch (IOException ioe) {
			xml_stream = null;
			Logger.error("PhoneNumberFormat", "failed to load GlobalPhoneFormats.xml", ioe);
		}
		return xml_stream;
	}

	static private InputStream openCountryCodes(Context context) {
		InputStream xml_stream = null;
		try {
			xml_stream = context.getAssets().open("CountryCodes.xml");
		} catch (IOException ioe) {
			xml_stream = null;
			Logger.error("PhoneNumberFormat", "failed to load CountryCodes.xml", ioe);
		}
		return xml_stream;
	}

	/**
	 * Reads a plist-style layout in which the children of the first dict element alternate key and
	 * array elements, and each array's string children become the pattern list for the preceding
	 * key. Whitespace text nodes are passed over because their node names are neither key nor
	 * array. Any parse error, or a missing dict, surfaces as a RuntimeException.
	 */
	static private HashMap<String, ArrayList<String>> parseFormatMap(Context context, InputStream xml_stream) {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder;
		Document doc;
		HashMap<String, ArrayList<String>> new_map = new HashMap<String, ArrayList<String>>();
		try {
			dBuilder = dbFactory.newDocumentBuilder();
			doc = dBuilder.parse(xml_stream);
			NodeList nList = doc.getDocumentElement().getElementsByTagName("dict").item(0).getChildNodes();
			String currentKey = "-1";
			for( int i=0; i<nList.getLength(); i++ ) {
				Node nNode = nList.item(i);
				if( nNode.getNodeName().equals("key") ) {
					currentKey = nNode.getFirstChild().getNodeValue();
				} else if( nNode.getNodeName().equals("array") ) {
					NodeList sArrayList = nNode.getChildNodes();
					ArrayList<String> formatArray = new ArrayList<String>();
					for( int n=0; n<sArrayList.getLength(); n++ ) {
						Node sNode = sArrayList.item(n);
						if( !sNode.getNodeName().equals("string") ) continue;
						String formatString = sNode.getFirstChild().getNodeValue();
						formatArray.add(formatString); // add format to formatArray
					}
					if( currentKey.equals("-1") ) continue; // no key found, skipping
					new_map.put(currentKey, formatArray); // add formatArray to map
					// Resetting to the "-1" marker means a later array without its own key is
					// dropped rather than reusing this key.
					currentKey = "-1";
				}
			}
			return new_map;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Uses the same layout as parseFormatMap but keeps file order: each entry becomes a list of
	 * the key followed by its strings, so findCountryCode reads the prefix at index 0 and the code
	 * at index 1.
	 */
	static private ArrayList<ArrayList<String> > parseCountryCodes(Context context, InputStream xml_stream) {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder;
		Document doc;
		ArrayList<ArrayList<String>> new_map = new ArrayList<ArrayList<String>>();
		ArrayList<String> codeArray = new ArrayList<String>();
		try {
			dBuilder = dbFactory.newDocumentBuilder();
			doc = dBuilder.parse(xml_stream);
			NodeList nList = doc.getDocumentElement().getElementsByTagName("dict").item(0).getChildNodes();
			String currentKey = "-1";
			for( int i=0; i<nList.getLength(); i++ ) {
				Node nNode = nList.item(i);
				if( nNode.getNodeName().equals("key") ) {
					currentKey = nNode.getFirstChild().getNodeValue();
					codeArray.add(currentKey);
				} else if( nNode.getNodeName().equals("array") ) {
					NodeList sArrayList = nNode.getChildNodes();
					for( int n=0; n<sArrayList.getLength(); n++ ) {
						Node sNode = sArrayList.item(n);
						if( !sNode.getNodeName().equals("string") ) continue;
						String formatString = sNode.getFirstChild().getNodeValue();
						codeArray.add(formatString); // add value to codeArray
					}
					if( currentKey.equals("-1") ) continue; // no key found, skipping
					new_map.add(codeArray); // add codeArray to list
					// A fresh list starts for the next key because the added one now belongs to
					// the result.
					codeArray = new ArrayList<String>();
					currentKey = "-1";
				}
			}
			return new_map;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	static private HashMap<String, ArrayList<String> > loadJapaneseFormats(Context context) {
		InputStream xml_stream = openJapaneseFormats(context);
		return (xml_stream != null) ? parseFormatMap(context, xml_stream) : null;
	}

	static private HashMap<String, ArrayList<String> > loadGlobalFormats(Context context) {
		InputStream xml_stream = openGlobalFormats(context);
		return (xml_stream != null) ? parseFormatMap(context, xml_stream) : null;
	}

	static private ArrayList<ArrayList<String> > loadCountryCodes(Context context) {
		InputStream xml_stream = openCountryCodes(context);
		return (xml_stream != null) ? parseCountryCodes(context, xml_stream) : null;
	}

	/**
	 * Reloads all three tables if any is still null, so a call after a failed asset load retries;
	 * once all are loaded, later calls change nothing.
	 */
	public static void init(Context context) {
		Logger.debug("PhoneNumberFormat", "init phone format data");
		if( japan_map==null || global_map==null || ccode_map==null ) {
			japan_map = loadJapaneseFormats(context);
			global_map = loadGlobalFormats(context);
			ccode_map = loadCountryCodes(context);

			Logger.debug("PhoneNumberFormat", "init done");
		} else {
			Logger.debug("PhoneNumberFormat", "init skipped");
		}
	}

	public static boolean isValidNumber(String number) {
		boolean withSeparator = false;
		return isValidNumberWithSeparators(number, withSeparator);
	}

	/**
	 * Returns true for an empty string; spaces, hyphens and parentheses pass only when
	 * useSeparators is set.
	 */
	public static boolean isValidNumberWithSeparators(String number, boolean useSeparators) {
		for(int i=0,count=number.length(); i<count; ++i) {
			final char c = number.charAt(i);
			if(!isDialableChar(c)
					&& !(useSeparators && isSeparator(c))) {
				return false;
			}
		}
		return true;
	}

	/**
	* Returns true if ch is a space, hyphen or parenthesis, false otherwise
	*/
	private static boolean isSeparator(char ch) {
		return ch==' ' || ch=='-' || ch=='(' || ch==')';
	}

	private static boolean isDialSymbolOrDigit(char c) {
		return (c == '+' || c == '*' ||c == '#' || (c >= '0' && c <= '9')) ? true : false;
	}

	static public boolean isDialableChar(char c) {
		if(c>='0' && c<='9') { return true; }
		else if(c=='#') { return true; }
		else if(c=='*') { return true; }
		else if(c=='+') { return true; }
		return false;
	}

	/**
	 * Picks a national or access prefix, which starts the output, and uses the digit right after
	 * it as the japan_map key. Numbers starting with neither '0' nor "+81" plus a digit are
	 * returned unchanged. For example, "0312345678" has the prefix "0" and the key "3", and a
	 * pattern "#-####-####" yields "03-1234-5678".
	 */
	static private String applyJapaneseFormat(String num) {
		// implement the japanese calling rules
		if( num==null || num.length()==0 ) { return num; }
		int cc_pre = -1;
		String country_prefix = null;
		// A bare access prefix with nothing after it is returned in hyphenated form at once, since
		// no digit follows to key on.
		if( num.charAt(0)=='0' ) {
			if( num.startsWith("00330") ) {
				// 0033-0
				if( num.length()==5 ) { return "0033-0"; }
				if( num.startsWith("003301081") ) {
					if( num.length()==9 ) { return "0033-010-81"; }
					country_prefix = "0033-010-81-"; 
					cc_pre = 9; 
				} else {
					country_prefix = "0033-0"; 
					cc_pre = 5; 
				}
			} else if( num.startsWith("01081") ) {
				// 010-81-
				if( num.length()==5 ) { return "010-81"; }
				country_prefix = "010-81-";
				cc_pre = 5;
			} else if( num.length()>=2 ) {
				country_prefix = "0";
				cc_pre = 1;
			}
		} else if( num.charAt(0)=='+' ) {
			if( num.length()<4 ) { return num; }
			if( num.startsWith("+81") ) {
				country_prefix = "+81-";
				cc_pre = 3;
			}
		}
		if( cc_pre<0 ) { return num; }
		// format number
		ArrayList<String> formatArray = null;
		// Relies on init having loaded japan_map.
		String num_pre = num.substring(cc_pre, cc_pre+1);
		formatArray = japan_map.get(num_pre);
		if( formatArray==null ) {
			Logger.warn("PhoneNumberFormat", "formatArray=null");
			return num;
		}
		StringBuffer strbuf = null;
		num = num.trim();
		for (String format : formatArray) {
			strbuf = new StringBuffer(country_prefix);
			boolean mismatch = false;
			int i1 = 0;
			int i2 = cc_pre;
			// Matching starts at cc_pre, so the prefix itself never meets the pattern and appears
			// only through country_prefix.
			for( i1=0, i2=cc_pre; !mismatch && i2<num.length() && i1<format.length(); i1++ ) {
				char fc1 = format.charAt(i1);
				boolean is_dial_symbol = isDialSymbolOrDigit(fc1);
				char nc2 = num.charAt(i2);
				if( fc1=='#' ) {
					if( nc2>='0' && nc2<='9' ) {
						strbuf.append(nc2);
						i2++;
						continue;
					}
				} else if( fc1=='$' ) {
					i1--; // '$' takes the rest of the number
					strbuf.append(nc2);
					i2++;
					continue;
				} else if( !is_dial_symbol ) {
					strbuf.append(fc1); // hyphen
					if( nc2==fc1 ) { i2++; }
					continue;
				} else if( nc2==fc1 ) {
					strbuf.append(nc2);
					i2++;
					continue;
				}
				mismatch = true;
			}
			// A mismatch leaves i2 short of the end, so this single check rejects mismatched
			// patterns as well as ones that ran out early.
			if( i2==num.length() ) {
				break; // format ok
			} else {
				strbuf = null; // format bad
			}
		}
		if( strbuf==null || strbuf.length()==0 ) { return num; }
		return strbuf.toString();
	}
}
