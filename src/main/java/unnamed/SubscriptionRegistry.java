package unnamed;

import java.util.Hashtable;

/**
 * Subscription records from page lists, keyed by the subscription id that also becomes the
 * page's url.
 */
public final class SubscriptionRegistry {
    private static final Hashtable records = new Hashtable();

    public static void put(String id, ItemRecord record) {
        records.put(id, record);
    }

    /**
     * Never null: an unknown id gives an empty record, which has no form and no label.
     */
    public static ItemRecord lookup(String id) {
        ItemRecord record = id != null ? (ItemRecord) records.get(id) : null;
        return record != null ? record : new ItemRecord();
    }

    public static String lookupLabel(String id) {
        return lookup(id).label;
    }

    /**
     * Runs the record's form popup as a form; its commands send the subscription. The only
     * caller passes true for the flag, and nothing else distinguishes it.
     */
    public static void subscribe(String id, boolean show) {
        ItemRecord record = lookup(id);
        if (record.popup != null) new ScriptRunner(record.popup, null);
    }
}
