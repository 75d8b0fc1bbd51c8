package dralalio.launcher.purchase.ui;

import unnamed.BillingManager;

/**
 * Lookup tables from enum ordinal to a small case number, so a switch can branch on a plain int.
 * Constants left out of a table map to 0, the default branch.
 */
public final class PurchaseStateSwitchMap {
    /**
     * Filled once, when the class loads, from the enum's current order. Reordering the enum is
     * fine, but each added constant must also be listed here to get its own case.
     */
    public static final int[] $SwitchMap$unnamed$BillingManager$PurchaseState = new int[BillingManager.PurchaseState.values().length];
    public static final int[] $SwitchMap$unnamed$BillingManager$PurchaseState$;
    public static final int[] $SwitchMap$dralalio$launcher$purchase$ui$PurchaseProActivity$LockState;

    static {
        $SwitchMap$unnamed$BillingManager$PurchaseState[BillingManager.PurchaseState.BOUGHT_NOTHING.ordinal()] = 1;
        $SwitchMap$unnamed$BillingManager$PurchaseState[BillingManager.PurchaseState.BOUGHT_SOMETHING.ordinal()] = 2;
        // This second PurchaseState table covers all seven states, while the first covers only the
        // two BOUGHT states. The two tables are kept separate, so each can have its own case
        // numbers.
        $SwitchMap$unnamed$BillingManager$PurchaseState$ = new int[BillingManager.PurchaseState.values().length];
        $SwitchMap$unnamed$BillingManager$PurchaseState$[BillingManager.PurchaseState.BOUGHT_NOTHING.ordinal()] = 1;
        $SwitchMap$unnamed$BillingManager$PurchaseState$[BillingManager.PurchaseState.BOUGHT_SOMETHING.ordinal()] = 2;
        $SwitchMap$unnamed$BillingManager$PurchaseState$[BillingManager.PurchaseState.WAITING_FOR_CONNECTION.ordinal()] = 3;
        $SwitchMap$unnamed$BillingManager$PurchaseState$[BillingManager.PurchaseState.VERIFICATION_RUNNING.ordinal()] = 4;
        $SwitchMap$unnamed$BillingManager$PurchaseState$[BillingManager.PurchaseState.VERIFICATION_FAILED.ordinal()] = 5;
        $SwitchMap$unnamed$BillingManager$PurchaseState$[BillingManager.PurchaseState.BILLING_CLIENT_NOT_READY.ordinal()] = 6;
        $SwitchMap$unnamed$BillingManager$PurchaseState$[BillingManager.PurchaseState.BUYING.ordinal()] = 7;
        // NONE, LOCKED and UNLOCKED map to cases 1 to 3.
        $SwitchMap$dralalio$launcher$purchase$ui$PurchaseProActivity$LockState = new int[PurchaseProActivity.LockState.values().length];
        $SwitchMap$dralalio$launcher$purchase$ui$PurchaseProActivity$LockState[PurchaseProActivity.LockState.NONE.ordinal()] = 1;
        $SwitchMap$dralalio$launcher$purchase$ui$PurchaseProActivity$LockState[PurchaseProActivity.LockState.LOCKED.ordinal()] = 2;
        $SwitchMap$dralalio$launcher$purchase$ui$PurchaseProActivity$LockState[PurchaseProActivity.LockState.UNLOCKED.ordinal()] = 3;
    }
}
