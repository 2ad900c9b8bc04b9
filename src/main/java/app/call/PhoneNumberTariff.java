/*
 * Answers dial-time questions from plist-style XML assets: which tariffs apply to a dialed number,
 * what a call costs, whether a number is free-call, free-navi or detour, and which carrier a SIM
 * code maps to. The constructor parses every asset once into nested HashMaps, and the single
 * shared instance keeps them. getTariffs rewrites the dialed number by its prefix and sends it to
 * a Japanese or an international path. Each path matches destination regexes and returns the base
 * tariff and the current carrier's tariff, which calculateCharge turns into a charge.
 */
package app.call;

import android.content.Context;
import android.database.Cursor;

import com.altaria.android.ims.call.SpitzApplication;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import account.AccountResolver;
import carrier.CarrierType;
import app.call.resolver.CallServiceResolver;
import sip.core2.ProfileRegistry;
import app.util.Logger;

public class PhoneNumberTariff {
    private static final String TAG = "PhoneNumberTariff";
    /**
     * Single shared instance, created on first use by getInstance; the constructor is protected,
     * so other code outside the package reaches the object through getInstance.
     */
    private static PhoneNumberTariff mInstance          = null;
    private static final String FREE_NAVI_NUMBERS_FILE  = "FreeNaviNumbers.xml";
    private static final String CARRIER_LIST_FILE       = "CSCarrier.xml";
    private static final String DESTINATION_LIST_FILE   = "CSGlobalDestination.xml";
    private static final String TARIFF_LIST_FILE_050    = "CSGlobalTariff_050plus.xml";
    private static final String DESTINATION_LIST_FILE_JP= "CSJapaneseDestination.xml";
    private static final String TARIFF_LIST_FILE_JP_050 = "CSJapaneseTariff_050plus.xml";
    private static final String FREECALL_NUMBERS_FILE   = "FreeCallDestinations.xml";
    private Context context = null;
    /**
     * Parsed FreeNaviNumbers.xml; its "freenavi" and "detour" keys feed the two prefix lists
     * below.
     */
    private HashMap<String, Object> freeNaviConfig      = null;
    /**
     * Parsed CSCarrier.xml as dict0, dict1...; a carrier dict supplies CSCarrierID, CSCarrierName,
     * CSCarrierMNC and the names of its plan and tariff files.
     */
    private HashMap<String, Object> carrierConfig       = null;
    /**
     * Carrier ID to that carrier's parsed plan file, whose plans are stored as dict0, dict1...;
     * filled by the constructor.
     */
    private HashMap<String, Object> carrierPlans        = new HashMap<String, Object>();
    /**
     * Carrier ID to that carrier's parsed global tariff file, whose entries are keyed by
     * destination ID.
     */
    private HashMap<String, Object> carrierTariffs      = new HashMap<String, Object>();
    /**
     * Destination ID to a dict whose CSDestinationPhoneNumberList holds regexes matched against
     * international numbers with the plus removed.
     */
    private HashMap<String, Object> globalDestinations  = null;
    /**
     * Destination ID to a dict whose CSTariffInfo is the tariff map later handed to
     * calculateCharge.
     */
    private HashMap<String, Object> globalTariffs       = null;
    private HashMap<String, Object> japaneseDestinations = null;
    private HashMap<String, Object> japaneseTariffs     = null;
    private HashMap<String, Object> freeCallDestinations = null;
    /**
     * These three lists stay null until first use and are then cached; freeRanges is read as flat
     * (from, to) pairs.
     */
    private ArrayList<String> freeNaviPrefixes          = null;
    private ArrayList<String> detourPrefixes            = null;
    private ArrayList<String> freeRanges                = null;

    /**
     * Loads every asset eagerly, so the first getInstance call does all the XML parsing and later
     * lookups only read the maps.
     */
    protected PhoneNumberTariff(Context context) {
        Logger.debug(TAG, "Parse for Phone number formats from XML files");
        this.context = context;

        freeNaviConfig       = PhoneNumberTariff.loadPlist(this.context, FREE_NAVI_NUMBERS_FILE);
        carrierConfig        = PhoneNumberTariff.loadPlist(this.context, CARRIER_LIST_FILE);
        globalDestinations   = PhoneNumberTariff.loadPlist(this.context, DESTINATION_LIST_FILE);
        globalTariffs        = PhoneNumberTariff.loadPlist(this.context, TARIFF_LIST_FILE_050);
        japaneseDestinations = PhoneNumberTariff.loadPlist(this.context, DESTINATION_LIST_FILE_JP);
        japaneseTariffs      = PhoneNumberTariff.loadPlist(this.context, TARIFF_LIST_FILE_JP_050);
        freeCallDestinations = PhoneNumberTariff.loadPlist(this.context, FREECALL_NUMBERS_FILE);
        // Load Mobile Carrier Plist
        for(int i = 0; i < carrierConfig.size(); i++) {
            // Keys dict0 to dict(n-1) come from parsePlist numbering an array's dicts in order, so
            // counting up to size() visits each carrier dict once.
            HashMap<String, Object> dict = (HashMap<String, Object>)carrierConfig.get("dict" + i);
            if(dict.containsKey("CSCarrierID")) {
                // File names come from the carrier dict plus ".xml"; a CSPlanFileName of "Plan"
                // loads the asset Plan.xml. Dicts without CSCarrierID load nothing.
                HashMap<String, Object> plans = PhoneNumberTariff.loadPlist(this.context, dict.get("CSPlanFileName") + ".xml");
                carrierPlans.put((String)dict.get("CSCarrierID"), plans);

                HashMap<String, Object> globalTariff = PhoneNumberTariff.loadPlist(this.context, dict.get("CSGlobalTariff") + ".xml");
                carrierTariffs.put((String)dict.get("CSCarrierID"), globalTariff);
            }
        }
        Logger.debug(TAG, "Parse finish");
    }

