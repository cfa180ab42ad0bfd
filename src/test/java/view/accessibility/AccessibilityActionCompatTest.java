/*
 * Checks that AccessibilityActionCompat's standard actions wrap the platform's own
 * AccessibilityAction objects, that equality and hash code follow the wrapped action, and how
 * toString picks a name.
 */
package view.accessibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityActionCompatTest {
    @Test
    public void standardActionsStandOnThePlatformsAndCompareByIt() {
        assertSame(AccessibilityAction.ACTION_SCROLL_UP, AccessibilityActionCompat.ACTION_SCROLL_UP.platformAction);
        assertEquals(4096, ((AccessibilityAction) AccessibilityActionCompat.ACTION_SCROLL_FORWARD.platformAction).getId());
        // Built with the same platform action but 1 as the second argument, it still equals the
        // constant and shares its hash, so the wrapped action decides both.
        AccessibilityActionCompat same = new AccessibilityActionCompat(AccessibilityAction.ACTION_SCROLL_FORWARD, 1, null);
        assertEquals(AccessibilityActionCompat.ACTION_SCROLL_FORWARD, same);
        assertEquals(AccessibilityActionCompat.ACTION_SCROLL_FORWARD.hashCode(), same.hashCode());
        // A different wrapped action makes the two unequal.
        assertNotEquals(AccessibilityActionCompat.ACTION_SCROLL_BACKWARD, same);
    }

    @Test
    public void toStringNamesTheActionOrFallsBackToItsLabel() {
        assertEquals("AccessibilityActionCompat: ACTION_SCROLL_FORWARD", AccessibilityActionCompat.ACTION_SCROLL_FORWARD.toString());
        assertEquals("AccessibilityActionCompat: ACTION_SCROLL_DOWN", AccessibilityActionCompat.ACTION_SCROLL_DOWN.toString());
        // An action with no standard name gives its label instead.
        assertEquals("AccessibilityActionCompat: Jump", new AccessibilityActionCompat(new AccessibilityAction(0x7f0a0001, "Jump"), 0x7f0a0001, null).toString());
        // With no platform action to name or label, ACTION_UNKNOWN is used.
        assertEquals("AccessibilityActionCompat: ACTION_UNKNOWN", new AccessibilityActionCompat(null, 0x7f0a0002, null).toString());
    }
}
