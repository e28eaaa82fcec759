/*
 * A ViewPager whose swipes can be limited. On one chosen page, index 1 unless set otherwise, it
 * only takes a drag that starts on one of the registered handler views. Once disabled, it never
 * intercepts touches. shouldIntercept marks a gesture that began on a handler and stays set until
 * an ACTION_UP reaches either touch method, so the rest of that drag goes through normal ViewPager
 * handling. On every other page, touches pass to ViewPager unchanged.
 */
package net.rendavia.orpheodroid.ui.menu;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MenuViewPager extends ViewPager {
    private List<View> handlerButtons;
    /**
     * Once true, onInterceptTouchEvent returns false for every event, so child views get every
     * touch and dragging between pages stops; nothing here sets it back to false.
     */
    private boolean disable = false;
    private float x;
    private boolean shouldIntercept = false;
    /**
     * Index of the page on which dragging only starts from a handler view.
     */
    private int tabIDWhenPagerMustBeDisabled = 1;
    private Display display;

    public MenuViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        handlerButtons = new ArrayList<View>();
    }

    public MenuViewPager(Context context, Display display, boolean disable) {
        super(context);
        this.display = display;
        this.disable = disable;
        handlerButtons = new ArrayList<View>();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean ret = false;
        if (disable) {
            // We disable all intercept in this case
            shouldIntercept = false;
        } else {
            switch (ev.getAction()) {

                case MotionEvent.ACTION_UP:
                    shouldIntercept = false;
                    break;
            }

            // On the restricted page, with no gesture yet begun on a handler, each handler is
            // tested. A touch outside all of them leaves ret false, so the page's own content
            // receives it.
            if (getCurrentItem() == tabIDWhenPagerMustBeDisabled && shouldIntercept == false) {
                for (int i = 0; i < handlerButtons.size(); i++) {
                    View handler = handlerButtons.get(i);
                    if (handler != null) {

                        // The handler's bounds, brought from its page into this pager's
                        // coordinates, those of the event
                        Rect r = new Rect(0, 0, handler.getWidth(), handler.getHeight());
                        offsetDescendantRectToMyCoords(handler, r);
                        r.offset(-getScrollX(), -getScrollY());
                        if (r.contains((int) ev.getX(), (int) ev.getY())) {
                            // While this flag is set, later events of the same gesture skip the
                            // handler test and reach super through the else branch until
                            // ACTION_UP.
                            shouldIntercept = true;
                            return ret = super.onInterceptTouchEvent(ev);
                        }
                    }
                }
            } else {
                ret = super.onInterceptTouchEvent(ev);
            }
        }

        return ret;
    }

    /**
     * Handlers are tested in the order they were added, and null entries are skipped.
     */
    public void addHandlerView(View v) {
        handlerButtons.add(v);
    }

    public void disablePager() {
        disable = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                // Clearing here as well covers an ACTION_UP that comes after the pager has taken
                // the gesture, when onInterceptTouchEvent no longer receives events.
                shouldIntercept = false;
                break;
        }

        return super.onTouchEvent(ev);
    }

    public void setTabIDWhenPagerMustBeDisabled(int idTab) {

        tabIDWhenPagerMustBeDisabled = idTab;
    }
}
