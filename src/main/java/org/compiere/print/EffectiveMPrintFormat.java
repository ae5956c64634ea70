package org.compiere.print;

import java.util.Properties;

import org.compiere.util.Language;

/**
 * A native template seen through one company variant: the template's header with the items that
 * the variant's overrides leave (renamed, hidden, moved). It is built in memory and never saved.
 */
public class EffectiveMPrintFormat extends MPrintFormat {
    private static final long serialVersionUID = 1L;

    private final int customizationId;
    private MPrintFormatItem[] effectiveItems;

    public EffectiveMPrintFormat(Properties ctx, int templatePrintFormatId, int customizationId,
            String trxName) {
        super(ctx, templatePrintFormatId, trxName);
        this.customizationId = customizationId;
    }

    public int getAD_PrintFormatCustomization_ID() {
        return customizationId;
    }

    public void setEffectiveItems(MPrintFormatItem[] items) {
        effectiveItems = items;
    }

    /**
     * The effective items once they are set. Before that, the template's items, each able to carry
     * the variant's print name and suffix.
     */
    @Override
    public MPrintFormatItem[] getItems() {
        if (effectiveItems != null)
            return effectiveItems;
        MPrintFormatItem[] items = super.getItems();
        for (int i = 0; i < items.length; i++)
            items[i] = new Item(getCtx(), items[i].get_ID(), get_TrxName());
        return items;
    }

    @Override
    public int getItemCount() {
        return effectiveItems == null ? super.getItemCount() : effectiveItems.length;
    }

    @Override
    public MPrintFormatItem getItem(int index) {
        return effectiveItems == null ? super.getItem(index) : effectiveItems[index];
    }

    /** A template item whose print name and suffix the variant sets for every language. */
    public static class Item extends MPrintFormatItem {
        private static final long serialVersionUID = 1L;

        private String effectivePrintName;
        private String effectivePrintNameSuffix;

        public Item(Properties ctx, int printFormatItemId, String trxName) {
            super(ctx, printFormatItemId, trxName);
        }

        public void setEffectivePrintName(String printName) {
            effectivePrintName = printName;
        }

        public void setEffectivePrintNameSuffix(String printNameSuffix) {
            effectivePrintNameSuffix = printNameSuffix;
        }

        @Override
        public String getPrintName(Language language) {
            return effectivePrintName != null ? effectivePrintName : super.getPrintName(language);
        }

        @Override
        public String getPrintNameSuffix(Language language) {
            return effectivePrintNameSuffix != null ? effectivePrintNameSuffix
                : super.getPrintNameSuffix(language);
        }
    }
}
