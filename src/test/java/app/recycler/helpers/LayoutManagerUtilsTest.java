/*
 * Checks LayoutManagerUtils on a real RecyclerView laid out under Robolectric: ten 100-pixel rows
 * in a 230-pixel list, scrolled so the first row is half above the top. With the flag false, the
 * first and last partly shown rows count. With it true, only wholly visible rows count. A
 * horizontal orientation must not read as vertical.
 */
package app.recycler.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralladex.handsfreeyoutube.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LayoutManagerUtilsTest extends AppTest {
    @Test
    public void fullyVisibleItemsSkipClippedEndsAndHorizontalIsNotVertical() {
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        LinearLayoutManager manager = new LinearLayoutManager(list.getContext());
        list.setLayoutManager(manager);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View item = new View(parent.getContext());
                item.setLayoutParams(new RecyclerView.LayoutParams(100, 100));
                return new RecyclerView.ViewHolder(item) { };
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            @Override public int getItemCount() { return 10; }
        });
        // Rows at -50..50, 50..150 and 150..250 in a list 230 high: only row 1 is whole.
        manager.scrollToPositionWithOffset(0, -50);
        // Measure and layout must come after the adapter and scroll offset are set, because the
        // layout manager places child views only during layout; without them there would be no
        // children to inspect.
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(230, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 230);
        // With partial rows allowed, row 0 (50 pixels above the top) counts as first and row 2 (20
        // pixels past the 230 bottom) counts as last.
        assertEquals(0, LayoutManagerUtils.findFirstItem(list, false));
        assertEquals(1, LayoutManagerUtils.findFirstItem(list, true));
        assertEquals(2, LayoutManagerUtils.findLastItem(list, false));
        assertEquals(1, LayoutManagerUtils.findLastItem(list, true));
        assertFalse(LayoutManagerUtils.isVertical(RecyclerView.HORIZONTAL));
    }
}