    /**
     * Keeps the application context rather than the caller's, so the long-lived instance does not
     * hold an Activity. Only the first call's context is used; later arguments are ignored once
     * the instance exists.
     */
    public static PhoneNumberTariff getInstance(Context context) {
        if(mInstance == null) {
            mInstance = new PhoneNumberTariff(context.getApplicationContext());
        }
        return mInstance;
    }

    // => [ [tariff], [carrier tariff] ] for the dialed number
    public ArrayList<HashMap<String, Object>> getTariffs(String number, String mcc) {
        // Result is null for empty input or a missing tariff table entry, an empty list for an
        // unmatched international destination, and otherwise a two-element list.
        if(number == null || number.length() < 1)
            return null;

        // A missing MCC counts as Japan; any other value except "jp" sends the raw number straight
        // to the international path without prefix handling.
        if(mcc == null)
            mcc = new String("jp");
        if("jp".compareTo(mcc) == 0) {
            // The 184/186 caller-ID prefix is dropped first, and an international number behind it
            // yields null. Example: "1840312345678" becomes "0312345678".
            if(number.startsWith("184") || number.startsWith("186")) {
                number = number.substring(3).trim();
                if(number.startsWith("+"))
                    return null;
            }
            // +81 numbers are domestic: "+81312345678" becomes "0312345678". Any other + number is
            // looked up as international.
            if(number.startsWith("+81")) {
                number = "0" + number.substring(3).trim();
                return getJapaneseTariffList(number);
            } else {
                if(number.startsWith("+"))
                    return getGlobalTariffList(number);
            }
            // Prefixes are tested longest first because "003301081" and "0033010" also start with
            // "00330", and "01081" starts with "010"; reordering would send numbers down the wrong
            // path. "003301081312345678" becomes "0312345678".
            if(number.startsWith("003301081")) {
                number = "0" + number.substring(9).trim();
                return getJapaneseTariffList(number);
            }
            // What follows the seven-character prefix becomes an international number: "0033010"
            // followed by "44..." becomes "+44...".
            if(number.startsWith("0033010")) {
                number = "+" + number.substring(7).trim();
                return getGlobalTariffList(number);
            }
            // substring(4) keeps the fifth character, so "00330312345678" becomes "0312345678".
            if(number.startsWith("00330")) {
                number = number.substring(4).trim();
                return getJapaneseTariffList(number);
            }
            // The national number follows without its leading zero: "01081312345678" becomes
            // "0312345678". A plain 010 prefix below turns into "+" instead.
            if(number.startsWith("01081")) {
                number = "0" + number.substring(5).trim();
                return getJapaneseTariffList(number);
            }
            if(number.startsWith("010")) {
                number = "+" + number.substring(3).trim();
                return getGlobalTariffList(number);
            }
            // Anything else, such as an ordinary 03 or 090 number, is looked up as domestic as it
            // stands.
            return getJapaneseTariffList(number);
        } else {
            return getGlobalTariffList(number);
        }
    }

