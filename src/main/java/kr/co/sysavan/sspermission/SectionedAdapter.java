/*
 * Turns flat RecyclerView positions into a section and a row by walking the sections in order. It
 * encodes that pair in the view type, so onCreateViewHolder can pick the right layout and holder.
 * Section sizes are re-read on every call, so a section whose count changes needs a notify call to
 * keep RecyclerView in step.
 */
package kr.co.sysavan.sspermission;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists its sections one after another, in the order they were added. The view type holds the
 * section index and whether the row is that section's header.
 */
public final class SectionedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<Section> sections = new ArrayList<>();

    public final void addSection(Section section) {
        sections.add(section);
        notifyDataSetChanged();
    }

    /**
     * Returns {section index, row in section}; the row is -1 for a header.
     */
    private int[] locate(int position) {
        // Example: section A has a header and 3 rows, then section B has no header and 2 rows.
        // Position 4 skips A's header (3 left) and A's 3 rows (0 left), and lands on {1, 0}.
        for (int i = 0; i < sections.size(); i++) {
            Section section = sections.get(i);
            if (section.hasHeader()) {
                if (position == 0) {
                    return new int[]{i, -1};
                }
                position--;
            }
            if (position < section.getContentItemsTotal()) {
                return new int[]{i, position};
            }
            position -= section.getContentItemsTotal();
        }
        // Reached only when position is at or past getItemCount. The message shows what was left
        // after the walk.
        throw new IndexOutOfBoundsException("position " + position);
    }

    @Override
    public final int getItemCount() {
        int count = 0;
        for (Section section : sections) {
            count += (section.hasHeader() ? 1 : 0) + section.getContentItemsTotal();
        }
        return count;
    }

    @Override
    public final int getItemViewType(int position) {
        int[] at = locate(position);
        // Even types are headers and odd types are items: section 1's header gets type 2 and its
        // item rows get type 3.
        return at[0] * 2 + (at[1] < 0 ? 0 : 1);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Section section = sections.get(viewType / 2);
        boolean header = viewType % 2 == 0;
        // The header layout is unboxed only for even types, which locate produces only for
        // sections that have a header.
        int layout = header ? section.getConfig().headerResourceId : section.getConfig().itemResourceId;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return header ? section.getHeaderViewHolder(view) : section.getItemViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] at = locate(position);
        if (at[1] < 0) {
            sections.get(at[0]).onBindHeaderViewHolder(holder);
        }
        else {
            sections.get(at[0]).onBindItemViewHolder(holder, at[1]);
        }
    }
}
