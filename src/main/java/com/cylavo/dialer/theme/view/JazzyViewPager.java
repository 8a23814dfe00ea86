package com.cylavo.dialer.theme.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;

/**
 * ViewPager that remembers the view of each page and turns the pages in view while it scrolls.
 */
public class JazzyViewPager extends ViewPager {

    public enum TransitionEffect {
        Standard, Tablet
    }

    private static final float TABLET_ANGLE = 30.0f;

    private final HashMap<Integer, Object> objects = new HashMap<Integer, Object>();
    private TransitionEffect effect = TransitionEffect.Standard;

    public JazzyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTransitionEffect(TransitionEffect effect) {
        this.effect = effect;
    }

    public void setObjectForPosition(Object object, int position) {
        objects.put(position, object);
    }

    public View findViewFromObject(int position) {
        return (View) objects.get(position);
    }

    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        if (effect == TransitionEffect.Tablet) {
            turn(findViewFromObject(position), TABLET_ANGLE * offset);
            turn(findViewFromObject(position + 1), -TABLET_ANGLE * (1 - offset));
        }
        super.onPageScrolled(position, offset, offsetPixels);
    }

    private void turn(View view, float rotation) {
        if (view != null) {
            view.setPivotX(view.getMeasuredWidth() * 0.5f);
            view.setPivotY(view.getMeasuredHeight() * 0.5f);
            view.setRotationY(rotation);
        }
    }
}
