/*
 * Describes a consumable effect as item data with flat and percentage restores of life and rage
 * plus a price; toString joins only the nonzero parts into one Chinese label.
 */
package unnamed;

public class ActionEffect extends ItemData {
    public int hpRestore;
    public int rageRestore;
    public int hpRestorePct;
    public int rageRestorePct;

    public ActionEffect(int effectId, String name, String description, int type, int hpRestore, int rageRestore, int hpRestorePct, int rageRestorePct, int price) {
        super(effectId, name, description, type);
        this.quantity = 0;
        this.hpRestore = hpRestore;
        this.rageRestore = rageRestore;
        this.hpRestorePct = hpRestorePct;
        this.rageRestorePct = rageRestorePct;
        // The price is kept in the inherited slot field, which toString prints as the price.
        this.slot = price;
    }

    /**
     * Example: name Herb, life 50, price 100 gives Herb，生命回复：50，价格：100。, while an empty name with
     * every value at zero gives an empty string.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        if (!this.name.equals("")) {
            buffer.append(new StringBuffer().append(this.name).append("，").toString());
        }
        if (this.hpRestore != 0) {
            buffer.append("生命回复：");
            buffer.append(this.hpRestore);
            buffer.append("，");
        }
        if (this.rageRestore != 0) {
            buffer.append("怒气回复：");
            buffer.append(this.rageRestore);
            buffer.append("，");
        }
        if (this.hpRestorePct != 0) {
            buffer.append("生命回复：");
            buffer.append(this.hpRestorePct);
            buffer.append("%，");
        }
        if (this.rageRestorePct != 0) {
            buffer.append("怒气回复：");
            buffer.append(this.rageRestorePct);
            buffer.append("%，");
        }
        if (this.slot != 0) {
            buffer.append("价格：");
            buffer.append(this.slot);
            buffer.append("。");
        }
        return buffer.toString();
    }
}
