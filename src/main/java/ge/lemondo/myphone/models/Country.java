/*
 * Builds the country list by scanning a packed string of ISO codes and calling codes with a
 * regular expression, naming each country in English from the platform's locale data and sorting
 * by that name with an English collator. getCountryByCode rebuilds and sorts the whole list on
 * each call, then searches it in order. Instances are made only here, through the private
 * constructor.
 */
package ge.lemondo.myphone.models;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A country with its English name and international calling code, the code's digits without "+".
 */
public class Country {

    /**
     * ISO 3166 code followed by calling code, for each country that has one.
     */
    private static final String PHONE_CODES = "AD376AE971AF93AG1268AI1264AL355AM374AO244AQ672AR54AS1684AT43AU61AW297AX358"
            + "AZ994BA387BB1246BD880BE32BF226BG359BH973BI257BJ229BL590BM1441BN673BO591BQ599BR55BS1242BT975BW267BY375"
            + "BZ501CA1CC61CD243CF236CG242CH41CI225CK682CL56CM237CN86CO57CR506CU53CV238CW599CX61CY357CZ420DE49DJ253"
            + "DK45DM1767DO1809DZ213EC593EE372EG20EH212ER291ES34ET251FI358FJ679FK500FM691FO298FR33GA241GB44GD1473"
            + "GE995GF594GG44GH233GI350GL299GM220GN224GP590GQ240GR30GT502GU1671GW245GY592HK852HN504HR385HT509HU36"
            + "ID62IE353IL972IM44IN91IO246IQ964IR98IS354IT39JE44JM1876JO962JP81KE254KG996KH855KI686KM269KN1869KP850"
            + "KR82KW965KY1345KZ7LA856LB961LC1758LI423LK94LR231LS266LT370LU352LV371LY218MA212MC377MD373ME382MF590"
            + "MG261MH692MK389ML223MM95MN976MO853MP1670MQ596MR222MS1664MT356MU230MV960MW265MX52MY60MZ258NA264NC687"
            + "NE227NF672NG234NI505NL31NO47NP977NR674NU683NZ64OM968PA507PE51PF689PG675PH63PK92PL48PM508PN64PR1787"
            + "PS970PT351PW680PY595QA974RE262RO40RS381RU7RW250SA966SB677SC248SD249SE46SG65SH290SI386SJ47SK421SL232"
            + "SM378SN221SO252SR597SS211ST239SV503SX1721SY963SZ268TC1649TD235TG228TH66TJ992TK690TL670TM993TN216"
            + "TO676TR90TT1868TV688TW886TZ255UA380UG256US1UY598UZ998VA379VC1784VE58VG1284VI1340VN84VU678WF681WS685"
            + "YE967YT262ZA27ZM260ZW263";

    private String code, name, phoneCode;

    private Country(String code, String name, String phoneCode) {
        this.code = code;
        this.name = name;
        this.phoneCode = phoneCode;
    }

    public String getName() {
        return name;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    /**
     * Every ISO country with a calling code, sorted by name.
     */
    public static List<Country> getCountries() {
        List<Country> countries = new ArrayList<>();
        // Two capital letters, then the digits up to the next letter: "AD376AE971" yields AD with
        // 376, then AE with 971, since the greedy digit group stops at the A of AE.
        Matcher matcher = Pattern.compile("([A-Z]{2})(\\d+)").matcher(PHONE_CODES);
        while (matcher.find()) {
            String code = matcher.group(1);
            // A Locale with an empty language and only a region gives that region's name, so
            // getDisplayCountry names "GE" in English.
            countries.add(new Country(code, new Locale("", code).getDisplayCountry(Locale.ENGLISH), matcher.group(2)));
        }
        // The collator orders names by English collation rules rather than by raw char values.
        final Collator collator = Collator.getInstance(Locale.ENGLISH);
        Collections.sort(countries, (a, b) -> collator.compare(a.name, b.name));
        return countries;
    }

    /**
     * The country of an ISO code such as "GE", or null when the code is unknown.
     */
    public static Country getCountryByCode(String code) {
        for (Country country : getCountries()) {
            // A null code matches nothing, so the loop ends and null is returned.
            if (country.code.equals(code)) {
                return country;
            }
        }
        return null;
    }
}
