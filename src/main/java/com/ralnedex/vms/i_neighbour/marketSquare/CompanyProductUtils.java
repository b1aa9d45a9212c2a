/*
 * Serves a fixed catalogue of marketplace products as display-ready data. A caller first
 * normalises free text with the static findProduct, which matches it case-insensitively against a
 * static list of canonical names that every constructor fills. The caller then passes the
 * canonical name to getProducts on an instance built with a Context. getProducts switches on that
 * exact name to one private builder, which reads localized strings and drawable ids through the
 * Context and returns a one-element list holding a map whose keys come from the get...Key methods.
 * Without a Context every builder returns null, so an instance from the no-argument constructor is
 * only good for filling the name list.
 */
package com.ralnedex.vms.i_neighbour.marketSquare;

import android.content.Context;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.i_merchant.model.CarouselAd;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("unchecked")
public class CompanyProductUtils extends Fragment implements Serializable
{
    /**
     * Source of every string resource the builders read. Only the one-argument constructor sets
     * it, and each builder checks it for null before its first getResources call.
     */
    private Context context;

    /**
     * Static, so it is shared by all instances and readable from the static findProduct. Each
     * construction replaces it with a fresh list holding the same 23 names, so its content is the
     * same whichever instance built it last.
     */
    private static ArrayList<String> productNames;

    /**
     * This is the constructor to use when product data is needed, because the stored Context is
     * the only thing that lets getProducts return something other than null.
     */
    public CompanyProductUtils(Context context)
    {
        this.context = context;

        // Fills the shared name list as a side effect, so later static findProduct calls work
        // without building another instance.
        loadProductNames();
    }

    /**
     * Leaves context null, so on an instance built here every getProducts call returns null.
     * findProduct uses this form only to fill the name list. A Fragment subclass also needs a
     * public no-argument constructor so that Android can recreate it.
     */
    public CompanyProductUtils()
    {
        loadProductNames();
    }

    /**
     * Builders never write a key as a literal; they always call these methods. A string changed
     * here therefore changes every map built afterwards, while any reader that spells the key
     * itself would stop finding the value. The value under this key is a localized string taken
     * from one of four resources: discount, discount_10, discount_612 or discount_vending_machine.
     */
    public String getDiscountKey()
    {
        return "discount";
    }

    /**
     * Under this key the value is usually an Integer drawable id, autoboxed from R.drawable. The
     * air-conditioning builder instead stores an ArrayList of CarouselAd, so a reader must check
     * the type before casting.
     */
    public String getProductBannerKey()
    {
        return "productBanner";
    }

    /**
     * The long description is usually a string resource. The smart-home and CCTV builders store
     * literal English text here instead, so those two do not change with the device language.
     */
    public String getLongDscpKey()
    {
        return "longDscp";
    }

    /**
     * The value is an ArrayList of Item, and every builder puts six entries in it. In most
     * builders the sixth is the text_more string paired with the more drawable. The
     * vending-machine and air-conditioning lists instead hold six real features and have no such
     * entry.
     */
    public String getMainFeaturesKey()
    {
        return "mainFeatures";
    }

    /**
     * Short description, a string. The smart-home builder stores a literal here; all other
     * builders read a resource.
     */
    public String getProductDscpKey()
    {
        return "productDscp";
    }

    /**
     * Drawable id for the product icon. ic_home is shared by six builders: smart home, smart lock
     * installation, smart lock, alarm, CCTV, and the one behind the "i-" name. ic_smart_turnstile
     * is shared by the metal-detector and turnstile builders, and ic_face_scan by the face and
     * fingerprint builders.
     */
    public String getIconKey()
    {
        return "icon";
    }

    /**
     * Every builder puts the same string resource under both this key and keyTitle, so the two
     * values are always equal.
     */
    public String getProductTitleKey()
    {
        return "productTitle";
    }

    public String getKeyTitleKey()
    {
        return "keyTitle";
    }

    /**
     * The value is an ArrayList of Pricing whose first row is always the header built from
     * product_pricing and product_pricing_amount with a null url. The vending-machine builder and
     * the builder behind the "i-" name leave this key out entirely, so a reader must allow it to
     * be missing.
     */
    public String getPricingKey()
    {
        return "pricing";
    }

    /**
     * Second ArrayList of Pricing. Only five builders fill it: smart lock installation, alarm,
     * cloud surveillance, face recognition and fingerprint. In each of those five, the first list
     * holds exactly four rows (the header plus three) and the remaining rows go here.
     */
    public String getPricing1Key()
    {
        return "pricing1";
    }

    /**
     * A string link. The smart-home, smart-lock, smart-lock-installation and CCTV builders omit
     * this key. The alarm builder always writes it, but the value may be an empty string.
     */
    public String getWebsiteLinkKey()
    {
        return "websitelink";
    }

    /**
     * Builds a new list instead of appending, so repeated construction never duplicates entries.
     * Every name here has a case label in getProducts that matches it character for character. A
     * new product therefore needs both an entry here and a case there; otherwise findProduct
     * returns a name that getProducts answers with null.
     */
    private void loadProductNames()
    {
        productNames = new ArrayList<>();

        productNames.add("Smart Lock Installation");
        productNames.add("Smart Home");
        productNames.add("CCTV");
        productNames.add("Smart Lock");
        productNames.add("Alarm System");
        productNames.add("Aircond Services");
        productNames.add("PopBox Parcel Locker");
        productNames.add("Rent Your Carpark");
        productNames.add("Hybrid Vending Machine");

        productNames.add("TimeTec Time & Attendance Solution");
        productNames.add("TimeTec Leave Solution");
        productNames.add("TimeTec Patrol Solution");
        productNames.add("TimeTec Visitor Management System");
        productNames.add("TimeTec Access System");
        productNames.add("Ralnedex Cloud Surveillance Solution");
        productNames.add("i-TimeTec");
        productNames.add("TimeTec Hire Solution");
        productNames.add("TimeTec Parking Solution");
        productNames.add("Turnstile Gate System");
        productNames.add("Entrance Metal Detector");
        productNames.add("Fingerprint Biometrics Terminal");
        productNames.add("Face Recognition Terminal");
        productNames.add("Website Design");
    }

    /**
     * Case-insensitive membership test against the shared name list. When no instance has been
     * built yet, productNames is still null. A throwaway instance is then created only so its
     * constructor fills the static list, and the recursive call finds the list non-null and
     * returns after one level. Example: findProduct("cctv") returns a Result with value "CCTV",
     * while findProduct("") or findProduct("Unknown") returns value "".
     */
    public static Result findProduct(String key)
    {
        // TextUtils.isEmpty is true for both null and "", so neither value reaches the loop or the
        // recursive branch.
        if(TextUtils.isEmpty(key))
            return new Result();
        else if(productNames != null)
        {
            Result result = new Result();

            // Linear scan over the 23 names. No two names differ only by case, so at most one can
            // match, and equalsIgnoreCase compares whole strings. For example, "smart lock"
            // matches only "Smart Lock" and never "Smart Lock Installation".
            for(int i = 0; i < productNames.size(); i++)
            {
                if(key.equalsIgnoreCase(productNames.get(i)))
                {
                    result.setFound(true);
                    // The value stored is the list entry in its canonical casing, so it matches a
                    // case label in getProducts exactly.
                    result.setValue(productNames.get(i));

                    // Stops at the single possible match and keeps the value just stored.
                    break;
                }
            }

            // With no match the Result keeps its default empty value. For example,
            // findProduct("Smart Locks") returns "" because matching never treats a name as a
            // prefix.
            return result;
        }
        else
            return new CompanyProductUtils().findProduct(key);
    }

