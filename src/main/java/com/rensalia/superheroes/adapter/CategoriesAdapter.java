/*
 * Feeds an ExpandableListView with categories as groups and their sub-categories as children, and
 * tracks a single selection by position. The selection setters look up and cache the chosen
 * category's and sub-category's id and name, and getSelectedId and getSelectedName prefer the
 * sub-category when one is set. While building rows, getGroupView and getChildView compare
 * positions with the selection to pick the color, bold style and icon variant. Any expanded group
 * that is not the selected one is collapsed while it is drawn. A group whose id is 0 uses a
 * separate row layout, reported as its own view type so recycled rows keep the right layout.
 */
package com.rensalia.superheroes.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensalia.superheroes.R;
import com.rensalia.superheroes.model.entities.Category;
import com.rensalia.superheroes.model.entities.SubCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CategoriesAdapter extends BaseExpandableListAdapter {
    private static final String TAG = "CategoriesAdapter";
    /**
     * View type values returned by getGroupType; getGroupTypeCount reports 2 to match.
     */
    private static final int NORMAL_GROUP = 0, SPECIAL_GROUP = 1;
    private final List<Category> categories;
    /**
     * Sentinel for "nothing selected", also stored as the cached id in that case.
     */
    public static final int POSITION_NONE = -1;
    private final LayoutInflater mLayoutInflater;
    private final int selectedColor, notSelectedColor;
    private int selectedCategoryId, selectedSubCategoryId, selectedCategoryPosition, selectedSubCategoryPosition;
    private String selectedCategoryName, selectedSubCategoryName;

    public CategoriesAdapter(Context context, List<Category> categories, int selectedCategoryPosition, int selectedSubCategoryPosition) {
        mLayoutInflater = LayoutInflater.from(context);
        Resources res = context.getResources();
        selectedColor = res.getColor(R.color.selected_color);
        notSelectedColor = res.getColor(R.color.not_selected_color);
        this.categories = categories;
        // Order matters: the category setter always clears the sub-category, and the sub-category
        // lookup uses the category just stored. For example, (2, 5) selects category 2, clears the
        // child, then selects child 5 of category 2.
        setSelectedCategoryPosition(selectedCategoryPosition);
        setSelectedSubCategoryPosition(selectedSubCategoryPosition);
    }

    public CategoriesAdapter(Context context, Category[] categories, int selectedCategoryPosition, int selectedSubCategoryPosition) {
        // Copied into an ArrayList because Arrays.asList is fixed-size, and addCategory and
        // addCategories need a list that can grow.
        this(context, new ArrayList<>(Arrays.asList(categories)), selectedCategoryPosition, selectedSubCategoryPosition);
    }

    @Override
    public int getGroupCount() {
        return categories.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return categories.get(groupPosition).getCount();
    }

    @Override
    public String getGroup(int groupPosition) {
        return categories.get(groupPosition).getName();
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        return categories.get(groupPosition).getChildName(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return categories.get(groupPosition).getId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return categories.get(groupPosition).getChildId(childPosition);
    }

    /**
     * Stable ids rely on getGroupId and getChildId returning the categories' own ids.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        int groupType = getGroupType(groupPosition);
        View v;
        // A recycled convertView already has the layout for this group's type, because the list
        // recycles rows per view type.
        if (convertView == null) {
            switch (groupType) {
                case NORMAL_GROUP: {
                    v = mLayoutInflater.inflate(R.layout.row_category, parent, false);
                    break;
                }
                default: {
                    v = mLayoutInflater.inflate(R.layout.special_row_category, parent, false);
                }
            }
        } else {
            v = convertView;
        }
        TextView groupName = v.findViewById(R.id.group_name);
        ImageView groupIcon = v.findViewById(R.id.group_icon);

        // The first four positions get a fixed icon; every other group hides its icon view so a
        // recycled row does not keep a stale one.
        if (groupPosition == 0) {
            groupIcon.setImageResource(R.drawable.ic_recent_white);
            groupIcon.setVisibility(View.VISIBLE);
        } else if (groupPosition == 1) {
            groupIcon.setImageResource(R.drawable.ic_popular_black);
            groupIcon.setVisibility(View.VISIBLE);
        } else if (groupPosition == 2) {
            groupIcon.setImageResource(R.drawable.ic_stars_24dp);
            groupIcon.setVisibility(View.VISIBLE);
        } else if (groupPosition == 3) {
            groupIcon.setImageResource(R.drawable.ic_random_white);
            groupIcon.setVisibility(View.VISIBLE);
        } else {
            groupIcon.setVisibility(View.GONE);
        }

        groupName.setText(getGroup(groupPosition));
        // Resets to a normal face first, because setTypeface with a NORMAL style keeps a face that
        // is already bold, as on a recycled selected row.
        groupName.setTypeface(Typeface.create(groupName.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
        int textColor;
        int style;
        // The selected group swaps in the highlighted variant of its icon along with the selected
        // color and bold style.
        if (groupPosition == selectedCategoryPosition) {
            textColor = selectedColor;
            style = Typeface.BOLD;
            if (groupPosition == 0) {
                groupIcon.setImageResource(R.drawable.ic_recent);
                groupIcon.setVisibility(View.VISIBLE);
            } else if (groupPosition == 1) {
                groupIcon.setImageResource(R.drawable.ic_popular);
                groupIcon.setVisibility(View.VISIBLE);
            } else if (groupPosition == 2) {
                groupIcon.setImageResource(R.drawable.ic_stars_blue_24dp);
                groupIcon.setVisibility(View.VISIBLE);
            } else if (groupPosition == 3) {
                groupIcon.setImageResource(R.drawable.ic_random);
                groupIcon.setVisibility(View.VISIBLE);
            } else {
                groupIcon.setVisibility(View.GONE);
            }
        } else {

            if (groupPosition == 0) {
                groupIcon.setImageResource(R.drawable.ic_recent_white);
                groupIcon.setVisibility(View.VISIBLE);
            } else if (groupPosition == 1) {
                groupIcon.setImageResource(R.drawable.ic_popular_black);
                groupIcon.setVisibility(View.VISIBLE);
            } else if (groupPosition == 2) {
                groupIcon.setImageResource(R.drawable.ic_stars_24dp);
                groupIcon.setVisibility(View.VISIBLE);
            } else if (groupPosition == 3) {
                groupIcon.setImageResource(R.drawable.ic_random_white);
                groupIcon.setVisibility(View.VISIBLE);
            } else {
                groupIcon.setVisibility(View.GONE);
            }
            textColor = notSelectedColor;
            style = Typeface.NORMAL;
            // Only the selected group stays open: any other group found expanded while drawn is
            // collapsed, which assumes the parent is an ExpandableListView.
            if (isExpanded) {
                ((ExpandableListView) parent).collapseGroup(groupPosition);
            }
        }
        groupName.setTextColor(textColor);
        groupName.setTypeface(groupName.getTypeface(), style);
        Log.i(TAG, "getGroupView: " + groupPosition + "-N/A-" + style + "-" + groupName.getTypeface().isBold());
        return v;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        TextView v = (TextView) convertView;
        if (v == null) {
            v = (TextView) mLayoutInflater.inflate(R.layout.row_sub_category, parent, false);
        }
        v.setText(getChild(groupPosition, childPosition));
        int textColor;
        int style;
        // A child is highlighted only when both its group and child positions match the selection,
        // so equal child positions under other groups stay plain.
        if (selectedCategoryPosition == groupPosition && selectedSubCategoryPosition == childPosition) {
            textColor = selectedColor;
            style = Typeface.BOLD;
        } else {
            textColor = notSelectedColor;
            style = Typeface.NORMAL;
        }

        v.setTextColor(textColor);
        v.setTypeface(Typeface.create(v.getTypeface(), style));
        Log.i(TAG, "getChildView: " + groupPosition + "-" + childPosition + "-" + style);
        return v;
    }

    public void addCategory(int position, Category category) {
        categories.add(position, category);
        notifyDataSetChanged();
    }

    public void addCategories(Collection<Category> categories) {
        this.categories.addAll(categories);
        notifyDataSetChanged();
    }

    public void addCategories(Category[] categories) {
        Log.i(TAG, "addCategories");
        addCategories(Arrays.asList(categories));
    }

    /**
     * A read-only view, so changes go through the add methods, which call notifyDataSetChanged.
     */
    public List<Category> getCategories() {
        return Collections.unmodifiableList(categories);
    }

    /**
     * Selecting a category, or POSITION_NONE, always drops the sub-category selection;
     * POSITION_NONE caches id -1 and an empty name.
     */
    public final void setSelectedCategoryPosition(int selectedCategoryPosition) {
        this.selectedCategoryPosition = selectedCategoryPosition;
        int id;
        String name;
        if (selectedCategoryPosition != POSITION_NONE) {
            Category selectedCategory = this.categories.get(selectedCategoryPosition);
            id = selectedCategory.getId();
            name = selectedCategory.getName();
        } else {
            id = POSITION_NONE;
            name = "";
        }
        this.selectedCategoryId = id;
        this.selectedCategoryName = name;
        setSelectedSubCategoryPosition(POSITION_NONE);
    }

    public int getSelectedCategoryPosition() {
        return selectedCategoryPosition;
    }

    public final void setSelectedSubCategoryPosition(int selectedSubCategoryPosition) {
        this.selectedSubCategoryPosition = selectedSubCategoryPosition;
        int id;
        String name;
        if (selectedSubCategoryPosition != POSITION_NONE) {
            // Looks the child up under the currently stored category position, so a category must
            // already be selected before a child position other than POSITION_NONE is set.
            SubCategory selectedSubCategory = this.categories.get(this.selectedCategoryPosition).getChild(selectedSubCategoryPosition);
            id = selectedSubCategory.getId();
            name = selectedSubCategory.getName();
        } else {
            id = POSITION_NONE;
            name = "";
        }
        this.selectedSubCategoryId = id;
        this.selectedSubCategoryName = name;
    }

    public int getSelectedSubCategoryPosition() {
        return selectedSubCategoryPosition;
    }

    /**
     * The sub-category wins when set. For example, category id 12 with child id 40 gives 40; after
     * a new category selection clears the child, it gives 12.
     */
    public int getSelectedId() {
        return selectedSubCategoryId == POSITION_NONE ? selectedCategoryId : selectedSubCategoryId;
    }

    public String getSelectedName() {
        return selectedSubCategoryId == POSITION_NONE ? selectedCategoryName : String.format("%s", selectedSubCategoryName);
    }

    @Override
    public int getGroupType(int groupPosition) {
        // Group id 0 picks the special layout; every other id picks the normal row.
        return getGroupId(groupPosition) != 0 ? NORMAL_GROUP : SPECIAL_GROUP;
    }

    @Override
    public int getGroupTypeCount() {
        return 2;
    }

    /**
     * Every child can be selected, so the list delivers child clicks for all rows.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
