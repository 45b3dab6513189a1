/*
 * Shows a draggable floating button over other apps for a logged-in user and opens the user centre
 * from it. One shared instance holds the WindowManager, its LayoutParams and the inflated layout.
 * showFloat builds them once, and later calls only make the layout visible again; removeFloat
 * tears them down, so the next showFloat builds them afresh. Touch events move the window and keep
 * it on screen, and each release or tap schedules message 1 on a static handler, which after three
 * seconds calls snapToEdge to slide the button to the nearer side. init must run first, because it
 * stores the Context used throughout.
 */
package com.altetix.sdk.floatview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altetix.sdk.R;
import com.altetix.sdk.bean.UserInfo;
import com.altetix.sdk.manager.SDKManager;
import com.altetix.sdk.util.GameLog;

import java.lang.ref.WeakReference;

@SuppressLint("NewApi")
public class FloatWindow {

    private LayoutParams layoutParams;
    private WindowManager windowManager;
    private Context context;
    private ImageView iconView;
    private LinearLayout floatLayout;
    /**
     * Position the window takes when it is next built. savedX is also overwritten with the raw X
     * of each release, and that value decides which edge snapToEdge picks.
     */
    private int savedX = 0;
    private int savedY = 0;
    /**
     * Set to true by any touch event and cleared only on ACTION_UP. While it is true, snapToEdge
     * changes layoutParams.x without laying the window out again.
     */
    private boolean dragging = false;
    /**
     * Last touch position, clamped so the layout fits on screen. lastX decides which menu entry a
     * tap shows.
     */
    private int lastX = 0;
    private int lastY = 0;
    private int screenHeight;
    private int screenWidth;
    private TextView leftIcon;
    private TextView rightIcon;
    Drawable leftDrawable;
    Drawable rightDrawable;
    public static FloatWindow instance = null;
    private static Handler handler = null;

    /**
     * Creates the instance on the first call together with the handler bound to it, so the handler
     * exists before any touch can post to it.
     */
    public static FloatWindow getInstance() {
        if (instance == null) {
            instance = new FloatWindow();
            handler = new FloatHandler(instance);
        }
        return instance;
    }

    /**
     * Holds the window weakly, so a pending delayed message does not keep it reachable; a message
     * that arrives after the window is gone is dropped.
     */
    private static class FloatHandler extends Handler {
        WeakReference<FloatWindow> ownerRef;

        public FloatHandler(FloatWindow owner) {
            this.ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            final FloatWindow owner = ownerRef.get();
            if (null != owner) {
                dispatch(owner, msg);
            }
        }

