/*
 * Saves Android saved-state data in one of two modes chosen by the constructor. Mode 0 registers
 * itself with the registry under a fixed key and saves its set of class names as an ordered list.
 * Mode 1 wraps an activity, registers nothing itself, and saves an empty bundle.
 */
package c0;

import androidx.savedstate.SavedStateRegistry;

import android.os.Bundle;

import com.quavitor.vpn.WryActivity;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public final class StateRestarter implements SavedStateRegistry.SavedStateProvider {
    /**
     * 0 means target is a LinkedHashSet of class names; 1 means target is the WryActivity.
     * saveState casts target by this value.
     */
    public final int kind;
    public final Object target;

    public StateRestarter(SavedStateRegistry savedStateRegistry) {
        this.kind = 0;
        this.target = new LinkedHashSet<>();
        savedStateRegistry.registerSavedStateProvider("androidx.savedstate.Restarter", this);
    }

    @Override // androidx.savedstate.SavedStateRegistry.SavedStateProvider
    public final Bundle saveState() {
        switch (this.kind) {
            case 0: {
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("classes_to_restore", new ArrayList<>((LinkedHashSet) this.target));
                return bundle;
            }
            default: {
                Bundle bundle = new Bundle();
                ((WryActivity) this.target).getDelegate().getClass();
                return bundle;
            }
        }
    }

    public StateRestarter(WryActivity activity) {
        this.kind = 1;
        this.target = activity;
    }
}
