package unnamed;

/**
 * A consumable whose effects restore life and anger by fixed amounts or percentages; the price is
 * kept in slot.
 */
public class ActionEffect extends ItemData {
    public int lifeReply;
    public int angerReply;
    public int lifeReplyPct;
    public int angerReplyPct;

    public ActionEffect(int effectId, String name, String description, int type, int lifeReply, int angerReply, int lifeReplyPct, int angerReplyPct, int price) {
        super(effectId, name, description, type);
        this.quantity = 0;
        this.lifeReply = lifeReply;
        this.angerReply = angerReply;
        this.lifeReplyPct = lifeReplyPct;
        this.angerReplyPct = angerReplyPct;
        this.slot = price;
    }

    /**
     * Builds a Chinese description listing only the non-zero effects and the price, separated by
     * full-width commas.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        if (!this.name.equals("")) {
            buffer.append(new StringBuffer().append(this.name).append("，").toString());
        }
        if (this.lifeReply != 0) {
            buffer.append("生命回复：");
            buffer.append(this.lifeReply);
            buffer.append("，");
        }
        if (this.angerReply != 0) {
            buffer.append("怒气回复：");
            buffer.append(this.angerReply);
            buffer.append("，");
        }
        if (this.lifeReplyPct != 0) {
            buffer.append("生命回复：");
            buffer.append(this.lifeReplyPct);
            buffer.append("%，");
        }
        if (this.angerReplyPct != 0) {
            buffer.append("怒气回复：");
            buffer.append(this.angerReplyPct);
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
