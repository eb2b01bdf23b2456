/*
 * Immutable value that pairs a dragged row's index with its vertical offset. copy builds a fresh
 * instance from both arguments, and equals and hashCode compare both fields.
 */
package app.ui.conductor;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * Index of the row being dragged and its vertical offset.
 */
@StabilityInferred(parameters = 1)
public final class DragState {

    private final int index;
    private final float offsetY;

    public DragState(int index, float offsetY) {
        this.index = index;
        this.offsetY = offsetY;
    }

    public int getIndex() { return index; }
    public float getOffsetY() { return offsetY; }

    public final DragState copy(int index, float offsetY) {
        return new DragState(index, offsetY);
    }

    @Override
    public String toString() {
        return "DragState(index=" + index + ", offsetY=" + offsetY + ")";
    }

    @Override
    public int hashCode() {
        int result = Integer.hashCode(index);
        // Example: index 2 with offsetY 0f gives 2 * 31 + Float.hashCode(0f) = 62.
        result = (result * 31) + Float.hashCode(offsetY);
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DragState)) return false;
        DragState wrapped = (DragState) other;
        if (this.index != wrapped.index) return false;
        // Float.compare rather than == makes NaN equal NaN and 0f differ from -0f, which agrees
        // with Float.hashCode.
        if (Float.compare(this.offsetY, wrapped.offsetY) != 0) return false;
        return true;
    }
}
