package grand.tneenvillege;

import android.content.Context;

/**
 * The "out of stock" alert shown when an item with no quantity left is added to the basket.
 */
public class StockAlert {

    // The same error dialog (quantity_failed) the item lists show for the same case.
    public static void showOutOfStock(Context context) {
        LocationUtils.showOutOfStock(context);
    }
}