    // 0xx... => tarification = [ [japanese_tariff], [carrier_plan_tariff] ]
    private ArrayList<HashMap<String, Object>> getJapaneseTariffList(String number) {
        // Free-call numbers skip the table lookup and keep an empty first map, while a missing
        // table entry or an empty CSTariffInfo returns null for the whole call. The carrier half
        // never makes the result null: for carrier OTHER or an unknown plan the second element
        // stays an empty map, and it is null when the plan has no CSTariffInfo.
        ArrayList<HashMap<String, Object>> tarification = new ArrayList<HashMap<String, Object>>();
        if (number == null || number.length() == 0) {
            return null;
        }

        String normal = number.trim();
        // ------ japanese tariff ------
        HashMap<String, Object> globaltariff = new HashMap<String, Object>();
        if(!isFreeCallNumber(normal)) {
            // Unmatched numbers come back as CSDestinationDefault, which then needs its own entry
            // in the Japanese tariff file or this method returns null.
            String destId = findDestinationId(normal, false);
            HashMap<String,Object> map = (HashMap<String,Object>)japaneseTariffs.get(destId);
            if (map == null || map.isEmpty()) {
                Logger.warn(TAG, "CSJapaneseTariff_050plusMap.get(destId) map.isEmpty()");
                return null;
            }
            globaltariff = (HashMap<String, Object>) map.get("CSTariffInfo");
            if(globaltariff == null || globaltariff.isEmpty()) {
                Logger.warn(TAG, "map.get(CSTariffInfo) japanesetariff.isEmpty()");
                return null;
            }
        }
        // ------ carrier tariff ------
        HashMap<String, Object> carriertariff = new HashMap<String, Object>();
        // The resolver's icon name is used as the carrier ID and its account name as the plan ID;
        // both are read on every call rather than cached.
        CallServiceResolver callServiceResolver = (CallServiceResolver) SpitzApplication.getObject(2);
        String carrier = callServiceResolver.getIconName(context);
        String planId = callServiceResolver.getAccountName(context);
        // equals is called on the resolver's result, so getIconName must return a non-null value
        // here.
        if(!carrier.equals(CarrierType.OTHER.name())) {
            HashMap<String, Object> carrierPlanMap = getCarrierPlan(carrier, planId);
            if (carrierPlanMap == null || carrierPlanMap.isEmpty()) {
                Logger.warn(TAG, "getCarrierPlanMap.get(carrierId, planId) carrierPlanMap.isEmpty()");
            } else {
                carriertariff = (HashMap<String, Object>) carrierPlanMap.get("CSTariffInfo");
                if (carriertariff == null || carriertariff.isEmpty()) {
                    Logger.warn(TAG, "carrierPlanMap.get(CSTariffInfo) carierPlantariff.isEmpty()");
                }
            }
        }

        // Order is fixed for callers: index 0 is the base tariff, index 1 the carrier tariff.
        tarification.add(globaltariff);
        tarification.add(carriertariff);
        return tarification;
    }

    // +XX* => tarification = [ [global_tariff], [carrier_tariff] ]
    private ArrayList<HashMap<String, Object>> getGlobalTariffList(String number) {
        ArrayList<HashMap<String, Object>> tarification = new ArrayList<HashMap<String, Object>>();
        if (number == null || number.length() == 0) {
            return null;
        }

        String normal = number.trim();
        // Unlike the domestic path, an unmatched international number stops here with an empty
        // list, so no default tariff applies.
        String destId = findDestinationId(normal, true);
        if(destId.equals("CSDestinationDefault")) {
            return tarification;
        }
        // ------ global tariff ------
        HashMap<String, Object> globaltariff = new HashMap<String, Object>();
        // normalizeNumber returns null for + numbers other than +81, so for those this check is
        // always false and the table lookup runs.
        if(!isFreeCallNumber(normal)) {
            HashMap<String, Object> map = (HashMap<String, Object>) globalTariffs.get(destId);
            if (map == null || map.isEmpty()) {
                Logger.warn(TAG, "CSGlobalTariff_050plusMap.get(destId) map.isEmpty()");
                return null;
            }
            globaltariff = (HashMap<String, Object>) map.get("CSTariffInfo");
            if (globaltariff == null || globaltariff.isEmpty()) {
                Logger.warn(TAG, "map.get(CSTariffInfo) globaltariff.isEmpty()");
                return null;
            }
        }
        // ------ carrier global tariff ------
        HashMap<String, Object> carrierGlobalTariff = new HashMap<String, Object>();
        // Only the carrier ID matters on this path; the carrier's global file is keyed by
        // destination ID, not by plan.
        String carrierId = ((CallServiceResolver) SpitzApplication.getObject(2)).getIconName(context);
        if(!carrierId.equals(CarrierType.OTHER.name())) {
            HashMap<String, Object> carrierGlobalMap = getCarrierGlobalTariff(carrierId, destId);
            if (carrierGlobalMap == null || carrierGlobalMap.isEmpty()) {
                Logger.warn(TAG, "getCarrierGlobalMap.get(carrierId, destId) carrierGlobalMap.isEmpty()");
            } else {
                carrierGlobalTariff = (HashMap<String, Object>) carrierGlobalMap.get("CSTariffInfo");
                if (carrierGlobalTariff == null || carrierGlobalTariff.isEmpty()) {
                    Logger.warn(TAG, "carrierGlobalMap.get(CSTariffInfo) carierGlobaltariff.isEmpty()");
                }
            }
        }
        tarification.add(globaltariff);
        tarification.add(carrierGlobalTariff);
        return tarification;
    }

