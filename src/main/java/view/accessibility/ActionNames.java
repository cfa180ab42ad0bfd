/*
 * Turns an accessibility action id into its constant-style name, using one stateless switch. The
 * first block matches the AccessibilityNodeInfo action constants. The second matches android.R.id
 * resource ids used for the newer standard actions. Any other value falls through to a fixed
 * unknown name.
 */
package view.accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

/** The ACTION_ names of the standard accessibility action ids that AccessibilityActionCompat builds. */
public final class ActionNames {
    /**
     * No instances; the class only holds the static lookup.
     */
    private ActionNames() {}

    /**
     * Ids are compared exactly, so a value combining several actions, such as ACTION_FOCUS |
     * ACTION_CLICK, matches no case and returns ACTION_UNKNOWN. The method keeps no state, so
     * repeated calls with one id always give the same name.
     */
    public static String symbolicName(int actionId) {
        return switch (actionId) {
            // Case labels must be distinct compile-time constants, so if two actions shared an id
            // the switch would not compile rather than silently pick one.
            case AccessibilityNodeInfo.ACTION_FOCUS -> "ACTION_FOCUS";
            case AccessibilityNodeInfo.ACTION_CLEAR_FOCUS -> "ACTION_CLEAR_FOCUS";
            case AccessibilityNodeInfo.ACTION_SELECT -> "ACTION_SELECT";
            case AccessibilityNodeInfo.ACTION_CLEAR_SELECTION -> "ACTION_CLEAR_SELECTION";
            case AccessibilityNodeInfo.ACTION_CLICK -> "ACTION_CLICK";
            case AccessibilityNodeInfo.ACTION_LONG_CLICK -> "ACTION_LONG_CLICK";
            case AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS -> "ACTION_ACCESSIBILITY_FOCUS";
            case AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS -> "ACTION_CLEAR_ACCESSIBILITY_FOCUS";
            case AccessibilityNodeInfo.ACTION_NEXT_AT_MOVEMENT_GRANULARITY -> "ACTION_NEXT_AT_MOVEMENT_GRANULARITY";
            case AccessibilityNodeInfo.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY -> "ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY";
            case AccessibilityNodeInfo.ACTION_NEXT_HTML_ELEMENT -> "ACTION_NEXT_HTML_ELEMENT";
            case AccessibilityNodeInfo.ACTION_PREVIOUS_HTML_ELEMENT -> "ACTION_PREVIOUS_HTML_ELEMENT";
            case AccessibilityNodeInfo.ACTION_SCROLL_FORWARD -> "ACTION_SCROLL_FORWARD";
            case AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD -> "ACTION_SCROLL_BACKWARD";
            case AccessibilityNodeInfo.ACTION_COPY -> "ACTION_COPY";
            case AccessibilityNodeInfo.ACTION_PASTE -> "ACTION_PASTE";
            case AccessibilityNodeInfo.ACTION_CUT -> "ACTION_CUT";
            case AccessibilityNodeInfo.ACTION_SET_SELECTION -> "ACTION_SET_SELECTION";
            case AccessibilityNodeInfo.ACTION_EXPAND -> "ACTION_EXPAND";
            case AccessibilityNodeInfo.ACTION_COLLAPSE -> "ACTION_COLLAPSE";
            case AccessibilityNodeInfo.ACTION_DISMISS -> "ACTION_DISMISS";
            case AccessibilityNodeInfo.ACTION_SET_TEXT -> "ACTION_SET_TEXT";
            // From here the labels are android.R.id constants, which the compiler inlines, so this
            // switch still loads on devices older than the API level that added a given id. Each
            // name is the id's suffix in upper snake case with ACTION_ in front, e.g.
            // accessibilityActionPageUp gives ACTION_PAGE_UP.
            case android.R.id.accessibilityActionShowOnScreen -> "ACTION_SHOW_ON_SCREEN";
            case android.R.id.accessibilityActionScrollToPosition -> "ACTION_SCROLL_TO_POSITION";
            case android.R.id.accessibilityActionScrollUp -> "ACTION_SCROLL_UP";
            case android.R.id.accessibilityActionScrollLeft -> "ACTION_SCROLL_LEFT";
            case android.R.id.accessibilityActionScrollDown -> "ACTION_SCROLL_DOWN";
            case android.R.id.accessibilityActionScrollRight -> "ACTION_SCROLL_RIGHT";
            case android.R.id.accessibilityActionPageUp -> "ACTION_PAGE_UP";
            case android.R.id.accessibilityActionPageDown -> "ACTION_PAGE_DOWN";
            case android.R.id.accessibilityActionPageLeft -> "ACTION_PAGE_LEFT";
            case android.R.id.accessibilityActionPageRight -> "ACTION_PAGE_RIGHT";
            case android.R.id.accessibilityActionContextClick -> "ACTION_CONTEXT_CLICK";
            case android.R.id.accessibilityActionSetProgress -> "ACTION_SET_PROGRESS";
            case android.R.id.accessibilityActionMoveWindow -> "ACTION_MOVE_WINDOW";
            case android.R.id.accessibilityActionShowTooltip -> "ACTION_SHOW_TOOLTIP";
            case android.R.id.accessibilityActionHideTooltip -> "ACTION_HIDE_TOOLTIP";
            case android.R.id.accessibilityActionPressAndHold -> "ACTION_PRESS_AND_HOLD";
            case android.R.id.accessibilityActionImeEnter -> "ACTION_IME_ENTER";
            case android.R.id.accessibilityActionDragStart -> "ACTION_DRAG_START";
            case android.R.id.accessibilityActionDragDrop -> "ACTION_DRAG_DROP";
            case android.R.id.accessibilityActionDragCancel -> "ACTION_DRAG_CANCEL";
            case android.R.id.accessibilityActionShowTextSuggestions -> "ACTION_SHOW_TEXT_SUGGESTIONS";
            case android.R.id.accessibilityActionScrollInDirection -> "ACTION_SCROLL_IN_DIRECTION";
            // Every unlisted id, including 0, negative values and app-defined action ids, yields
            // ACTION_UNKNOWN rather than null, so callers need no null check.
            default -> "ACTION_UNKNOWN";
        };
    }
}
