/*
 * Checks that tapping a sort option in SortModeView reports a SortMode through the callback.
 * Tapping the checked option reverses its order. Tapping another option checks it and reports it
 * ascending. The view is built on a context themed with AppTheme.
 */
package com.nordeto.simplecast.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;

import com.nordeto.simplecast.R;
import com.nordeto.simplecast.model.SortMode;
import com.nordeto.simplecast.model.SortOrder;
import com.nordeto.simplecast.model.SortType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SortModeViewTest {

    @Test
    public void clickingTheCheckedOptionReversesItAndAnotherSelectsItAscending() {
        SortModeView view = new SortModeView(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        List<SortMode> selected = new ArrayList<>();
        view.setCallback(selected::add);
        view.addChild(new SortMode(SortType.NAME, SortOrder.ASC), false);
        view.addChild(new SortMode(SortType.DATE, SortOrder.DESC), true);
        // Children come back in addChild order, so index 0 is NAME and index 1 is DATE.
        SortItemView byName = (SortItemView) view.getChildAt(0);
        SortItemView byDate = (SortItemView) view.getChildAt(1);

        // DATE was added checked with DESC, so tapping it reports the reverse order, DATE ASC.
        byDate.getChildAt(0).performClick();
        assertEquals(new SortMode(SortType.DATE, SortOrder.ASC), selected.get(0));

        // NAME was unchecked, so tapping it reports NAME ASC and the check moves from DATE to
        // NAME.
        byName.getChildAt(0).performClick();
        assertEquals(new SortMode(SortType.NAME, SortOrder.ASC), selected.get(1));
        assertTrue(byName.isChecked());
        assertFalse(byDate.isChecked());

        // NAME is now the checked option, so a second tap flips it to DESC. The list keeps each
        // report in order, so its index counts the taps.
        byName.getChildAt(0).performClick();
        assertEquals(new SortMode(SortType.NAME, SortOrder.DESC), selected.get(2));
    }
}