    // mcc + mnc (5digit)
    public String getCarrierIdFromSim(String mnc_mcc) {
        // Only the first five characters take part: "4401012345" is cut to "44010". Each MNC entry
        // is tested with contains, so a shorter entry matches anywhere in those five, and the
        // first carrier in dict0, dict1... order with a hit wins. Returns null for short input or
        // no match.
        String carrierId = null;
        if(mnc_mcc == null || mnc_mcc.length() < 5) {
            Logger.debug(TAG, "getCarrierFromSim: mncMcc=[null] or mncMcc.length() < 5");
            return null;
        }
        mnc_mcc = mnc_mcc.substring(0, 5);
        for (int i = 0; i < carrierConfig.size(); i++) {
            HashMap<String, Object> dict = (HashMap<String, Object>) carrierConfig.get("dict" + i);
            if (dict.containsKey("CSCarrierMNC")) {
                ArrayList<String> mncList = (ArrayList<String>) dict.get("CSCarrierMNC");
                for (int j = 0; j < mncList.size(); j++) {
                    if (mnc_mcc.contains(mncList.get(j))) {
                        carrierId = (String) dict.get("CSCarrierID");
                        break;
                    }
                }
                if (carrierId != null) {
                    break;
                }
            }
        }
        return carrierId;
    }

