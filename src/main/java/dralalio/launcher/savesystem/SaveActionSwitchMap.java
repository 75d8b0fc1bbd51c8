/*
 * Maps each listed SaveChange.SaveAction constant's ordinal to a fixed case number from 1 to 4, so
 * a switch over these numbers keeps its branches even if the enum constants are reordered.
 */
package dralalio.launcher.savesystem;

public final class SaveActionSwitchMap {
    /**
     * Sized by the enum's constant count; a slot for any constant not assigned below stays 0.
     */
    public static final int[] $SwitchMap$dralalio$launcher$savesystem$SaveChange$SaveAction = new int[SaveChange.SaveAction.values().length];

    static {
        $SwitchMap$dralalio$launcher$savesystem$SaveChange$SaveAction[SaveChange.SaveAction.ADD.ordinal()] = 1;
        $SwitchMap$dralalio$launcher$savesystem$SaveChange$SaveAction[SaveChange.SaveAction.REMOVE_HIDE.ordinal()] = 2;
        $SwitchMap$dralalio$launcher$savesystem$SaveChange$SaveAction[SaveChange.SaveAction.REMOVE_DISABLE.ordinal()] = 3;
        $SwitchMap$dralalio$launcher$savesystem$SaveChange$SaveAction[SaveChange.SaveAction.REMOVE_DELETE.ordinal()] = 4;
    }
}