        /**
         * Message 1 is the delayed snap-to-edge request posted on touch release and on tap; other
         * codes are ignored.
         */
        private void dispatch(FloatWindow owner, Message msg) {
            switch (msg.what) {
                case 1:
                    owner.snapToEdge();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Does nothing while the user is not logged in. Otherwise it removes the layout, cancels any
     * pending snap and nulls windowManager and floatLayout, so the next showFloat builds a fresh
     * window at x 0, y 100.
     */
    public void removeFloat() {
        if(!UserInfo.getInstance().isLoggedIn()){
            return;
        }
        if (floatLayout != null) {
            floatLayout.setVisibility(View.GONE);
            savedX = 0;
            savedY = 100;
            windowManager.removeView(floatLayout);
            windowManager = null;
            floatLayout = null;
            handler.removeMessages(1);
            GameLog.logInfo("remove float");
        }
    }

    public void init(Context context) {
        this.context = context;
        showFloat();
    }

    @SuppressLint("NewApi")
    private void showFloat() {
        if(!UserInfo.getInstance().isLoggedIn()){
            return;
        }
        // A layout that exists was only hidden, so showing it again needs no new window.
        if (null != floatLayout) {
            floatLayout.setVisibility(View.VISIBLE);
            return;
        }

        layoutParams = new LayoutParams();
        // Screen size is read here and used later to clamp drags and to choose a side.
        windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        screenHeight = windowManager.getDefaultDisplay().getHeight();
        screenWidth = windowManager.getDefaultDisplay().getWidth();
        leftDrawable = context.getResources().getDrawable(R.drawable.xy_left_icon);
        rightDrawable = context.getResources().getDrawable(R.drawable.xy_right_icon);

        // TYPE_PHONE places the view above other apps, and FLAG_NOT_FOCUSABLE leaves key input to
        // the window beneath. Top-left gravity makes x and y offsets from the top-left corner of
        // the screen.
        layoutParams.type = LayoutParams.TYPE_PHONE;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = savedX;
        layoutParams.y = savedY;
        layoutParams.width = LayoutParams.WRAP_CONTENT;
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        floatLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.xy_float_layout, null);
        windowManager.addView(floatLayout, layoutParams);

        iconView = floatLayout.findViewById(R.id.hjr_float_id);
        leftIcon = floatLayout.findViewById(R.id.xy_icon_left);
        rightIcon = floatLayout.findViewById(R.id.xy_icon_right);
        windowManager.updateViewLayout(floatLayout, layoutParams);

        OnClickListener listener = new UserCenterClickListener();

        leftIcon.setOnClickListener(listener);
        rightIcon.setOnClickListener(listener);

        iconView.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                GameLog.logInfo("onTouch");
                // Any event, ACTION_DOWN included, marks a drag in progress.
                dragging = true;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Returning false here and at the end leaves the view's own handling in place,
                    // so a tap still reaches onClick.
                    return false;
                }
                if (floatLayout != null) {
                    lastX = (int) event.getRawX();
                    lastY = (int) event.getRawY();
                    int width = floatLayout.getWidth();
                    int height = floatLayout.getHeight();
                    // Keeps the layout's right and bottom edges on screen. For example, with a
                    // screen width of 1080 and a layout 120 pixels wide, lastX is capped at 960.
                    if (lastX + width > screenWidth) {
                        lastX = screenWidth - width;
                    }
                    if (lastY + height > screenHeight) {
                        lastY = screenHeight - height;
                    }
                    // move halfway towards the touch point to smooth the drag
                    layoutParams.x = (lastX + layoutParams.x) / 2;
                    // The halving trails the finger: y at 100 with a touch at 500 becomes 300,
                    // then 400 on the next event at the same point.
                    layoutParams.y = (lastY + layoutParams.y) / 2;
                    // Dragging restores the plain icon and background, replacing the side-specific
                    // ones that snapToEdge set.
                    iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.xy_icon));
                    floatLayout.setBackground(context.getResources().getDrawable(R.drawable.xy_floatview_shape));
                    windowManager.updateViewLayout(floatLayout, layoutParams);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    dragging = false;
                    // The unclamped raw X is kept, so snapToEdge judges by where the finger left
                    // the screen.
                    savedX = (int) event.getRawX();
                    GameLog.logInfo("float view up");
                    // Removing the pending message first keeps at most one snap queued, so each
                    // release restarts the three-second wait.
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 3000);
                }
                return false;
            }
        });
        iconView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // show the menu entry on the side facing the screen centre
                if (lastX > screenWidth / 2) {
                    // For example, on a screen 1080 wide a last touch at 700 is past 540, so the
                    // left entry shows.
                    leftIcon.setVisibility(View.VISIBLE);
                    rightIcon.setVisibility(View.GONE);
                } else {
                    rightIcon.setVisibility(View.VISIBLE);
                    leftIcon.setVisibility(View.GONE);
                }

                GameLog.logInfo("---handler ---");
                // A tap restarts the same three-second snap timer that a release does.
                handler.removeMessages(1);
                handler.sendEmptyMessageDelayed(1, 3000);
            }
        });
    }

    /**
     * Does nothing when x is already 0 or already at screen width minus the right icon's intrinsic
     * width. Otherwise it hides both menu entries and sends the window to the side savedX is on.
     * With a width of 1080, savedX 400 gives x 0, and savedX 800 gives 1080 minus that icon width.
     */
    private void snapToEdge() {
        if (layoutParams.x != 0 && layoutParams.x != screenWidth - rightDrawable.getIntrinsicWidth()) {
            int newSavedX = 0;
            leftIcon.setVisibility(View.GONE);
            rightIcon.setVisibility(View.GONE);
            if (savedX < screenWidth / 2) {
                iconView.setImageDrawable(leftDrawable);
                floatLayout.setBackground(context.getResources().getDrawable(R.drawable.xy_rightfloat_shape));
                newSavedX = 0;
                GameLog.logInfo("---left----");
            } else {
                iconView.setImageDrawable(rightDrawable);
                floatLayout.setBackground(context.getResources().getDrawable(R.drawable.xy_leftfloat_shape));
                newSavedX = screenWidth - rightDrawable.getIntrinsicWidth();
                GameLog.logInfo("---right----");
            }
            layoutParams.x = newSavedX;
            GameLog.logInfo("---handler hide before---");
            // During a drag only layoutParams.x changes. The window moves when the next touch
            // event calls updateViewLayout, and that event's averaging starts from this edge
            // value.
            if (dragging) {
                return;
            }
            GameLog.logInfo("---handler hide after---");
            windowManager.updateViewLayout(floatLayout, layoutParams);
        }
    }

    /**
     * Shared by both menu entries; opens the user centre with the Context that init stored.
     */
    private class UserCenterClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            SDKManager.getInstance().openUserCenter(context);
        }
    }
}