    /**
     * The prefix list is read from the "freenavi" key on first use. The number is normalized
     * first, so separators, caller-ID prefixes and +81 or 01081 forms are handled, while other
     * international forms normalize to null and give false.
     */
    public boolean isFreeNaviNumber(String number) {
        if(freeNaviPrefixes == null)
            freeNaviPrefixes = (ArrayList<String>)freeNaviConfig.get("freenavi");
        number = normalizeNumber(number);
        if(number != null) {
            for(int i = 0; i < freeNaviPrefixes.size(); i++) {
                if(number.startsWith(freeNaviPrefixes.get(i)) == true) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same test as isFreeNaviNumber, against the prefixes under the "detour" key.
     */
    public boolean isDetourNumber(String number) {
        if(detourPrefixes == null)
            detourPrefixes = (ArrayList<String>)freeNaviConfig.get("detour");
        number = normalizeNumber(number);
        if(number != null) {
            for(int i = 0; i < detourPrefixes.size(); i++) {
                if(number.startsWith(detourPrefixes.get(i)) == true) {
                    return true;
                }
            }
        }
        return false;
    }

    // free ranges are pairs (from, to) compared with the first seven digits
    public boolean isFreeCallNumber(String number){
        // Works on the normalized number, which must be exactly 11 characters. The first seven are
        // read as an integer and checked against each inclusive (from, to) pair, also parsed as
        // integers, so leading zeros do not count. Example: "0120-123-4567" normalizes to
        // "01201234567", giving 120123, which passes the pair ("0120000", "0120999").
        if(freeRanges == null)
            freeRanges = (ArrayList<String>)freeCallDestinations.get("free");
        number = normalizeNumber(number);
        if(number != null) {
            if(number.length() != 11) // only 11-digit numbers qualify
                return false;
            try {
                // Both parses throw on non-digit characters; the empty catch below turns that, or
                // any unparsable range entry, into false.
                int last4dig = Integer.valueOf(number.substring(7, 11).trim());
                int first7dig = Integer.valueOf(number.substring(0, 7).trim());
                // Steps by two because the list is flat: an even index holds a range start and the
                // next index its end.
                for(int i = 0; i < freeRanges.size(); i += 2){
                    if(Integer.valueOf((String)freeRanges.get(i)) <= first7dig 
                        && Integer.valueOf((String)freeRanges.get(i + 1)) >= first7dig)
                        return true;
                }
            } catch(Exception e){}
        }
        return false;
    }

    protected String normalizeNumber(String number) {
        // strip separators, the 184/186 and *31#/#31# caller-id prefixes, then convert to domestic 0xx form
        if(number == null) {
            return null;
        }
        // Separators go first so the prefix tests see "186 (03)..." as "18603...".
        number = number.replace("-", "");
        number = number.replace(" ", "");
        number = number.replace("(", "");
        number = number.replace(")", "");
        // Example: "186-03-1234-5678" is by now "1860312345678" and becomes "0312345678". A +
        // number behind the prefix is rejected.
        if(number.startsWith("184") || number.startsWith("186")) {
            number = number.substring(3).trim();
            if(number.startsWith("+"))
                return null;
        } else if(ProfileRegistry.isNcomFmc(AccountResolver.getAccount(context))) {
            // The *31# and #31# prefixes are stripped only when ProfileRegistry.isNcomFmc accepts
            // the current account, and only if no 184/186 prefix was found.
            if(number.startsWith("*31#") || number.startsWith("#31#")) {
                number = number.substring(4).trim();
                if(number.startsWith("+"))
                    return null;
            }
        }
        // +81xx => 0xx
        if(number.startsWith("+81") == true) {
            number = "0" + number.substring(3).trim();
        }else if(number.startsWith("+") == true) {
            return null;
        // 003301081xx => 0xx, 00330xx => 0xx
        }else if(number.startsWith("003301081") == true){
            number = "0" + number.substring(9).trim();
        }else if(number.startsWith("0033010") == true){
            return null;
        }else if(number.startsWith("00330") == true){
            number = number.substring(4).trim();
        // 01081xx => 0xx
        }else if(number.startsWith("01081") == true){
            number = "0" + number.substring(5).trim();
        }else if(number.startsWith("010") == true){
            return null;
        }
        // Input that was only a prefix or separators, such as "184", ends up empty and returns
        // null.
        if(number == null || number.length() == 0) {
            return null;
        }
        number = number.trim();
        return number;
    }

    // return (carrier ID, carrier name)
    public ArrayList<String[]> getCarrierList() {
        // Dicts without CSCarrierID are skipped; the name in a pair is null when CSCarrierName is
        // absent.
        ArrayList<String[]> carrierList = new ArrayList<String[]>();
        for(int i = 0; i < carrierConfig.size(); i++) {
            HashMap<String, Object> dict = (HashMap<String, Object>)carrierConfig.get("dict" + i);
            if(dict.containsKey("CSCarrierID")) {
                String id = (String)dict.get("CSCarrierID");
                String name = (String)dict.get("CSCarrierName");
                String[] item = {id, name};
                carrierList.add(item);
            }
        }
        return carrierList;
    }

    // return (plan ID, plan name)
    public ArrayList<String[]> getCarrierPlanList(String carrierId) {
        ArrayList<String[]> planList = new ArrayList<String[]>();
        // An unknown carrier gives an empty list; a plan dict missing CSPlanID or CSPlanName
        // leaves null in that slot of the pair.
        if (carrierPlans.containsKey(carrierId)) {
            HashMap<String, Object> plans= (HashMap<String, Object>) carrierPlans.get(carrierId);
            for(int i = 0; i < plans.size(); i++) {
                HashMap<String, Object> dict = (HashMap<String, Object>)plans.get("dict" + i);
                String[] item = new String[] { (String)dict.get("CSPlanID"), (String)dict.get("CSPlanName")};
                planList.add(item);
            }
        }
        return planList;
    }

    public HashMap<String, Object> getCarrierPlan(String carrierId, String planId) {
        // Returns a new map holding the first plan whose CSPlanID equals planId, or an empty map
        // for an unknown carrier or plan. putAll copies the entries only, so the nested
        // CSTariffInfo is the parsed object itself.
        HashMap<String, Object> plan = new HashMap<String, Object>();
        if (carrierPlans.containsKey(carrierId)) {
            HashMap<String, Object> plans= (HashMap<String, Object>) carrierPlans.get(carrierId);
            for(int i = 0; i < plans.size(); i++) {
                HashMap<String, Object> dict = (HashMap<String, Object>)plans.get("dict" + i);
                // Every plan dict needs CSPlanID, since equals is called on it.
                if(dict.get("CSPlanID").equals(planId)){
                    plan.putAll(dict);
                    return plan;
                }
            }
        }
        return plan;
    }

    // return destination ID. the global lookup drops the leading "+".
    // default "CSDestinationDefault"
    private String findDestinationId(String number, boolean global) {
        // Each regex must match the whole number, because Pattern.matches anchors both ends;
        // "44\d+" matches "442071234567" once the plus of "+442071234567" is dropped. Destinations
        // are visited in HashMap order, so when two destinations' patterns both match, which ID
        // wins is not fixed. Destinations without a pattern list are skipped.
        String destId = null;
        HashMap<String, Object> msList;

        if(global) {
            msList = globalDestinations;
            // Drops the first character, which on the + paths of getTariffs is the plus.
            number = number.substring(1).trim();    // +XX => XX
        } else {
            msList = japaneseDestinations;
        }
        for(Map.Entry<String, Object> e : msList.entrySet()) {
            HashMap<String, Object> destination = (HashMap<String, Object>)e.getValue();
            if(destination.containsKey("CSDestinationPhoneNumberList")) {
                ArrayList<String> regList = (ArrayList<String>)destination.get("CSDestinationPhoneNumberList");
                for(int i = 0; i < regList.size(); i++){
                    if(Pattern.matches(regList.get(i), number)) {
                        destId = e.getKey();
                        break;
                    }
                } if(destId != null)
                    break;
            }
        }
        if(destId == null)
            return "CSDestinationDefault";
        else
            return destId;
    }

    // return the carrier's tariff entry for the destination
    private HashMap<String, Object> getCarrierGlobalTariff(String carrier, String destId) {
        // Returns a new map with the carrier's entry for destId, or an empty map when the carrier
        // or destination is unknown; the caller then reads CSTariffInfo from it.
        HashMap<String, Object> em = new HashMap<String, Object>();
        if (carrierTariffs.containsKey(carrier)) {
            HashMap<String, Object> carrierTariff = (HashMap<String, Object>) carrierTariffs.get(carrier);
            if (carrierTariff.containsKey(destId)) {
                em.putAll((HashMap<String, Object>) carrierTariff.get(destId));
            }
        }
        return em;
    }

    /**
     * tariffList is a CSTariffInfo map whose entries are dict0, dict1.... Each entry gives
     * CSTariffCharge per unit of CSTariffSecond, and may add an hour window CSTariffTimeZone and a
     * CSTariffAccessCharge.
     */
    public BigDecimal calculateCharge(HashMap<String, Object> tariffList, long duration, long calltime) {
        HashMap<String, Object> match_tariff = new HashMap<String, Object>();
        int hour;
        BigDecimal charge = new BigDecimal(0);
        if(tariffList == null) {
            return charge;
        }
        // The first entry whose window holds the call's start hour is chosen, both ends inclusive;
        // with ("8", "22"), a call at 22:30 has hour 22 and matches. If no window matches, the
        // loop ends with the last entry read still selected.
        for (int j = 0; j < tariffList.size(); j++) {
            match_tariff = (HashMap<String, Object>) tariffList.get("dict" + j);
            if(match_tariff.containsKey("CSTariffTimeZone")){
                // calltime is epoch milliseconds, and the hour is taken in the device's default
                // time zone.
                Calendar calltime_cal = Calendar.getInstance();

                calltime_cal.setTimeInMillis(calltime);
                hour = calltime_cal.get(Calendar.HOUR_OF_DAY);
                ArrayList<String> tariffTimeZone = (ArrayList<String>) match_tariff.get("CSTariffTimeZone");
                if (Integer
                        .valueOf(tariffTimeZone.get(0)) <= hour
                        && Integer.valueOf(tariffTimeZone.get(1)) >= hour) {
                    break;
                }
            }
        }
        // An empty tariffList leaves match_tariff as the initial empty map, so the charge stays
        // zero.
        if (!(match_tariff.isEmpty())) {
            String CSTariffCharge = (String) match_tariff.get("CSTariffCharge");
            String CSTariffSecond = (String) match_tariff.get("CSTariffSecond");
            BigDecimal oneSecondCharge = new BigDecimal(CSTariffCharge);
            long chargeSecond = Long.valueOf(CSTariffSecond);
            // A unit length of zero leaves the charge at zero, and the access charge is not added
            // either.
            if (chargeSecond != 0) {
                // Duration is rounded up to whole units and at least one unit is charged. With
                // CSTariffCharge "8" and CSTariffSecond "30": 61 gives count 2, remainder 1, so 3
                // units and 24; 60 gives 2 units and 16; 0 still gives 1 unit and 8.
                long count = duration / chargeSecond;
                long mod = duration % chargeSecond; 
                if(mod != 0 || (count == 0))
                    count++;
                charge = oneSecondCharge.multiply(new BigDecimal(count));

                // The access charge is added once per call, on top of the unit charge.
                if (match_tariff.containsKey("CSTariffAccessCharge")) {
                    BigDecimal accessCharge = new BigDecimal((String) match_tariff
                            .get("CSTariffAccessCharge"));
                    charge = charge.add(accessCharge);
                }
            }
        }
        return charge;
    }

    /**
     * Returns the contact IDs that have at least one free-call number, reading the contact ID and
     * free-call columns row by row. Any failure logs, discards the partial list and returns it
     * empty; the cursor is closed either way.
     */
    public ArrayList<Long> getFreeCallNumbers(Cursor cur){
        ArrayList<Long> targetNums = new ArrayList<Long>();
        if(cur != null){
            try{
                if(cur.moveToFirst()){
                    long tmpCategoryId;
                    do{
                        tmpCategoryId = cur.getLong(cur.getColumnIndex(ContactHelper.COLUMN_CONTACT_ID));
                        String number = cur.getString(cur.getColumnIndex(ContactHelper.COLUMN_FREECALL));
                        // Only the last added ID is compared, so duplicates are removed only when
                        // a contact's rows are adjacent, as in a cursor sorted by contact ID. A
                        // contact whose first number is not free still has its later rows tested.
                        if(targetNums.isEmpty() || tmpCategoryId != targetNums.get(targetNums.size() - 1)){
                            if(isFreeCallNumber(number))
                                targetNums.add(tmpCategoryId);
                        }
                    }while(cur.moveToNext());
                }                
            }catch(Exception E){
                Logger.error(TAG, "failed to get Free call list", E);
                targetNums.clear();
            }
            cur.close();
        }
        return targetNums;
    }

    /**
     * Stops at the first free-call number and closes the cursor on both the found and not-found
     * paths; exceptions from the cursor reach the caller.
     */
    public boolean hasFreeCall(Cursor cur){
        if(freeRanges == null)
            freeRanges = (ArrayList<String>)freeCallDestinations.get("free");
        if(cur != null){
            if(cur.moveToFirst()){
                do{
                    String number = cur.getString(cur.getColumnIndex(ContactHelper.COLUMN_FREECALL));
                    if(isFreeCallNumber(number)){
                        cur.close();
                        return true;
                    }
                }while(cur.moveToNext());
            }            
            cur.close();
        }
        return false;
    }

    /**
     * Logs and returns null when the asset cannot be opened, so a missing file shows up as a null
     * map from loadPlist rather than an exception.
     */
    private static InputStream openAsset(Context context, String filename) {
        InputStream input = null;
        try {
            input = context.getAssets().open(filename);
        } catch (IOException e) {
            Logger.error(TAG, "failed to load " + filename, e);
        }
        return input;
    }

    /**
     * Null when the asset is missing; malformed XML instead throws the RuntimeException raised by
     * parsePlist.
     */
    private static HashMap<String, Object> loadPlist(Context context,
            String filePathName) {
        InputStream stream = openAsset(context, filePathName);
        if (stream != null) {
            HashMap<String, Object> map = parsePlist(context, stream);
            return map;
        }
        return null;
    }
    
    /**
     * Converts one <array> node and stores it in map under akey. Child <dict> elements become maps
     * keyed "dict0", "dict1"... by their position among dicts, holding their strings and string
     * arrays; child <string> and <array> elements become a list of strings and string lists. If
     * any dict is present only the dicts are stored, and an empty array stores nothing, leaving
     * akey absent.
     */
    private static void parsePlistValue(Node node, HashMap<String, Object> map, String akey) {
        HashMap<String, Object> hm = new HashMap<String, Object>();
        ArrayList<Object> ar = new ArrayList<Object>();
        NodeList nodes = node.getChildNodes();
        if (nodes != null) {
            for (int i = 0, j = 0; i < nodes.getLength(); i++) {
                Node n = nodes.item(i);
                String nodeName = n.getNodeName();
                // Whitespace between elements arrives as #text nodes, which match no branch here
                // and are ignored.
                if (nodeName.equals("dict")) {
                    NodeList nodes2 = n.getChildNodes();
                    if (nodes2 != null) {
                        HashMap<String, Object> h = new HashMap<String, Object>();
                        String key = null;
                        for (int i2 = 0; i2 < nodes2
                                .getLength(); i2++) {
                            Node n2 = nodes2.item(i2);
                            String nodeName2 = n2
                                    .getNodeName();
                            if (nodeName2.equals("key")) {
                                // Each <key> names the value elements that follow it; a value
                                // before any key is stored under a null key.
                                key = n2.getFirstChild()
                                        .getNodeValue();
                            } else {
                                if (nodeName2.equals("string")) {
                                    // An empty <string/> has no child node, so this call throws;
                                    // parsePlist wraps that in a RuntimeException.
                                    h.put(key, n2.getFirstChild()
                                                    .getNodeValue());
                                } else {
                                    // Arrays inside a dict keep only their direct <string>
                                    // children; deeper dicts or arrays are dropped.
                                    if (nodeName2.equals("array")) {
                                        NodeList nextNodes = n2.getChildNodes();
                                        if (nextNodes != null) {
                                            ArrayList<String> ar2 = new ArrayList<String>();
                                            for (int i3 = 0; i3 < nextNodes
                                                    .getLength(); i3++) {
                                                Node n3 = nextNodes
                                                        .item(i3);
                                                if (n3.getNodeName()
                                                        .equals("string")) {
                                                    ar2.add(n3
                                                            .getFirstChild()
                                                            .getNodeValue());
                                                }
                                            }
                                            h.put(key, ar2);
                                        }
                                    }
                                }
                            }
                        }
                        hm.put(new String("dict"
                                + j), h);
                    }
                    // j counts dict elements only, so the numbering ignores strings and arrays
                    // mixed into the same array.
                    j++;
                } else {
                    if (nodeName.equals("string")) {
                        ar.add(n.getFirstChild().getNodeValue());
                    } else {
                        if (nodeName.equals("array")) {
                            NodeList nextNodes = n
                                    .getChildNodes();
                            if (nextNodes != null) {
                                ArrayList<String> ar2 = new ArrayList<String>();
                                for (int k = 0; k < nextNodes
                                        .getLength(); k++) {
                                    Node n2 = nextNodes
                                            .item(k);
                                    if (n2.getNodeName()
                                            .equals("string")) {
                                        ar2.add(n2
                                                .getFirstChild()
                                                .getNodeValue());
                                    }
                                }
                                ar.add(ar2);
                            }
                        }
                    }
                }
            }

            if (!hm.isEmpty()) {
                map.put(akey, hm);
            } else {
                if (!ar.isEmpty()) {
                    map.put(akey, ar);
                }
            }
        }
    }

    /**
     * Accepts a <plist> root holding arrays of dicts or a dict. Dicts inside top-level arrays
     * become "dict0", "dict1"..., numbered across all such arrays. A top-level dict stores each
     * <key> with its value: a nested dict becomes a map of its strings and arrays, and an array
     * goes to parsePlistValue; top-level strings are not kept. Any other root gives an empty map.
     */
    public static HashMap<String, Object> parsePlist(Context context,
            InputStream file) {

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        HashMap<String, Object> parsedValue = new HashMap<String, Object>();

        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(file);

            Element root = doc.getDocumentElement();
            NodeList arrays = null;
            if (root.getNodeName().equals("plist")) {
                arrays = root.getChildNodes();
            }
            if (arrays != null) {
                int j = 0;
                for (int i = 0; i < arrays.getLength(); i++) {
                    Node array = arrays.item(i);

                    String arrayName = array.getNodeName();
                    if (arrayName.equals("array")) {

                        NodeList dicts = array.getChildNodes();
                        if (dicts != null) {

                            for (int x1 = 0; x1 < dicts.getLength(); x1++) {

                                Node dictSet = dicts.item(x1);
                                if (dictSet.getNodeName().equals("dict")) {

                                    NodeList valuesSet = dictSet
                                            .getChildNodes();
                                    if (valuesSet != null) {
                                        HashMap<String, Object> em = new HashMap<String, Object>();
                                        String key = null;

                                        for (int x2 = 0; x2 < valuesSet
                                                .getLength(); x2++) {

                                            Node valSet = valuesSet.item(x2);
                                            String nodeName = valSet
                                                    .getNodeName();

                                            if (nodeName.equals("key")) {
                                                key = valSet.getFirstChild()
                                                        .getNodeValue();
                                                
                                            } else {
                                                // Strings are stored as text, while arrays go
                                                // through parsePlistValue, which stores a map or a
                                                // list under the current key.
                                                if (nodeName.equals("string")) {
                                                    em.put(key, valSet
                                                            .getFirstChild()
                                                            .getNodeValue());
                                                } else {
                                                    if (nodeName.equals("array")) {
                                                        parsePlistValue(valSet, em, key);
                                                                                                    
                                                    }
                                                }
                                            }
                                        }
                                        parsedValue.put(new String("dict"
                                                + j), em);
                                    }
                                    // j moves on for every dict element, so keys run dict0 to
                                    // dict(n-1) in document order, which the counting loops over
                                    // size() rely on.
                                    j++;
                                }
                            }
                        }

                    } else {
                        if (arrayName.equals("dict")) {

                            NodeList valuesSet = array
                                    .getChildNodes();
                            if (valuesSet != null) {
                                String key = null;
                                for (int x2 = 0; x2 < valuesSet
                                        .getLength(); x2++) {
                                    Node valSet = valuesSet
                                            .item(x2);
                                    String nodeName = valSet
                                            .getNodeName();
                                    if (nodeName.equals("key")) {
                                        key = valSet.getFirstChild()
                                                .getNodeValue();
                                    } else {
                                        if (nodeName.equals("dict")) {
                                            NodeList valuesSet2 = valSet.getChildNodes();
                                            if (valuesSet2 != null) {
                                                HashMap<String, Object> em = new HashMap<String, Object>();
                                                String key2 = null;
                                                for (int x3 = 0; x3 < valuesSet2.getLength(); x3++) {

                                                    Node valSet2 = valuesSet2.item(x3);
                                                    String nodeName2 = valSet2.getNodeName();
                                                    if (nodeName2.equals("key")) {
                                                        key2 = valSet2.getFirstChild().getNodeValue();
                                                                                                        
                                                    } else {
                                                        if (nodeName2.equals("string")) {
                                                            em.put(key2, valSet2.getFirstChild().getNodeValue());
                                                        } else {
                                                            if (nodeName2.equals("array")) {
                                                              parsePlistValue(valSet2, em, key2);
                                                            }
                                                        }
                                                    }
                                                }
                                                // The nested dict is stored under the key before it,
                                                // which is how the destination and tariff files come
                                                // out keyed by destination ID.
                                                parsedValue.put(key, em);
                                            }
                                        } else {
                                            if (nodeName.equals("array")) {
                                              parsePlistValue(valSet, parsedValue, key);
                                            }
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Wrapping the parser's checked exceptions means a malformed asset makes the
            // constructor, and so getInstance, throw.
            throw new RuntimeException(e);
        }

        return parsedValue;
    }
}
