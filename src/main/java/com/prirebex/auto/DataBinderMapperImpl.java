/*
 * Maps four layout resources to their generated binding classes for the data binding runtime. A
 * layout id is first translated to a small internal number through a static lookup. The root
 * view's tag is then checked against the expected tag string before the matching binding is built.
 * getLayoutId runs the reverse path, from tag string to layout id, and convertBrIdToString names
 * binding variable ids. Unknown layouts yield null or 0 rather than an error, and the base
 * adapters mapper is reported as a dependency.
 */
package com.prirebex.auto;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.prirebex.auto.databinding.ActivityAgreementBindingImpl;
import com.prirebex.auto.databinding.ActivityRegisterBindingImpl;
import com.prirebex.auto.databinding.ActivityResetBindingImpl;
import com.prirebex.auto.databinding.DialogPrivacyGuideBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    private static final int LAYOUT_ACTIVITYAGREEMENT = 1;
    private static final int LAYOUT_ACTIVITYREGISTER = 2;
    private static final int LAYOUT_ACTIVITYRESET = 3;
    private static final int LAYOUT_DIALOGPRIVACYGUIDE = 4;
    /**
     * Internal numbers start at 1 because SparseIntArray.get returns 0 for an absent key, so 0
     * means the layout is not handled here.
     */
    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(4);

    static {
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_agreement, LAYOUT_ACTIVITYAGREEMENT);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_register, LAYOUT_ACTIVITYREGISTER);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_reset, LAYOUT_ACTIVITYRESET);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_privacy_guide, LAYOUT_DIALOGPRIVACYGUIDE);
    }

    @Override // androidx.databinding.DataBinderMapper
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        int internalId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        // A non-positive value means layoutId is not one of the four layouts, and the method falls
        // through to return null.
        if (internalId > 0) {
            Object tag = view.getTag();
            // A known layout requires a tag on its root view; a missing tag is an error, not a
            // null result.
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch (internalId) {
                case LAYOUT_ACTIVITYAGREEMENT:
                    // The tag must equal this exact string; e.g. an activity_agreement root tagged
                    // with any other value throws IllegalArgumentException.
                    if ("layout/activity_agreement_0".equals(tag)) {
                        return new ActivityAgreementBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_agreement is invalid. Received: " + tag);
                case LAYOUT_ACTIVITYREGISTER:
                    if ("layout/activity_register_0".equals(tag)) {
                        return new ActivityRegisterBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_register is invalid. Received: " + tag);
                case LAYOUT_ACTIVITYRESET:
                    if ("layout/activity_reset_0".equals(tag)) {
                        return new ActivityResetBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_reset is invalid. Received: " + tag);
                case LAYOUT_DIALOGPRIVACYGUIDE:
                    if ("layout/dialog_privacy_guide_0".equals(tag)) {
                        return new DialogPrivacyGuideBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for dialog_privacy_guide is invalid. Received: " + tag);
            }
        }
        return null;
    }

    @Override // androidx.databinding.DataBinderMapper
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        Object tag;
        // Returns null for a null or empty array, an unknown layout, or a tagged first view; it
        // throws only when a known layout's first view has no tag, so this overload never builds a
        // binding.
        if (views == null || views.length == 0 || INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId) <= 0 || (tag = views[0].getTag()) != null) {
            return null;
        }
        throw new RuntimeException("view must have a tag");
    }

    private static class InnerLayoutIdLookup {
        static final HashMap<String, Integer> sKeys = new HashMap<>(4);

        static {
            sKeys.put("layout/activity_agreement_0", R.layout.activity_agreement);
            sKeys.put("layout/activity_register_0", R.layout.activity_register);
            sKeys.put("layout/activity_reset_0", R.layout.activity_reset);
            sKeys.put("layout/dialog_privacy_guide_0", R.layout.dialog_privacy_guide);
        }
    }

    @Override // androidx.databinding.DataBinderMapper
    public int getLayoutId(String tag) {
        Integer tmpVal;
        // A null or unrecognized tag gives 0; e.g. "layout/activity_reset_0" gives
        // R.layout.activity_reset.
        if (tag == null || (tmpVal = InnerLayoutIdLookup.sKeys.get(tag)) == null) {
            return 0;
        }
        return tmpVal.intValue();
    }

    @Override // androidx.databinding.DataBinderMapper
    public String convertBrIdToString(int localId) {
        // Only BR._all is registered, so any other id yields null from the SparseArray.
        return InnerBrLookup.sKeys.get(localId);
    }

    @Override // androidx.databinding.DataBinderMapper
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<>(1);
        // Names the base adapters mapper as the single dependency.
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    private static class InnerBrLookup {
        static final SparseArray<String> sKeys = new SparseArray<>(1);

        static {
            sKeys.put(BR._all, "_all");
        }
    }
}
