/*
 * Builds a row of equal-weight tab items, each a vertical layout with an icon and an optional
 * label, and tracks which one is selected. addItem creates the items, tags each with its index and
 * selects the first; a tap parses the tag back and calls selectIndex. selectIndex restores the old
 * item's normal icon and color, then applies the selected ones. It then stores the index and
 * notifies the listener, even when the index is out of range or unchanged.
 */
package com.vallaRa.components;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrelin.frame.utils.StringUtil;

/**
 * 自定义Android底部菜单
 */

public class TabBar extends LinearLayout implements View.OnClickListener {
    private Context context = null;

    /**
     * -1 means nothing is selected yet, so the first selectIndex has no previous item to reset.
     */
    private int selectIndex = -1;
    private OnClickTabBarListener linstener = null;
    private LayoutParams childParams = null;

    private int[] mSelectResids = null;
    private int[] mNormalResids = null;
    private String[] mActivityNams = null;
    /**
     * Both colors default to black, so labels look the same until a caller sets different ones;
     * the setters only affect later selections.
     */
    private int mSelectTextColor = Color.BLACK;
    private int mNormalTextColor = Color.BLACK;

    public TabBar(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public TabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    /**
     * 初始化参数
     */
    private void init() {
        // Shared by every item and its image; weight 1 splits the row evenly among the items.
        childParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        childParams.weight = 1.0f;
    }

    /**
     * 添加按钮
     *
     * @param normalResids  默认图标
     * @param selectResids  选中图标
     * @param activityNams  Tab文字
     */
    public void addItem(int[] normalResids, int[] selectResids, String[] activityNams) {
        LayoutParams textParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mNormalResids = normalResids;
        mSelectResids = selectResids;
        mActivityNams = activityNams;
        // The larger length wins: 4 icons and 0 names give 4 items with no labels. With 2 icons
        // and 3 names, the third item has no image and is pushed to the bottom.
        int count = mNormalResids.length > activityNams.length ? mNormalResids.length : activityNams.length;
        for (int i = 0; i < count; i++) {
            LinearLayout itemLayout = new LinearLayout(context);
            // Stored as a string and parsed back to the index in onClick.
            itemLayout.setTag(i + "");
            itemLayout.setLayoutParams(childParams);
            itemLayout.setOrientation(LinearLayout.VERTICAL);
            itemLayout.setOnClickListener(this);

            ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(childParams);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            if (mNormalResids.length > i) {
                imageView.setImageResource(mNormalResids[i]);
            } else {
                itemLayout.setGravity(Gravity.BOTTOM);
            }

            itemLayout.addView(imageView);

            // Labels are added only when at least one name exists. Items past the last name get
            // empty text, so every item keeps its label at child 1.
            if (activityNams.length > 0) {
                TextView textView = new TextView(context);
                textView.setLayoutParams(textParams);
                textView.setGravity(Gravity.CENTER);
                if (activityNams.length > i) {
                    textView.setText(activityNams[i]);
                    textView.setTextColor(mNormalTextColor);
                } else {
                    textView.setText("");
                }

                itemLayout.addView(textView);
            }

            addView(itemLayout);
        }
        // Fires the listener, so a listener set before addItem runs for tab 0 right away.
        selectIndex(0);
    }

    /**
     * 获取图片View
     */
    public ImageView getImageView(int index) {
        return (ImageView) ((LinearLayout) getChildAt(index)).getChildAt(0);
    }

    /**
     * 获取文本View
     */
    public TextView getTextView(int index) {
        // Only valid when addItem was given names; otherwise the item has a single child and this
        // returns null.
        return (TextView) ((LinearLayout) getChildAt(index)).getChildAt(1);
    }

    /**
     * 选择按钮
     */
    public void selectIndex(int index) {
        // Bounds come from the tab count; each array is checked on its own below.
        if (selectIndex >= 0 && selectIndex < getChildCount()) {
            getChildAt(selectIndex).setBackgroundColor(Color.TRANSPARENT);

            if (mNormalResids != null && mNormalResids.length > selectIndex) {
                getImageView(selectIndex).setImageResource(mNormalResids[selectIndex]);
            }

            // Array lengths are checked as well, so with no names no label lookup is tried.
            if (mActivityNams != null && mActivityNams.length > selectIndex) {
                getTextView(selectIndex).setTextColor(mNormalTextColor);
            }
        }

        // An out-of-range index changes no visuals but is still stored and passed on. getChildAt
        // then yields null, so the listener gets a null view.
        if (index >= 0 && index < getChildCount()) {
            if (mSelectResids != null && mSelectResids.length > index) {
                getImageView(index).setImageResource(mSelectResids[index]);
            }

            if (mActivityNams != null && mActivityNams.length > index) {
                getTextView(index).setTextColor(mSelectTextColor);
            }
        }

        selectIndex = index;

        if (linstener != null) {
            linstener.onClick(getChildAt(selectIndex), selectIndex);
        }
    }

    public void setSelectTextColor(int color) {
        mSelectTextColor = color;
    }

    public void setNormalTextColor(int color) {
        mNormalTextColor = color;
    }

    /**
     * 获取当前选择位
     */
    public int getSelectIndex() {
        return selectIndex;
    }

    /**
     * 设置选择监听
     */
    public void setOnClickTabBarListener(OnClickTabBarListener linstener) {
        this.linstener = linstener;
    }

    /**
     * 点击时选中对应的Tab
     */
    @Override
    public void onClick(View v) {
        int index = StringUtil.toInt((String) v.getTag());
        selectIndex(index);
    }

    public interface OnClickTabBarListener {
        /**
         * 当选择发生变更时
         */
        void onClick(View view, int selectIndex);
    }

}
