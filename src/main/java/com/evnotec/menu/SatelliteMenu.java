/*
 * A round main button opens and closes a set of item icons placed on an arc around it. The
 * constructor builds the main image and lays it out. addItems appends icons, and every size or
 * angle setter runs layoutViews again, so a change also moves icons already added. A click on the
 * main image flips the shared expanded flag and every item's visibility. A click on an item closes
 * the menu first and then reports that item's id to the listener, if one is set.
 */
package com.evnotec.menu;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evnotec.util.DisplayUtil;
import com.evnotec.util.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * A main button that shows and hides its items on an arc around it. Angles are in degrees,
 * counterclockwise from the right, so 90 is straight up.
 */
public class SatelliteMenu extends FrameLayout {
    /**
     * Sizes in dip, converted to pixels by the constructor; the setters take values already in
     * pixels.
     */
    private static final int DEFAULT_CHILDSIZE = 30;
    private static final int DEFAULT_MAINSIZE = 50;

    private final ImageView mainImage;
    private final List<ImageView> itemViews = new ArrayList<ImageView>();
    private SateliteClickedListener itemClickedListener;
    private boolean expanded;
    private int childSize;
    private int mainSize;
    /**
     * With these defaults, three items land at 60, 90 and 120 degrees.
     */
    private float fromDegrees = 60;
    private float toDegrees = 120;

    public interface SateliteClickedListener {
        public void eventOccured(int id);
    }

    public SatelliteMenu(Context context) {
        super(context);
        setClipChildren(false);
        childSize = DisplayUtil.dip2px(context, DEFAULT_CHILDSIZE);
        mainSize = DisplayUtil.dip2px(context, DEFAULT_MAINSIZE);
        mainImage = new ImageView(context);
        mainImage.setImageResource(Resources.getResourceId(context, "drawable", "com_evnotec_yqbsdk_icon_main"));
        mainImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setExpanded(!expanded);
            }
        });
        addView(mainImage);
        layoutViews();
    }

    public void setChildSize(int childSize) {
        this.childSize = childSize;
        layoutViews();
    }

    public void setMainSize(int mainSize) {
        this.mainSize = mainSize;
        layoutViews();
    }

    public void setFromDegrees(float fromDegrees) {
        this.fromDegrees = fromDegrees;
        layoutViews();
    }

    public void setToDegrees(float toDegrees) {
        this.toDegrees = toDegrees;
        layoutViews();
    }

    public void setMainRotation(float mainRotation) {
        mainImage.setRotation(mainRotation);
    }

    public void addItems(List<SatelliteMenuItem> items) {
        for (final SatelliteMenuItem item : items) {
            ImageView itemView = new ImageView(getContext());
            itemView.setImageResource(item.imgResourceId);
            // A new item follows the current state, so items added while the menu is open appear
            // at once.
            itemView.setVisibility(expanded ? VISIBLE : GONE);
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setExpanded(false);
                    if (itemClickedListener != null) {
                        itemClickedListener.eventOccured(item.id);
                    }
                }
            });
            itemViews.add(itemView);
            // Inserting at the main image's index keeps the main image as the last child, so it is
            // drawn above the items.
            addView(itemView, indexOfChild(mainImage));
        }
        layoutViews();
    }

    public void setOnItemClickedListener(SateliteClickedListener itemClickedListener) {
        this.itemClickedListener = itemClickedListener;
    }

    private void setExpanded(boolean expanded) {
        this.expanded = expanded;
        for (ImageView itemView : itemViews) {
            itemView.setVisibility(expanded ? VISIBLE : GONE);
        }
    }

    /**
     * Centres the main button and spreads the items evenly from fromDegrees to toDegrees at one
     * radius, going counterclockwise, so {330, 30} spans the 60 degrees through 0.
     */
    private void layoutViews() {
        // Item centres sit one child size beyond the main button's edge, and the minimum size fits
        // that circle plus half an item on each side. At density 2, mainSize 100 and childSize 60
        // give radius 110 and size 280.
        int radius = mainSize / 2 + childSize;
        int size = 2 * radius + childSize;
        setMinimumWidth(size);
        setMinimumHeight(size);
        mainImage.setLayoutParams(new LayoutParams(mainSize, mainSize, Gravity.CENTER));
        // Java's % keeps the sign, so adding 360 before the second modulo keeps the span in 0..359
        // when toDegrees is below fromDegrees: from 300 to 10 gives -290, then 70.
        float span = ((toDegrees - fromDegrees) % 360 + 360) % 360;
        int count = itemViews.size();
        for (int i = 0; i < count; i++) {
            // A single item goes to the middle of the arc, which also avoids dividing by zero.
            // With n items the ends sit exactly on fromDegrees and toDegrees, so four items from
            // 60 to 120 fall at 60, 80, 100 and 120.
            float degrees = count == 1 ? fromDegrees + span / 2 : fromDegrees + span * i / (count - 1);
            double radians = Math.toRadians(degrees);
            ImageView itemView = itemViews.get(i);
            itemView.setLayoutParams(new LayoutParams(childSize, childSize, Gravity.CENTER));
            itemView.setTranslationX((float) (radius * Math.cos(radians)));
            // Y is negated because screen y grows downward, so 90 degrees moves the item up by the
            // radius.
            itemView.setTranslationY((float) (-radius * Math.sin(radians)));
        }
    }
}