    /**
     * Expects the canonical name that findProduct produces. The switch uses String.equals, so
     * "cctv" or "CCTV " falls through to default and returns null. A null or empty key also
     * returns null, as does any builder call while context is null. Otherwise the method returns a
     * newly built list with one map, rebuilt on every call, so changes a caller makes to it do not
     * reach later results.
     */
    public ArrayList<HashMap<String, Object>> getProducts(String key)
    {
        // Must come before the switch, because switching on a null String throws
        // NullPointerException.
        if(TextUtils.isEmpty(key))
            return null;
        else
        {
            switch (key)
            {
                case "Smart Lock Installation":
                    return buildSmartLockInstallation();

                case "Smart Home":
                    return buildSmartHome();

                case "CCTV":
                    return buildCctv();

                case "Smart Lock":
                    return buildSmartLock();

                case "Alarm System":
                    return buildAlarmSystem();

                case "Aircond Services":
                    return buildAircondServices();

                case "TimeTec Time & Attendance Solution":
                    return buildTimeAttendance();

                case "TimeTec Leave Solution":
                    return buildLeaveSolution();

                case "TimeTec Patrol Solution":
                    return buildPatrolSolution();

                case "TimeTec Visitor Management System":
                    return buildVisitorManagement();

                case "TimeTec Access System":
                    return buildAccessSystem();

                case "Ralnedex Cloud Surveillance Solution":
                    return buildRalnedexCloud();

                case "i-TimeTec":
                    return buildITimeTec();

                case "TimeTec Hire Solution":
                    return buildHireSolution();

                case "TimeTec Parking Solution":
                    return buildParkingSolution();

                case "Website Design":
                    return buildWebsiteDesign();

                case "PopBox Parcel Locker":
                    return buildPopBox();

                case "Rent Your Carpark":
                    return buildCarparkRental();

                case "Turnstile Gate System":
                    return buildTurnstile();

                case "Entrance Metal Detector":
                    return buildMetalDetector();

                case "Fingerprint Biometrics Terminal":
                    return buildFingerprintTerminal();

                case "Face Recognition Terminal":
                    return buildFaceRecognition();

                case "Hybrid Vending Machine":
                    return buildVendingMachine();

                // Reached for any string outside the 23 labels, including a known name in
                // different casing or with extra spaces.
                default:
                    return null;
            }
        }
    }

    /**
     * Produces the smart-home entry. This map has no website link and no discount key, and its
     * short and long descriptions are literal text written here, not resources.
     */
    private ArrayList<HashMap<String, Object>> buildSmartHome()
    {
        // Every builder begins with this guard, because each later line calls
        // context.getResources(). Without it, an instance from the no-argument constructor would
        // throw NullPointerException here.
        if(context == null)
            return null;

        ArrayList<HashMap<String, Object>> parents = new ArrayList<>();
        ArrayList<Item> outerKeyItems = new ArrayList<>();
        ArrayList<Pricing> pricing = new ArrayList<>();

        // Resources subItem103, subItem104, subItem105 and subItem107 are also used by the alarm
        // and CCTV builders. Editing one of these strings changes the feature text of several
        // products at once.
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem103), R.drawable.smart_home_feature_1));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem104), R.drawable.smart_home_feature_2));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem105), R.drawable.smart_home_feature_3));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem106), R.drawable.smart_home_feature_4));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem107), R.drawable.smart_home_feature_5));
        // The text_more entry always takes the sixth and last slot and is paired with the more
        // drawable.
        outerKeyItems.add(new Item(context.getResources().getString(R.string.text_more), R.drawable.more));

        // This header row, with a null url, opens every pricing list in the class.
        pricing.add(new Pricing(context.getResources().getString(R.string.product_pricing), context.getResources().getString(R.string.product_pricing_amount), null));
        // The price here is an empty string, not null. A reader that checks only for null will
        // still show the label and treat the price as present.
        pricing.add(new Pricing(context.getResources().getString(R.string.product_monthly_rental), "", null));

        // A fresh HashMap on every call; the map holds mixed value types (String, Integer, lists),
        // so readers must cast by key.
        HashMap<String, Object> item = new HashMap<>();
        item.put(getKeyTitleKey(), context.getResources().getString(R.string.smart_home));
        // An int drawable id autoboxed to Integer, unlike the list the air-conditioning builder
        // stores under the same key.
        item.put(getProductBannerKey(), R.drawable.smart_home_product_banner);
        item.put(getProductTitleKey(), context.getResources().getString(R.string.smart_home));
        item.put(getProductDscpKey(), "TimeTec IoT Smart Devices for building your smart home that come with mobile access.");
        item.put(getMainFeaturesKey(), outerKeyItems);
        item.put(getIconKey(), R.drawable.ic_home);
        item.put(getLongDscpKey(), "TimeTec Smart Home is a home system based on the Internet of things smart devices. It can be connected through the communication network - mostly zigbee technology or bluetooth, and can be controlled and monitored remotely. TimeTec smart gateway is incorporated to connect with various smart home appliances and applications. These applicable solutions include home automation such as, which idyllically promotes a safer, happier, and more comfortable and convenient lifestyle. The solution will help operators to transform from traditional home broadband services to provide intelligent home services and increase subsequent service income revenues.");
        item.put(getPricingKey(), pricing);

        // Each builder adds exactly one map, so when the result is not null, index 0 is always
        // valid and is the only entry.
        parents.add(item);

        return parents;
    }

    /**
     * Produces the vending-machine entry. It writes no pricing or pricing1 key, so readers must
     * treat a missing pricing key as "no prices". Unlike most builders it has a website link and
     * its own discount resource.
     */
    private ArrayList<HashMap<String, Object>> buildVendingMachine()
    {
        if(context == null)
            return null;

        ArrayList<HashMap<String, Object>> parents = new ArrayList<>();

        ArrayList<Item> outerKeyItems = new ArrayList<>();

        // Six real features and no text_more row; the air-conditioning builder is the only other
        // one laid out this way.
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem210), R.drawable.vending_machine_feature_1));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem211), R.drawable.vending_machine_feature_2));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem212), R.drawable.vending_machine_feature_3));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem213), R.drawable.vending_machine_feature_4));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem214), R.drawable.vending_machine_feature_5));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem215), R.drawable.vending_machine_feature_6));

        HashMap<String, Object> item = new HashMap<>();
        item.put(getKeyTitleKey(), context.getResources().getString(R.string.vending_machine));
        item.put(getProductBannerKey(), R.drawable.vending_machine_product_banner);
        item.put(getProductTitleKey(), context.getResources().getString(R.string.vending_machine));
        item.put(getProductDscpKey(), context.getResources().getString(R.string.hybrid_vending_machine));
        item.put(getMainFeaturesKey(), outerKeyItems);
        item.put(getIconKey(), R.drawable.ic_vending_machine);
        item.put(getLongDscpKey(), context.getResources().getString(R.string.long_vending_machine));
        // A literal link written here; only the alarm builder chooses its link at run time.
        item.put(getWebsiteLinkKey(), "https://www.vendingpartner.example/vending-machine");
        // A discount entry is present only for some products. Smart home, smart lock, smart lock
        // installation, CCTV, carpark, Ralnedex and i-TimeTec have none, so readers must allow a
        // missing key.
        item.put(getDiscountKey(), context.getResources().getString(R.string.discount_vending_machine));

        parents.add(item);

        return parents;
    }

    /**
     * Produces the parcel-locker entry. Its pricing list has the header and one rental row, and
     * the map carries a link and the discount_10 string.
     */
    private ArrayList<HashMap<String, Object>> buildPopBox()
    {
        if(context == null)
            return null;

        ArrayList<HashMap<String, Object>> parents = new ArrayList<>();
        ArrayList<Item> outerKeyItems = new ArrayList<>();
        ArrayList<Pricing> pricing = new ArrayList<>();

        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem610), R.drawable.popbox_feature_1));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem611), R.drawable.popbox_feature_2));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem612), R.drawable.popbox_feature_3));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem613), R.drawable.popbox_feature_4));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem614), R.drawable.popbox_feature_5));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.text_more), R.drawable.more));

        pricing.add(new Pricing(context.getResources().getString(R.string.product_pricing), context.getResources().getString(R.string.product_pricing_amount), null));
        // The label here is a literal, unlike the smart-home and CCTV rows, which read
        // product_monthly_rental. This label therefore stays in English whatever the device
        // language. The asterisk is part of the price string.
        pricing.add(new Pricing("Monthly Rental", "RM500*", null));

        HashMap<String, Object> item = new HashMap<>();
        item.put(getKeyTitleKey(), context.getResources().getString(R.string.popbox));
        item.put(getProductBannerKey(), R.drawable.popbox_product_banner);
        item.put(getProductTitleKey(), context.getResources().getString(R.string.popbox));
        item.put(getProductDscpKey(), context.getResources().getString(R.string.popbox_parcel_locker));
        item.put(getMainFeaturesKey(), outerKeyItems);
        item.put(getIconKey(), R.drawable.ic_popbox);
        item.put(getLongDscpKey(), context.getResources().getString(R.string.long_popbox_parcel_locker));
        item.put(getPricingKey(), pricing);
        item.put(getWebsiteLinkKey(), "https://www.parcellocker.example/");
        // discount_10 is shared with the alarm, air-conditioning and website-design builders.
        item.put(getDiscountKey(), context.getResources().getString(R.string.discount_10));


        parents.add(item);

        return parents;
    }

    /**
     * Produces the carpark-rental entry. It has pricing and a website link but no discount key,
     * which is one of the seven cases the existing discount note lists.
     */
    private ArrayList<HashMap<String, Object>> buildCarparkRental()
    {
        if(context == null)
            return null;

        ArrayList<HashMap<String, Object>> parents = new ArrayList<>();
        ArrayList<Item> outerKeyItems = new ArrayList<>();
        ArrayList<Pricing> pricing = new ArrayList<>();

        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem710), R.drawable.carparkrent_feature_1));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem711), R.drawable.carparkrent_feature_2));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem712), R.drawable.carparkrent_feature_3));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem713), R.drawable.carparkrent_feature_4));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem714), R.drawable.carparkrent_feature_5));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.text_more), R.drawable.more));

        pricing.add(new Pricing(context.getResources().getString(R.string.product_pricing), context.getResources().getString(R.string.product_pricing_amount), null));
        // The price is free text holding a range, "RM80-150", so Pricing.price cannot be treated
        // as a single number.
        pricing.add(new Pricing("Monthly Rental", "RM80-150", null));

        HashMap<String, Object> item = new HashMap<>();
        item.put(getKeyTitleKey(), context.getResources().getString(R.string.rent_your_carpark));
        item.put(getProductBannerKey(), R.drawable.carparkrent_product_banner);
        item.put(getProductTitleKey(), context.getResources().getString(R.string.rent_your_carpark));
        item.put(getProductDscpKey(), context.getResources().getString(R.string.rent_your_carpark_description));
        item.put(getMainFeaturesKey(), outerKeyItems);
        item.put(getIconKey(), R.drawable.ic_carrentpark);
        item.put(getLongDscpKey(), context.getResources().getString(R.string.long_rent_your_carpark_description));
        item.put(getPricingKey(), pricing);
        item.put(getWebsiteLinkKey(), "https://carsharing.example/");

        parents.add(item);

        return parents;
    }
    /**
     * Produces the smart-lock-installation entry. It is one of the five builders that split rows
     * across pricing and pricing1, and its map has neither a website link nor a discount.
     */
    private ArrayList<HashMap<String, Object>> buildSmartLockInstallation()
    {
        if(context == null)
            return null;

        ArrayList<HashMap<String, Object>> parents = new ArrayList<>();
        ArrayList<Item> outerKeyItems = new ArrayList<>();
        ArrayList<Pricing> pricing = new ArrayList<>();
        ArrayList<Pricing> pricing1 = new ArrayList<>();

        outerKeyItems.add(new Item(context.getResources().getString(R.string.smartlock_installation_feat1), R.drawable.smartlock_feature_1));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.smartlock_installation_feat2), R.drawable.smartlock_feature_2));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.smartlock_installation_feat3), R.drawable.smartlock_feature_3));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.smartlock_installation_feat4), R.drawable.smartlock_feature_4));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.smartlock_installation_feat5), R.drawable.smartlock_feature_5));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.text_more), R.drawable.more));


        pricing.add(new Pricing(context.getResources().getString(R.string.product_pricing), context.getResources().getString(R.string.product_pricing_amount), null));
        // A plain row with no <u> markup and a null url. Across all builders, exactly the rows
        // whose names are wrapped in <u> tags carry a url.
        pricing.add(new Pricing("Small Lock Installation Service", "RM300", null));
        // These two lock rows repeat the smart-lock builder's rows with the same names, prices and
        // urls. A price change must be made in both builders.
        pricing.add(new Pricing("<u>TL-40B Mortise Biometrics Smart Lock</u>", "RM1290", "https://www.smartliving.example/tl40b"));
        pricing.add(new Pricing("<u>ML-10B Smart Fingerprint Lock</u>", "RM1090", "https://www.smartliving.example/ml10b"));

        // The fifth row overflows into pricing1 because pricing is already at four rows (the
        // header plus three). The smart-lock builder instead keeps this same row in its single
        // list.
        pricing1.add(new Pricing("<u>DL-30B RFID Smart Lock</u>", "RM990", "https://www.smartliving.example/dl30b"));

        HashMap<String, Object> item = new HashMap<>();
        item.put(getKeyTitleKey(), context.getResources().getString(R.string.smart_lock_installation));
        item.put(getProductBannerKey(), R.drawable.smartlock_product_banner);
        item.put(getProductTitleKey(), context.getResources().getString(R.string.smart_lock_installation));
        item.put(getProductDscpKey(), context.getResources().getString(R.string.smartlock_terminal_description));
        item.put(getMainFeaturesKey(), outerKeyItems);
        item.put(getIconKey(), R.drawable.ic_home);
        item.put(getLongDscpKey(), context.getResources().getString(R.string.long_smartlock_terminal_description));
        item.put(getPricingKey(), pricing);
        item.put(getPricing1Key(), pricing1);

        parents.add(item);

        return parents;
    }

    /**
     * Produces the smart-lock entry. All four rows stay in pricing, so this builder writes no
     * pricing1 key, no website link and no discount.
     */
    private ArrayList<HashMap<String, Object>> buildSmartLock()
    {
        if(context == null)
            return null;

        ArrayList<HashMap<String, Object>> parents = new ArrayList<>();
        ArrayList<Item> outerKeyItems = new ArrayList<>();
        ArrayList<Pricing> pricing = new ArrayList<>();

        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem109), R.drawable.smart_lock_feature_1));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem110), R.drawable.smart_lock_feature_2));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem111), R.drawable.smart_lock_feature_3));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem112), R.drawable.smart_lock_feature_4));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem113), R.drawable.smart_lock_feature_5));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.text_more), R.drawable.more));


        // The same header row again, followed by the three lock models in the order used by the
        // installation builder's two lists.
        pricing.add(new Pricing(context.getResources().getString(R.string.product_pricing), context.getResources().getString(R.string.product_pricing_amount), null));
        pricing.add(new Pricing("<u>TL-40B Mortise Biometrics Smart Lock</u>", "RM1290", "https://www.smartliving.example/tl40b"));
        pricing.add(new Pricing("<u>ML-10B Smart Fingerprint Lock</u>", "RM1090", "https://www.smartliving.example/ml10b"));
        pricing.add(new Pricing("<u>DL-30B RFID Smart Lock</u>", "RM990", "https://www.smartliving.example/dl30b"));

        HashMap<String, Object> item = new HashMap<>();
        item.put(getKeyTitleKey(), context.getResources().getString(R.string.smart_lock));
        item.put(getProductBannerKey(), R.drawable.smart_lock_product_banner);
        item.put(getProductTitleKey(), context.getResources().getString(R.string.smart_lock));
        item.put(getProductDscpKey(), context.getResources().getString(R.string.smart_lock_description));
        item.put(getMainFeaturesKey(), outerKeyItems);
        item.put(getIconKey(), R.drawable.ic_home);
        item.put(getLongDscpKey(), context.getResources().getString(R.string.long_smart_lock_description));
        item.put(getPricingKey(), pricing);

        parents.add(item);

        return parents;
    }

    /**
     * Produces the alarm entry. It fills pricing and pricing1, carries discount_10, and is the
     * only builder whose website link is chosen at run time rather than written as a literal.
     */
    private ArrayList<HashMap<String, Object>> buildAlarmSystem()
    {
        if(context == null)
            return null;

        ArrayList<HashMap<String, Object>> parents = new ArrayList<>();
        ArrayList<Item> outerKeyItems = new ArrayList<>();
        ArrayList<Pricing> pricing = new ArrayList<>();
        ArrayList<Pricing> pricing1 = new ArrayList<>();

        // Reuses the smart-home feature strings subItem103, subItem104 and subItem107, paired with
        // this product's own drawables.
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem103), R.drawable.smart_shield_feature_1));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem104), R.drawable.smart_shield_feature_2));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem107), R.drawable.smart_shield_feature_3));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem98), R.drawable.smart_shield_feature_4));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem100), R.drawable.smart_shield_feature_5));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.text_more), R.drawable.more));

        pricing.add(new Pricing(context.getResources().getString(R.string.product_pricing), context.getResources().getString(R.string.product_pricing_amount), null));
        pricing.add(new Pricing("<u>Smart Security Experience Pack</u>", "RM1399*", "https://www.estore.example/shop/1"));
        pricing.add(new Pricing("<u>Basic Security Package</u>", "RM1399*", "https://www.estore.example/shop/2"));
        pricing.add(new Pricing("<u>Smart Gateway with Camera</u>", "RM599*", "https://www.estore.example/shop/3"));

        // Five accessory rows go to pricing1 because pricing already holds the header plus three
        // packages. Each accessory row is wrapped in <u> markup and has its own url.
        pricing1.add(new Pricing("<u>PIR Motion Sensor</u>", "RM189*", "https://www.estore.example/shop/4"));
        pricing1.add(new Pricing("<u>Door/Window Magnetic Sensor</u>", "RM129*", "https://www.estore.example/shop/7"));
        pricing1.add(new Pricing("<u>Smoke Detector</u>", "RM239*", "https://www.estore.example/shop/8"));
        pricing1.add(new Pricing("<u>Indoor Siren</u>", "RM199*", "https://www.estore.example/shop/6"));
        pricing1.add(new Pricing("<u>Panic Button</u>", "RM119*", "https://www.estore.example/shop/5"));

        // Starts as an empty string and stays that way unless one of the two checks below matches.
        String url = "";

        // CommonUtilities.q is tested with contains. The first check runs first, so if q contained
        // both substrings the first link would be chosen. When neither matches, the website-link
        // key is still written, with an empty string as its value.
        if(CommonUtilities.q.contains("test.community.example"))
            url = "http://test.estore.example";
        else if(CommonUtilities.q.contains("app2.community.example"))
            url = "http://www.estore.example";

        HashMap<String, Object> item = new HashMap<>();
        item.put(getKeyTitleKey(), context.getResources().getString(R.string.alarm_system));
        item.put(getProductBannerKey(), R.drawable.smartshield_product_banner);
        item.put(getProductTitleKey(), context.getResources().getString(R.string.alarm_system));
        item.put(getProductDscpKey(), context.getResources().getString(R.string.smartshield_terminal_description));
        item.put(getMainFeaturesKey(), outerKeyItems);
        item.put(getIconKey(), R.drawable.ic_home);
        item.put(getLongDscpKey(), context.getResources().getString(R.string.long_smartshield_terminal_description));
        item.put(getPricingKey(), pricing);
        item.put(getPricing1Key(), pricing1);
        item.put(getDiscountKey(), context.getResources().getString(R.string.discount_10));
        item.put(getWebsiteLinkKey(), url);

        parents.add(item);

        return parents;
    }

    /**
     * Produces the air-conditioning entry. It is the only builder that stores a list of banners
     * instead of one drawable id, and one of two builders whose six features include no text_more
     * row.
     */
    private ArrayList<HashMap<String, Object>> buildAircondServices()
    {
        if(context == null)
            return null;

        ArrayList<HashMap<String, Object>> parents = new ArrayList<>();
        ArrayList<CarouselAd> banners = new ArrayList<>();
        ArrayList<Item> outerKeyItems = new ArrayList<>();
        ArrayList<Pricing> pricing = new ArrayList<>();

        // Seven CarouselAd entries, each wrapping one drawable id. The whole list is stored under
        // the productBanner key below.
        banners.add(new CarouselAd(R.drawable.services1));
        banners.add(new CarouselAd(R.drawable.services2));
        banners.add(new CarouselAd(R.drawable.services3));
        banners.add(new CarouselAd(R.drawable.services4));
        banners.add(new CarouselAd(R.drawable.services5));
        banners.add(new CarouselAd(R.drawable.services6));
        banners.add(new CarouselAd(R.drawable.services7));

        outerKeyItems.add(new Item(context.getResources().getString(R.string.aircondServices_terminal_feat1), R.drawable.services_feature_1));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.aircondServices_terminal_feat2), R.drawable.services_feature_2));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.aircondServices_terminal_feat3), R.drawable.services_feature_3));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.aircondServices_terminal_feat4), R.drawable.services_feature_4));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.aircondServices_terminal_feat5), R.drawable.services_feature_5));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.aircondServices_terminal_feat6), R.drawable.services_feature_6));

        pricing.add(new Pricing(context.getResources().getString(R.string.product_pricing), context.getResources().getString(R.string.product_pricing_amount), null));
        // Here the labels come from resources while the prices are literals. The prices are
        // display text such as "RM 165 - RM 187*", with spaces and a range, so they cannot be
        // parsed as numbers.
        pricing.add(new Pricing(context.getResources().getString(R.string.aircondServices_pricing1), "RM 165 - RM 187*", null));
        pricing.add(new Pricing(context.getResources().getString(R.string.aircondServices_pricing2), "RM 90*", null));
        pricing.add(new Pricing(context.getResources().getString(R.string.aircondServices_pricing3), "RM350*", null));


        HashMap<String, Object> item = new HashMap<>();
        item.put(getKeyTitleKey(), context.getResources().getString(R.string.aircondServices_title));
        // The value stored here is an ArrayList of CarouselAd, not an Integer, so a reader that
        // casts productBanner straight to Integer fails for this product.
        item.put(getProductBannerKey(), banners);
        item.put(getProductTitleKey(), context.getResources().getString(R.string.aircondServices_title));
        item.put(getProductDscpKey(), context.getResources().getString(R.string.aircondServices_description));
        item.put(getMainFeaturesKey(), outerKeyItems);
        item.put(getIconKey(), R.drawable.ic_airservice);
        item.put(getLongDscpKey(), context.getResources().getString(R.string.long_aircondServices_description));
        item.put(getPricingKey(), pricing);
        item.put(getWebsiteLinkKey(), "https://www.facebook.com/example-aircond-page");
        item.put(getDiscountKey(), context.getResources().getString(R.string.discount_10));

        parents.add(item);

        return parents;
    }


    /**
     * Produces the CCTV entry. It has no website link and no discount, and its long description is
     * literal text built here rather than a resource.
     */
    private ArrayList<HashMap<String, Object>> buildCctv()
    {
        if(context == null)
            return null;

        ArrayList<HashMap<String, Object>> parents = new ArrayList<>();
        ArrayList<Item> outerKeyItems = new ArrayList<>();
        ArrayList<Pricing> pricing = new ArrayList<>();

        // Mixes the shared subItem103 and subItem105 strings with subItem58, subItem59 and
        // subItem60, which are used only here.
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem103), R.drawable.smart_cctv_feature_1));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem58), R.drawable.smart_cctv_feature_2));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem105), R.drawable.smart_cctv_feature_3));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem59), R.drawable.smart_cctv_feature_4));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem60), R.drawable.smart_cctv_feature_5));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.text_more), R.drawable.more));

        pricing.add(new Pricing(context.getResources().getString(R.string.product_pricing), context.getResources().getString(R.string.product_pricing_amount), null));
        // As in the smart-home builder, a rental row whose price is an empty string.
        pricing.add(new Pricing(context.getResources().getString(R.string.product_monthly_rental), "", null));

        HashMap<String, Object> item = new HashMap<>();
        item.put(getKeyTitleKey(), context.getResources().getString(R.string.smart_cctv));
        item.put(getProductBannerKey(), R.drawable.smart_cctv_product_banner);
        item.put(getProductTitleKey(), context.getResources().getString(R.string.smart_cctv));
        item.put(getProductDscpKey(), context.getResources().getString(R.string.cctv_terminal_description));
        item.put(getMainFeaturesKey(), outerKeyItems);
        item.put(getIconKey(), R.drawable.ic_home);
        // Two literal paragraphs joined by "\n\n", so the blank line between them shows only if
        // the reader keeps line breaks.
        item.put(getLongDscpKey(), "Cloud technology has opened many possibilities in the surveillance industry. The application of VSAAS allows users to gain a security system that is affordable and manageable by giving direct control to designated administrators. TimeTec Smart Surveillance CCTV works best with RalneDex system and ables to store the data online." +
                "\n\n" + "Previously, a surveillance system's vulnerability was having the data storage compromised, as servers or DVR devices require frequent maintenance and upgrades. These storage devices were also easy targets for malicious individuals to retrieve information or to destroy in order to cover up any criminal activity. With TimeTec Smart CCTV camera and RalneDex system, you will be able to view your premises by simply logging in to your RalneDex account via web browser or even mobile applications. Viewing live stream or playbacks are now at your fingertips. You can also generate reports to evaluate the effectiveness of your system. TimeTec provides you a total solution of cloud surveillance that you need and deserve, giving you a peace of mind.");
        item.put(getPricingKey(), pricing);

        parents.add(item);

        return parents;
    }

    /**
     * Produces the metal-detector entry. It has one priced model, a website link equal to that
     * model's row url, and the discount_612 string.
     */
    private ArrayList<HashMap<String, Object>> buildMetalDetector()
    {
        if(context == null)
            return null;

        ArrayList<HashMap<String, Object>> parents = new ArrayList<>();
        ArrayList<Item> outerKeyItems = new ArrayList<>();
        ArrayList<Pricing> pricing = new ArrayList<>();

        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem378), R.drawable.metal_detector_feature_1));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem379), R.drawable.metal_detector_feature_2));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem380), R.drawable.metal_detector_feature_3));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem381), R.drawable.metal_detector_feature_4));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem382), R.drawable.metal_detector_feature_5));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.text_more), R.drawable.more));


        pricing.add(new Pricing(context.getResources().getString(R.string.product_pricing), context.getResources().getString(R.string.product_pricing_amount), null));
        // The single model row is wrapped in <u> markup and carries the same url that is stored as
        // the website link below.
        pricing.add(new Pricing("<u>D3180S</u>", "RM9888*", "https://www.cloudsolutions.example/d3180s"));


        HashMap<String, Object> item = new HashMap<>();
        item.put(getKeyTitleKey(), context.getResources().getString(R.string.entrance_metal_detector));
        item.put(getProductBannerKey(), R.drawable.metal_detector_product_banner);
        item.put(getProductTitleKey(), context.getResources().getString(R.string.entrance_metal_detector));
        item.put(getProductDscpKey(), context.getResources().getString(R.string.d3180s_product_detail));
        item.put(getMainFeaturesKey(), outerKeyItems);
        // Uses the same icon as the turnstile builder.
        item.put(getIconKey(), R.drawable.ic_smart_turnstile);
        item.put(getLongDscpKey(), context.getResources().getString(R.string.long_metal_detector_description));
        item.put(getPricingKey(), pricing);
        item.put(getWebsiteLinkKey(), "https://www.cloudsolutions.example/d3180s");
        item.put(getDiscountKey(), context.getResources().getString(R.string.discount_612));

        parents.add(item);

        return parents;
    }

    /**
     * Produces the cloud-surveillance entry. Its rows split three and three across pricing and
     * pricing1, after the header. None of them has <u> markup, so every url is null; the product
     * link is stored separately under the website-link key.
     */
    private ArrayList<HashMap<String, Object>> buildRalnedexCloud()
    {
        if(context == null)
            return null;

        ArrayList<HashMap<String, Object>> parents = new ArrayList<>();
        ArrayList<Item> outerKeyItems = new ArrayList<>();
        ArrayList<Pricing> pricing = new ArrayList<>();
        ArrayList<Pricing> pricing1 = new ArrayList<>();

        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem395), R.drawable.epicam_feature_1));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem396), R.drawable.epicam_feature_2));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem397), R.drawable.epicam_feature_3));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem398), R.drawable.epicam_feature_4));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem399), R.drawable.epicam_feature_5));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.text_more), R.drawable.more));


        pricing.add(new Pricing(context.getResources().getString(R.string.product_pricing), context.getResources().getString(R.string.product_pricing_amount), null));
        // Storage tiers are ordered by retention, and the 30-day tier overflows into pricing1
        // because the first list is capped at the header plus three rows.
        pricing.add(new Pricing("3 days storage / camera / month", "RM19.90", null));
        pricing.add(new Pricing("7 days storage / camera / month", "RM23.90", null));
        pricing.add(new Pricing("14 days storage / camera / month", "RM29.90", null));

        pricing1.add(new Pricing("30 days storage / camera / month", "RM42.90", null));
        pricing1.add(new Pricing("E16S Camera (Installation not included)", "RM370", null));
        pricing1.add(new Pricing("E17S Camera (Installation not included)", "RM400", null));

        HashMap<String, Object> item = new HashMap<>();
        item.put(getKeyTitleKey(), context.getResources().getString(R.string.ralnedex_title));
        item.put(getProductBannerKey(), R.drawable.ralnedex_product_banner);
        item.put(getProductTitleKey(), context.getResources().getString(R.string.ralnedex_title));
        item.put(getProductDscpKey(), context.getResources().getString(R.string.ralnedex_description));
        item.put(getMainFeaturesKey(), outerKeyItems);
        item.put(getIconKey(), R.drawable.ic_ralnedex);
        item.put(getLongDscpKey(), context.getResources().getString(R.string.long_ralnedex_description));
        item.put(getPricingKey(), pricing);
        item.put(getPricing1Key(), pricing1);
        item.put(getWebsiteLinkKey(), "https://www.cloudcamera.example/");

        parents.add(item);

        return parents;
    }


    /**
     * Produces the entry behind the "i-" name. Its map has no pricing, pricing1 or discount key.
     * The website link is its only extra beyond the titles, descriptions, features, banner and
     * icon.
     */
    private ArrayList<HashMap<String, Object>> buildITimeTec()
    {
        if(context == null)
            return null;

        ArrayList<HashMap<String, Object>> parents = new ArrayList<>();
        ArrayList<Item> outerKeyItems = new ArrayList<>();

        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem500), R.drawable.itimetec_feature_1));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem501), R.drawable.itimetec_feature_2));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem502), R.drawable.itimetec_feature_3));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem503), R.drawable.itimetec_feature_4));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem504), R.drawable.itimetec_feature_5));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.text_more), R.drawable.more));

        HashMap<String, Object> item = new HashMap<>();
        item.put(getKeyTitleKey(), context.getResources().getString(R.string.itimetec));
        item.put(getProductBannerKey(), R.drawable.itimetec_product_banner);
        item.put(getProductTitleKey(), context.getResources().getString(R.string.itimetec));
        item.put(getProductDscpKey(), context.getResources().getString(R.string.itimetec_description));
        item.put(getMainFeaturesKey(), outerKeyItems);
        item.put(getIconKey(), R.drawable.ic_home);
        item.put(getLongDscpKey(), context.getResources().getString(R.string.long_itimetec_description));
        item.put(getWebsiteLinkKey(), "https://www.smartliving.example/");

        parents.add(item);

        return parents;
    }

    /**
     * Produces the hiring entry: two licence rows after the header, a website link, and the plain
     * discount string.
     */
    private ArrayList<HashMap<String, Object>> buildHireSolution()
    {
        if(context == null)
            return null;

        ArrayList<HashMap<String, Object>> parents = new ArrayList<>();
        ArrayList<Item> outerKeyItems = new ArrayList<>();
        ArrayList<Pricing> pricing = new ArrayList<>();

        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem505), R.drawable.hire_feature_1));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem506), R.drawable.hire_feature_2));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem507), R.drawable.hire_feature_3));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem508), R.drawable.hire_feature_4));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem509), R.drawable.hire_feature_5));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.text_more), R.drawable.more));

        pricing.add(new Pricing(context.getResources().getString(R.string.product_pricing), context.getResources().getString(R.string.product_pricing_amount), null));
        // The prices end with an asterisk that is part of the string. Readers that parse prices
        // must strip it.
        pricing.add(new Pricing("Startup license x 10 jobs (annually)", "RM600*", null));
        pricing.add(new Pricing("Company license x unlimited jobs (annually)", "RM1200*", null));

        HashMap<String, Object> item = new HashMap<>();
        item.put(getKeyTitleKey(), context.getResources().getString(R.string.hr_solution_title));
        item.put(getProductBannerKey(), R.drawable.hire_product_banner);
        item.put(getProductTitleKey(), context.getResources().getString(R.string.hr_solution_title));
        item.put(getProductDscpKey(), context.getResources().getString(R.string.hr_solution_description));
        item.put(getMainFeaturesKey(), outerKeyItems);
        item.put(getIconKey(), R.drawable.ic_hire);
        item.put(getLongDscpKey(), context.getResources().getString(R.string.long_hr_solution_description));
        item.put(getPricingKey(), pricing);
        item.put(getWebsiteLinkKey(), "https://www.hiring.example/");
        item.put(getDiscountKey(), context.getResources().getString(R.string.discount));

        parents.add(item);

        return parents;
    }


    /**
     * Produces the parking entry. Its single per-user row matches the leave, time-attendance and
     * access builders word for word; the patrol builder uses a per-checkpoint label with the same
     * price.
     */
    private ArrayList<HashMap<String, Object>> buildParkingSolution()
    {
        if(context == null)
            return null;

        ArrayList<HashMap<String, Object>> parents = new ArrayList<>();
        ArrayList<Item> outerKeyItems = new ArrayList<>();
        ArrayList<Pricing> pricing = new ArrayList<>();

        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem560), R.drawable.parking_feature_1));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem561), R.drawable.parking_feature_2));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem562), R.drawable.parking_feature_3));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem563), R.drawable.parking_feature_4));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem564), R.drawable.parking_feature_5));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.text_more), R.drawable.more));

        pricing.add(new Pricing(context.getResources().getString(R.string.product_pricing), context.getResources().getString(R.string.product_pricing_amount), null));
        pricing.add(new Pricing("1 user/ month", "RM5*", null));

        HashMap<String, Object> item = new HashMap<>();
        item.put(getKeyTitleKey(), context.getResources().getString(R.string.parking_solution));
        item.put(getProductBannerKey(), R.drawable.parking_product_banner);
        item.put(getProductTitleKey(), context.getResources().getString(R.string.parking_solution));
        item.put(getProductDscpKey(), context.getResources().getString(R.string.parking_solution_description));
        item.put(getMainFeaturesKey(), outerKeyItems);
        item.put(getIconKey(), R.drawable.ic_parking);
        item.put(getLongDscpKey(), context.getResources().getString(R.string.long_parking_solution_description));
        item.put(getPricingKey(), pricing);
        item.put(getWebsiteLinkKey(), "https://www.parkingsystem.example/");
        // The plain discount resource is shared by seven builders: hiring, parking, patrol,
        // visitor management, leave, time attendance and access.
        item.put(getDiscountKey(), context.getResources().getString(R.string.discount));

        parents.add(item);

        return parents;
    }
    /**
     * Produces the patrol entry, following the same layout as parking. It has one priced row, a
     * link, and the plain discount string.
     */
    private ArrayList<HashMap<String, Object>> buildPatrolSolution()
    {
        if(context == null)
            return null;

        ArrayList<HashMap<String, Object>> parents = new ArrayList<>();
        ArrayList<Item> outerKeyItems = new ArrayList<>();
        ArrayList<Pricing> pricing = new ArrayList<>();

        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem575), R.drawable.patrol_feature_1));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem576), R.drawable.patrol_feature_2));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem577), R.drawable.patrol_feature_3));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem578), R.drawable.patrol_feature_4));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem579), R.drawable.patrol_feature_5));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.text_more), R.drawable.more));

        pricing.add(new Pricing(context.getResources().getString(R.string.product_pricing), context.getResources().getString(R.string.product_pricing_amount), null));
        // Same price string as the per-user rows in other builders, but the label counts
        // checkpoints rather than users.
        pricing.add(new Pricing("1 checkpoint/ month", "RM5*", null));

        HashMap<String, Object> item = new HashMap<>();
        item.put(getKeyTitleKey(), context.getResources().getString(R.string.patrol_solution));
        item.put(getProductBannerKey(), R.drawable.patrol_product_banner);
        item.put(getProductTitleKey(), context.getResources().getString(R.string.patrol_solution));
        item.put(getProductDscpKey(), context.getResources().getString(R.string.patrol_solution_description));
        item.put(getMainFeaturesKey(), outerKeyItems);
        item.put(getIconKey(), R.drawable.ic_patrol);
        item.put(getLongDscpKey(), context.getResources().getString(R.string.long_patrol_solution_description));
        item.put(getPricingKey(), pricing);
        item.put(getWebsiteLinkKey(), "https://www.guardpatrol.example/");
        item.put(getDiscountKey(), context.getResources().getString(R.string.discount));

        parents.add(item);

        return parents;
    }

    /**
     * Produces the visitor-management entry: two plain rows after the header, both with null urls,
     * plus a link and the plain discount string.
     */
    private ArrayList<HashMap<String, Object>> buildVisitorManagement()
    {
        if(context == null)
            return null;

        ArrayList<HashMap<String, Object>> parents = new ArrayList<>();
        ArrayList<Item> outerKeyItems = new ArrayList<>();
        ArrayList<Pricing> pricing = new ArrayList<>();

        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem650), R.drawable.vms_feature_1));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem651), R.drawable.vms_feature_2));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem652), R.drawable.vms_feature_3));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem653), R.drawable.vms_feature_4));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem654), R.drawable.vms_feature_5));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.text_more), R.drawable.more));

        pricing.add(new Pricing(context.getResources().getString(R.string.product_pricing), context.getResources().getString(R.string.product_pricing_amount), null));
        // The first row has no trailing asterisk in its price, unlike the second. The difference
        // lies only in the literal strings.
        pricing.add(new Pricing("3-months/100 users", "RM88", null));
        pricing.add(new Pricing("Per building floor/year", "RM1000*", null));

        HashMap<String, Object> item = new HashMap<>();
        item.put(getKeyTitleKey(), context.getResources().getString(R.string.vms_title));
        item.put(getProductBannerKey(), R.drawable.vms_product_banner);
        item.put(getProductTitleKey(), context.getResources().getString(R.string.vms_title));
        item.put(getProductDscpKey(), context.getResources().getString(R.string.vms_description));
        item.put(getMainFeaturesKey(), outerKeyItems);
        item.put(getIconKey(), R.drawable.ic_vms);
        item.put(getLongDscpKey(), context.getResources().getString(R.string.long_vms_description));
        item.put(getPricingKey(), pricing);
        item.put(getWebsiteLinkKey(), "https://www.visitorsystem.example/");
        item.put(getDiscountKey(), context.getResources().getString(R.string.discount));

        parents.add(item);

        return parents;
    }

    /**
     * Produces the leave entry. Its layout and pricing are identical to parking's; only the
     * resources, drawables, icon and link differ.
     */
    private ArrayList<HashMap<String, Object>> buildLeaveSolution()
    {
        if(context == null)
            return null;

        ArrayList<HashMap<String, Object>> parents = new ArrayList<>();
        ArrayList<Item> outerKeyItems = new ArrayList<>();
        ArrayList<Pricing> pricing = new ArrayList<>();

        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem201), R.drawable.leave_feature_1));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem202), R.drawable.leave_feature_2));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem203), R.drawable.leave_feature_3));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem204), R.drawable.leave_feature_4));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem205), R.drawable.leave_feature_5));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.text_more), R.drawable.more));

        pricing.add(new Pricing(context.getResources().getString(R.string.product_pricing), context.getResources().getString(R.string.product_pricing_amount), null));
        pricing.add(new Pricing("1 user/ month", "RM5*", null));

        HashMap<String, Object> item = new HashMap<>();
        item.put(getKeyTitleKey(), context.getResources().getString(R.string.leave_solution));
        item.put(getProductBannerKey(), R.drawable.leave_product_banner);
        item.put(getProductTitleKey(), context.getResources().getString(R.string.leave_solution));
        item.put(getProductDscpKey(), context.getResources().getString(R.string.leave_solution_description));
        item.put(getMainFeaturesKey(), outerKeyItems);
        item.put(getIconKey(), R.drawable.ic_calendar);
        item.put(getLongDscpKey(), context.getResources().getString(R.string.long_leave_solution_description));
        item.put(getPricingKey(), pricing);
        item.put(getWebsiteLinkKey(), "https://www.leavemanagement.example/");
        item.put(getDiscountKey(), context.getResources().getString(R.string.discount));

        parents.add(item);

        return parents;
    }

    /**
     * Produces the time-attendance entry, laid out like leave and parking. It has one per-user
     * row, a link, and the plain discount string.
     */
    private ArrayList<HashMap<String, Object>> buildTimeAttendance()
    {
        if(context == null)
            return null;

        ArrayList<HashMap<String, Object>> parents = new ArrayList<>();
        ArrayList<Item> outerKeyItems = new ArrayList<>();
        ArrayList<Pricing> pricing = new ArrayList<>();

        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem598), R.drawable.ta_feature_1));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem599), R.drawable.ta_feature_2));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem600), R.drawable.ta_feature_3));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem601), R.drawable.ta_feature_4));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem602), R.drawable.ta_feature_5));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.text_more), R.drawable.more));


        pricing.add(new Pricing(context.getResources().getString(R.string.product_pricing), context.getResources().getString(R.string.product_pricing_amount), null));
        pricing.add(new Pricing("1 user/ month", "RM5*", null));

        HashMap<String, Object> item = new HashMap<>();
        item.put(getKeyTitleKey(), context.getResources().getString(R.string.time_attendance));
        item.put(getProductBannerKey(), R.drawable.ta_product_banner);
        item.put(getProductTitleKey(), context.getResources().getString(R.string.time_attendance));
        item.put(getProductDscpKey(), context.getResources().getString(R.string.ta_solution_description));
        item.put(getMainFeaturesKey(), outerKeyItems);
        item.put(getIconKey(), R.drawable.ic_clock);
        item.put(getLongDscpKey(), context.getResources().getString(R.string.long_ta_solution_description));
        item.put(getPricingKey(), pricing);
        item.put(getWebsiteLinkKey(), "https://www.attendance.example/");
        item.put(getDiscountKey(), context.getResources().getString(R.string.discount));

        parents.add(item);

        return parents;
    }

    /**
     * Produces the access entry, laid out like time attendance. It has one per-user row, a link,
     * and the plain discount string.
     */
    private ArrayList<HashMap<String, Object>> buildAccessSystem()
    {
        if(context == null)
            return null;

        ArrayList<HashMap<String, Object>> parents = new ArrayList<>();
        ArrayList<Item> outerKeyItems = new ArrayList<>();
        ArrayList<Pricing> pricing = new ArrayList<>();

        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem53), R.drawable.access_feature_1));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem54), R.drawable.access_feature_2));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem55), R.drawable.access_feature_3));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem56), R.drawable.access_feature_4));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem57), R.drawable.access_feature_5));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.text_more), R.drawable.more));


        pricing.add(new Pricing(context.getResources().getString(R.string.product_pricing), context.getResources().getString(R.string.product_pricing_amount), null));
        pricing.add(new Pricing("1 user/ month", "RM5*", null));

        HashMap<String, Object> item = new HashMap<>();
        item.put(getKeyTitleKey(), context.getResources().getString(R.string.timetec_access));
        item.put(getProductBannerKey(), R.drawable.access_product_banner);
        item.put(getProductTitleKey(), context.getResources().getString(R.string.timetec_access));
        item.put(getProductDscpKey(), context.getResources().getString(R.string.access_application_description));
        item.put(getMainFeaturesKey(), outerKeyItems);
        item.put(getIconKey(), R.drawable.ic_door_lock);
        item.put(getLongDscpKey(), context.getResources().getString(R.string.long_access_application_description));
        item.put(getPricingKey(), pricing);
        item.put(getWebsiteLinkKey(), "https://www.accesssystem.example/");
        item.put(getDiscountKey(), context.getResources().getString(R.string.discount));

        parents.add(item);

        return parents;
    }


    /**
     * Produces the website-design entry: three plan rows after the header, a link, and the
     * discount_10 string.
     */
    private ArrayList<HashMap<String, Object>> buildWebsiteDesign()
    {
        if(context == null)
            return null;

        ArrayList<HashMap<String, Object>> parents = new ArrayList<>();
        ArrayList<Item> outerKeyItems = new ArrayList<>();
        ArrayList<Pricing> pricing = new ArrayList<>();

        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem827), R.drawable.website_feature_1));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem828), R.drawable.website_feature_2));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem829), R.drawable.website_feature_3));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem830), R.drawable.website_feature_4));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem831), R.drawable.website_feature_5));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.text_more), R.drawable.more));


        pricing.add(new Pricing(context.getResources().getString(R.string.product_pricing), context.getResources().getString(R.string.product_pricing_amount), null));
        // The prices contain thousands separators, such as "RM1,800", which confirms that
        // Pricing.price is display text and must be cleaned before any numeric use.
        pricing.add(new Pricing("Basic Plan (Landing Page) 1 Page", "RM1,800", null));
        pricing.add(new Pricing("Pro Plan (Business Page) 5-8 Pages", "RM4,800", null));
        pricing.add(new Pricing("Premium Plan (Professional Page) 10-15 pages", "RM5,800", null));

        HashMap<String, Object> item = new HashMap<>();
        item.put(getKeyTitleKey(), context.getResources().getString(R.string.website_design));
        item.put(getProductBannerKey(), R.drawable.website_product_banner);
        item.put(getProductTitleKey(), context.getResources().getString(R.string.website_design));
        item.put(getProductDscpKey(), context.getResources().getString(R.string.website_design_description));
        item.put(getMainFeaturesKey(), outerKeyItems);
        item.put(getIconKey(), R.drawable.ic_earth);
        item.put(getLongDscpKey(), context.getResources().getString(R.string.long_website_description));
        item.put(getPricingKey(), pricing);
        item.put(getWebsiteLinkKey(), "https://webdesign.example/website-design/");
        item.put(getDiscountKey(), context.getResources().getString(R.string.discount_10));

        parents.add(item);

        return parents;
    }

    /**
     * Produces the turnstile entry. It has two model rows whose urls both equal the website link
     * stored below, and it carries the discount_612 string.
     */
    private ArrayList<HashMap<String, Object>> buildTurnstile()
    {
        if(context == null)
            return null;

        ArrayList<HashMap<String, Object>> parents = new ArrayList<>();
        ArrayList<Item> outerKeyItems = new ArrayList<>();
        ArrayList<Pricing> pricing = new ArrayList<>();

        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem665), R.drawable.turnstile_feature_1));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem666), R.drawable.turnstile_feature_2));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem667), R.drawable.turnstile_feature_3));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem668), R.drawable.turnstile_feature_4));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem669), R.drawable.turnstile_feature_5));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.text_more), R.drawable.more));


        pricing.add(new Pricing(context.getResources().getString(R.string.product_pricing), context.getResources().getString(R.string.product_pricing_amount), null));
        // Rows wrapped in <u> markup carry a url; here both model rows point to the same brochure
        // address.
        pricing.add(new Pricing("<u>TimeTec Smart Flab FTS 2100B (BLE2)</u>", "RM12000*", "https://www.biometrics.example/images/brochure/Turnstile-FTS2100B.pdf"));
        pricing.add(new Pricing("<u>TimeTec Smart Flab FTS 2200B (BLE2)</u>", "RM9800*", "https://www.biometrics.example/images/brochure/Turnstile-FTS2100B.pdf"));

        HashMap<String, Object> item = new HashMap<>();
        item.put(getKeyTitleKey(), context.getResources().getString(R.string.turnstile_title));
        item.put(getProductBannerKey(), R.drawable.turnstile_product_banner);
        item.put(getProductTitleKey(), context.getResources().getString(R.string.turnstile_title));
        item.put(getProductDscpKey(), context.getResources().getString(R.string.turnstile_description_smart_flab));
        item.put(getMainFeaturesKey(), outerKeyItems);
        item.put(getIconKey(), R.drawable.ic_smart_turnstile);
        item.put(getLongDscpKey(), context.getResources().getString(R.string.long_turnstile_description));
        item.put(getPricingKey(), pricing);
        item.put(getWebsiteLinkKey(), "https://www.biometrics.example/images/brochure/Turnstile-FTS2100B.pdf");
        item.put(getDiscountKey(), context.getResources().getString(R.string.discount_612));

        parents.add(item);

        return parents;
    }

    /**
     * Produces the face-recognition entry. Three models go in pricing and five in pricing1,
     * following the four-row cap on the first list. The map carries a link and the discount_612
     * string.
     */
    private ArrayList<HashMap<String, Object>> buildFaceRecognition()
    {
        if(context == null)
            return null;

        ArrayList<HashMap<String, Object>> parents = new ArrayList<>();
        ArrayList<Item> outerKeyItems = new ArrayList<>();
        ArrayList<Pricing> pricing = new ArrayList<>();
        ArrayList<Pricing> pricing1 = new ArrayList<>();

        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem192), R.drawable.facerecognition_feature1));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem193), R.drawable.facerecognition_feature2));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem194), R.drawable.facerecognition_feature3));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem195), R.drawable.facerecognition_feature4));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem196), R.drawable.facerecognition_feature5));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.text_more), R.drawable.more));

        pricing.add(new Pricing(context.getResources().getString(R.string.product_pricing), context.getResources().getString(R.string.product_pricing_amount), null));
        pricing.add(new Pricing("<u>Face ID3</u>", "RM2,900*", "https://product.biometrics.example/datasheet_faceid3.php"));
        pricing.add(new Pricing("<u>Face ID4</u>", "RM2,700*", "https://product.biometrics.example/datasheet_faceid4.php"));
        pricing.add(new Pricing("<u>Face ID5</u>", "RM2,800*", "https://www.biometrics.example/images/w_brochure/Faceid5_e.html"));

        // The five overflow models go to pricing1; each is wrapped in <u> markup with its own url,
        // and some rows share an address.
        pricing1.add(new Pricing("<u>Face ID 5/TD</u>", "RM4,950*", "https://www.cloudsolutions.example/anti_epidemic"));
        pricing1.add(new Pricing("<u>Face ID 5/FTD</u>", "RM5,400*", "https://www.cloudsolutions.example/anti_epidemic"));
        pricing1.add(new Pricing("<u>ProFace X/TD</u>", "RM7,888*", "https://www.cloudsolutions.example/profacextd"));
        pricing1.add(new Pricing("<u>ProFace X/FTD</u>", "RM8,500*", "https://www.cloudsolutions.example/profacextd"));
        pricing1.add(new Pricing("<u>SBTL8033</u>", "RM54,999*", "https://www.cloudsolutions.example/sbtl8033_profacextd"));

        HashMap<String, Object> item = new HashMap<>();
        item.put(getKeyTitleKey(), context.getResources().getString(R.string.face_recognition));
        item.put(getProductBannerKey(), R.drawable.facerecognition_product_banner);
        item.put(getProductTitleKey(), context.getResources().getString(R.string.face_recognition));
        item.put(getProductDscpKey(), context.getResources().getString(R.string.facerecognition_terminal_description));
        item.put(getMainFeaturesKey(), outerKeyItems);
        // The same icon is used by the fingerprint builder.
        item.put(getIconKey(), R.drawable.ic_face_scan);
        item.put(getLongDscpKey(), context.getResources().getString(R.string.long_facerecognition_terminal_description));
        item.put(getPricingKey(), pricing);
        item.put(getPricing1Key(), pricing1);
        item.put(getWebsiteLinkKey(), "https://www.biometrics.example/");
        item.put(getDiscountKey(), context.getResources().getString(R.string.discount_612));

        parents.add(item);

        return parents;
    }

    /**
     * Produces the fingerprint entry, laid out like face recognition. Three models go in pricing
     * and two in pricing1, and the map has a link and the discount_612 string.
     */
    private ArrayList<HashMap<String, Object>> buildFingerprintTerminal()
    {
        if(context == null)
            return null;

        ArrayList<HashMap<String, Object>> parents = new ArrayList<>();
        ArrayList<Item> outerKeyItems = new ArrayList<>();
        ArrayList<Pricing> pricing = new ArrayList<>();
        ArrayList<Pricing> pricing1 = new ArrayList<>();

        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem247), R.drawable.fingerprint_feature1));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem248), R.drawable.fingerprint_feature2));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem249), R.drawable.fingerprint_feature3));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem250), R.drawable.fingerprint_feature4));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.subItem251), R.drawable.fingerprint_feature5));
        outerKeyItems.add(new Item(context.getResources().getString(R.string.text_more), R.drawable.more));

        pricing.add(new Pricing(context.getResources().getString(R.string.product_pricing), context.getResources().getString(R.string.product_pricing_amount), null));
        pricing.add(new Pricing("<u>TA100C</u>", "RM2,200*", "https://product.biometrics.example/datasheet_ta100c.php"));
        pricing.add(new Pricing("<u>TA500</u>", "RM1,300*", "https://product.biometrics.example/datasheet_ta500.php"));
        pricing.add(new Pricing("<u>TA700W</u>", "RM1,700*", "https://product.biometrics.example/datasheet_ta700w.php"));

        // The two overflow models go to pricing1, because pricing already holds the header plus
        // three models.
        pricing1.add(new Pricing("<u>R3</u>", "RM2,600*", "https://product.biometrics.example/datasheet_r3.php"));
        pricing1.add(new Pricing("<u>R2</u>", "RM2,000*", "https://product.biometrics.example/datasheet_r2.php"));

        HashMap<String, Object> item = new HashMap<>();
        item.put(getKeyTitleKey(), context.getResources().getString(R.string.fingerprint_terminal));
        item.put(getProductBannerKey(), R.drawable.fingerprint_product_banner);
        item.put(getProductTitleKey(), context.getResources().getString(R.string.fingerprint_terminal));

        item.put(getProductDscpKey(), context.getResources().getString(R.string.fingerprint_terminal_description));
        item.put(getMainFeaturesKey(), outerKeyItems);
        item.put(getIconKey(), R.drawable.ic_face_scan);
        item.put(getLongDscpKey(), context.getResources().getString(R.string.long_fingerprint_terminal_description));
        item.put(getPricingKey(), pricing);
        item.put(getPricing1Key(), pricing1);
        item.put(getWebsiteLinkKey(), "https://www.biometrics.example/");
        item.put(getDiscountKey(), context.getResources().getString(R.string.discount_612));

        parents.add(item);

        return parents;
    }

    /**
     * Returned by findProduct. Because value starts as an empty string, even an empty, null or
     * unmatched key gives a non-null value. Since the found flag is not kept, getValue().isEmpty()
     * is the way to detect no match.
     */
    public static class Result implements Serializable
    {
        /**
         * Defaults to "" rather than null. Inside findProduct, setValue only ever receives an
         * entry from the name list, so a lookup never yields null.
         */
        private String value = "";

        public String getValue()
        {
            return value;
        }

        public void setValue(String value)
        {
            this.value = value;
        }

        // The found flag is accepted but not stored.
        public void setFound(boolean found)
        {
        }
    }

    /**
     * One row of a pricing list. The fields are set only by the constructor and have no setters,
     * so a row never changes after a builder creates it.
     */
    public static class Pricing implements Serializable
    {
        /**
         * The name may include <u> and </u> tags. A reader that shows it without HTML handling
         * would display the tags literally.
         */
        private String name;
        /**
         * Free display text, not a number. Values include "" (empty), ranges, spaces, commas and
         * trailing asterisks.
         */
        private String price;
        /**
         * Null for every row whose name is plain text; set only for rows whose names carry <u>
         * markup.
         */
        private String url;

        public Pricing(String name, String price, String url)
        {
            this.name = name;
            this.price = price;
            this.url = url;
        }

        public String getUrl()
        {
            return url;
        }

        public String getName()
        {
            return name;
        }

        public String getPrice()
        {
            return price;
        }
    }

}
